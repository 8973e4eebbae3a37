/*
 * Activity showing one playlist of audio tracks, with a lifecycle that must stay paired. onCreate
 * either builds the playlist from resource arrays or starts the manager service. onStart binds
 * AudioService and registers the receiver for the manager's broadcasts, and onStop undoes both, so
 * neither outlives the visible screen. Track info goes from the context menu to progress dialog 3;
 * onPrepareDialog starts a ShoutcastTask, AssetMetadataTask or FileMetadataTask. Its callback
 * fills the trackInfo fields and shows dialog 2. Those fields, with showingTrackInfo and
 * pendingTrackItem, are saved across recreation so both dialogs can be rebuilt.
 */
package com.calrera.anismerahoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen for the third set of tracks. A tapped track plays in the bound AudioService; a
 * track's long-press menu shows its info. An expandable playlist is loaded, expanded and saved by
 * Audio116273_PlaylistManager, which answers with local broadcasts; any other is built at once.
 */
public class Audio116273 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Static, so the parent lookup is done once for this class and shared by every instance.
    */
   private static AndromoActivity.ParentActivityChecker sParentHelper = new AndromoActivity.ParentActivityChecker();
   private LocalBroadcastManager localBroadcastManager;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioService audioService;
   /**
    * True only between onServiceConnected and onServiceDisconnected or onStop.
    */
   private boolean serviceBound;
   /**
    * Set when bindService is called, so onStart does not bind twice and onStop unbinds even before
    * the connection arrives.
    */
   private boolean bindPending;
   /**
    * A service without tracks is given this screen's playlist; one that already holds a list with
    * its id lends that list, with its current index, to the screen.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder holds the service through serviceRef, whose get may return null, hence the
         // null check below.
         audioService = (AudioService)((AudioServiceBinder)service).serviceRef.get();
         serviceBound = true;
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
            } else if (playlist.hasSameId(serviceList)) {
               // The service's copy carries its current index, so the list shows what is already
               // playing instead of this screen's fresh copy.
               playlist = serviceList;
               refreshList();
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   private Playlist playlist;
   protected RecyclerView recyclerView;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Written to the bundle so a recreated screen knows whether the info dialog was open.
    */
   boolean showingTrackInfo;
   /**
    * The uri of the last stream whose status page could not be had; its info is then shown
    * without asking the server again.
    */
   volatile String lastBadHtml;
   AudioItem pendingTrackItem; // item we're getting metadata for; null means no metadata is being fetched
   /**
    * Kept so onDestroy and the cancel listener of dialog 3 can stop the fetch.
    */
   MetadataTask trackInfoTask;
   /**
    * Posts work to the main thread after onPrepareDialog returns.
    */
   private final Handler handler = new Handler();

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio116273_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return sParentHelper.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // The toolbar exists only after super.onCreate, which calls setContentView and installs it.
      this.setToolbarTitle(R.string.Audio116273_activity_title);
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
      // Read before the managed dialogs are restored, which happens after onCreate.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      }

      // A load already under way answers through the receiver registered in onStart.
      if (!Audio116273_PlaylistManager.isLoading(this)) {
         // The expandable check decides between a stored playlist (JSON file through the manager
         // service) and one built directly from the four track arrays.
         if (Playlist.isExpandable(this, R.array.Audio116273_track_types, R.array.Audio116273_track_files)) {
            // A stored playlist up to a day old is taken; PLAYLIST_NOT_LOADED leads to expandPlaylist.
            Intent loadIntent = Audio116273_PlaylistManager.buildLoadIntent(this, "Audio116273_playlist.json");
            loadIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            this.startService(loadIntent);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Must equal the id used in expandPlaylist, since hasSameId compares these ids when
            // the service is bound.
            expander.id = "Audio116273/playlist_2";
            expander = expander.fromResources(this, R.array.Audio116273_track_files, R.array.Audio116273_track_titles, R.array.Audio116273_track_descriptions, R.array.Audio116273_track_types);
            // The owner class name tells this screen's playlist apart from those of other screens.
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      }

      // Hardware volume keys then change the music stream while this screen is shown.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   @Override
   public void onStart() {
      super.onStart();
      if (!this.serviceBound && !this.bindPending) {
         this.bindPending = true;
         // BIND_AUTO_CREATE creates the service if it is not running; the START action and
         // PLAYER_TYPE 0 travel with the bind intent.
         Intent audioServiceIntent = new Intent("com.calrera.anismerahoffline.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
         this.bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.playlistManagerReceiver == null) {
         // All three manager broadcasts go to one receiver; CATEGORY_DEFAULT is added to the
         // filter as well.
         IntentFilter managerFilter = new IntentFilter(Audio116273_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
         managerFilter.addAction(Audio116273_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction(Audio116273_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      if (this.serviceBound || this.bindPending) {
         // Unbinding also covers a bind still pending; both flags are then cleared so the next
         // onStart binds afresh.
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }

      if (this.playlistManagerReceiver != null) {
         // Broadcasts arriving while stopped are missed; the next onStart registers a new
         // receiver.
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
   }

   /**
    * A running metadata fetch is cancelled, so no dialog follows for this instance.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      // The service is released here but remains running if it was started elsewhere.
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * The keys match the reads in onCreate; the managed dialogs come back with these values.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         // Left out when no fetch runs, so getParcelable in onCreate returns null and no fetch is
         // resumed.
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0) {
         // The index is checked against the playlist inside playTrack.
         this.playTrack(position);
      }
   }

   /**
    * The service gets this screen's playlist before the PLAY intent, so TRACK_INDEX refers to it.
    */
   private void playTrack(int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         // The current index is set before the list refreshes, so the row for the chosen track is
         // shown as current.
         this.playlist.setCurrentIndex(position);
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startIndex is set to 0 and auto play is turned off before the intent, so the track
            // comes from TRACK_INDEX alone.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
         }

         // Runs even without a bound service, so the selection shows though nothing plays.
         this.refreshList();
      }
   }

   private void refreshList() {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter == null) {
         // The adapter is created once; later calls only swap its playlist, which keeps the scroll
         // position.
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio116273));
      } else {
         adapter.setPlaylist(this.playlist);
      }
   }

   /**
    * The group id 6 names the track info action, the item id the track's position.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
   }

   @Override
   @SuppressWarnings("deprecation")
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The item id was set to the track position in onCreateContextMenu, so it indexes the
      // playlist directly.
      AudioItem item = this.playlist != null ? this.playlist.getItem(menuItem.getItemId()) : null;
      if (menuItem.getGroupId() != 6 || item == null) {
         return super.onContextItemSelected(menuItem);
      }

      // onPrepareDialog(3) starts the fetch for this item.
      this.pendingTrackItem = item;
      this.showDialog(3);
      return true;
   }

   /**
    * Dialog 2 shows the view setCustomDialogText filled; one restored after recreation is filled
    * from the restored fields. Dialog 3 is the progress of a fetch, which cancelling it stops.
    */
   @Override
   @SuppressWarnings("deprecation")
   protected Dialog onCreateDialog(int id) {
      if (id == 2) {
         // A view exists when onResult or the callback filled it; after recreation it is null and
         // is rebuilt from the restored fields.
         if (this.trackInfoView == null) {
            this.setCustomDialogText();
         }

         return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Cleared on OK and on cancel alike, so a closed dialog is not reopened after
               // recreation.
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         }).create();
      } else if (id == 3) {
         ProgressDialog pd = new ProgressDialog(this);
         pd.setMessage(this.getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (trackInfoTask != null) {
                  // Cancelling with interrupt keeps the task from delivering a result after the
                  // progress dialog is gone.
                  trackInfoTask.cancel(true);
               }

               // removeDialog drops the dialog, so the next showDialog(3) creates a new one with a
               // fresh cancel listener.
               dismissRetrievingTrackDialog();
            }
         });
         return pd;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Preparing dialog 3 starts the fetch for pendingTrackItem: a live stream's status page, unless
    * the last one of that stream failed, or the tags of an asset or a file. What the dialogs do
    * then is posted, as onPrepareDialog runs inside showDialog.
    */
   @Override
   @SuppressWarnings("deprecation")
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id != 3) {
         return;
      }

      AudioItem item = this.pendingTrackItem;
      if (item == null) {
         // A restored dialog 3 without a pending item has nothing to fetch, so an error is shown
         // instead.
         this.handler.post(new TrackInfoErrorRunnable(this));
      } else if (item.trackType.isLiveStream()) {
         // A stream whose status page failed last time skips the network and shows what the item
         // itself holds.
         if (item.uri.equals(this.lastBadHtml)) {
            this.handler.post(new ShowTrackInfoRunnable(this, item));
         } else {
            ShoutcastTask streamTask = new ShoutcastTask(new ShoutcastCallback(this, item));
            this.trackInfoTask = streamTask;
            streamTask.execute(item.uri);
         }
      } else if (item.isAsset()) {
         AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoCallback(this, item));
         this.trackInfoTask = assetTask;
         String folder = this.playlist != null ? this.playlist.folder : null;
         try {
            // An asset in a playlist folder is opened under that folder: folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3"; an empty or null folder opens "a.mp3".
            assetTask.execute(this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
         } catch (IOException e) {
            // A missing asset still shows the item's own info instead of leaving the progress
            // dialog open.
            this.handler.post(new ShowTrackInfoRunnable(this, item));
         }
      } else {
         FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoCallback(this, item));
         this.trackInfoTask = fileTask;
         fileTask.execute(item.uri);
      }
   }

   /**
    * The fetch is over: its item and task are let go and the progress dialog (3) is closed.
    */
   @SuppressWarnings("deprecation")
   void dismissRetrievingTrackDialog() {
      this.pendingTrackItem = null;
      this.trackInfoTask = null;
      // removeDialog rather than dismissDialog, so the activity forgets the dialog and does not
      // restore it after recreation.
      this.removeDialog(3);
   }

   /**
    * Drops dialog 2, so the next showDialog(2) creates it anew with the view setCustomDialogText
    * filled last.
    */
   @SuppressWarnings("deprecation")
   void prepareTrackInfoDialog() {
      this.removeDialog(2);
   }

   /**
    * Fills a fresh track info view from the trackInfo fields: the title (or a placeholder), then
    * each other field with its heading, all three hidden when the field is empty.
    */
   void setCustomDialogText() {
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      ((TextView)this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
      this.setTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
      this.setTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
      this.setTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
      this.setTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
      this.setTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
   }

   private void setTrackInfoLine(int headingId, int lineId, int textId, String text) {
      // An empty value hides heading, divider line and text together; onResult's blank artist,
      // album and year rely on this to hide those rows.
      int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
      this.trackInfoView.findViewById(headingId).setVisibility(visibility);
      this.trackInfoView.findViewById(lineId).setVisibility(visibility);
      TextView textView = this.trackInfoView.findViewById(textId);
      textView.setText(text);
      textView.setVisibility(visibility);
   }

   /**
    * Shows a stream's data: the item's title with the stream's title two lines under it, then
    * whether it is online, its listeners and its bitrate.
    */
   @SuppressWarnings("deprecation")
   void onResult(AudioItem item, AudioResult result) {
      // The progress dialog closes first, so the info dialog does not appear under it.
      this.dismissRetrievingTrackDialog();
      String lineSeparator = System.getProperty("line.separator");
      // For item title "Song" and stream title "Live" the heading becomes "Song", two line breaks,
      // then "Live"; an empty stream title leaves just "Song".
      this.trackInfoTitle = result.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      // Any nonzero status counts as online; the five lines go in the field that only stream
      // results fill.
      this.trackInfoShoutcast = new StringBuilder()
            .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
            .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
            .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
            .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
            .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
      // The description always comes from the playlist item, never from the stream.
      this.trackInfoDescription = item.description;
      this.setCustomDialogText();
      this.showingTrackInfo = true;
      // Dialog 2 is removed before showDialog so it is rebuilt with the new view and does not
      // reuse an old one.
      this.prepareTrackInfoDialog();
      this.showDialog(2);
   }

   /**
    * The manager expands the four track arrays into the playlist, saves it under the file name
    * onCreate loads and broadcasts PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      // The application context is used so the service intent does not hold this activity.
      Intent expandIntent = new Intent(Audio116273_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this.getApplicationContext(), Audio116273_PlaylistManager.class);
      // The empty list seeds the manager with the id and owner; the tracks come from the arrays.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio116273/playlist_2";
      expander.ownerClassName = this.getClass().getName();
      // This is static manager state, read by the service when it handles EXPAND.
      Audio116273_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116273_track_files);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116273_track_titles);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116273_track_descriptions);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116273_track_types);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116273_playlist.json");
      // Saving after expanding lets the next onCreate load the file instead of expanding again.
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
   }

   /**
    * A loaded or expanded playlist reaches the screen through the manager's current playlist; one
    * not loaded (missing, stale or unreadable) is expanded from the track arrays.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the second branch, reading the result
         // from the manager's static playlist.
         if ((Audio116273_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandPlaylist();
         } else if (Audio116273_PlaylistManager.getCurrentPlaylist() != null) {
            // A null current playlist leaves the screen unchanged.
            playlist = Audio116273_PlaylistManager.getCurrentPlaylist();
            refreshList();
         }
      }
   }

/**
 * Fills the owner's track-info fields for one item and opens dialog 2 in place of dialog 3.
 */
static final class TrackInfoCallback implements TrackInfoListener {

    /**
     * Held strongly, so a fetch still running keeps the activity alive until it ends or is
     * cancelled in onDestroy.
     */
    final Audio116273 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio116273 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog(3) also runs inside dismissRetrievingTrackDialog; the extra call has no
        // further effect once the dialog is gone.
        owner.removeDialog(3);
        owner.dismissRetrievingTrackDialog();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while title and description still
        // come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared so shoutcast lines from an earlier stream result do not show for a file or
        // asset.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;                           
        // Must follow the field assignments so the dialog text picks them up.
        owner.setCustomDialogText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
}
