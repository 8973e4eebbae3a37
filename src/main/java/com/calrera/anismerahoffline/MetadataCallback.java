/*
 * MetadataTask always passes canceled as false and completed as whether the result was non-null.
 */
package com.calrera.anismerahoffline;

/**
 * Told when a metadata task ends. Only a stream task has stream data; the others pass
 * AudioResult.empty().
 */
interface MetadataCallback {
   void onMetadataJobFinished(boolean completed, boolean canceled, AudioResult result);
}
