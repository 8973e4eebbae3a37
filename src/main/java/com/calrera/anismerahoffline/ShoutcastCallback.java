package com.calrera.anismerahoffline;

/**
 * Forwards a result for one item to its owner. Errors are only recorded, never forwarded.
 */
final class ShoutcastCallback implements ShoutcastTask.Listener {
    
    final Audio116273 owner;
    final AudioItem item;

    ShoutcastCallback(Audio116273 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
        owner.onResult(item, result);
    }
    
    @Override
    public final void onError(String streamUri, int responseCode) {
        // Only codes -3 and -1 keep the uri; any other code is dropped silently.
        if (responseCode == -3 || responseCode == -1) {
            // remember the last stream whose status page failed
            owner.lastBadHtml = streamUri;
        }
    }

}
