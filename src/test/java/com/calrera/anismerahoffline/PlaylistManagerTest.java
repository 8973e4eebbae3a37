/*
 * Drives the three PlaylistManager services only through intents and their local broadcasts. setUp
 * registers one receiver for all five broadcasts of every manager. It records each broadcast as
 * the last segment of its action plus the STATUS extra, and keeps the last intent for checks on
 * its extras. Each test seeds a manager's static current playlist, sends action intents aimed at
 * the manager by class name and settles the host. It then compares the recorded sequence with the
 * expected one and inspects the static playlist.
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Prefix of every extra key the managers read or write; a key is this prefix plus a name such
    * as FILENAME or STATUS.
    */
   private static final String EXTRA = "com.calrera.anismerahoffline.PlaylistManager.extra.";
   /**
    * Recorded broadcasts in arrival order, compared as a whole through toString, so an extra or
    * missing broadcast fails the test.
    */
   private final List<String> got = new ArrayList<>();
   private Application app;
   private Host host;
   private Intent last;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      host = new Host(app);
      IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Three managers times five broadcasts gives fifteen actions on the one filter.
      for (String manager : new String[]{"Audio116271", "Audio116272", "Audio116273"}) {
         for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.calrera.anismerahoffline." + manager + ".PlaylistManager.broadcast." + b);
         }
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, the action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
            // recorded as "PLAYLIST_NOT_LOADED STALE", and an action without a status as its last
            // segment alone.
            got.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            last = intent;
         }
      }, filter);
   }

   /**
    * Builds Audio116271's bundled tracks with repeat set to ALL_TRACKS and index 2 current, which
    * the load test expects to be titled "High tone". Each call builds a new playlist, so a
    * comparison with it checks what was loaded, not the same object.
    */
   private Playlist tones() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      expander.id = "Audio116271/playlist_0";
      expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      Playlist playlist = expander.fromResources(app, R.array.Audio116271_track_files, R.array.Audio116271_track_titles,
            R.array.Audio116271_track_descriptions, R.array.Audio116271_track_types).build();
      playlist.setCurrentIndex(2);
      return playlist;
   }

   /**
    * A negative maxAge leaves the MAX_AGE_MILLISECS extra out; a null filename is put as a null
    * extra, as CANCEL does.
    */
   private void send(String manager, String action, String filename, long maxAge) {
      Intent intent = new Intent("com.calrera.anismerahoffline." + manager + ".PlaylistManager.action." + action);
      intent.setClassName(app, "com.calrera.anismerahoffline." + manager + "_PlaylistManager");
      intent.putExtra(EXTRA + "FILENAME", filename);
      if (maxAge >= 0) {
         intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
      }
      app.startService(intent);
      // The assertions read got and last only after settle returns, so each send counts as
      // finished before the next one starts.
      host.settle();
   }

   @Test
   public void savesThenLoadsFreshStaleMissingAndUnreadable() throws Exception {
      Audio116271_PlaylistManager.setCurrentPlaylist(tones());
      send("Audio116271", "SAVE", "p.json", -1);
      // Clearing the static playlist makes the following load prove it read the file.
      Audio116271_PlaylistManager.setCurrentPlaylist(null);
      // The expected PLAYLIST_LOADED shows that a max age of 0 does not reject the file just
      // saved.
      send("Audio116271", "LOAD", "p.json", 0);
      assertEquals("Audio116271/playlist_0", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
      Playlist loaded = Audio116271_PlaylistManager.getCurrentPlaylist();
      assertEquals(tones().getItem(1).uri, loaded.getItem(1).uri);
      assertEquals("High tone", loaded.getCurrentItem().title);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

      Thread.sleep(20); // the managers age a save by the wall clock, not the looper's
      // After the 20 ms sleep, a 10 ms max age makes the same file STALE.
      send("Audio116271", "LOAD", "p.json", 10);
      send("Audio116271", "LOAD", "none.json", 10);
      // Mode 0 is private mode; a lone "{" is unparsable JSON, which the expected list turns into
      // ERROR_LOADING.
      try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
         out.write("{".getBytes());
      }
      send("Audio116271", "LOAD", "bad.json", 0);
      assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND,"
            + " PLAYLIST_NOT_LOADED ERROR_LOADING]", got.toString());
      // The last status is also persisted, so it can be read back without a broadcast.
      assertEquals(PlaylistStatus.ERROR_LOADING, Audio116271_PlaylistManager.getStoredStatus(app));
   }

   @Test
   public void expandsAssetsFolderIntoTracksAndSaves() {
      // The seed has only an id and no tracks, so all three tracks come from the expansion.
      Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
      seed.id = "Audio116272/playlist_1";
      Audio116272_PlaylistManager.setCurrentPlaylist(seed.build());
      Intent intent = expand("Audio116272");
      intent.putExtra(EXTRA + "FILENAME", "e.json");
      // SAVE_AFTER_EXPANDING makes the manager save right after expanding, hence PLAYLIST_SAVED
      // follows PLAYLIST_EXPANDED.
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      app.startService(intent);
      host.settle();
      assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
      Playlist expanded = Audio116272_PlaylistManager.getCurrentPlaylist();
      assertEquals(3, expanded.size());
      // Track URIs are asset paths under the lowercase folder, and expansion order puts "two"
      // last.
      assertEquals("audio116272/one.wav", expanded.getUri(0));
      assertEquals("two", expanded.getItem(2).title);
      assertEquals(TrackType.ASSET, expanded.getItem(2).trackType);

      Audio116272_PlaylistManager.setCurrentPlaylist(null);
      // Reloading the saved file proves the save wrote all three expanded tracks.
      send("Audio116272", "LOAD", "e.json", 0);
      assertEquals(3, Audio116272_PlaylistManager.getCurrentPlaylist().size());
   }

   /**
    * The managers' expansion of the assets folder of Audio116272.
    */
   private Intent expand(String manager) {
      // The resource ids always name Audio116272's arrays, so every manager this intent goes to
      // expands the same three tracks.
      Intent intent = new Intent("com.calrera.anismerahoffline." + manager + ".PlaylistManager.action.EXPAND");
      intent.setClassName(app, "com.calrera.anismerahoffline." + manager + "_PlaylistManager");
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio116272_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio116272_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio116272_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio116272_track_types);
      return intent;
   }

   @Test
   public void expandedPlaylistGoesToTheServiceWaitingForIt() {
      // One expander is reused; each build takes the id set just before it, so every manager's
      // playlist id equals its own name.
      Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
      seed.id = "Audio116271";
      Audio116271_PlaylistManager.setCurrentPlaylist(seed.build());
      seed.id = "Audio116272";
      Audio116272_PlaylistManager.setCurrentPlaylist(seed.build());
      seed.id = "Audio116273";
      Audio116273_PlaylistManager.setCurrentPlaylist(seed.build());
      for (String manager : new String[]{"Audio116271", "Audio116272", "Audio116273"}) {
         // AudioService waits for this playlist to play its second track.
         app.startService(new Intent("com.calrera.anismerahoffline.audio.action.PLAY", null, app, AudioService.class)
               .putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_ID", manager).putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", 1)
               .putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE)));
         // Index 1 of the expanded tracks is "three", which is why the service's current item must
         // be "three" for each manager.
         app.startService(expand(manager));
         host.settle();
         assertEquals(manager, "three", host.service(AudioService.class).getPlaylist().getCurrentItem().title);
      }
   }

   @Test
   public void cancelDiscardsTheLoadAndSaveWithoutPlaylistFails() {
      // Saving with no current playlist yields ERROR with status ERROR_SAVING.
      Audio116273_PlaylistManager.setCurrentPlaylist(null);
      send("Audio116273", "SAVE", "c.json", -1);
      Audio116273_PlaylistManager.setCurrentPlaylist(tones());
      // In the expected list, CANCEL leaves the next SAVE untouched but makes the following LOAD
      // end in ERROR CANCELLED_LOADING.
      send("Audio116273", "CANCEL", null, -1);
      send("Audio116273", "SAVE", "c.json", -1);
      send("Audio116273", "LOAD", "c.json", 0);
      assertEquals("[ERROR ERROR_SAVING, PLAYLIST_SAVED, ERROR CANCELLED_LOADING]", got.toString());
      // The last broadcast is that error, which carries no playlist id.
      assertNull(last.getStringExtra(EXTRA + "PLAYLIST_ID"));
   }
}
