/*
 * Removes one of the owner's dialogs, calls prepareTrackInfoDialog, then fills the track info
 * fields from the item's title and description and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.calrera.anismerahoffline;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio116273 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio116273 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(3);
        owner.dismissRetrievingTrackDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;           
        // Runs after every field is set so the dialog text uses them, and before showDialog.
        owner.setCustomDialogText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
