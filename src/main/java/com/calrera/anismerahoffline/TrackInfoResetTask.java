/*
 * Shows track info for an item using only its title and description, with blank artist, album,
 * year and Shoutcast text. Then it renews the fullscreen ad and opens dialog 2 after closing
 * dialog 3, as TrackInfoCallback does for a null result.
 */
package com.calrera.anismerahoffline;

final class TrackInfoResetTask implements Runnable {

    final Audio116272 audio;
    final AudioItem item;

    TrackInfoResetTask(Audio116272 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.destroyFullscreenAd();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.createAndRequestFullscreenAd();
        audio.showingTrackInfo = true;
        audio.showFullscreenAd();
        audio.showDialog(2);
    }
}
