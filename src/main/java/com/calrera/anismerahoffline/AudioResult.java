/*
 * Holds one stream status snapshot; every field is final and set once in the constructor. The
 * empty instance has every count at zero and an empty title, and the same object is returned on
 * each call.
 */
package com.calrera.anismerahoffline;

/**
 * What a Shoutcast server reports about its stream. empty() stands for no stream data.
 */
final class AudioResult {
   /**
    * MetadataTask passes this instance when a job's result is not an AudioResult.
    */
   private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");
   final int currentListeners;
   final int status;
   final int peakListeners;
   final int maxListeners;
   final int uniqueListeners;
   final int bitrate;
   private final String title;

   AudioResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
      this.currentListeners = currentListeners;
      this.status = status;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.title = title;
   }

   static AudioResult empty() {
      return EMPTY;
   }

   String getTitle() {
      return title;
   }
}
