/*
 * Names the four kinds of playlist track and parses the lower-case values the track type arrays
 * hold.
 */
package com.calrera.anismerahoffline;

import java.util.Locale;

/**
 * The kinds of track named by the *_track_types arrays: a bundled asset, an assets folder that
 * expands into one asset track per audio file in it, a remote file (http) and a live stream.
 */
public enum TrackType {
   ASSET, FOLDER, REMOTE, STREAM;

   /**
    * Reads an array value such as "asset" or "stream".
    */
   static TrackType fromString(String value) {
      // Locale.US keeps the case mapping independent of the device locale; an unknown value throws
      // IllegalArgumentException.
      return valueOf(value.trim().toUpperCase(Locale.US));
   }

   public boolean isLiveStream() {
      return this == STREAM;
   }
}
