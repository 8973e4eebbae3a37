/*
 * Runs requests one by one on IntentService's worker thread, while onStartCommand on the main
 * thread records cancellations in cancelTimes, so queued and running downloads both see them. Each
 * request is checked for cancellation, then for an existing file, then fetched, type-checked and
 * copied in 8 KB chunks with throttled progress reports. The copy loop rechecks cancellation
 * between chunks, and a cancelled or failed download deletes the file at TO_PATH. Every answer is
 * built by reply and carries the request's extras, so receivers match answers to requests through
 * them.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one download at a time in the order asked.
 * Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying every extra it was given. An answer whose MIME type is listed in
 * UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE a file already at TO_PATH is kept and
 * reported DOWNLOADED. The CANCEL action cancels the downloads of FROM_URI asked for up to its
 * TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {

   /**
    * Latest cancel time per FROM_URI. It is concurrent because the main thread writes it while the
    * worker reads it; a later CANCEL for the same uri replaces the earlier time, and this class
    * never removes entries.
    */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

   public FileDownloader() {
      super("FileDownloader");
   }

   /**
    * CANCEL is noted here on the main thread, so it reaches downloads still waiting in the queue.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if ("com.calrera.anismerahoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         cancelTimes.put(intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI"),
               intent.getLongExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", 0));
      }
      // CANCEL also goes through super, so it is queued like a download; onHandleIntent then
      // returns at once for it.
      return super.onStartCommand(intent, flags, startId);
   }

   private boolean isCancelled(Intent intent) {
      Long cancelTime = cancelTimes.get(intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI"));
      // E.g. a download with TIMESTAMP 100 is cancelled by a CANCEL with 100 or more but not by
      // one with 99, so a newer request for the same uri goes ahead; a missing TIMESTAMP reads as
      // 0.
      return cancelTime != null && cancelTime >= intent.getLongExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", 0);
   }

   private void reply(String name, Intent intent) {
      reply(this, "com.calrera.anismerahoffline.FileDownloader.broadcast." + name, intent);
   }

   /**
    * Sends the local broadcast action with every extra of the request; the cache file services
    * answer through it too.
    */
   static void reply(Context context, String action, Intent request) {
      Intent bcIntent = new Intent(action);
      bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Copies every extra of the request, so keys the receiver expects come back unchanged.
      bcIntent.putExtras(request);
      LocalBroadcastManager.getInstance(context).sendBroadcast(bcIntent);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if ("com.calrera.anismerahoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         return;
      }
      if (isCancelled(intent)) {
         reply("CANCELLED", intent);
         return;
      }
      File file = new File(intent.getStringExtra("com.calrera.anismerahoffline.extra.TO_PATH"));
      // An existing file skips the network entirely unless OVERWRITE is true.
      if (!intent.getBooleanExtra("com.calrera.anismerahoffline.extra.OVERWRITE", false) && file.exists()) {
         reply("DOWNLOADED", intent);
         return;
      }
      // Sent before connecting, so receivers hear of the start even if the connection then fails.
      reply("DOWNLOADING", intent);
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection)new URL(intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI")).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra("com.calrera.anismerahoffline.extra.ACCEPT_HEADER"));
         // Any status other than 200 becomes an IOException with code and message and ends as
         // ERROR.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
         }
         String type = connection.getContentType();
         ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calrera.anismerahoffline.extra.UNACCEPTABLE_MIME_TYPES");
         // Only the media type before any ";" is compared, trimmed and lowercased; e.g.
         // "Text/HTML; charset=utf-8" is checked as "text/html", so listed types match only in
         // lowercase.
         if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
            throw new IOException("Unacceptable MIME type " + type);
         }
         // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
         long total = connection.getContentLength();
         long progress = 0;
         // Starting at 0 makes the first chunk report at once, since the clock is far past 500 ms.
         long lastReport = 0;
         // Opening the output stream creates or truncates the file; try-with-resources closes both
         // streams before the outcome is judged.
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
               // Checked before each write, so a cancel stops the copy within one chunk; the
               // partial file is deleted below.
               if (isCancelled(intent)) {
                  break;
               }
               out.write(buffer, 0, n);
               progress += n;
               // At most two progress reports a second.
               if (System.currentTimeMillis() - lastReport >= 500) {
                  lastReport = System.currentTimeMillis();
                  // A copy carries the counts, so the request intent itself never gains progress
                  // extras that later answers would echo.
                  Intent progressIntent = new Intent(intent);
                  progressIntent.putExtra("com.calrera.anismerahoffline.extra.PROGRESS_BYTES", progress);
                  progressIntent.putExtra("com.calrera.anismerahoffline.extra.TOTAL_BYTES", total);
                  reply("PROGRESS", progressIntent);
               }
            }
         }
         // Checked again because a break and the end of the stream both leave the loop; a CANCEL
         // arriving after the last chunk also deletes the finished file.
         if (isCancelled(intent)) {
            file.delete();
            reply("CANCELLED", intent);
         } else {
            reply("DOWNLOADED", intent);
         }
      } catch (Exception e) {
         // Deletes whatever is at TO_PATH, even when the failure came before any byte was written.
         file.delete();
         Intent errorIntent = new Intent(intent);
         // getMessage may be null, in which case ERROR_MESSAGE is null too.
         errorIntent.putExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE", e.getMessage());
         reply("ERROR", errorIntent);
      } finally {
         if (connection != null) {
            // Runs on every path once a connection was opened, success, cancel or error.
            connection.disconnect();
         }
      }
   }
}
