/*
 * Service that loads one saved cache map on its worker thread and broadcasts how the load ended.
 * IntentService handles one intent at a time.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * Reads the cache map file FILENAME, registers the map under that name with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED (read interrupted) or ERROR with the extras it was
 * given (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
      String reply;
      try {
         // Registering happens only after a full read, so a failed read leaves any registered map
         // as it was.
         AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
         reply = "LOADED";
      } catch (FileNotFoundException e) {
         reply = "FILE_NOT_FOUND";
      } catch (InterruptedIOException e) {
         reply = "CANCELLED";
      } catch (Exception e) {
         // Catches everything else, including malformed JSON, an unknown state name or a missing
         // key.
         reply = "ERROR";
      }
      // The reply carries the incoming intent, so its extras go back to the listener.
      FileDownloader.reply(this, "com.calrera.anismerahoffline.AudioCacheLoader.broadcast." + reply, intent);
   }
}
