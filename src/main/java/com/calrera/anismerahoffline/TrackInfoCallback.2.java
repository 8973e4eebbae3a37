package com.calrera.anismerahoffline;

/**
 * Fills the owner's track-info fields for one item and opens dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio116273 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio116273 _ref, AudioItem _argAudioItem) {
        owner = _ref;
        item = _argAudioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissRetrievingTrackDialog();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while title and description still
        // come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;                           
        // Must follow the field assignments so the dialog text picks them up.
        owner.setCustomDialogText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
