package com.calrera.anismerahoffline;

/**
 * Passes Shoutcast results to the activity for one item.
 */
final class AudioItemListener implements ShoutcastTask.Listener {

    final Audio116272 audio;
    final AudioItem item;

    AudioItemListener(Audio116272 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUri, int result) {
        // Only results -3 and -1 record the uri in lastBadHtml. Every other error code is
        // ignored.
        if ((result == -3)
                || (result == -1)) {
            audio.lastBadHtml = streamUri;
        }
    }
}
