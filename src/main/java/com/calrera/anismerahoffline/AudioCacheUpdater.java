/*
 * Records a finished download in a cache map and persists it, one request at a time on
 * IntentService's worker thread. It shares AudioCacheSaver's foreground notification and answers
 * through FileDownloader.reply, so receivers get back the request's own extras.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * Its one action, SET_DOWNLOADED, marks KEY downloaded at PATH in the cache map of
 * AUDIO_CACHE_FILENAME (the one registered under that name, else the file, else a new map) and
 * saves it; answers SAVED, CANCELLED (interrupted) or ERROR with the extras it was given (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioCacheSaver.startForeground(this);
      String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.calrera.anismerahoffline.extra.KEY");
      String reply;
      try {
         // The registered map is preferred so the change lands in the map AudioCacheService
         // already holds. Only when none is registered is the file read, and a missing file starts
         // an empty map with the default capacity.
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
         if (cacheMap == null) {
            try {
               cacheMap = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
               cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
         }
         // Path, downloaded flag and DOWNLOADED state are all set before the single write, so the
         // saved file holds the three together.
         cacheMap.setFilePath(key, intent.getStringExtra("com.calrera.anismerahoffline.extra.PATH"));
         cacheMap.setDownloaded(key, true);
         cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
         cacheMap.write(this, filename);
         reply = "SAVED";
      } catch (InterruptedIOException e) {
         reply = "CANCELLED";
      } catch (Exception e) {
         reply = "ERROR";
      }
      FileDownloader.reply(this, "com.calrera.anismerahoffline.AudioCacheUpdater.broadcast." + reply, intent);
   }
}
