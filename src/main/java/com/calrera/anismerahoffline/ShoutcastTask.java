/*
 * Fetches a Shoutcast server's status page on a background thread and parses it into an
 * AudioResult. doInBackground builds the page address from the stream's protocol, host and port,
 * reads at most about 64 KiB, strips HTML tags and splits seven fields. Failures are recorded in
 * errorCode and the fields stay set for onPostExecute, which tells the Listener, if any, and then
 * passes the result to MetadataTask.
 */
package com.calrera.anismerahoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's Shoutcast server. The page body holds
 * "current,status,peak,max,unique,bitrate,title".
 */
final class ShoutcastTask extends MetadataTask<String, AudioResult> {
   /**
    * Told of the stream's status, or of the stream uri and the error code: -1 the page could not
    * be fetched, -3 it could not be read.
    */
   interface Listener {
      void onResult(AudioResult result);

      void onError(String streamUri, int code);
   }

   private final Listener listener;
   private String streamUri;
   private int errorCode;

   ShoutcastTask(Listener listener) {
      // Listener form: no MetadataCallback is passed, so only the listener is told.
      super(null, null);
      this.listener = listener;
   }

   /**
    * Callback form: the result reaches only the MetadataTask superclass.
    */
   ShoutcastTask(MetadataCallback callback) {
      super(callback, null);
      this.listener = null;
   }

   @Override
   protected AudioResult doInBackground(String... uris) {
      streamUri = uris[0];
      String page;
      try {
         URL stream = new URL(streamUri);
         // getPort gives -1 when the stream address names no port, and URL then uses the
         // protocol's default port.
         HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         // The server answers with its stream instead of the page unless asked by a browser.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops once the body reaches 65536 bytes, overshooting by at most one buffer, so a
            // server that streams audio instead cannot make the read run forever.
            for (int n; body.size() < 65536 && (n = in.read(buffer)) != -1; ) {
               body.write(buffer, 0, n);
            }
            page = body.toString("ISO-8859-1");
         } finally {
            connection.disconnect();
         }
      } catch (IOException e) {
         // Any connection or read failure, including a timeout, reports -1.
         errorCode = -1;
         return null;
      }

      // The limit of 7 keeps commas inside the title. Example: "<body>5,1,10,100,4,128,Song,
      // Live</body>" gives fields 5,1,10,100,4,128 and "Song, Live".
      String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
      try {
         return new AudioResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
      } catch (RuntimeException e) {
         errorCode = -3;
         return null;
      }
   }

   @Override
   protected void onPostExecute(AudioResult result) {
      if (listener != null) {
         if (result != null) {
            listener.onResult(result);
         } else {
            listener.onError(streamUri, errorCode);
         }
      }

      // Called after the listener so the superclass handles the same result.
      super.onPostExecute(result);
   }
}
