/*
 * Plain mutable record with public fields; a new item starts at NONE, unsaved, with an empty path
 * and zero progress, and empty() builds a fresh one on every call, so callers may change it.
 */
package com.calrera.anismerahoffline;

/**
 * One entry of an AudioCacheMap: the download and playback state of a uri, whether its file is
 * kept (saved), where the file is, and the playback position.
 */
public class CacheItem {

   public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

   public CacheState state = CacheState.NONE;
   public boolean saved;
   public String filePath = "";
   public int progress;

   public static CacheItem empty() {
      return new CacheItem();
   }
}
