/*
 * Runs each save request on IntentService's single worker thread: it goes foreground, looks up the
 * registered map by filename, writes it to that file and broadcasts the outcome. AudioCacheUpdater
 * reuses the static startForeground helper, so both services show the same notification.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.InterruptedIOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file and answers SAVED,
 * CANCELLED (write interrupted) or ERROR with the extras it was given.
 */
public class AudioCacheSaver extends IntentService {

   /**
    * Not an R.id value, so it never replaces AudioCacheService's download notification.
    */
   static final int NOTIFICATION_ID = 1;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /**
    * Started with startForegroundService, so it runs in the foreground on the "audio_cache"
    * channel that AudioCacheService creates.
    */
   static void startForeground(Service service) {
      service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Done before any other work, so the foreground promotion happens even when the lookup or
      // the write fails.
      startForeground(this);
      String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
      String reply;
      try {
         cacheMap.write(this, filename);
         reply = "SAVED";
      } catch (InterruptedIOException e) {
         reply = "CANCELLED";
      } catch (Exception e) {
         reply = "ERROR";
      }
      // The action is the prefix plus SAVED, CANCELLED or ERROR, and it carries every extra of the
      // request, so the receiver can tell which FILENAME was saved.
      FileDownloader.reply(this, "com.calrera.anismerahoffline.AudioCacheSaver.broadcast." + reply, intent);
   }
}
