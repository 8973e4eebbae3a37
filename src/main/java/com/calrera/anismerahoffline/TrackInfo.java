/*
 * Holds artist, album and year read in one MediaMetadataRetriever pass. read picks the data source
 * from an asset descriptor, an http address or a file path, and releases the retriever on every
 * path.
 */
package com.calrera.anismerahoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one audio file.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   private TrackInfo(MediaMetadataRetriever retriever) {
      // extractMetadata gives null for a tag the file lacks, so each field may be null.
      this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
   }

   /**
    * Reads the tags of a bundled asset (closing its descriptor) or, without one, of the track at a
    * path or http address; null when they cannot be read.
    */
   static TrackInfo read(AssetFileDescriptor asset, String uri) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         if (asset != null) {
            // Offset and length are needed because an asset descriptor may point into the packaged
            // app file rather than a file of its own.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
         } else if (uri.startsWith("http")) {
            // The headers overload is used for network addresses; an empty map sends no extra
            // headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
         } else {
            retriever.setDataSource(uri);
         }
         return new TrackInfo(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         // Runs after both the return and the failure, so the retriever is released and the asset
         // descriptor is closed either way; only a failed close is logged.
         try {
            retriever.release();
            if (asset != null) {
               asset.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
