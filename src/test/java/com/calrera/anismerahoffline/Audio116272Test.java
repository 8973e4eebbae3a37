/*
 * Checks the Audio116272 screen, whose playlist comes from an assets folder, through the
 * ScreensTest helper. It covers playlist expansion and reload, the refresh spinner, and the track
 * info of a tagged asset. The screen's manager announces each step with a local broadcast whose
 * action starts with MANAGER.
 */
package com.calrera.anismerahoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The jobs of the screen whose playlist expands from an assets folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio116272Test {
   /**
    * Prefix of the manager's broadcast actions; the receiver strips it, keeping short names such
    * as PLAYLIST_EXPANDED.
    */
   private static final String MANAGER = "com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.";
   private final ScreensTest ui = new ScreensTest(Audio116272.class, new String[]{"one", "three", "two"});

   @Before
   public void setUp() {
      ui.setUp();
   }

   @Test
   public void listExpandedFirstThenLoadedFromItsSave() {
      final List<String> answers = new ArrayList<>();
      IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_EXPANDED");
      filter.addAction(MANAGER + "PLAYLIST_LOADED");
      // Lists CATEGORY_DEFAULT so broadcasts that carry it still match, since every category of an
      // intent must appear in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction().substring(MANAGER.length()));
         }
      }, filter);
      ui.open();
      // The first screen is destroyed and settled before the second opens, so the second open
      // finds what the first run saved.
      ui.controller.pause().stop().destroy();
      ui.host.settle();
      ui.open();
      // Exactly two broadcasts in this order: the first open found no save and expanded the
      // folder, and the second loaded that save.
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), answers);
      ui.listShowsBundledTracks();
   }

   @Test
   public void refreshShowsSpinnerUntilExpanded() {
      ui.open();
      MenuItem refresh = ui.menu().findItem(R.id.refresh);
      // While refreshing, the item holds an action view (the spinner), which is removed once
      // expansion ends and the playlist status reads SAVED.
      ui.menu().performIdentifierAction(R.id.refresh, 0);
      assertNotNull(refresh.getActionView());
      ui.host.settle();
      assertNull(refresh.getActionView());
      assertEquals(PlaylistStatus.SAVED, Audio116272_PlaylistManager.readStatus(ui.activity));
   }

   @Test
   public void trackInfoOfTaggedAssetShowsArtistAlbumYear() throws Exception {
      ui.withPlaylist("audio116273/bell.wav", "Bell", "asset");
      ui.open();
      ui.contextItem(0, 6);
      assertEquals("Bell", ui.dialogText(R.id.title_text));
      assertEquals("Sample Artist", ui.dialogText(R.id.artist_text));
      assertEquals("Sample Album", ui.dialogText(R.id.album_text));
      // These values come from the INFO tags that Host parses out of bell.wav and registers for
      // the metadata retriever.
      assertEquals("2020", ui.dialogText(R.id.year_text));
   }
}
