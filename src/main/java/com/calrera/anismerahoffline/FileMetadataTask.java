package com.calrera.anismerahoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by path or http address.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {
   FileMetadataTask(MetadataCallback callback) {
      super(callback, null);
   }

   FileMetadataTask(TrackInfoListener listener) {
      super(null, listener);
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         if (uris[0].startsWith("http")) {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
         } else {
            retriever.setDataSource(uris[0]);
         }
         return new TrackInfo(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            retriever.release();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
