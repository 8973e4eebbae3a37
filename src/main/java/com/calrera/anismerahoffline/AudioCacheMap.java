/*
 * Cache records keyed by uri, each holding state, saved flag, file path and progress. Setters
 * create a missing record, change it under the map's lock, then call statusListener outside the
 * lock. getItem returns an empty CacheItem for an unknown key instead of null. read and write turn
 * the entries into one JSON array and back.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by uri, oldest first. Past the capacity the oldest entry is dropped and its
 * file deleted, which deleteListener hears. Every status, flag or progress change is told to
 * statusListener. Stored as a JSON array in a file of the app's files folder.
 */
public class AudioCacheMap {

   public interface DeleteListener {
      void onFileDeleted(String key, String path, boolean deleted);
   }

   /**
    * Capacity 0 means any entry added is evicted at once, so this map always stays empty.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   public DeleteListener deleteListener;
   public PendingServiceAction.StatusListener statusListener;
   private final int capacity;
   /**
    * A plain LinkedHashMap keeps insertion order, and replacing an existing key does not move it.
    */
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
         // With capacity 2, adding a third uri evicts the first one added; the map never holds
         // more than capacity entries.
         if (size() <= capacity) {
            return false;
         }
         String path = eldest.getValue().filePath;
         // An empty path or a file already gone is evicted silently, with no deleteListener call.
         if (path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
               deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
            }
         }
         // The entry is dropped even if its file could not be deleted; deleted is false in that
         // case.
         return true;
      }
   };

   public AudioCacheMap(int capacity, DeleteListener deleteListener) {
      this.capacity = capacity;
      this.deleteListener = deleteListener;
   }

   public final String getDirectory() {
      return new File(NetworkState.getApplicationContext().getCacheDir(), "audio").getPath();
   }

   /**
    * A name made from the uri: its hash, then its last path segment with only safe characters.
    */
   public final String getFileName(String uriString) {
      String segment = Uri.parse(uriString).getLastPathSegment();
      // Each character other than a letter, digit, underscore, dot or dash becomes "_": uri ".../a
      // b.mp3" gives the hex hash, "_" and "a_b.mp3". The hash keeps equal segments from different
      // uris apart.
      return Integer.toHexString(uriString.hashCode()) + (segment != null ? "_" + segment.replaceAll("[^\\w.-]", "_") : "");
   }

   public final String createFilePath(String uriString) {
      return new File(getDirectory(), getFileName(uriString)).getPath();
   }

   public final synchronized boolean contains(String key) {
      return items.containsKey(key);
   }

   public final synchronized CacheItem getItem(String key) {
      CacheItem item = items.get(key);
      // Callers can read state, saved and filePath without a null check.
      return item != null ? item : CacheItem.empty();
   }

   public final CacheItem.CacheState getStatus(String key) {
      return getItem(key).state;
   }

   public final boolean isCached(String key) {
      return getItem(key).saved;
   }

   public final String getFilePath(String key) {
      return getItem(key).filePath;
   }

   /**
    * Callers hold the map's lock, since this may add a record and trigger eviction.
    */
   private CacheItem obtain(String key) {
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   private void notifyStatus(String key, CacheItem.CacheState status) {
      if (statusListener != null) {
         statusListener.onStatusChanged(key, status);
      }
   }

   public final void setFilePath(String key, String path) {
      synchronized (this) {
         obtain(key).filePath = path;
      }
   }

   public final void setStatus(String key, CacheItem.CacheState status) {
      synchronized (this) {
         obtain(key).state = status;
      }
      // The listener runs after the lock is released, so it may call back into the map without
      // blocking.
      notifyStatus(key, status);
   }

   public final void setProgress(String key, int progress) {
      CacheItem item;
      synchronized (this) {
         item = obtain(key);
         item.progress = progress;
      }
      // Progress changes report the record's current state, since the listener gets only a key and
      // a state.
      notifyStatus(key, item.state);
   }

   public final void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
      synchronized (this) {
         CacheItem item = obtain(key);
         item.progress = progress;
         item.state = status;
      }
      notifyStatus(key, status);
   }

   public final void setDownloaded(String key, boolean saved) {
      CacheItem item;
      synchronized (this) {
         item = obtain(key);
         item.saved = saved;
      }
      notifyStatus(key, item.state);
   }

   /**
    * Puts every entry of the other map into this one; the other map's entry wins for a key in both.
    */
   public final synchronized void merge(AudioCacheMap other) {
      // Locks this map, then the other one; two maps merging into each other at once could
      // deadlock.
      synchronized (other) {
         items.putAll(other.items);
      }
   }

   /**
    * Reads a map written by write(); a missing file throws FileNotFoundException.
    */
   static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
         byte[] buffer = new byte[8192];
         // Reading stops at end of stream, when read returns -1.
         for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
         }
      }
      JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      // Entries past the default capacity are evicted as they are read, and their files deleted,
      // with no listener set.
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
      for (int i = 0; i < array.length(); i++) {
         JSONObject entry = array.getJSONObject(i);
         CacheItem item = new CacheItem();
         // valueOf throws on an unknown state name, failing the whole read.
         item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
         item.saved = entry.getBoolean("saved");
         item.filePath = entry.getString("filePath");
         item.progress = entry.getInt("progress");
         map.items.put(entry.getString("uri"), item);
      }
      return map;
   }

   final void write(Context context, String filename) throws IOException, JSONException {
      JSONArray array = new JSONArray();
      // Only the JSON building holds the lock; the file is written after it is released.
      synchronized (this) {
         for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                  .put("saved", item.saved).put("filePath", item.filePath).put("progress", item.progress));
         }
      }
      // MODE_PRIVATE replaces any earlier file with the same name.
      try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
         out.write(array.toString().getBytes("UTF-8"));
      }
   }
}
