/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. The
 * intent action picks the job, and the extras carry a file name, a maximum age or string-array
 * resource ids. Each job records its progress as a PlaylistStatus both in memory and in private
 * SharedPreferences, which other components poll through readStatus and the is* helpers. Results
 * go out as local broadcasts that carry only a file name, playlist id or status name. The playlist
 * object itself sits in the static currentPlaylist, set just before the loaded or expanded
 * broadcast, and cancel intents act at once from onStartCommand through volatile fields.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio116272_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance, written on the worker thread and read by onDestroy and the
     * broadcast methods, hence volatile; broadcasts send its name, so it must be set before a
     * broadcast goes out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save job; savePlaylist replaces it with one wrapping the
     * playlist being written, which is why onDestroy checks for SAVING before flagging it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel intent and read by the worker after a load or during an
     * expand job.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the latest loaded or expanded playlist outlives each service instance and is
     * shared with getCurrentPlaylist callers; expand and save jobs read it as their input.
     */
    private static Playlist currentPlaylist;
    
    public Audio116272_PlaylistManager() {
        super("Audio116272_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not marked cancelled when
        // the service stops; only a pending or running load is flagged.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService runs onHandleIntent jobs in sequence on its worker thread, so a cancel
            // queued there would only run after the job it should stop; handling it here on the
            // main thread reaches the running job at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails before any loader is made, reporting ERROR_LOADING
                // with whatever name was given.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: a playlist loaded just before a cancel is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and the broadcast carries
                    // that status so receivers can tell them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Copied to a local so a setCurrentPlaylist call during the job cannot swap the
                // source halfway.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Each resource id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException if any of the four extras
                    // is left out.
                    final int filesResId = intent.
                            getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.
                            getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.
                            getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.
                            getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes the empty-string test, so saving can be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.
                                getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a cancel arriving while
                            // expand runs can reach it.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's author, description,
                                // cover image and language.
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.language = sourcePlaylist.language;
                                newPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        // Saving comes after the expanded broadcast, so status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expand left in currentPlaylist; a null there
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand
            }
        }
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the status persisted by setStatus, so it reflects the latest job of any instance, and
     * gives UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            cw.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SAVED_STATUS)) {
            status = PlaylistStatus.
                    valueOf(sp.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, since an expand job may end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the playlist only when the loader finished without cancellation or failure and its
     * timestamp is within maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, and a cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading the file is not counted as age.
                long utcTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = utcTimeMillis - loader.timestamp;
                    // A maxAgeMillis of 0 or less turns the check off, as createLoadIntent does.
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms ago, the
                    // age 90,000,000 is stale; a timestamp ahead of the clock gives a negative age
                    // and is stale too.
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fo) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it writes
     * through a new loader and ends either in SAVED with a saved broadcast or in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means onDestroy, seeing SAVING, leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent loadedMessage = new Intent();
        loadedMessage.setAction(ACTION_PLAYLIST_LOADED);
        loadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist see this playlist; the
        // intent carries only its id.
        setCurrentPlaylist(playlist);
        loadedMessage.
                putExtra(EXTRA_FILENAME, filename);
        loadedMessage.
                putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedMessage);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedMessage = new Intent();
        notLoadedMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedMessage.
                putExtra(EXTRA_STATUS, status.name());
        notLoadedMessage.
                putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedMessage);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent expandedMessage = new Intent();
        expandedMessage.setAction(ACTION_PLAYLIST_EXPANDED);
        expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        expandedMessage.
                putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedMessage);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent savedMessage = new Intent();
        savedMessage.setAction(ACTION_PLAYLIST_SAVED);
        savedMessage.addCategory(Intent.CATEGORY_DEFAULT);
        savedMessage.
                putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedMessage);
    }
    
    /**
     * Always sends the current status name, but the file name or playlist id only when non-null,
     * so receivers must handle missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorMessage = new Intent();
        errorMessage.setAction(ACTION_ERROR);
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.
                putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorMessage.
                    putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorMessage.
                    putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorMessage);
    }
    
    /**
     * Updates memory first so the broadcasts that follow send this status, then persists it.
     */
    private void setStatus(final PlaylistStatus nextStatus) {
        status = nextStatus;
        saveStatus(SAVED_STATUS, nextStatus);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the broadcast that follows.
                spe.commit();
            }
        }
    }
    
    /**
     * Builds an explicit load intent with maximum age 0, so the loaded playlist is never rejected
     * as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadMessage = new Intent(ACTION_LOAD, null,
                context, Audio116272_PlaylistManager.class);
        loadMessage.putExtra(EXTRA_FILENAME, filename);
        loadMessage.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadMessage;
    }

    /**
     * Name of the private SharedPreferences file that holds the persisted status.
     */
    private static final String KEY_NAME =
            "com.calrera.anismerahoffline.Audio116272.PlaylistManager";
    private static final String SAVED_STATUS = "STATUS";
    private static final String ACTION_PREFIX =
            "com.calrera.anismerahoffline.Audio116272.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.calrera.anismerahoffline.PlaylistManager.extra.";
    
    static final String ACTION_ERROR =
            Audio116272_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED =
            Audio116272_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            Audio116272_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            Audio116272_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            Audio116272_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD =
            Audio116272_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            Audio116272_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            Audio116272_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            Audio116272_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    
    static final String EXTRA_PLAYLIST_ID =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            Audio116272_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int without overflow and widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            24 * 60 * 60 * 1000;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = 
            false;
    
}
