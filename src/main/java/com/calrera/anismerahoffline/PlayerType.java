/*
 * Lists the ways the audio service can play a track; only streaming exists.
 */
package com.calrera.anismerahoffline;

/**
 * How the audio service plays a track. The intents carry its ordinal.
 */
enum PlayerType {
   STREAM
}
