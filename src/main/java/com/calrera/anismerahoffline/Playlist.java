/*
 * Holds the tracks of one playlist and walks them by index under the shuffle and repeat modes.
 * PlaylistExpander gathers metadata and tracks, from resource arrays or by expanding asset folders
 * on a worker, and build copies them into a Playlist. PlaylistLoader writes a playlist to a
 * private JSON file and rebuilds one from it through a fresh expander. The static appContext is
 * filled by every method that receives a Context and is read by expand, so a Context-taking call
 * must come before expanding in an expander made from an id and title.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, play modes and metadata. Built by
 * PlaylistExpander, stored and read back by PlaylistLoader.
 */
public class Playlist {
   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
   public enum PlaylistSource { AUTOMATIC }
   /**
    * MANUAL is a user's next; AUTOMATIC is the advance at the end of a track.
    */
   public enum NavigationHint { MANUAL, AUTOMATIC }

   /**
    * The application context, kept from the callers that hand one in, for expanders made
    * without one (the playlist managers make theirs from an id and a title).
    */
   private static volatile Context appContext;

   public final String id;
   public final String title;
   public final String author;
   public final String description;
   public final String coverImage;
   public final String language;
   /**
    * Assets folder of the asset tracks; empty for the assets root.
    */
   public final String folder;
   public final PlaylistSource source;
   public final String ownerClassName;
   public ShuffleMode shuffleMode;
   public RepeatMode repeatMode;
   public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
   private final List<AudioItem> items;
   /**
    * -1 means no current track; every method that changes it only ever stores a valid position.
    */
   private int currentIndex = -1;
   /**
    * The random play order over the positions that SHUFFLE walks; null until drawn.
    */
   private List<Integer> order;

   private Playlist(PlaylistExpander expander) {
      id = expander.id;
      title = expander.title;
      author = expander.author;
      description = expander.description;
      coverImage = expander.coverImage;
      language = expander.language;
      folder = expander.folder;
      source = expander.source;
      ownerClassName = expander.ownerClassName;
      shuffleMode = expander.shuffleMode;
      repeatMode = expander.repeatMode;
      // Copied, so tracks the expander adds after build do not reach this playlist.
      items = new ArrayList<AudioItem>(expander.items);
   }

   /**
    * Only the application context is kept, so an Activity handed in is not held. A null context
    * leaves the previous one in place.
    */
   private static void keepContext(Context context) {
      if (context != null) {
         appContext = context.getApplicationContext();
      }
   }

   /**
    * True when one of the track types is an assets folder, which only the manager expands.
    */
   public static boolean isExpandable(Context context, int typesResId, int filesResId) {
      keepContext(context);
      // Stops at the first FOLDER type; an array with no folder entries returns false.
      for (String type : context.getResources().getStringArray(typesResId)) {
         if (TrackType.fromString(type) == TrackType.FOLDER) {
            return true;
         }
      }
      return false;
   }

   public int size() {
      return items.size();
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < items.size();
   }

   public AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public String getUri(int index) {
      return isValidIndex(index) ? items.get(index).uri : null;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public boolean isCurrentIndex(int index) {
      return index == currentIndex;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public void setCurrentIndex(int index) {
      // An out-of-range index such as -1 or size() is ignored and the current track stays.
      if (isValidIndex(index)) {
         currentIndex = index;
      }
   }

   public int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         // Compares with AudioItem.matches and returns the first match.
         if (items.get(i).matches(item)) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String uri) {
      for (int i = 0; i < items.size(); i++) {
         // Exact string comparison; the first track with that uri wins.
         if (items.get(i).uri.equals(uri)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Moves to the next track of the play order and returns its index, or -1 at the end of the
    * order. ONE_TRACK repeats only on an automatic advance; ALL_TRACKS wraps around.
    */
   public int next(NavigationHint hint) {
      if (items.isEmpty()) {
         return -1;
      }
      // Only the automatic end-of-track advance repeats; a manual next under ONE_TRACK moves on as
      // under OFF.
      if (hint == NavigationHint.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
         return currentIndex;
      }
      List<Integer> playOrder = playOrder();
      // With no current track, indexOf gives -1, so step is 0 and playback starts at the first
      // position of the order. Example: order [2,0,1] with current 0 gives step 2 and the next
      // index 1.
      int step = playOrder.indexOf(currentIndex) + 1;
      // Past the last step: under ALL_TRACKS, order [2,0,1] with current 1 wraps to step 0 and
      // index 2; otherwise -1 is returned and currentIndex is left unchanged.
      if (step >= items.size()) {
         if (repeatMode != RepeatMode.ALL_TRACKS) {
            return -1;
         }
         step = 0;
      }
      currentIndex = playOrder.get(step);
      return currentIndex;
   }

   /**
    * Moves to the previous track of the play order and returns its index; before the first it
    * wraps under ALL_TRACKS and stays on the first otherwise.
    */
   public int previous() {
      if (items.isEmpty()) {
         return -1;
      }
      List<Integer> playOrder = playOrder();
      // From the first step, or with no current track (step -2), step falls below 0 and the branch
      // below picks the last step or stays on the first.
      int step = playOrder.indexOf(currentIndex) - 1;
      if (step < 0) {
         // Example: three tracks, sequential, current 0: ALL_TRACKS goes to index 2, other modes
         // stay on 0.
         step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
      }
      currentIndex = playOrder.get(step);
      return currentIndex;
   }

   /**
    * Draws a new random play order over the positions, starting at the current track, which stays
    * current. The tracks keep their positions.
    */
   public void shuffle() {
      // A fresh list each time, so an earlier order is replaced entirely.
      order = listOrder();
      Collections.shuffle(order);
      if (isValidIndex(currentIndex)) {
         // Moves the current track to the front so next walks all the others before the order
         // ends. Example: shuffled [2,0,1] with current 1 becomes [1,0,2].
         Collections.swap(order, 0, order.indexOf(currentIndex));
      }
   }

   /**
    * The order next and previous walk: under SHUFFLE the play order, drawn on first need; else the
    * list order.
    */
   private List<Integer> playOrder() {
      if (shuffleMode != ShuffleMode.SHUFFLE) {
         // A new list of positions on every call. A drawn shuffle order is kept while SEQUENTIAL
         // and used again if SHUFFLE returns.
         return listOrder();
      }
      if (order == null) {
         // Drawn lazily on the first navigation under SHUFFLE.
         shuffle();
      }
      return order;
   }

   private List<Integer> listOrder() {
      List<Integer> positions = new ArrayList<Integer>();
      for (int i = 0; i < items.size(); i++) {
         positions.add(i);
      }
      return positions;
   }

   public boolean hasSameId(Playlist other) {
      // A null id never matches, not even another null id.
      return other != null && id != null && id.equals(other.id);
   }

   /**
    * The same tracks at the same positions and the same play order.
    */
   public boolean sharesOrderWith(Playlist other) {
      // Two unshuffled playlists (both orders null) pass this check; a drawn order must match
      // element by element.
      if (other == null || other.items.size() != items.size() || !(order == null ? other.order == null : order.equals(other.order))) {
         return false;
      }
      for (int i = 0; i < items.size(); i++) {
         if (!items.get(i).matches(other.items.get(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Same id and the same tracks in the same order.
    */
   public boolean isSameAs(Playlist other) {
      return hasSameId(other) && sharesOrderWith(other);
   }

   /**
    * Builds a playlist: synchronously from the track arrays (fromResources), or in the manager,
    * turning each assets folder entry into its tracks (expand).
    */
   public static class PlaylistExpander {
      public String id;
      public String title;
      public String author;
      public String description;
      public String coverImage;
      public String language;
      /**
       * Empty means the assets root; expand then uses each folder entry as the path itself.
       */
      public String folder = "";
      public PlaylistSource source = PlaylistSource.AUTOMATIC;
      public String ownerClassName;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      /**
       * Volatile because expand runs on one thread while others read these flags.
       */
      private volatile boolean started;
      private volatile boolean running;
      private volatile boolean cancelled;

      public PlaylistExpander(Context context) {
         keepContext(context);
      }

      public PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      /**
       * Adds one track per entry of the arrays, folders unexpanded.
       */
      public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
         keepContext(context);
         Resources res = context.getResources();
         String[] files = res.getStringArray(filesResId);
         String[] titles = res.getStringArray(titlesResId);
         String[] descriptions = res.getStringArray(descriptionsResId);
         String[] types = res.getStringArray(typesResId);
         // Parallel arrays: titles, descriptions and types need at least as many entries as files.
         for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromString(types[i])));
         }
         return this;
      }

      /**
       * Adds one track per entry; a folder entry becomes one asset track per audio file in that
       * assets folder, titled by its file name.
       */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         // Once started the expander is no longer pending, even if cancelled later.
         started = true;
         running = true;
         try {
            // Cancellation is checked between entries, so an expansion in progress stops after the
            // current folder.
            for (int i = 0; i < files.length && !cancelled; i++) {
               TrackType type = TrackType.fromString(types[i]);
               if (type != TrackType.FOLDER) {
                  items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                  continue;
               }
               // Example: folder "sounds" and entry "birds" list "sounds/birds"; with an empty
               // folder, just "birds".
               String dir = folder.length() > 0 ? folder + "/" + files[i] : files[i];
               String[] names = appContext.getAssets().list(dir);
               // Asset listings have no guaranteed order; sorting makes the tracks follow their
               // names.
               Arrays.sort(names);
               for (String name : names) {
                  // Keeps only names with one of the listed audio extensions, in any letter case;
                  // other files and subfolders are skipped.
                  if (name.matches("(?i).+\\.(mp3|wav|ogg|m4a|aac|flac|mid|amr)")) {
                     // The uri is relative to the playlist folder, which readers of asset tracks
                     // add back. Example: "Rain.MP3" under "birds" gives uri "birds/Rain.MP3" and
                     // title "Rain".
                     items.add(new AudioItem(files[i] + "/" + name, name.substring(0, name.lastIndexOf('.')), descriptions[i], TrackType.ASSET));
                  }
               }
            }
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            // Cleared on every exit, so isRunning turns false whether the loop finished, was
            // cancelled or failed.
            running = false;
         }
         return this;
      }

      public void cancel() {
         cancelled = true;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      public boolean isRunning() {
         return running;
      }

      public boolean isPending() {
         // True only before expand is first called and while not cancelled.
         return !started && !cancelled;
      }

      public Playlist build() {
         return new Playlist(this);
      }
   }

   /**
    * Saves a playlist to, and loads one from, a JSON file in the app's files folder.
    */
   public static class PlaylistLoader {
      public enum StorageState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

      /**
       * Volatile so another thread can set CANCELLED, which load checks while reading.
       */
      public volatile StorageState state = StorageState.PENDING;
      /**
       * When the playlist was saved, in milliseconds since the epoch.
       */
      public long timestamp;
      private Playlist playlist;

      public PlaylistLoader() {
      }

      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return state == StorageState.CANCELLED;
      }

      public boolean hasFailed() {
         return state == StorageState.FAILED;
      }

      public boolean isRunning() {
         return state == StorageState.LOADING || state == StorageState.SAVING;
      }

      public boolean isPending() {
         return state == StorageState.PENDING;
      }

      public Playlist getPlaylist(Context context) {
         keepContext(context);
         return playlist;
      }

      /**
       * Throws FileNotFoundException when the file is absent and IOException when it can't be
       * read as a playlist.
       */
      public void load(Context context, String filename) throws IOException {
         keepContext(context);
         state = StorageState.LOADING;
         InputStream in = context.openFileInput(filename);
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until end of stream, or stops early once state becomes CANCELLED.
            for (int n; (n = in.read(buffer)) > 0 && state != StorageState.CANCELLED; ) {
               bytes.write(buffer, 0, n);
            }
            // A cancelled load returns without parsing; playlist and timestamp stay as they were
            // and state stays CANCELLED.
            if (state == StorageState.CANCELLED) {
               return;
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // id, source, shuffleMode, repeatMode, items, each item's uri and trackType,
            // currentIndex and timestamp are required; a missing one throws JSONException.
            PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("title", null));
            expander.author = json.optString("author", null);
            expander.description = json.optString("description", null);
            expander.coverImage = json.optString("coverImage", null);
            expander.language = json.optString("language", null);
            expander.folder = json.optString("folder", "");
            expander.ownerClassName = json.optString("ownerClassName", null);
            // An enum name that does not exist throws IllegalArgumentException, handled with the
            // JSON errors below.
            expander.source = PlaylistSource.valueOf(json.getString("source"));
            expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
               JSONObject item = items.getJSONObject(i);
               AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null), item.optString("description", null), TrackType.valueOf(item.getString("trackType")));
               audioItem.artist = item.optString("artist", "");
               audioItem.album = item.optString("album", "");
               audioItem.year = item.optString("year", "");
               expander.items.add(audioItem);
            }
            playlist = expander.build();
            // A saved -1 or an index past the tracks is ignored, leaving no current track.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            timestamp = json.getLong("timestamp");
            state = StorageState.DONE;
         } catch (JSONException | IllegalArgumentException e) {
            state = StorageState.FAILED;
            throw new IOException("Unreadable playlist " + filename, e);
         } finally {
            // Runs on success, cancellation and failure alike.
            in.close();
         }
      }

      public void save(Context context, String filename) throws IOException {
         keepContext(context);
         state = StorageState.SAVING;
         try {
            JSONObject json = new JSONObject();
            long now = System.currentTimeMillis();
            // org.json drops a key whose value is null, so null fields are left out and come back
            // as null through optString on load.
            json.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author);
            json.put("description", playlist.description).put("coverImage", playlist.coverImage);
            json.put("language", playlist.language).put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
            // -1 is stored for no current track; load passes it to setCurrentIndex, which ignores
            // it.
            json.put("currentIndex", playlist.currentIndex).put("timestamp", now);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
               items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                     .put("description", item.description).put("artist", item.artist).put("album", item.album)
                     .put("year", item.year).put("trackType", item.trackType.name()));
            }
            json.put("items", items);
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
               out.write(json.toString().getBytes("UTF-8"));
            } finally {
               out.close();
            }
            // Updated only after the file is written, so it dates the stored copy.
            timestamp = now;
            state = StorageState.DONE;
         } catch (JSONException e) {
            state = StorageState.FAILED;
            throw new IOException("Unwritable playlist " + filename, e);
         }
      }
   }
}
