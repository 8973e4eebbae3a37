/*
 * Background task that turns a bundled asset's descriptor into a TrackInfo, handed to whichever of
 * the callback or listener was given.
 */
package com.calrera.anismerahoffline;

import android.content.res.AssetFileDescriptor;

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
      // Only the first descriptor passed to execute is read.
      return TrackInfo.read(descriptors[0], null);
   }
}
