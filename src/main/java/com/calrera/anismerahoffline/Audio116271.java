/*
 * Shows one playlist of audio tracks as a list with transport controls, drives playback through a
 * bound AudioService, and keeps per-track cache states in step through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when those arrays make it
 * expandable, loaded, expanded and saved by Audio116271_PlaylistManager, which hands lists over
 * through a static holder and answers with local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop saves, cancels the cache task,
 * unbinds and unregisters, so broadcasts reach the screen only between those two calls.
 * AudioServiceReceiver, the seek bar and the play and pause buttons act only while the service
 * holds a list with the same id as the local one. Context menu entries fetch track metadata into
 * dialogs, share, cache or rewind a track, or set it as a ringtone, notification or alarm sound
 * after a write-settings and storage permission chain.
 */
package com.calrera.anismerahoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The same instance is the click listener for the transport buttons and mode indicators, and the
 * item-click and context-menu listener for PlaylistAdapter; refreshList passes this for all three
 * when it creates the adapter. Context menu entries reach onContextItemSelected with the group id
 * naming the action and the item id carrying the track position.
 */
public class Audio116271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean sAudioAutoPlay = true;
   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
    * with the "material" key.
    */
   private static AndromoActivity.ParentActivityChecker sParentHelper = new AndromoActivity.ParentActivityChecker();
   /**
    * -1 means not yet read: onCreate fills it from AppPrefs once, and both share paths pass it to
    * AppPrefs.getAppName for the fallback text.
    */
   int themeId = -1;
   private int toolbarColor;
   /**
    * Every receiver below is registered with this in-process manager in onStart and removed in
    * onStop, so broadcasts are handled only while the screen is started.
    */
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Set only by the connection callback and cleared only in onDestroy; onStop unbinds but leaves
    * the reference, so code running after a restart can still see the earlier service until the
    * new binding connects.
    */
   private AudioService audioService;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // When the bound service has a non-empty list with the same id, the service's list object
      // replaces the local one so rows show its current index and state; when the service has no
      // list or an empty one, the local list is handed to it. A non-empty service list with
      // another id is left alone, and the screen then works on its own list.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // serviceRef.get() is stored as returned; each later step tests audioService for null
         // before using it.
         audioService = (AudioService)((AudioServiceBinder)service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         // A service found already paused on this list gets the blinking time display right away.
         if (audioService != null && isServicePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startTitleBlink();
         }

         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
               if (playlist.hasSameId(serviceList)) {
                  playlist = serviceList;
                  // Handing over a list resets startIndex to 0 and turns service autoplay off, the
                  // same pair used by playTrack and the context actions before they send a
                  // command.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(serviceList);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit track from the AutoPlayTrack extra wins over a pending autoplay of track
            // 0; both are cleared after use so a later reconnect does not start playback again.
            // Example: extra 3 plays position 3, then autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Indicators are redrawn once the playlist swap is done, since their fallback modes read
         // the playlist and the service.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   private AudioCacheService audioCacheService;
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Connecting selects the shared cache file, merges this screen's own cache file into it and
      // deletes that file, then starts a TrackCacheTask over the current playlist. The task starts
      // after the merge so it sees the merged entries.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDeleteCache("Audio116271_cache.dat");
         // A new task is made on every connection; onStop cancels and drops it. The task reads the
         // activity from a plain field that must be set before execute.
         cacheTask = new TrackCacheTask();
         cacheTask.activity = Audio116271.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         trackInfoHolder = null;
      }
   };
   private boolean cacheServiceBound;
   private PendingServiceAction trackInfoHolder;
   private TrackCacheTask cacheTask;
   private View trackInfoView;
   /**
    * These six strings feed the track-info dialog (id 2) through onPrepareDialog. fillTrackInfo
    * writes them, onSaveInstanceState saves them and onCreate reads them back, so an open dialog
    * shows the same text after recreation.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the info dialog's scroll view: 0 after a new fetch, the saved offset after
    * recreation, applied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The row whose metadata is being fetched. It is non-null while progress dialog 3 is shown, is
    * saved under GettingTrackInfo, and onPrepareDialog(3) reads it to start the matching task.
    */
   AudioItem pendingInfoItem;
   /**
    * The running metadata task, kept so the progress dialog's cancel, onDestroy and showTrackInfo
    * can cancel or drop it.
    */
   MetadataTask infoTask;
   /**
    * Uri of the last live stream whose metadata fetch failed, written by StreamInfoCallback.
    * isNewBadHtml compares against it, so a second request for the same stream skips the network
    * call and shows only title and description.
    */
   volatile String lastBadHtml;
   /**
    * Each tick sets currentTimeView visible or invisible from titleBlinkVisible and then inverts
    * the flag, so consecutive ticks alternate. The tick period comes from PeriodicToggle. Ticks do
    * nothing until the time view has been looked up.
    */
   private PeriodicToggle titleBlinker = new PeriodicToggle(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (titleBlinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });
   /**
    * True when the resource arrays describe a playlist that the manager must load or expand; it
    * decides whether onStop saves, onRestart reloads and the refresh item is offered.
    */
   private boolean playlistExpandable;
   /**
    * When true, refreshList or onServiceConnected plays track 0 if the service is idle; onCreate
    * sets it false.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio116271_activity_title);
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

   /**
    * Records a spinner requested before the refresh menu item existed. showRefreshAction leaves it
    * true when there is no item, and onCreateOptionsMenu replays it once the item is found; it is
    * also saved and restored.
    */
   private boolean progressActive;
   /**
    * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be open; showTrackInfo sets it, and the dialog's
    * OK and cancel clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   /**
    * serviceBound is set only by the connection callback; bindPending covers the gap between
    * bindService and that callback, and onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean bindPending = false;
   /**
    * Last text put into the track title, kept even when the view is not found yet so it survives
    * recreation under StatusText. Several paths compare it with the no_track string to decide
    * whether a title may be replaced or cleared.
    */
   private String statusText;
   private int accentColor = -536870913;
   private int accentColorDim = -536870913;
   /**
    * Position from the AutoPlayTrack launch extra, or -1 for none; the first of onServiceConnected
    * or refreshList that can act on it consumes it.
    */
   private int autoPlayTrack = -1;
   private boolean titleBlinkVisible = false;
   private boolean showShareAction = true;
   /**
    * Context-menu group (1 to 3) and track position waiting on a permission step. Both survive the
    * write-settings screen and the storage permission request, and both return to -1 when the
    * chain ends or is declined.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Created with the activity, so posted runnables run on the thread that created it; the
    * metadata callbacks use it to switch dialogs.
    */
   private final Handler handler = new Handler();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio116271_activity_title);
      // View.NO_ID lets the inflated controls keep the id from their own layout.
      ViewStub musicControls = this.findViewById(R.id.music_controls);
      // A layout without the stub skips this block and the controls are still looked up by id
      // below; if inflation yields nothing the stub is hidden.
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Each button is looked up only if its field is not already set; a missing button is simply
      // left without a listener.
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // The list view is used without a null check here and in many methods, so the layout must
      // contain R.id.recycler.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // 0 is the max age sent to the manager when restoring with the info dialog open or a fetch
      // pending; a plain start raises it to one day below.
      long maxAge = 0L;
      if (this.themeId == -1) {
         this.themeId = AppPrefs.getThemeId(this);
      }

      boolean needNewPlaylist;
      // needNewPlaylist starts as the saved ShowingTrackInfo flag and also becomes true when a
      // metadata fetch was pending; it only decides the max age below.
      if (savedInstanceState != null) {
         needNewPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = needNewPlaylist;
         // The bundle keys here must match those written in onSaveInstanceState character for
         // character.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingInfoItem != null) {
            needNewPlaylist = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A restored status line is written back to the title view at once.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         needNewPlaylist = false;
      }

      Intent intent = this.getIntent();
      // A recreated screen took its autoplay track the first time, so it does not restart it.
      if (intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      this.autoPlayPending = false;
      // If the manager is already loading or expanding the playlist, nothing is built or loaded
      // here. Only the refresh flags are recomputed on a fresh start.
      if (!Audio116271_PlaylistManager.isLoading(this)) {
         // isExpandable inspects the track types and files arrays; an expandable list is fetched
         // through the manager's service, a fixed one is built here synchronously.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio116271_track_types, R.array.Audio116271_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            if (!this.showingTrackInfo && !needNewPlaylist) {
               // On a plain start a stored playlist up to a day old is accepted. Restores that were
               // showing or fetching info pass 0.
               maxAge = DateUtils.DAY_IN_MILLIS;
            }

            this.startPlaylistLoad(maxAge);
         } else {
            // The fixed list uses the same id as expandPlaylist, so hasSameId matches it against a
            // list the service got from an earlier run of this screen. Shuffle and repeat come
            // from preferences so the new list starts with the last chosen modes.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio116271/playlist_0";
            expander = expander.fromResources(this, R.array.Audio116271_track_files, R.array.Audio116271_track_titles, R.array.Audio116271_track_descriptions, R.array.Audio116271_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            // With no service yet, refreshList only fills the adapter; onServiceConnected then
            // handles any autoplay.
            this.refreshList();
         }
      } else {
         // Flags are computed only on a fresh start; a restore already read them from the bundle.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio116271_track_types, R.array.Audio116271_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // An expansion already running gets its spinner back at once, or on menu creation through
         // progressActive.
         if (Audio116271_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Hardware volume keys on this screen adjust the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, bannerLayout);
      Display currentDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (currentDisplay != null) {
         this.lastRotation = currentDisplay.getRotation();
      }

      // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
      // may recolor later with a title colour.
      this.applyThemeColors(-1);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Read on every start; the audio binding below still sends player type 0.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindPending prevents a second bind while the first is in flight. onStop unbinds and clears
      // it, whether or not the bind has connected.
      if (!this.serviceBound && !this.bindPending) {
         this.bindPending = true;
         // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the START
         // action and player type 0.
         Intent audioServiceIntent = new Intent("com.calrera.anismerahoffline.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
         this.bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         // This binding ends in cacheServiceConnection, which starts the cache reconciliation.
         this.bindService(new Intent("com.calrera.anismerahoffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered once per start, with its field cleared in onStop;
      // every filter carries CATEGORY_DEFAULT along with its actions.
      if (this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.calrera.anismerahoffline.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.calrera.anismerahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.calrera.anismerahoffline.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.calrera.anismerahoffline.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.calrera.anismerahoffline.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.calrera.anismerahoffline.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.calrera.anismerahoffline.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter managerFilter = new IntentFilter("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_LOADED");
         managerFilter.addAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_SAVED");
         managerFilter.addAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         managerFilter.addAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.ERROR");
         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
         }
      }

      // Runs before any binding connects: without a service holding this list the controls show
      // the idle state, and onServiceConnected redraws them. On a restart audioService may still
      // hold the earlier reference.
      this.updatePlaybackUi();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saving here, not only in onStop, stores the first fully visible row even when the screen
      // is only covered.
      this.saveListPosition();
      this.retainingInstance = false;
   }

   @Override
   public void onStop() {
      super.onStop();
      // Expandable playlists are saved on stop only when the manager is not already saving one.
      if (this.playlistExpandable && !Audio116271_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      // cancel(true) lets the loop in doInBackground stop at its next isCancelled check, and
      // onCancelled runs instead of onPostExecute.
      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if (this.serviceBound || this.bindPending) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
      // after a restart.
      this.trackTitleView = null;
      this.seekBar = null;
      // hideRefreshAction also clears progressActive, so a spinner is not replayed into the next
      // menu.
      this.hideRefreshAction();
      // The paused blink stops with the screen; onServiceConnected starts it again.
      this.stopTitleBlink();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-backed lists are refreshed when the screen returns: a stored EXPANDED status
      // re-runs the expansion, SAVED reloads the file with a one-day age limit, and any other
      // status keeps the current list.
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus storedStatus = Audio116271_PlaylistManager.getStoredStatus(this);
         if (storedStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (storedStatus == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is written only when set, so a restore reads null when no fetch was
      // running.
      if (this.pendingInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is captured only while the info dialog is showing; otherwise no
      // TrackInfoScrollY is written and onCreate reads its default 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      // With sharing on, the share item is forced into the toolbar with its icon; otherwise it is
      // removed from the menu.
      if (this.showShareAction) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only when needRefreshAction is set; keeping its reference lets
      // showRefreshAction swap in the spinner, and a spinner asked for before the menu existed is
      // applied now.
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressActive) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            // The checked radio item follows the current mode each time the menu opens; any mode
            // other than SEQUENTIAL checks the on item.
            MenuItem shuffleItemToCheck = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItemToCheck != null) {
               shuffleItemToCheck.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // OFF, and any value the switch does not name, checks the off item.
            int repeatId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               repeatId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem repeatItemToCheck = repeatMenu.findItem(repeatId);
            if (repeatItemToCheck != null) {
               repeatItemToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
      switch(item.getItemId()) {
      case R.id.share:
         // Share text priority: the service's track title (unless it reads no_track), plus the uri
         // for streams. Then the local current item. Then a fallback built from AppPrefs' app name
         // for the stored index.
         String nowPlayingText = "";
         // Example: a prepared service with title Song and a shareable item at uri U gives
         // listening_to(Song), a space and U; an unshareable item gives listening_to(Song) alone.
         if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               nowPlayingText = this.getString(R.string.listening_to, trackTitle);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShareable()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText = nowPlayingText + " ";
               }

               nowPlayingText = nowPlayingText + audioItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = this.playlist.getCurrentItem();
            nowPlayingText = this.buildNowPlayingText(audioItem);
         }

         // Only an empty text at this point falls back to the app name.
         if (nowPlayingText.length() == 0) {
            nowPlayingText = this.getString(R.string.listening_to, AppPrefs.getAppName(this, this.themeId));
         }

         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
         this.startActivity(sendIntent);
         processed = true;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            // Stop is sent as a started-service command using the action name the service reports,
            // not through the binding.
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         processed = true;
         break;
      case R.id.goto_current_track:
         if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            // Scrolls to the current row; no current track shows a toast instead.
            this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         processed = true;
         break;
      case R.id.shuffle_mode_off:
         // The shuffle cases leave processed false, so the item also goes to the superclass; the
         // repeat cases count as handled only when a playlist exists.
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            processed = true;
         }
         break;
      case R.id.refresh:
         // The scroll position is saved before re-expanding because the expanded list replaces the
         // adapter's data and refreshList scrolls back to the saved row.
         this.saveListPosition();
         this.expandPlaylist();
         processed = true;
      }

      return processed || super.onOptionsItemSelected(item);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, bannerLayout);
   }

   @Override
   public void onDestroy() {
      // The info task is cancelled and the pending item cleared before the superclass runs; the
      // metadata callbacks hold the activity only through weak references.
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               // Play hands the whole local list to the service and starts it at the list's
               // current index, or 0 when there is no list.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service holds this list, previous and next go to it; otherwise only the
            // local current index moves and the rows are redrawn, with nothing played. No list at
            // all shows an error toast.
            if (this.isServicePlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isServicePlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.NavigationHint.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps from
            // OFF land on ALL_TRACKS.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as -1 for a row the list can no longer place, are ignored.
      if (position >= 0) {
         this.playTrack(position);
      }

   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      // Each entry's group id names the action and its item id is the track position;
      // onContextItemSelected decodes both. Out-of-range positions get no menu. The info entry
      // (group 6) needs a non-null item, and the ringtone entry also needs phone hardware.
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasPhoneHardware()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      Intent intent = null;
      // The item id carries the track position, as set in onCreateContextMenu. -1 means the
      // item isn't a track entry.
      if (position != -1) {
         // Groups 1 to 3 set the track as ringtone, notification or alarm sound: without
         // system-settings write access the settings dialog comes first, otherwise the storage
         // permission step starts directly.
         int groupId = item.getGroupId();
         AudioItem audioItem;
         switch(groupId) {
         case 1:
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(1, position);
               } else {
                  this.requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2:
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(2, position);
               } else {
                  this.requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3:
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(3, position);
               } else {
                  this.requestWriteSettingsPermission(3, position);
               }
            }
            break;
         case 4:
            // Sharing builds the same text as the toolbar share for the chosen row, falling back
            // to the app name when it is empty.
            if (this.shareEnabled) {
               int errorResId;
               if (this.playlist != null) {
                  audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     String nowPlayingText = this.buildNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = this.getString(R.string.listening_to, AppPrefs.getAppName(this, this.themeId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  } else {
                     errorResId = R.string.error_could_not_get_selected_item;
                     Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                  }
               } else {
                  errorResId = R.string.error_no_playlist;
                  Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(position);
               if (audioItem != null) {
                  // Storing the row and showing dialog 3 is enough: onPrepareDialog(3) reads
                  // pendingInfoItem and starts the fetch.
                  this.pendingInfoItem = audioItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(position);
               // Only remote, non-live tracks are downloaded. The download carries a PendingIntent
               // that later plays this position of this list, naming the list id, the manager's
               // preferences name, an optional title and a second PendingIntent that reloads the
               // saved playlist file. Fresh ids from RequestIds keep the two PendingIntents
               // distinct from each other and from earlier ones.
               if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                  int requestCode = RequestIds.nextId();
                  Playlist cachePlaylist = this.playlist;
                  String trackTitle = audioItem.title;
                  Intent playIntent = new Intent("com.calrera.anismerahoffline.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
                  if (cachePlaylist != null) {
                     playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_ID", cachePlaylist.id);
                  }

                  playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio116271_PlaylistManager.getPreferencesName());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     playIntent.putExtra("com.calrera.anismerahoffline.extra.TITLE", trackTitle);
                  }

                  Intent loadIntent = Audio116271_PlaylistManager.createLoadIntent(this, "Audio116271_playlist.json");
                  playIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.nextId(), loadIntent, 0));
                  PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingPlayIntent != null) {
                     // With the cache service bound the download is queued directly; otherwise a
                     // DOWNLOAD command with the same uri and autoplay intent starts the service.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        this.startService(downloadIntent);
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(position);
               // Download only, without autoplay, with the same bound-or-command choice as above.
               if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.download(audioItem.uri);
                  } else {
                     intent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (this.playlist != null && this.audioCacheService != null) {
               audioItem = this.playlist.getItem(position);
               if (audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         // Groups 14 and 15 both play the row through playTrack.
         case 15:
            this.playTrack(position);
            break;
         // Pause and stop act only when the service holds this same list and the position is the
         // current track.
         case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               // Rewind: for the service's current track the player seeks to 0 and the stored
               // position is reset; for any other track only the stored position in the cache
               // service is reset. Rows redraw only when something changed.
               boolean isPlaylistSame = this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               if (isPlaylistSame) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                  }

                  changed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Deleting a cached copy uses the bound service, or a DELETE command when it is not
            // bound.
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(position);
               if (audioItem != null) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.deleteCache(audioItem.uri);
                  } else {
                     intent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         // Any recognised group consumes the event, even when its checks stopped it from doing
         // anything.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog result;
      switch(id) {
      case 2:
         // The info view is inflated when the dialog is created and kept in trackInfoView, which
         // onPrepareDialog fills and onSaveInstanceState reads for the scroll offset.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         // Indeterminate progress shown while metadata is fetched. Cancelling it cancels the task
         // and removes the dialog so the next showDialog(3) builds a fresh one; with no task
         // running, the cancel only closes it.
         ProgressDialog pd = new ProgressDialog(this);
         result = pd;
         pd.setMessage(this.getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingInfoItem = null;
                  removeDialog(3);
               }

            }
         });
         break;
      default:
         result = super.onCreateDialog(id);
      }

      return result;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView titleView;
      View heading;
      View line;
      TextView valueView;
      // Managed dialogs get onPrepareDialog on every showDialog, so the info fields are filled and
      // the fetch started here rather than in onCreateDialog.
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // An empty or missing title shows the track_has_no_title string instead.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            valueView = this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and value only when its text is
            // non-empty, and hides all three otherwise. fillTrackInfo sets artist, album and year
            // to empty, so after a fetch those rows are hidden.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (valueView != null) {
                  valueView.setText(this.trackInfoArtist);
                  valueView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (valueView != null) {
                  valueView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (valueView != null) {
                  valueView.setText(this.trackInfoAlbum);
                  valueView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (valueView != null) {
                  valueView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (valueView != null) {
                  valueView.setText(this.trackInfoYear);
                  valueView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (valueView != null) {
                  valueView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (valueView != null) {
                  valueView.setText(this.trackInfoShoutcast);
                  valueView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (valueView != null) {
                  valueView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (valueView != null) {
                  valueView.setText(this.trackInfoDescription);
                  valueView.setVisibility(View.VISIBLE);
                  // Only a non-empty description restores the scroll; the post runs after layout
                  // so the offset applies to the measured content.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (valueView != null) {
                  valueView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         AudioItem item = this.pendingInfoItem;
         if (item != null) {
            // A live stream is fetched from its server unless its uri is the last one that failed;
            // that case shows title and description at once with an empty result.
            if (item.trackType.isLiveStream()) {
               if (this.isNewBadHtml(item.uri)) {
                  this.pendingInfoItem = item;
                  StreamInfoCallback callback = new StreamInfoCallback(this, item);
                  ShoutcastTask streamMetaTask = new ShoutcastTask(callback);
                  this.infoTask = streamMetaTask;
                  streamMetaTask.execute(item.uri);
               } else {
                  this.showTrackInfo(item, AudioResult.empty());
               }
            } else {
               this.pendingInfoItem = item;
               AssetInfoCallback assetCallback = new AssetInfoCallback(this, item);
               // Assets are opened from the playlist folder: folder audio and uri a.mp3 open
               // audio/a.mp3, and an empty or missing folder opens the uri as given. Other items
               // are read by uri through FileMetadataTask.
               if (item.isAsset()) {
                  AssetMetadataTask assetMetaTask = new AssetMetadataTask(assetCallback);
                  this.infoTask = assetMetaTask;

                  try {
                     String assetName = item.uri;
                     String assetFolder = this.playlist != null ? this.playlist.folder : null;
                     String path;
                     if (assetFolder != null && !"".equals(assetFolder)) {
                        path = assetFolder + "/" + assetName;
                     } else {
                        path = assetName;
                     }

                     AssetFileDescriptor assetFd = this.getAssets().openFd(path);
                     assetMetaTask.execute(assetFd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new InfoFailureRunnable(this, item));
                     }
                  }
               } else {
                  FileMetadataTask fileMetaTask = new FileMetadataTask(assetCallback);
                  this.infoTask = fileMetaTask;
                  fileMetaTask.execute(item.uri);
               }
            }
         } else if (this.handler != null) {
            // With no pending item, a posted runnable closes the progress dialog and shows an
            // error toast.
            this.handler.post(new NoInfoRunnable(this));
         }
      }

   }

   /**
    * Request codes 1, 2 and 3 come from the context menu groups. They map to the RingtoneManager
    * ringtone, notification and alarm types. An empty grantResults array means the request was
    * interrupted, and nothing is set.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending pair is cleared after every result, granted or not, and also for request codes
      // this screen does not own.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code requestWriteSettingsPermission uses for the system settings screen. If
      // write access is now granted the chain moves on to the storage permission with the saved
      // group and position; otherwise the pending pair is dropped.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * maxAge is passed to the manager in milliseconds. The answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void startPlaylistLoad(long maxAge) {
      // The load, save and expand commands all name the same file, so a list saved in onStop is
      // what the next load reads.
      Intent loadIntent = new Intent("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.LOAD", null, this, Audio116271_PlaylistManager.class);
      loadIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116271_playlist.json");
      loadIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(loadIntent);
   }

   /**
    * Gives the manager a playlist carrying id, source and modes but no tracks added here. The
    * manager fills it from the resource ids and saves it. The spinner runs until PLAYLIST_EXPANDED
    * or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      // The command is built with the application context; the skeleton list travels through the
      // manager's static setter, not the intent.
      Intent expandIntent = new Intent("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio116271_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio116271/playlist_0";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio116271_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116271_track_files);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116271_track_titles);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116271_track_descriptions);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116271_track_types);
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116271_playlist.json");
      expandIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.showRefreshAction();
   }

   private void fillTrackInfo(AudioItem item, AudioResult result) {
      String shoutcastText;
      // AudioResult.empty() is compared by reference, so only that shared empty result or null
      // takes the title-only path.
      if (result != null && result != AudioResult.empty()) {
         String lineSep = System.getProperty("line.separator");
         // A non-empty result title follows a blank line: item title Song and result title Live
         // give Song, two line separators, then Live.
         this.trackInfoTitle = result.getTitle().length() > 0 ? item.title + lineSep + lineSep + result.getTitle() : item.title;
         // A non-zero status is reported as online and 0 as offline. The listener and
         // bitrate lines follow, one per line.
         shoutcastText = new StringBuilder()
               .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
               .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSep)
               .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep)
               .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSep)
               .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // Artist, album and year are always emptied here and the description comes from the playlist
      // item, whatever the result.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   private void showTrackInfo(final AudioItem item, final AudioResult result) {
      // The task and pending item are cleared right away; the dialog swap is posted so it runs
      // after the current callback returns.
      this.infoTask = null;
      this.pendingInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Order matters: the progress dialog is removed, the fields filled, the scroll
               // reset and showingTrackInfo set before showDialog(2) triggers onPrepareDialog.
               removeDialog(3);
               fillTrackInfo(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }

   }

   private void savePlaylist() {
      Intent saveIntent = new Intent("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.SAVE", null, this, Audio116271_PlaylistManager.class);
      saveIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116271_playlist.json");
      // The list goes to the manager through its static setter before the SAVE command, so the
      // manager saves this object.
      Audio116271_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   private void refreshList() {
      if (this.recyclerView != null) {
         // The adapter is created once with this activity as all three listeners; later calls only
         // swap its playlist.
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio116271));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if (this.playlist != null && this.audioService != null) {
            boolean isPlaylistSame;
            // An explicit autoplay track plays only when the service is stopped, or paused on
            // another list; a service paused on this list keeps its pause. Example: a stopped
            // service with autoPlayTrack 2 plays position 2 and autoPlayTrack returns to -1.
            if (this.autoPlayTrack >= 0) {
               isPlaylistSame = this.playlist.hasSameId(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistSame) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
               isPlaylistSame = this.playlist.hasSameId(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistSame) {
                  this.playTrack(0);
               }
            } else {
               // With nothing to autoplay the method returns without touching autoPlayPending.
               return;
            }

            this.autoPlayPending = false;
         }

      }
   }

   // Hands the given playlist to the service, keeping the service's current track when both lists hold the same tracks.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            // When the service list is the same as the local one, only the player state is copied.
            // A service list with another id makes the method return before handing anything over.
            if (!servicePlaylist.isSameAs(this.playlist)) {
               if (!servicePlaylist.hasSameId(newPlaylist)) {
                  return;
               }

               // The service's current index is kept when it still points at the item the service
               // reports; otherwise the new list is searched for that item, first as an item and
               // then by uri, and -1 means not found.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that is not valid for the new list leaves the new list's own current
               // index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The player state is copied so rows can show the service's state, then the new list
            // replaces the service's.
            newPlaylist.playerState = this.audioService.getPlayerState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   private void playTrack(int position) {
      if (this.playlist != null) {
         // The local current index moves first, so the row is marked even if no service is bound.
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (playlistAdapter != null) {
         // The item comes from the adapter; a position it cannot resolve, or no service reference,
         // means nothing is played.
         audioItem = playlistAdapter.getItem(position);
      }

      if (audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", position);
         this.startService(playIntent);
         // The title view is dropped so the next update looks it up again. If the binding was
         // lost, the play intent is reused to bind, and onServiceConnected redraws the UI instead
         // of this method.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   private Playlist.ShuffleMode loadShufflePref() {
      SharedPreferences prefs = this.getPrefs();
      // A missing key gives SEQUENTIAL; a stored name the enum lacks makes valueOf throw. Only a
      // null preferences object lets getShuffleMode fall back to the playlist, the service or
      // SEQUENTIAL.
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * The local list's play order is redrawn when shuffle is turned on; its rows never move.
    * Turning it off only changes the mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String explanation) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Turning shuffle on redraws the local play order at once.
            this.playlist.shuffle();
         }
      }

      Playlist audioPlaylist = null;
      if (this.audioService != null) {
         audioPlaylist = this.audioService.getPlaylist();
      }

      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service list is reshuffled only when it does not already share the local list's
            // order, so a service holding this same order keeps it; with no local list it is
            // reshuffled.
            boolean needsShuffle = this.playlist == null || !audioPlaylist.sharesOrderWith(this.playlist);
            if (needsShuffle) {
               audioPlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null) {
            // commit writes synchronously, so the mode is stored before the toast appears.
            prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEdit.commit();
         }
      }

      if (explanation != null && explanation.length() > 0) {
         this.showToast(explanation);
      }

   }

   private Playlist.RepeatMode getRepeatMode() {
      // Same order as shuffle: the stored REPEAT_MODE, defaulting to OFF, and only without
      // preferences the playlist, the service or OFF.
      Playlist.RepeatMode repeatMode = this.loadRepeatPref();
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.RepeatMode loadRepeatPref() {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String explanation) {
      if (this.audioService != null) {
         // Unlike shuffle, repeat goes through the service's own setter rather than its list.
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null) {
            prefsEdit.putString("REPEAT_MODE", repeatMode.name());
            prefsEdit.commit();
         }
      }

      if (explanation != null && explanation.length() > 0) {
         this.showToast(explanation);
      }

   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   private void restoreListPosition() {
      // getPreferences is the activity's private file, separate from the shared file in
      // getPrefs.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // A position never saved restores the top row, 0.
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   private void saveListPosition() {
      if (this.layoutManager != null) {
         // The first fully visible row is stored; -1, when no row is fully visible, becomes 0. The
         // player state and current track are written alongside it, though restoreListPosition
         // reads only listIndex.
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
               prefsEdit.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  prefsEdit.putString("playerState", this.playlist.playerState.name());
                  prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEdit.commit();
            }
         }
      }

   }

   private boolean canWriteSettings() {
      boolean canWrite;
      // WRITE_SETTINGS needs a user grant from Android 6.0 on; earlier versions treat it as
      // granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * type is the context menu group (1-3) and trackIndex is the track position. Both are kept in
    * the pending fields until a permission result arrives.
    */
   private void requestRingtonePermission(int type, int trackIndex) {
      this.pendingRequestCode = type;
      this.pendingTrackIndex = trackIndex;
      // Setting a sound also needs storage write permission. When the system asks for a rationale,
      // a dialog explains it first; otherwise the permission is requested directly with the group
      // as request code.
      int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permission != PackageManager.PERMISSION_GRANTED) {
         boolean rationaleShouldBeShown = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (rationaleShouldBeShown) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Both buttons share this listener.
                  case DialogInterface.BUTTON_POSITIVE:
                     String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                     // The request code is the saved group, so onRequestPermissionsResult maps the
                     // grant back to the right sound type.
                     ActivityCompat.requestPermissions(Audio116271.this, permissions, pendingRequestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, type);
         }
      } else {
         // Permission already held: the sound is set at once and the pending state cleared. Groups
         // 1, 2 and 3 map to the ringtone, notification and alarm types.
         switch(type) {
         case 1:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   private void requestWriteSettingsPermission(int type, int trackIndex) {
      this.pendingRequestCode = type;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               // Opens the system write-settings page for this package; its result comes back to
               // onActivityResult as request code 50.
               Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               settingsIntent.setData(Uri.parse("package:com.calrera.anismerahoffline"));
               startActivityForResult(settingsIntent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
               break;
            default:
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * index is a playlist position and ringtoneType a RingtoneManager type. Each precondition that
    * fails ends in a toast, not an exception.
    */
   private void setRingtone(int index, int ringtoneType) {
      // Checks run in order: mounted external storage, a playlist, a valid index with an item, not
      // a live stream, and phone hardware for the ringtone type. The work itself is done by
      // SetRingtoneService with the item, the playlist folder and the type.
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            }

            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }

               if (!this.hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.AUDIO_ITEM", item);
               setRingtoneIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               setRingtoneIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(setRingtoneIntent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Only the ringtone, notification and alarm types are accepted, and every caller passes one of
    * them. Any other value throws.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String typeName;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         typeName = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeName = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         typeName = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return typeName;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private void showRefreshAction() {
      this.progressActive = true;
      // If the menu item exists the spinner replaces its view and the flag is cleared at once;
      // otherwise the flag stays true until onCreateOptionsMenu finds the item.
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.refresh_progress);
         this.progressActive = false;
      }

   }

   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }

      this.progressActive = false;
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when the view is missing, so the text survives into
      // onSaveInstanceState.
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   private void setCurrentTimeText(String currentText) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(currentText);
      }

   }

   private void setTotalTimeText(String totalText) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(totalText);
      }

   }

   private void resetSeekBar() {
      // Puts the bar and the current-time text back to zero, looking the bar up again if onStop
      // dropped it.
      if (this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   private void updatePlaybackUi() {
      // Looked up on every call because onStop drops the field.
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // Live controls appear only when the service holds this list; any other state shows the
         // idle layout.
         if (this.audioService != null && this.isServicePlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               // Max and progress use the service's duration and position units, and TimeFormatter
               // turns them into text; -1 from the service means unknown and shows 0:00.
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when it has not been shown yet or still reads
               // no_track, so a newer now-playing text is not overwritten.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               String positionText = "0:00";
               int position = this.audioService.getCurrentPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
               }

               this.setCurrentTimeText(positionText);
               String durationText = "0:00";
               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  durationText = TimeFormatter.format(duration);
               }

               this.setTotalTimeText(durationText);
               if (this.audioService.isPlaying()) {
                  // Starts the once-a-second progressUpdater loop while playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only while it holds this list; the time text
            // follows the thumb in both cases.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isServicePlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            // Idle state: disabled bar, zeroed times, no_track title, no blink, rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Playing counts only when the service holds this list, and exactly one of play and pause is
      // visible.
      boolean playing = isPlaying && this.isServicePlaylist();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private boolean isServicePlaylist() {
      // The gate used by the receivers, seek bar and buttons: the service must exist and hold a
      // list with the same id as the local one.
      return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
   }

   private void startTitleBlink() {
      if (this.titleBlinker != null) {
         this.titleBlinker.start();
      }

   }

   private void stopTitleBlink() {
      // The time view is made visible again because the blink may have stopped on its hidden
      // phase; with no time view looked up yet nothing is done.
      if (this.titleBlinker != null && this.currentTimeView != null) {
         this.titleBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private boolean isCachedFilePresent(String filePath) {
      // A cached file counts only with the cache service bound and a non-empty path that exists on
      // disk.
      return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(filePath).exists();
   }

   private String buildNowPlayingText(AudioItem audioItem) {
      // Builds title plus optional details. Example: title Song, artist A, no album, year 1999
      // gives Song (A, 1999); with only an album, Song (Album). A shareable item appends a space
      // and its uri. A blank title uses the uri alone, with no details. The result always goes
      // through listening_to, even for a null item.
      String trackTitle = "";
      if (audioItem != null) {
         trackTitle = audioItem.title;
         if (trackTitle == null || trackTitle.length() <= 0) {
            trackTitle = "";
            String itemName = audioItem.uri;
            if (itemName != null && itemName.length() > 0) {
               trackTitle = audioItem.uri;
            }
         } else {
            String trackArtist = audioItem.artist;
            String trackAlbum = audioItem.album;
            String trackYear = audioItem.year;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               trackTitle = trackTitle + " (";
               if (hasArtist) {
                  trackTitle = trackTitle + trackArtist;
                  if (hasAlbum) {
                     trackTitle = trackTitle + ", " + trackAlbum;
                  }

                  if (hasYear) {
                     trackTitle = trackTitle + ", " + trackYear;
                  }
               } else if (hasAlbum) {
                  trackTitle = trackTitle + trackAlbum;
                  if (hasYear) {
                     trackTitle = trackTitle + ", " + trackYear;
                  }
               } else if (hasYear) {
                  trackTitle = trackTitle + trackYear;
               }

               trackTitle = trackTitle + ")";
            }

            if (audioItem.isShareable()) {
               if (trackTitle.length() > 0) {
                  trackTitle = trackTitle + " ";
               }

               trackTitle = trackTitle + audioItem.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, trackTitle);
   }

   private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share clickListener and are told apart by its which argument; dismissing the
      // dialog without a button goes to cancelListener.
      new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // One Toast is reused, so rapid toggles replace the text instead of queueing new toasts.
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   private boolean isNewBadHtml(String uri) {
      // A null uri returns false, so a live stream without a uri skips the fetch.
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Each tick reads the position and reposts itself after 1000 ms while the service plays;
         // once playback stops, the loop ends until updatePlaybackUi starts it again.
         if (audioService != null && seekBar != null) {
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(Audio116271.this.progressUpdater, 1000L);
            }
         }

      }
   };
   private int lastRotation = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;

   /**
    * A missing manager counts as having a phone.
    */
   private boolean hasPhoneHardware() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private SharedPreferences getPrefs() {
      // A fixed preferences file, not named after this class, holds PLAYLIST_MODE and REPEAT_MODE;
      // the list position uses getPreferences instead.
      return this.getSharedPreferences("com.calrera.anismerahoffline.AudioActivity", MODE_PRIVATE);
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         // SEQUENTIAL draws the shuffle icon in the dim colour, and SHUFFLE tints the current
         // image with the full accent.
         switch(shuffleMode) {
         case SEQUENTIAL:
            indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorShuffle.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicatorShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorShuffle.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         // OFF and unknown modes use the plain repeat icon dimmed; ONE_TRACK switches to the
         // repeat-one icon and ALL_TRACKS to the plain icon, both ending in the full accent.
         switch(repeatMode) {
         case OFF:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int titleTxtColor) {
      // -1 means no swatch: the controls background keeps its colour and the accent comes from the
      // theme.
      if (swatchRgb != -1) {
         this.toolbarColor = swatchRgb;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(titleTxtColor);
   }

   private void applyThemeColors(int titleTxtColor) {
      // titleTxtColor -1 takes the accent from the toolbar theme's text colour; any other value is
      // used as the accent directly. The dim colour is a muted accent when the theme exists,
      // otherwise the accent itself.
      if (titleTxtColor == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
         }
      } else {
         this.accentColor = titleTxtColor;
      }

      this.accentColorDim = this.accentColor;
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.accentColorDim = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeResId), this.accentColor);
      }

      ImageView buttonImage = this.findViewById(R.id.play);
      if (buttonImage != null) {
         buttonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = this.findViewById(R.id.pause);
      if (buttonImage != null) {
         buttonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = this.findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.accentColor);
      }

      TextView currentTime = this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.accentColor);
      }

      buttonImage = this.findViewById(R.id.prev);
      if (buttonImage != null) {
         buttonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = this.findViewById(R.id.next);
      if (buttonImage != null) {
         buttonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = this.findViewById(R.id.indicator_shuffle);
      if (buttonImage != null) {
         // Shuffle and repeat indicators start dim; updateShuffleIndicator and
         // updateRepeatIndicator recolour them for the active mode.
         buttonImage.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = this.findViewById(R.id.indicator_repeat);
      if (buttonImage != null) {
         buttonImage.setColorFilter(this.accentColorDim, PorterDuff.Mode.SRC_IN);
      }

      currentTime = this.findViewById(R.id.time_total);
      if (currentTime != null) {
         currentTime.setTextColor(this.accentColor);
      }

   }

   private static class AssetInfoCallback implements MetadataCallback {
      /**
       * Serves both asset and file metadata tasks. The activity is held weakly and the reference
       * dropped after the first delivery, so a second call does nothing. The result is passed on
       * whatever the completed and canceled flags say.
       */
      private WeakReference<Audio116271> activityRef;
      private AudioItem audioItem;

      AssetInfoCallback(Audio116271 activity, AudioItem audioItem) {
         this.activityRef = new WeakReference<Audio116271>(activity);
         this.audioItem = audioItem;
      }

      @Override
      public final void onMetadataJobFinished(boolean completed, boolean canceled, AudioResult result) {
         if (this.activityRef != null) {
            Audio116271 activity = this.activityRef.get();
            if (activity != null) {
               activity.showTrackInfo(this.audioItem, result);
               this.activityRef = null;
            }
         }

      }
   }

   private static class InfoFailureRunnable implements Runnable {
      AudioItem audioItem;
      WeakReference<Audio116271> activityRef;

      InfoFailureRunnable(Audio116271 activity, AudioItem audioItem) {
         this.activityRef = new WeakReference<Audio116271>(activity);
         this.audioItem = audioItem;
      }

      @Override
      public final void run() {
         // Shows the dialog with an empty result, so title and description only; the reference is
         // dropped even when the activity is gone.
         if (this.activityRef != null) {
            Audio116271 activity = this.activityRef.get();
            if (activity != null) {
               activity.showTrackInfo(this.audioItem, AudioResult.empty());
            }

            this.activityRef = null;
         }

      }
   }

   private static class NoInfoRunnable implements Runnable {
      WeakReference<Audio116271> activityRef;

      NoInfoRunnable(Audio116271 activity) {
         this.activityRef = new WeakReference<Audio116271>(activity);
      }

      @Override
      public final void run() {
         // Closes the progress dialog and shows an error toast.
         if (this.activityRef != null) {
            Audio116271 activity = this.activityRef.get();
            if (activity != null) {
               activity.removeDialog(3);
               activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
            }

            this.activityRef = null;
         }

      }
   }

   private static class StreamInfoCallback implements MetadataCallback {
      private WeakReference<Audio116271> activityRef;
      private AudioItem audioItem;

      StreamInfoCallback(Audio116271 activity, AudioItem audioItem) {
         this.activityRef = new WeakReference<Audio116271>(activity);
         this.audioItem = audioItem;
      }

      @Override
      public final void onMetadataJobFinished(boolean completed, boolean canceled, AudioResult result) {
         if (this.activityRef != null) {
            Audio116271 activity = this.activityRef.get();
            if (activity != null) {
               // Success with a result clears lastBadHtml; failure or a null result records this
               // stream's uri, so isNewBadHtml skips the next fetch for it. The dialog opens
               // either way.
               if (completed && result != null) {
                  activity.lastBadHtml = null;
                  activity.showTrackInfo(this.audioItem, result);
               } else {
                  activity.lastBadHtml = this.audioItem.uri;
                  activity.showTrackInfo(this.audioItem, AudioResult.empty());
               }

               this.activityRef = null;
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isPlaylistSame;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         Playlist newPlaylist;
         String statusString;
         PlaylistStatus status;
         if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // isPlaylistSame is computed before the local list is replaced: true when a service
            // exists and has no list or one with the local id. Example: a service holding another
            // list gives false, so the new list is not pushed to it.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
               isPlaylistSame = false;
            } else {
               isPlaylistSame = true;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            // The loaded list comes from the manager's static holder; null there leaves the screen
            // unchanged.
            newPlaylist = Audio116271_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               // The current modes overwrite those in the loaded list, so preferences win over a
               // saved list.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The list goes to the service, the rows are redrawn, the indicators updated and
               // the list saved back, in that order.
               Audio116271.this.syncServicePlaylist(playlist);
               Audio116271.this.refreshList();
               Audio116271.this.updateModeIndicators();
               Audio116271.this.savePlaylist();
               // When the service held this list, it is handed over again with startIndex 0 after
               // the sync.
               if (isPlaylistSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               Audio116271.this.updatePlaybackUi();
               if (audioService != null && Audio116271.this.isServicePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                  Audio116271.this.startTitleBlink();
               }
            }
         } else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt by expansion, which answers with
            // PLAYLIST_EXPANDED.
            Audio116271.this.expandPlaylist();
         } else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as a load, except there is no save here because expandPlaylist asked the
            // manager to save; the spinner is hidden even if no list arrived.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
               isPlaylistSame = false;
            } else {
               isPlaylistSame = true;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            newPlaylist = Audio116271_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               Audio116271.this.syncServicePlaylist(playlist);
               Audio116271.this.refreshList();
               Audio116271.this.updateModeIndicators();
               if (isPlaylistSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            Audio116271.this.hideRefreshAction();
         } else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PlaylistStatus.valueOf throws if the extra holds a name the enum lacks.
            statusString = intent.getStringExtra("com.calrera.anismerahoffline.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               status = PlaylistStatus.valueOf(statusString);
               // Only an expansion error stops the spinner; other statuses are ignored.
               switch(status) {
               case ERROR_EXPANDING:
                  Audio116271.this.hideRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every service broadcast is ignored unless the service holds this list.
         if (isServicePlaylist()) {
            if ("com.calrera.anismerahoffline.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.calrera.anismerahoffline.extra.STATE");
               // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
               switch(AudioService.PlayerState.valueOf(stateString)) {
               case Preparing:
                  // Preparing shows the service's text, shows the pause button, stops the blink
                  // and zeroes progress.
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // Stopped resets the bar, shows play, stops the blink and clears a title that is
                  // not no_track.
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  // Playing redraws the full UI, which restarts the progress loop.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;
               default:
                  break;
               }

               // Rows are redrawn after every state change so the row markers follow the player.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.calrera.anismerahoffline.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.calrera.anismerahoffline.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            } else if ("com.calrera.anismerahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.calrera.anismerahoffline.extra.NOW_PLAYING_TEXT");
               // An empty text shows no_track; when stopped with a real title shown, the title is
               // blanked instead of taking the new text.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }

               setTrackTitle(nowPlayingText);
            } else if ("com.calrera.anismerahoffline.broadcast.ERROR".equals(action)) {
               // A missing message leaves the title unchanged.
               String status = intent.getStringExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE");
               if (status != null) {
                  setTrackTitle(status);
               }
            }

         }
      }
   }

   /**
    * Runs off the main thread to reconcile the cache service's entry for each track with network
    * state and playback. activity must be set before execute; the loops stop early once cancelled.
    */
   final class TrackCacheTask extends AsyncTask {
      Audio116271 activity;

      @Override
      protected final Object doInBackground(Object[] args) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         int size;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // Network state is read once per run, so every row is judged against the same Wi-Fi
            // and mobile flags.
            boolean isWifi = NetworkState.isWifiConnected();
            boolean isMobileData = NetworkState.isMobileConnected();
            if (activity.audioService != null) {
               boolean isSame = activity.playlist.hasSameId(activity.audioService.getPlaylist());
               // The current item is taken from the service only when it holds this list;
               // otherwise AudioItem.empty() is matched against each row.
               AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
               size = activity.playlist.size();
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isCurrentItem = audioItem.matches(currentItem);
                     if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A saved entry keeps its flag only on Wi-Fi with the file present;
                        // otherwise the flag is cleared.
                        if (cacheItem.saved) {
                           if (!(isWifi && activity.isCachedFilePresent(cacheItem.filePath))) {
                              activity.audioCacheService.setFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
                              activity.audioCacheService.setFlag(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued remote, non-live tracks start downloading when mobile data is up.
                        if (isMobileData && cacheState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                              activity.audioCacheService.download(audioItem.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrentItem)) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's state mirrors the service: streaming, playing or paused;
                     // any other player state skips the update.
                     if (isSame && isCurrentItem) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the saved and downloaded flags are reconciled.
               size = activity.playlist.size();
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                           if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
                              continue;
                           }

                           activity.audioCacheService.setFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
                              activity.audioCacheService.setFlag(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Rows redraw only when the run was not cancelled and changed at least one entry.
         if (!this.isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
