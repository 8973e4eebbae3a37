/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents sent to this service. Each step records a status in the instance field and in
 * private shared preferences. The static queries read the preference copy, so callers in any
 * context can check progress without a service instance. Results reach listeners as local
 * broadcasts, and a successful load or expand replaces the static current playlist before its
 * broadcast is sent. A cancel request skips the worker queue: onStartCommand sets a flag and marks
 * the active loader or expander as cancelled.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio116273_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. It is replaced after a successful load
     * or expand, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.calrera.anismerahoffline.Audio116273.PlaylistManager.";
    // Intent extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.calrera.anismerahoffline.PlaylistManager.extra.";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread. Error broadcasts copy this value, so setStatus must
     * run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set only by a CANCEL intent and never cleared. Once true, it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public Audio116273_PlaylistManager() {
        super("Audio116273_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist. An
     * intent with no max-age extra gets one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_PREFIX + "action.LOAD",
                        null, context, Audio116273_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the result can lag a status change by the time commit takes.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts expanding as loading, so a caller waiting for a load also waits while a loaded
     * playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory copy for this instance's broadcasts and the preference copy for the
     * static readers. Each change goes through here so the two copies stay together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference("STATUS", status);
    }

    /**
     * Treats saving and expanding as busy, but loading is not counted here.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null for every outcome except a fresh load, and each outcome leaves its own status.
     * A loader that was cancelled without failing leaves the status at LOADING. The caller's
     * cancel check then reports that case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist loadedPlaylist = null;
        long loadStartMilliSeconds = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loadStartMilliSeconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time the load started, not from when it finished.
                    long ageMilliSeconds =
                            loadStartMilliSeconds - loader.timestamp;
                    // Example: maxAge is 86,400,000 ms and the file's timestamp is two days old.
                    // Then age is 172,800,000 ms, which is more than maxAge, so the status is
                    // STALE. A negative age, meaning a timestamp in the future, is also stale. A
                    // maxAge of 0 or less accepts any age.
                    if (maxAgeMilliSeconds > 0 &&
                            (ageMilliSeconds < 0 ||
                                    ageMilliSeconds > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    // AudioService is told about the playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
     * broadcast. So does an IOException from the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier request, so a later CANCEL marks this save
            // loader instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper
          .getSharedPreferences("com.calrera.anismerahoffline.Audio116273.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(
                                "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void savePreference(String name, PlaylistStatus status) {
        SharedPreferences preferences = this
          .getSharedPreferences("com.calrera.anismerahoffline.Audio116273.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so listeners can tell which step failed. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio116273_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be set here, before any intent is handled, because every
        // broadcast helper uses it without checking for null.
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a save in progress is not marked cancelled
        // when the service is destroyed. A running or pending expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is recorded before the filename is checked, so a rejected request still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist =
                        loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a cancel wins even if a playlist
                // was loaded. The playlist is then neither stored nor broadcast.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent
                                .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent
                                .putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        playlistLoadedIntent
                                .putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent
                            .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent
                            .putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    playlistNotLoadedIntent
                            .putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the static current playlist. It takes no playlist from the
                // intent, so a LOAD or an outside setCurrentPlaylist must come first.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent
                      .getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent
                      .getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent
                      .getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent
                      .getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename =
                      intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty-string test, so only the boolean extra
                    // decides. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                      intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in a field before expand runs, so a CANCEL
                            // arriving on the main thread can reach it while it works.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist. The track data
                                // comes only from the four resource arrays.
                                expander.description = sourcePlaylist.description;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.author = sourcePlaylist.author;
                                expander.language = sourcePlaylist.language;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so an expander cancelled partway reports
                    // CANCELLED_EXPANDING even if it still built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs only after the expanded broadcast, and it moves the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. Setting it here as
                // well means a rejected request also moves from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled before super queues the intent, because the IntentService worker
            // runs one intent at a time and a queued cancel would only run after the work it
            // should stop. The intent is still passed to super, so it is queued, but
            // onHandleIntent does nothing with it.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop once its work ends, and onDestroy then cancels
                // whatever loader or expander is still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
