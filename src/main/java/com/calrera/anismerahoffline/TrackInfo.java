package com.calrera.anismerahoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   TrackInfo(MediaMetadataRetriever retriever) {
      this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
   }
}
