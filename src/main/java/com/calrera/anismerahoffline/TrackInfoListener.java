/*
 * Callback through which a metadata task hands back the tags it read.
 */
package com.calrera.anismerahoffline;

/**
 * Receives the tags a metadata task read; null when none could be read.
 */
interface TrackInfoListener {
   void onTrackInfo(TrackInfo trackInfo);
}
