/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.calrera.anismerahoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio116272 audio;

    TrackInfoErrorTask(Audio116272 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
