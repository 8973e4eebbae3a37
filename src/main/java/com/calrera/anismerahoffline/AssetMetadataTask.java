package com.calrera.anismerahoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
   AssetMetadataTask(MetadataCallback callback) {
      super(callback, null);
   }

   AssetMetadataTask(TrackInfoListener listener) {
      super(null, listener);
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
         return new TrackInfo(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            retriever.release();
            descriptors[0].close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
