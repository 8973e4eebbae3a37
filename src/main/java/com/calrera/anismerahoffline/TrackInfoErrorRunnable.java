/*
 * Removes one of the owner's dialogs and shows a long toast saying track info could not be
 * fetched.
 */
package com.calrera.anismerahoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio116273 owner;
    
    TrackInfoErrorRunnable(Audio116273 owner) {
        this.owner = owner;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
