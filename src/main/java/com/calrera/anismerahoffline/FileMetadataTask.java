/*
 * Reads only the first uri, passing null as TrackInfo.read's first argument; the result reaches
 * the callback or listener through MetadataTask.onPostExecute.
 */
package com.calrera.anismerahoffline;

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
      return TrackInfo.read(null, uris[0]);
   }
}
