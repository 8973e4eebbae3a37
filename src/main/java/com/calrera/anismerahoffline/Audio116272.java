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

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for PlaylistAdapter, so all three adapter callbacks land in this class.
 */
public class Audio116272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ringtoneFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int toolbarColor;
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. These strings survive recreation through the saved
     * bundle, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 means the theme has not been resolved yet; onCreate then reads it from AppPrefs, and the
     * share paths pass it on to AppPrefs.getAppName.
     */
    int themeId = -1;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio116272_activity_title);
    }

    /**
     * True while the track-info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when this is set, and its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingServiceAction serviceAction;
    /**
     * Carry a ringtone, notification or alarm request across the write-settings screen and the
     * permission prompt. Codes 1, 2 and 3 match the context-menu group ids, and -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast statusToast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls, before the controls are
     * tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by cacheServiceConnection and cleared in onStop or on disconnect; onStart binds the
     * cache service again whenever it is false.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. It stops onStart or playTrackAt
     * from binding a second time while onServiceConnected has not yet run, and it lets onStop
     * unbind a bind that is still pending.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource track list needs the playlist manager to expand it. It decides
     * whether onCreate loads the saved playlist or builds one at once, whether onStop saves it,
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean shareActionVisible = true;
    /**
     * Whether the options menu keeps the refresh item; it survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean progressRunning;
    private boolean retainingInstance;
    private boolean titleVisible = false;
    /**
     * Asks for the first track to be played as soon as both the playlist and the service are
     * available. refreshList and onServiceConnected each consume it, whichever reaches that point
     * first.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;
    /**
     * Uri of a stream whose metadata fetch failed. isDifferentFromLastBad compares against it, so
     * the same stream is not fetched again; it is volatile because metadata tasks run off the main
     * thread.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackItem; // item we're getting metadata for; null means no metadata is being fetched
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null when showTrackInfo delivers a result.
     */
    MetadataTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so the runnables posted through it (dialog
     * changes, reset and error tasks) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int autoPlayTrack = -1; // index of the audio track to autoplay, if any

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as -1 for a row with no position, are dropped before the playlist
        // is touched.
        if(itemIndex < 0) return;
        playTrackAt(itemIndex);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so that slot is set before startService; the intent carries only the action and the
     * file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.calrera.anismerahoffline.Audio116272.PlaylistManager.action.SAVE", null, this, Audio116272_PlaylistManager.class);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116272_playlist.json");
        Audio116272_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Marks the row as current, then, only when the adapter has that row and the service is bound,
     * gives the service this playlist and starts playback at the index. Without a service, only
     * the playlist's current index changes.
     */
    private void playTrackAt(int itemIndex) {
        if(playlist != null) { // set the current index in the playlist
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem adapterItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if(adapterItem != null && audioService != null) { // send playlist to audio service before starting it
            audioService.setPlaylist(this.playlist);
            // Each hand-over resets startIndex to 0 and turns autoplay off, so the service plays
            // only the TRACK_INDEX carried by the intent below.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", itemIndex);
            this.startService(playIntent);
            // Dropping the cached view makes updatePlayerUi replace the title with the service's
            // now-playing text, since its title check tests trackTitleView == null.
            trackTitleView = null;
            // When not yet bound, onServiceConnected refreshes the UI once the bind completes;
            // when bound, the UI is refreshed now.
            if(!serviceBound) {
                bindRequested = true;
                this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Puts the current playlist in the adapter (creating the adapter the first time), scrolls back
     * to the saved row, then runs any requested autoplay. An explicit autoPlayTrack wins over
     * autoPlayPending.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio116272));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs a bound service. onCreate reaches this with audioService still null, so
        // the request stays stored until onServiceConnected.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && other playlist).
                // If the service is paused on this same playlist, nothing is started and the
                // paused position is kept.
                if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is consumed even when playback was not started, so it is
                // never replayed on a later refresh.
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    // The early return skips clearing autoPlayPending below, which is only needed
                    // when the flag was set.
                    return;
                }
                boolean isServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there; saveListPosition writes the value.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row with the player state and current track. When no row is
     * fully visible (NO_POSITION), 0 is stored so restoreListPosition starts from the top.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        if(pendingTrackItem != null) {
            saved.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        saved.putString("LastBad7Html", lastBadHtml);
        saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                saved.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saved.putString("TrackInfoTitle", trackInfoTitle);
        saved.putString("TrackInfoAlbum", trackInfoAlbum);
        saved.putString("TrackInfoArtist", trackInfoArtist);
        saved.putString("TrackInfoYear", trackInfoYear);
        saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saved.putString("TrackInfoDescription", trackInfoDescription);
        saved.putBoolean("StartProgressWhenActionReady", progressRunning);
        saved.putBoolean("NeedRefreshAction", needRefreshAction);
        saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saved.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control bar is inflated before its buttons are looked up, and the
        // RecyclerView and its layout manager exist before refreshList may run during playlist
        // setup.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio116272_activity_title);

        // The control bar is inflated before the buttons are looked up, because they live in that
        // layout. With View.NO_ID as the inflated id, the root keeps the id from its layout file.
        ViewStub vs = findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            // When nothing was inflated the stub is hidden, and each later lookup of a control
            // returns null and is skipped.
            if(view == null) vs.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if(playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler; the next call would throw if it were
        // missing.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(this.themeId == -1) {
            themeId = AppPrefs.getThemeId(this);
        }

        // True when the dialog was showing or a metadata fetch was under way before recreation. It
        // decides the max age passed to loadPlaylist below.
        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The item whose metadata was being fetched is restored, so a recreated progress
            // dialog has an item to fetch for.
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last status line is shown again at once rather than waiting for the service.
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // -1 means no autoplay was requested; a recreated screen took its track the first time.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is already loading, its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast will deliver the list, so nothing is started here.
        if(!Audio116272_PlaylistManager.isLoading(this)) { // need to load playlist into adapter
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio116272_track_types, R.array.Audio116272_track_files);
            if(playlistExpandable) { // need to load (or restore) and maybe expand playlist
                needRefreshAction = true;
                // Passes a max age of one day, unless the track-info dialog was showing or its
                // fetch was under way before recreation. In that case it passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else { // build the playlist directly from the track resources
                // The id "Audio116272/" + "playlist_1" equals the one expandPlaylist sets, so
                // lists built either way share an id for hasSameId.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio116272/" + "playlist_1";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio116272_track_files, R.array.Audio116272_track_titles, R.array.Audio116272_track_descriptions, R.array.Audio116272_track_types);
                // Shuffle and repeat come from the saved preferences first (see getShuffleMode),
                // so a rebuilt list keeps the user's last choice.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                // audioService is still null here, so refreshList only fills the adapter, and any
                // autoplay waits for onServiceConnected.
                refreshList();
            }
        } else { // playlist is loading
            // On a fresh start the flags are computed; after recreation they were already read
            // from the bundle.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio116272_track_types, R.array.Audio116272_track_files);
            }
            // refreshMenuItem is still null at this point, so this only sets progressRunning and
            // onCreateOptionsMenu shows the spinner later.
            if(Audio116272_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base activity reports that ads may load later.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This overload of the base activity receives the inflater and menu; the false flag is
        // passed through as it stands.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeSubItem  = shuffleModeSubMenu.findItem(shuffleModeItemId);
                if(shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeSubItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        repeatModeSubItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeSubItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeSubItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(repeatModeSubItemId);
                if(repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        switch(id) {
            case R.id.refresh:
                result = true;
                // The scroll position is saved first so that refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The shuffle cases leave result false, so after the mode changes the item is passed
            // on to the base class as well.
            case R.id.shuffle_mode_off:
                result = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, adding the current item's uri after a
                // space when it can be shared; when the service is not prepared, it describes the
                // playlist's current track instead.
                if(audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                // With nothing to describe, the text says the user is listening to the app itself,
                // named by AppPrefs for the current theme.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppPrefs.getAppName(this, themeId));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track, or explains by toast that there is none.
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a stale index is
        // never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemIndex) {
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if(audioItem != null) {
                // The track-info entry is added only when the row has an item, because its handler
                // needs that item.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
            if(ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id holds the track index, so -1 marks an entry that belongs to the base
        // activity.
        final int itemIndex = menuItem.getItemId();
        if(itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch(groupId) {
            // For a remote, non-live track, downloads it and then plays it. The play request is
            // packed into a PendingIntent for AudioService that carries the index, the playlist
            // id, the manager's action prefix, an optional title, and a second PendingIntent that
            // reloads the saved playlist first.
            case 11: // play only
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIds;
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        final int playOnlyIntentRequestCode = RequestIds.nextId();
                        final Playlist playOnlyPlaylist = playlist;
                        final String playOnlyTitle = audioItem.title;
                        final Intent playOnlyIntent = new Intent("com.calrera.anismerahoffline.audio.action.PLAY", null, this, AudioService.class);
                        playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", itemIndex);
                        playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
                        if(playOnlyPlaylist != null) {
                            playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_ID", playOnlyPlaylist.id);
                        }
                        playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio116272_PlaylistManager.getActionPrefix());
                        if(playOnlyTitle != null && !playOnlyTitle.isEmpty()) {
                            playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.TITLE", playOnlyTitle);
                        }
                        final Intent loadIntent = Audio116272_PlaylistManager.createLoadIntent(this, "Audio116272_playlist.json");
                        playOnlyIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.nextId(), loadIntent, 0));
                        final PendingIntent playOnlyPendingIntent = PendingIntent.getService(this, playOnlyIntentRequestCode, playOnlyIntent, 0);
                        if(playOnlyPendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playOnlyPendingIntent);
                            } else {
                                final Intent serviceIntent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT", playOnlyPendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Caches only remote, non-live tracks; the fallback intent sets AUTOPLAY to false, so
            // the file is only stored.
            case 12: // cache
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        Intent serviceIntent = null;
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Deleting has no remote or live check; the cache service is told to drop whatever it
            // holds for the uri.
            case 19: // delete cached
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        Intent serviceIntent = null;
                        if(audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.calrera.anismerahoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; with no service bound, nothing is sent.
            case 13: // cancel cache
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemIndex);
                break;
            // Pause and stop apply only when the service is playing this playlist and the row is
            // its current track; any other row is ignored.
            case 16: // pause
                if(audioService != null && playlist != null) {
                    if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // stop
                if(audioService != null && playlist != null) {
                    if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // For the current track, the service seeks to 0 and the cached position is cleared;
            // for any other row only the cached position is cleared, when the cache service is
            // bound. The list is then redrawn to show the reset.
            case 18: // rewind to start
                if(audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        }
                        positionReset = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        positionReset = true;
                    }
                    if(positionReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 6: // track info
                if(playlist != null) {
                    final AudioItem item = playlist.getItem(itemIndex);
                    if(item != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads pendingTrackItem to start the fetch.
                        pendingTrackItem = item;
                        this.showDialog(3); // dialog displays getting track metadata progress
                    }
                }
                break;
            // Shares one row. The text comes from describeTrack, with the app name as a fallback,
            // and a toast explains a missing item or playlist.
            case 4: // share
                if(this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if(this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if(audioItem != null) {
                            shareText = this.describeTrack(audioItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppPrefs.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // The three sound types share one path: write-settings access first, then the storage
            // permission in saveWithPermission, then setAsRingtone.
            case 1: // ringtone
                if(this.ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSave(1, itemIndex);
                    }
                }
                break;
            case 2: // notification sound
                if(this.notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSave(2, itemIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if(this.alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSave(3, itemIndex);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.calrera.anismerahoffline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the cache service
        if(!cacheBound) {
            this.bindService(new Intent("com.calrera.anismerahoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // service receiver
        if(audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.calrera.anismerahoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.calrera.anismerahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calrera.anismerahoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.calrera.anismerahoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrera.anismerahoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // ringtone receiver
        if(setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.calrera.anismerahoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calrera.anismerahoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // playlist manager receiver
        if(playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService is null or stale, so this may show the
        // disabled, "no track" state until onServiceConnected redraws.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save playlist and cancel cache sync task
        if(playlistExpandable && !Audio116272_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if(cacheSyncTask != null) {
            // cancel(true) stops the task between rows, because its loops check isCancelled, and
            // keeps onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from player service, also while the bind is pending or its connection was lost
        if(serviceBound || bindRequested) {
            // The connection is registered as soon as bindService is called, so a bind still
            // pending can be released here too. audioService itself is kept until onDestroy.
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // unbind from cache service
        if(cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // remove service receiver
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // remove ringtone receiver
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // remove playlist manager receiver
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next use look them up again; the progress runnable also
        // stops rescheduling once seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is cleared because the playlist receiver is gone; onRestart expands again
        // when the manager's status is EXPANDED.
        stopRefreshAnimation();
        // The paused blink stops with the screen; onServiceConnected starts it again.
        stopTitleBlink();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When coming back, an expanded playlist is expanded again and a saved one is reloaded, with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the current playlist as it is.
            final PlaylistStatus status = Audio116272_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // cancel any running metadata task
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        audioService = null; // release service reference

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in which the framework keeps an instance; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: { // track metadata dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // getting track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                final String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also drops the pending item and the
                        // dialog, so the next request for track info starts with a fresh dialog
                        // and fetch.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true); // cancelling the progress dialog cancels the running metadata task
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) { // prepare track metadata dialog
            if(showingTrackInfo && trackInfoView != null) {
                TextView itemView = null;
                View headingView = null;
                View lineView = null;
                itemView = trackInfoView.findViewById(R.id.title_text);
                if(itemView != null) {
                    // An untitled track shows the "no title" text instead of an empty line.
                    final CharSequence title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    itemView.setText(title);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                itemView = trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only for a non-empty value.
                // Streams set artist, album and year to "", so their dialog shows just title,
                // stream details and description.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(itemView != null) {
                        itemView.setText(trackInfoArtist);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
                // Same rule for the album section.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                itemView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(itemView != null) {
                        itemView.setText(trackInfoAlbum);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
                // Same rule for the year section.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                itemView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(itemView != null) {
                        itemView.setText(trackInfoYear);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
                // Same rule for the stream-details section, which setStreamTrackInfo fills only
                // when a stream result is present.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(itemView != null) {
                        itemView.setText(trackInfoShoutcast);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
                // The description is the last section, and only here is the saved scroll offset
                // restored.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                itemView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(itemView != null) {
                        itemView.setText(trackInfoDescription);
                        itemView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; ScrollView limits scrollTo to the content height, so
                            // scrolling at once could be cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
                // The id-2 work ends here; a dialog that is not meant to show is left untouched.
                return;
            }
        } else if(id == 3) { // start getting track info
            AudioItem item = this.pendingTrackItem;  // null if getting track info has been cancelled
            if(item != null) {
                if(item.trackType.isLiveStream()) { // live stream: parse the stream metadata in the background
                    // A stream whose last fetch failed is not fetched again; an empty result is
                    // shown at once, which setStreamTrackInfo treats as "title only".
                    if(isDifferentFromLastBad(item.uri)) {
                        this.pendingTrackItem = item;
                        // The listener receives both the activity and the item, so the result can
                        // be matched to the track that asked for it.
                        final AudioItemListener listener = new AudioItemListener(this, item);
                        ShoutcastTask streamTask = new ShoutcastTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                    return;
                }
                // Non-stream tracks are read either from a bundled asset or by uri; both report
                // through a TrackInfoCallback for this item.
                this.pendingTrackItem = item;
                final TrackInfoCallback metadataCallback = new TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A dialog
                        // restored before the playlist is set again takes the uri as it is.
                        final String playlistPath = this.playlist != null ? this.playlist.folder : null;
                        if(playlistPath != null && !"".equals(playlistPath)) {
                            path = playlistPath + "/" + path;
                        }
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing, and the catch below handles it.
                        assetTask.execute(getAssets().openFd(path));
                    } catch(IOException e) {
                        e.printStackTrace();
                        // On failure the task and item are cleared, and a reset task is posted so
                        // the UI leaves the progress state on the main thread.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null) {
                            handler.post(new TrackInfoResetTask(this, item));
                        }
                    }
                } else {
                    // Any track that is not an asset is read by its uri.
                    FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                    trackInfoTask = fileTask;
                    fileTask.execute(item.uri);
                }
            } else {
                // No item means the fetch was cancelled or never set up, so an error task is
                // posted instead of a fetch.
                if(handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Delivers a metadata result. The task and item are cleared at once, so a late cancel does
     * nothing, and the dialog work is posted to the main thread because results may arrive from a
     * background task.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2), because onPrepareDialog fills the
                    // dialog only when showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the dialog fields for a stream. For an item titled "Radio" whose result title is
     * "Song", the title becomes "Radio", a blank line, then "Song", and the status line reads
     * online when status is non-zero. The result is compared by reference, so only the object
     * returned by AudioResult.empty() counts as no data.
     */
    private void setStreamTrackInfo(AudioItem item, AudioResult result) {
        String shoutcastText;
        if(result != null && result != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so their sections stay hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri returns false, so a stream without a uri gets the empty result with no fetch.
     * While lastBadHtml is still null, any non-null uri counts as different.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds share text. For title "Song", no artist, album "Album" and year "1999" the
     * description is "Song (Album, 1999)", and a shareable item adds a space and its uri. Without
     * a title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if(item != null) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String date = item.year;
            if(title != null && title.length() > 0) {
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                desc = title;
                if(hasArtist || hasAlbum || hasDate) {
                    desc += " (";
                    if(hasArtist) {
                        desc += artist;
                        if(hasAlbum) {
                            desc += ", " + album;
                        }
                        if(hasDate) {
                            desc += ", " + date;
                        }
                    } else if(hasAlbum) {
                        desc += album;
                        if(hasDate) {
                            desc += ", " + date;
                        }
                    } else if(hasDate) {
                        desc += date;
                    }
                    desc += ")";
                }
                if(item.isShareable()) {
                    if(desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                final String url = item.uri;
                if(url != null && url.length() > 0) { // no title, use the non-empty url
                    desc = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, desc);
    }

    /**
     * -1 means "use the toolbar theme's text color". primaryColor keeps its old value when the
     * theme is absent. accentColor is a muted form of primaryColor when a toolbar theme exists,
     * and otherwise the same color. Play, pause, prev, next, title and times use primaryColor;
     * shuffle and repeat start with accentColor.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if(toolbarSwatchColor == -1) { // not set yet, use the toolbar theme's text color
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.primaryColor = toolbarSwatchColor;
            }
        } else {
            this.primaryColor = toolbarSwatchColor;
        }
        this.accentColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playIcon = this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int titleTextColor) {
        if(toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            // With View.NO_ID set on the stub, the inflated root keeps R.id.music_controls, which
            // lets this lookup find the control bar.
            LinearLayout playerLayout = this.findViewById(R.id.music_controls);
            if(playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleTextColor);
    }

    /**
     * Before Android M the right to write settings is granted at install time, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Stores the pending request, then asks whether to open the system write-settings screen for
	 * this package. onActivityResult with code 50 carries the flow on; the negative button or a
	 * cancel clears the pending request.
	 */
	private void requestWriteSettingsThenSave(final int requestCode, final int itemIndex) { // ask for the write settings permission, then save the audio as ringtone/notification/alarm
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener dialogListener = null;
        final String dialogMessage = this.getString(R.string.write_settings_permission_request);
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.calrera.anismerahoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(dialogMessage, dialogListener, cancelListener);
    }

    /**
     * Second step of setting a sound. Without the storage permission it asks for it (after a
     * rationale dialog when Android asks for one), and onRequestPermissionsResult finishes with
     * the same code 1, 2 or 3. With the permission it sets the sound at once.
     */
    private void saveWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode; // used by onRequestPermissionsResult
        pendingTrackIndex = itemIndex; // used by onRequestPermissionsResult
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){ // explain why permission is required
                DialogInterface.OnClickListener requestListener = null;
                DialogInterface.OnCancelListener cancelListener = null;
                final String dialogMessage = this.getString(R.string.file_save_permission_request);
                requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio116272.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(dialogMessage, requestListener, cancelListener);
            } else { // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else { // have permission
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on the direct path; the prompt paths leave the values for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for the ringtone type. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. Each failure shows a toast naming the sound type.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.calrera.anismerahoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the label for the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; each caller in this class passes one of the three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String name = "";
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * A named preferences file shared by name, unlike the activity-private one used for the list
     * position; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calrera.anismerahoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager reads the saved file, limited by the given max age, and answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.calrera.anismerahoffline.Audio116272.PlaylistManager.action.LOAD", null, this, Audio116272_PlaylistManager.class);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116272_playlist.json");
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty list that carries the id and the current modes, then passes
     * the resource arrays to expand. SAVE_AFTER_EXPANDING asks it to save the result, and the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // The application context is used for this intent, so the request does not hold a
        // reference to this activity.
        final Intent serviceIntent = new Intent("com.calrera.anismerahoffline.Audio116272.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio116272_PlaylistManager.class);
        // the playlist manager expands the playlist, saves it and broadcasts when done
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio116272/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio116272_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116272_track_files);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116272_track_titles);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116272_track_descriptions);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116272_track_types);
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", "Audio116272_playlist.json");
        serviceIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Gives a newly loaded list to the service while keeping the track the service is on. A
     * service list with another id is left alone: the method returns without giving the service
     * the new list.
     */
    private void syncPlaylistWithService(Playlist newList) {
        if(audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                // When the service already holds the current list object's contents, no index
                // mapping is needed and only the player state is copied.
                if(!serviceList.isSameAs(playlist)) {
                    if(!serviceList.hasSameId(newList)) {
                        return;
                    }
                    // The service's own current index is reused as it stands when it still points
                    // at the service's current item. Otherwise the new list is searched by item,
                    // then by uri; for example, an item that moved from row 3 to row 5 is found at
                    // 5. An index that is not valid leaves the new list's index unchanged.
                    int itemIndex = serviceList.getCurrentIndex();
                    if(itemIndex == -1 || !AudioItem.isSame(serviceList.getItem(itemIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            itemIndex = newList.indexOf(serviceItem);
                            if(itemIndex == -1) {
                                itemIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if(newList.isValidIndex(itemIndex)) {
                        newList.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes over the player state, so rows can show playing or paused.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to both the local and the service list, persists it and shows the message.
     * The service list is shuffled only when it does not already share its order with the local
     * list, so one list object is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.sharesOrderWith(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL.
     * loadSavedShuffle always supplies a default name, so it returns null only when no preferences
     * object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffle(); // first priority is the saved shuffle mode
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode; // second priority is the list's shuffle mode
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode(); // third priority is the service's shuffle mode
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default to sequential (no shuffle)
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final String defaultShuffleState = Playlist.ShuffleMode.SEQUENTIAL.name();
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultShuffleState);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists under
     * REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order of sources as getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeat(); // first priority is the saved repeat mode
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode; // second priority is the list's repeat mode
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode(); // third priority is the service's repeat mode
            } else {
                repeatMode = Playlist.RepeatMode.OFF; // default to no repeat
            }
        }
        return repeatMode;
    }

    /**
     * As with shuffle, a stored name that matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            final String repeatModeName = prefs.getString("REPEAT_MODE", defaultRepeatMode);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is active and the
     * service is playing this playlist, so a track from another screen shows play here.
     */
    private void updatePlayPauseButtons(final boolean playerActive) {
        final boolean isPlaying = playerActive && this.isServicePlaylist();
        if(playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor; SEQUENTIAL and any other value reset
     * the shuffle icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            int shuffleTintColor = this.accentColor;
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleTintColor = this.primaryColor;
                    shuffleView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleTintColor = this.accentColor;
                    shuffleView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleTintColor = this.accentColor;
                    shuffleView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both tinted primaryColor;
     * OFF and anything else use the repeat icon in accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            int repeatTintColor = this.accentColor;
            switch(repeatMode) {
                case ONE_TRACK:
                    repeatTintColor = this.primaryColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set after the switch replaces this one, so ALL_TRACKS ends tinted
                    // with primaryColor.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatTintColor = primaryColor;
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTintColor = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTintColor = this.accentColor;
                    break;
            }
            repeatView.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up lazily, so the text is set even after onStop cleared some cached
     * views.
     */
    private void setTotalTime(final String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState and the service
     * receiver still know what the title says.
     */
    private void setTrackTitle(final String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    // blinks the current time while paused
    private PeriodicToggle titleBlinker = new PeriodicToggle(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible; titleVisible holds
            // what the next tick will set.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing; playback ending, or onStop setting
     * seekBar to null, stops the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int offset = audioService.getCurrentPosition();
                    if(offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    } else {
                        // -1 is passed on to the bar as it stands, while the text shows "0:00".
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink and makes sure the time is left visible rather than caught mid-blink.
     */
    private void stopTitleBlink() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef, so audioService is null if that
            // reference is empty; the checks below allow for that.
            audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist starts the blink at once, since no Paused
            // broadcast will arrive.
            if(audioService != null && isServicePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if(playlist != null && audioService != null) { // send playlist to audio service in case it's missing
                final Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's playlist.
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.hasSameId(serviceList)) {
                    // With the same id, the screen adopts the service's list object, so the
                    // current index and order the service uses show in the rows.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Runs any autoplay that refreshList could not run while the service was unbound;
                // an explicit track wins over autoPlayPending.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. bindRequested stays true, so onStart does not bind again,
            // and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Selects the shared cache file, merges in this screen's own cache file, then starts a
            // sync task to check each row's cache state against the files on disk.
            audioCacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio116272_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio116272.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the flag so the next onStart binds again.
            cacheBound = false;
            serviceAction = null;
        }
    };

    /**
     * Assumes a phone radio when no TelephonyManager is available; PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        boolean result = true; // assume so
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Draws the control bar from the service. The seek bar is enabled only when the service holds
     * this playlist; otherwise it is reset to "0:00" with the "no track" title, and the rows are
     * redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                final boolean serviceActive = audioService.isPrepared();
                int offset = 0;
                if(serviceActive) {
                    int duration = audioService.getDuration();
                    String timeStr;
                    seekBar.setMax(duration);
                    // The title is replaced only when none is cached or it still reads "no track",
                    // so an error message set by the receiver stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    offset = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and is shown as 0 and "0:00".
                    if(offset != -1) {
                        seekBar.setProgress(offset);
                        timeStr = TimeFormatter.format(offset);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    duration = audioService.getDuration();
                    if(duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    // Starts the one-second polling only while the player is running.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from code also reach
                        // here, but with fromUser false. The time text follows the drag even when
                        // another playlist is playing.
                        if(fromUser && audioService != null) {
                            if(isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // disable seekbar and update player state text
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                final String defaultTime = "0:00";
                setCurrentTime(defaultTime);
                setTotalTime(defaultTime);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            final int id = view.getId();
            switch(id) {
                case R.id.play: {
                    if(audioService != null) {
                        // Play always hands the current playlist to the service and starts at its
                        // current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist); // update audio service with playlist whenever starting play
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.calrera.anismerahoffline.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.calrera.anismerahoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // isServicePlaylist is true only when audioService is non-null, so the service
                    // calls below can run.
                    if(isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if(isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.next(Playlist.NavigationHint.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode switches to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    switch(shuffleMode) {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            break;
                        case SHUFFLE:
                        default:
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for
                // each step.
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true; // start once the refresh action is available
        }
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Follows the player while it plays this screen's playlist; every broadcast is ignored when
     * isServicePlaylist is false.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if(!isServicePlaylist()) return;
            if("com.calrera.anismerahoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String playerStateName = intent.getStringExtra("com.calrera.anismerahoffline.extra.STATE");
                // valueOf throws on a missing or unknown state name, so the service must always
                // send the extra.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch(playerState) {
                    // Playing redraws everything and starts polling; Preparing shows the new title
                    // and resets progress; Paused shows play and blinks the time; Stopped resets
                    // the bar and blanks the title unless it already reads "no track".
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after any state change so the playing row can show its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.calrera.anismerahoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if(seekBar != null) {
                    final int pos = intent.getIntExtra("com.calrera.anismerahoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if("com.calrera.anismerahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes "no track". While stopped, any other text is replaced by
                // "" when the title is not already "no track", matching how the Stopped case
                // blanks it.
                String nowPlaying = intent.getStringExtra("com.calrera.anismerahoffline.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if("com.calrera.anismerahoffline.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if("com.calrera.anismerahoffline.broadcast.ERROR".equals(intentAction)) {
                // An error message takes the place of the title until the next state or title
                // change.
                String errorMessage = intent.getStringExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if("com.calrera.anismerahoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if("com.calrera.anismerahoffline.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list is taken from the
     * manager's static slot, given the current modes, synced with the service and shown. A failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous local list.
                boolean shouldRestartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio116272_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, so the saved file
                    // carries the current modes.
                    savePlaylist();
                    // A service that had no list, or held the previous list, is given the new one
                    // even when syncPlaylistWithService returned early.
                    if(shouldRestartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi(); // update player to show progress, current track playing or paused
                    // The blink starts here because the list may become the service's only after
                    // loading.
                    if(audioService != null && isServicePlaylist()) {
                        if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if(titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean shouldRestartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio116272_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(shouldRestartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if("com.calrera.anismerahoffline.Audio116272.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String code = intent.getStringExtra("com.calrera.anismerahoffline.PlaylistManager.extra.STATUS");
                if(code != null) {
                    // valueOf throws on an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String confirmMessage, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(confirmMessage).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * True when the service holds a playlist with the same id as ours, whether that playlist is
     * playing, paused or stopped, and false whenever either side is null. The service receiver,
     * the seek bar and the prev/next buttons all use it
     * to decide whether the service's state belongs to this screen.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Reuses statusToast, so quick repeated taps update a single toast; a null or empty message
     * shows nothing.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Setting a sound needs mounted external storage; other storage states stop setAsRingtone with
     * a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with the cache service bound and a non-empty path to a file that exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Walks the playlist off the main thread and brings each row's cache record into line with the
     * files on disk and the player. The activity field must be set before execute, which
     * cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio116272 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arguments) {
            // Nothing is checked until both the playlist and the cache service are available; the
            // result is then false.
            final boolean shouldCheckCacheFiles = activity.playlist != null && activity.audioCacheService != null;
            boolean cacheChanged = false;
            if(shouldCheckCacheFiles) {
                // Network state is read once for the whole pass.
                final boolean hasNetworkConnection = NetworkState.isConnected();
                final boolean hasWifi = NetworkState.isWifiConnected();
                if(activity.audioService != null) {
                    final boolean isServicePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item stands in for the playing
                    // track. The playing-state checks below also require isServicePlaylist.
                    final AudioItem playingTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < count; ++trackIndex) {
                        if(this.isCancelled()) break;
                        final AudioItem itemToCache = activity.playlist.getItem(trackIndex);
                        if(itemToCache != null) {
                            final String itemUrl = itemToCache.uri;
                            // Compared against AudioItem.empty() when another playlist is active,
                            // in which case the playing-state checks below are skipped.
                            final boolean isTrackPlaying = itemToCache.matches(playingTrack);
                            if(activity.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A saved record keeps its flag only while there is a network
                                // connection and its file exists; otherwise the flag is cleared.
                                if(cacheItem.saved) {
                                    final boolean isCacheFileOk = hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath);
                                    if(!isCacheFileOk) {
                                        activity.audioCacheService.setFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isCacheFileOk = hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath);
                                    if(isCacheFileOk) {
                                        activity.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // On Wi-Fi, a queued remote, non-live track starts downloading.
                                if(hasWifi && currentState == CacheItem.CacheState.QUEUED) {
                                    if(itemToCache.isRemote() && !itemToCache.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(itemToCache.uri);
                                    }
                                } else if(currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    final boolean isCurrentTrack = isServicePlaylist && isTrackPlaying;
                                    if(!isCurrentTrack) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A track that is neither
                            // is skipped with continue.
                            if(isServicePlaylist && isTrackPlaying) {
                                CacheItem.CacheState playingState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUrl, playingState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else { // no audio service: only check the downloaded and offline files
                    // Without a player, only the saved and downloaded checks run; playing states
                    // are left unchanged.
                    final int count = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < count; ++trackIndex) {
                        if(this.isCancelled()) break;
                        final AudioItem itemToCache = activity.playlist.getItem(trackIndex);
                        if(itemToCache != null) {
                            final String itemUrl = itemToCache.uri;
                            if(activity.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if(cacheItem.saved) {
                                    final boolean isCacheFileOk = hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath);
                                    if(!isCacheFileOk) {
                                        activity.audioCacheService.setFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isCacheFileOk = hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath);
                                    if(isCacheFileOk) {
                                        activity.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean, which onPostExecute casts back.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean)result;
            if(!this.isCancelled() && cacheChanged) {
                if(activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
