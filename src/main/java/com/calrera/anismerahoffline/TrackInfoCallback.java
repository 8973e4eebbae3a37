/*
 * Fills the activity's track-info fields from a TrackInfo result: title and description come from
 * the item, artist, album and year come from the result or are blank when it is null, and the
 * Shoutcast text is always blank. Then it closes dialog 3, renews the fullscreen ad and opens
 * dialog 2.
 */
package com.calrera.anismerahoffline;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio116272 audio;
    final AudioItem item;

    TrackInfoCallback(Audio116272 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.destroyFullscreenAd();
        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.createAndRequestFullscreenAd();
        audio.showingTrackInfo = true;
        audio.showFullscreenAd();
        audio.showDialog(2);
    }

}
