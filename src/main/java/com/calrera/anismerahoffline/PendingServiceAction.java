/*
 * Declares the listener through which a caching service reports each entry's new cache state,
 * keyed by entry.
 */
package com.calrera.anismerahoffline;

/**
 * A service whose entries change state while work for them is pending (AudioCacheService).
 */
public interface PendingServiceAction {

   interface StatusListener {
      void onStatusChanged(String key, CacheItem.CacheState status);
   }
}
