/*
 * Keeps one current AudioCacheMap of entries keyed by uri, downloads into it, and loads, saves and
 * merges named cache files by starting helper services and handling their local broadcasts.
 * Callers change the map and start FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater; four inner receivers take the replies, update the map and re-broadcast
 * results. Shared state: the current map and its file name, a static registry of maps by name,
 * in-flight download keys, a foreground slot count, and the names of any save and load in
 * progress. onCreate must run first, since it sets the broadcast manager and registers the
 * receivers.
 */
package com.calrera.anismerahoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system creates an instance when the service is started or bound; onBind hands clients a
 * binder wrapping this instance, and onStartCommand maps intent actions onto the same methods.
 */
public class AudioCacheService extends Service implements PendingServiceAction {

    /**
     * Static, so it is shared by all instances and a map outlives the service being destroyed;
     * null until the first registerCache call. startSave and switchCache register maps here, and
     * getCacheMap lets a later switch back to a name reuse the map in memory instead of loading
     * the file again.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity passed to each AudioCacheMap this class creates, in the field initializer, onCreate
     * and switchCache.
     */
    static final int DEFAULT_CAPACITY = 1024;

    /**
     * Name of the file the current map belongs to. Empty means the map is not tied to a file, and
     * selectCache then carries its entries into the selected map instead of saving them. It is
     * stamped into downloader and cancel intents so replies can be matched against it.
     */
    private String currentFilename = "";

    /**
     * Name of a load to start once the running save reports back; each saver outcome starts it and
     * resets it to empty, and loadCache or a LOADED reply clears it when that name is loaded.
     */
    private String queuedFilename = "";

    // Variable to hold a reference to the local broadcaster.
    LocalBroadcastManager broadcastManager;
    /**
     * Used to repost the shared download notification with progress; set in onCreate.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so all downloads and progress updates
     * edit the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground download slots. Raised by every enqueueDownload call that starts a
     * downloader. Lowered once per counted downloaded, cancelled or error reply and clamped at 0;
     * at 0 the cache is saved if changed and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Uris of downloads this service counts toward activeDownloads, added by enqueueDownload and
     * by DOWNLOADING replies. Kept null instead of empty: each removal site sets it to null when
     * the last key goes, so reads go through isQueued or a null check.
     */
    private Set<String> pendingKeys;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty. startSave refuses a second save of the same name
     * while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that
     * name. A save of a different name replaces it, and replies for the first are then ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; loadCache skips a request for the same name while it
     * is set, and loader replies for that name clear it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * lastChangeTime is stamped on every status change and finished load; lastSaveTime, with the
     * time the save started, only when the saver reports SAVED for the save in progress. A change
     * at 1000 ms with the last save started at 900 ms counts as unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Reports deletions made by the current map: a successful delete is broadcast as DELETED with
     * key and path, a failed one as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteListener entryListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, so
     * isChangedSinceSave turns true and the next saveIfChanged writes the file. It then broadcasts
     * STATUS_CHANGE with the state's enum name and forwards to statusListener if one is set.
     */
    private PendingServiceAction.StatusListener cacheStatusListener = new PendingServiceAction.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calrera.anismerahoffline.extra.STATUS", status.name());
            intent.putExtra("com.calrera.anismerahoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Created with the service object. onCreate replaces it if it is null or AudioCacheMap.EMPTY,
     * and onDestroy sets it to null, which is why the public methods check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryListener);
    /**
     * Optional extra listener; when non-null it receives each status change after the broadcast.
     */
    private PendingServiceAction.StatusListener statusListener;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * The four setters below forward to the current map and do nothing once onDestroy has dropped
     * it.
     */
    public final void setPlaybackPosition(String key, int progress) {
        if(currentCache!=null)
            currentCache.setProgress(key, progress);
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if(currentCache!=null)
            currentCache.setProgressStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if(currentCache!=null)
            currentCache.setStatus(key, status);
    }

    /**
     * The flag set here is the map's downloaded flag.
     */
    public final void setFlag(String key, boolean flag) {
        if(currentCache!=null)
            currentCache.setDownloaded(key, flag);
    }

    /**
     * Each call raises activeDownloads and reposts the one foreground notification under the same
     * id, so concurrent downloads share it. The count is lowered by the final reply for the
     * download, and stopForeground runs when it reaches 0.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later;
     * ongoing and alert-once, so progress updates that rebuild it do not sound again. Callers set
     * content text and progress on this shared builder before build, so values left by one caller
     * carry into the next unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    // Returns the file name part of a path
    private static String getFileNameFromPath(String path){
        if(path==null)  return "";

        // The last '/' wins, and a backslash is searched for only when there is no '/'. Examples:
        // "/data/a/song.mp3" gives "song.mp3", "C:\x\tune.ogg" gives "tune.ogg", "song.mp3" is
        // returned unchanged, and a path ending in '/' gives an empty string.
        int n = path.lastIndexOf('/');
        if(n<0) n = path.lastIndexOf('\\');
        if(n>=0) { //if / or \ is found
            path = path.substring(n+1);
        }
        return path;
    }

    /**
     * Returns true when the uri is already queued, already cached with its file present, or a
     * downloader was started. Returns false when there is no map, the uri is null or empty, or the
     * network is down, leaving the status unchanged then. The overwrite flag only bypasses the
     * cache check here; the downloader receives OVERWRITE false.
     */
    public final boolean enqueueDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for an in-flight uri starts no second downloader and does not raise
        // activeDownloads.
        if(isQueued(uriString))
            return true;

        if(currentCache!=null && uriString!=null && uriString.length() > 0) {
            // An entry whose file has vanished from disk falls through and is downloaded again to
            // a newly created path.
            if(!overwrite && currentCache.isCached(uriString)) {
                String filePath = currentCache.getFilePath(uriString);
                File file = new File(filePath);
                if(file.exists()) {
                    currentCache.setStatus(uriString, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uriString, filePath);
                    return true;
                }
            }
            if(NetworkState.isConnected()) {

                // QUEUED is set before the downloader starts, so cancelDownload can already act on
                // the entry.
                currentCache.setStatus(uriString, CacheItem.CacheState.QUEUED);

                // The mkdirs result is not checked, since it returns false when the directory
                // already exists.
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();
                // The new path is stored in the map first and then read back for TO_PATH, so the
                // entry and the downloader agree on the target.
                String filePath = currentCache.createFilePath(uriString);
                currentCache.setFilePath(uriString, filePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", uriString);
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.TO_PATH", currentCache.getFilePath(uriString));
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", autoplay);
                // The cache file name at enqueue time travels with the download and is read back
                // from each reply; FileDownloaderReceiver compares it with currentFilename to tell
                // whether the cache was switched meanwhile.
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null)
                    downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloaderIntent.putExtra("com.calrera.anismerahoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.calrera.anismerahoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The slot taken here is given back by the DOWNLOADED, CANCELLED or ERROR reply
                // for this uri, which finds it through pendingKeys.
                showForegroundNotification(notification);
                startService(downloaderIntent);

                addPendingKey(uriString);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Empty names are ignored, and selecting the current name does nothing. If the current map
     * belongs to a named file, it is registered and saved under that name before the switch; if
     * its name is empty, its entries are kept. Example: current name "" holding three entries,
     * select "a" with nothing registered for "a": the same map becomes current under "a", is
     * registered, and "a" is loaded in the background.
     */
    public final void selectCache(String filename) {
        if(filename.length()>0) {
            boolean keepCurrent=false;
            boolean saveCurrent=false;

            if(currentCache!=null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename!=null && currentFilename.length() > 0) {
                    saveCurrent=true;
                } else {
                    keepCurrent=true;
                }
            }
            //if currentFilename is NOT empty, currentCache must be saved first
            if(saveCurrent) {
                saveCurrentCache();
            }
            switchCache(filename, keepCurrent);
        }
    }

    public final boolean isCached(String uriString) {
        return currentCache != null && currentCache.isCached(uriString);
    }

    public final String getFilePath(String uriString) {
        return currentCache != null ? currentCache.getFilePath(uriString) : "";
    }

    public final String getFileName(String uriString) {
        return currentCache != null ? currentCache.getFileName(uriString) : "";
    }

    public final boolean download(String uriString) {
        return enqueueDownload(uriString, false, false, null);
    }

    public final boolean containsItem(String uriString) {
        return currentCache != null && currentCache.contains(uriString);
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone.
     */
    public final CacheItem getCacheItem(String uriString) {
        return currentCache != null ? currentCache.getItem(uriString) : CacheItem.empty();
    }

    /**
     * Null-safe membership test; pendingKeys is null whenever no key is held.
     */
    final boolean isQueued(String key) {
        return pendingKeys!=null && key!=null && pendingKeys.contains(key);
    }

    private void addPendingKey(String key) {
        if(pendingKeys==null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Skipped for a null or empty name and for the name already loading. loadingFilename is set
     * here and cleared by the loader's reply, so repeated LOAD_CACHE commands start one loader. A
     * pending queuedFilename for the same name is dropped because this call covers it.
     */
    final void loadCache(String filename) {
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
            loadingFilename=filename;

            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * A null map removes the name; a null or empty name is ignored. The registry is created on
     * first use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0) {
            if(cacheRegistry==null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(filename, cacheMap);
                else
                    cacheRegistry.remove(filename);
            }

        }

    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename!=null && filename.length()>0 && cacheRegistry!=null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Reads the per-file "notfound_" flag from the private "AudioCacheService" preferences; false
     * for an empty name or an absent flag.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0 ) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp!=null) {
                return sp.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag with apply, which updates the preferences in memory at once and writes to disk
     * in the background. Nothing in this class clears the flag, so mergeAndDeleteCache skips that
     * name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0 ) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp!=null) {
                SharedPreferences.Editor ed = sp.edit();
                if(ed!=null) {
                    ed.putBoolean("notfound_"+filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Starts a loader in merge mode for another cache file; names marked not found and the current
     * file name are skipped. AudioCacheLoaderReceiver handles the LOADED reply by merging and
     * deleting the old file, and FILE_NOT_FOUND by marking the name so it is not tried again.
     * Unlike loadCache, this sets no loadingFilename.
     */
    public final void mergeAndDeleteCache(String filename) {
        if(filename.length()>0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
            loaderIntent.putExtra("com.calrera.anismerahoffline.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * When the name has no registered map, the current map if it is kept, else a fresh empty one,
     * becomes current at once and the file is loaded in the background. The later LOADED reply
     * calls back with keepCurrent true, which merges this interim map into any different map
     * registered under the name.
     */
    private void switchCache(String filename, boolean keepCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if(cacheMap == null) {
            if(!keepCurrent)
                currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryListener);
            // The listener is attached before registration, so changes to this map stamp
            // lastChangeTime and broadcast while the load runs.
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = entryListener;
            cacheMap.statusListener = cacheStatusListener;
            // A merge happens only when the caller keeps the current map and the registered map is
            // a different object; merge is called on the registered map with the current one as
            // its argument.
            if(keepCurrent && currentCache!=null && cacheMap!=currentCache)
                cacheMap.merge(currentCache);
            currentCache = cacheMap;
        }
        // currentFilename changes last in both branches, after the map is in place.
        currentFilename = filename;
    }

    /**
     * Skipped for an empty name, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts. TIMESTAMP holds the start time, which the SAVED
     * reply returns for lastSaveTime. ContextCompat starts a foreground service on Android O and
     * later and a plain service before.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
            intent.putExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", System.currentTimeMillis());

            savingFilename=filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Needs a non-empty uri, a connection and a cached entry, else returns false. Returns true
     * once the entry is cached, even when its path is empty and nothing is done. With the file on
     * disk, FileDeleter deletes it in the background and the callback resets the entry and
     * broadcasts; with the file already gone, the entry is reset at once without a broadcast.
     */
    public final boolean deleteCache(String uriString) {
        if(currentCache!=null && uriString!=null && uriString.length()>0 && NetworkState.isConnected()) {
            if(currentCache.isCached(uriString)) {

                String path = currentCache.getFilePath(uriString);
                if(path!=null && path.length()>0) {
                    File file = new File(path);
                    if (file.exists()) {

                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    // On success the entry is flagged not downloaded and set back
                                    // to READY, the same state an absent file gets below.
                                    setFlag(uriString, false);
                                    setStatus(uriString, CacheItem.CacheState.READY);

                                    AudioCacheService.this.broadcastDeleted(uriString, path);
                                } else
                                    AudioCacheService.this.broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleter.execute(path);

                    } else {
                        currentCache.setDownloaded(uriString, false);
                        currentCache.setStatus(uriString, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }

        }
        return false;
    }



    /**
     * These helpers send through LocalBroadcastManager, so only receivers registered in this app
     * process get them; each carries CATEGORY_DEFAULT and an AudioCache action name.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", from);
        intent.putExtra("com.calrera.anismerahoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", from);
        intent.putExtra("com.calrera.anismerahoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", from);
        intent.putExtra("com.calrera.anismerahoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first parameter goes into FILE; callers pass a uri or key here.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calrera.anismerahoffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures where no message is at
     * hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.anismerahoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The map and the slot count are not touched
     * here but by the downloader's CANCELLED reply. The current file name is sent so the reply is
     * matched like other downloader replies.
     */
    public final void cancelDownload(String uriString) {
        if(currentCache!=null && uriString!=null && uriString.length()>0) {
            CacheItem.CacheState status = currentCache.getStatus(uriString);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.calrera.anismerahoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", uriString);
                intent.putExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calrera.anismerahoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioServiceBinder wrapping this instance.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Sets broadcastManager before anything can broadcast. On Android O and later it creates the
     * low-importance notification channel with no badge, lights or vibration. It makes sure a
     * usable current map with cacheStatusListener exists, and registers each receiver once for the
     * downloader, saver, loader and updater actions. The save and load guards start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the broadcast manager, so can send broadcast messages
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map; this also replaces the EMPTY placeholder.
        if(currentCache==null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, entryListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.anismerahoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.anismerahoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calrera.anismerahoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrera.anismerahoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrera.anismerahoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action; START and SET_ITEM do nothing but start the service, and an
        // unknown action is ignored.
        String action = intent.getAction();

        if (action.equals("com.calrera.anismerahoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.calrera.anismerahoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name.
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.calrera.anismerahoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, the save runs only if a status change was stamped after
            // the last save started; otherwise it runs regardless, subject to startSave's guards.
            if(!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.calrera.anismerahoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals("com.calrera.anismerahoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.calrera.anismerahoffline.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calrera.anismerahoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT");
            enqueueDownload(uriString, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.calrera.anismerahoffline.AudioCache.action.DELETE")){
            String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
            deleteCache(uriString);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers go first, so no reply is applied during teardown. The save guard is reset before
     * saveIfChanged, so a save of the current file can start even if one was recorded as running.
     * If a save starts, startSave has registered the map, so it stays in the static registry after
     * the listeners are detached and the field is nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Does nothing when no change is stamped after the last save start or the current name is
     * empty.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Registers the current map under its name, then saves it; selectCache calls this before the
     * name changes.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Both times start at 0, so a new instance reports no change until a status change or finished
     * load.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Replies for any name other than the save in progress are ignored. Each outcome for that name
     * clears savingFilename, so another save can start, and then starts the load waiting in
     * queuedFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save started, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.calrera.anismerahoffline.extra.TIMESTAMP", 0);
                    // Create a new Intent to broadcast to the app
                    Intent bcIntent = new Intent();
                    // The Intent contains an action
                    bcIntent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.calrera.anismerahoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcIntent);

                    savingFilename="";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            }  else if("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if("com.calrera.anismerahoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            }

        }

    }

    /**
     * A plain LOADED reply is applied only while its name is still current. A LOADED reply in
     * merge mode swaps in the map registered for the old file, deletes that file and forgets its
     * name. FILE_NOT_FOUND in merge mode marks the name; other failures only matter for the load
     * in progress, and merge errors are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                if(filename!=null && filename.length()>0) {
                    boolean mergeAndDelete=intent.getBooleanExtra("com.calrera.anismerahoffline.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {

                        boolean updated=false;
                        // Merge mode needs a file other than the current one and a map registered
                        // under its name.
                        if(filename.length()>0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if(cacheMap != null) {
                                if(cacheMap != null) {
                                    cacheMap.deleteListener = entryListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // merge is called on the old file's map with the current map;
                                    // that map then becomes current and is registered under
                                    // currentFilename, so the current name holds the combined
                                    // entries.
                                    if(cacheMap!=currentCache && currentCache!=null)
                                        cacheMap.merge(currentCache);
                                    currentCache = cacheMap;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The delete outcome changes nothing. The name is marked not
                                    // found and removed from the registry below either way, so it
                                    // is not merged again.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            if(success) {
                                            } else {

                                            }
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length()>0 && cacheRegistry!=null)
                                    cacheRegistry.remove(filename);
                                updated=true;
                            }
                        }
                        if(updated) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if(filename.equals(currentFilename)) {

                        // keepCurrent true folds the interim map, used while the load ran, into
                        // the map registered for this name.
                        switchCache(filename, true);

                        if(filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename="";
                    }

                }

            }  else if("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.calrera.anismerahoffline.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is marked, so mergeAndDeleteCache stops asking for
                // it; for the load in progress it is reported as a plain ERROR with an empty FILE.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if("com.calrera.anismerahoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.calrera.anismerahoffline.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-mode load are not broadcast and do not touch
                // loadingFilename.
                if(!mergeAndDelete && filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            }

        }

    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache file was no longer current. KEY and PATH are the uri and target path it was
     * given. CANCELLED and ERROR only give back a slot for a tracked key and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calrera.anismerahoffline.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.calrera.anismerahoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", false);
                    // Autoplay fires only after the other cache file has been updated, unless the
                    // current map holds the key and fired it already; a cancelled PendingIntent is
                    // ignored.
                    if(autoplay && !currentCache.contains(key)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent!=null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // The slot is released only if this service is tracking the key, while
                    // DOWNLOADED is broadcast either way, unless the current map announced it.
                    if(isQueued(key)) {

                        pendingKeys.remove(key);
                        if(pendingKeys.isEmpty())
                            pendingKeys = null;

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if(!currentCache.contains(key)) {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calrera.anismerahoffline.extra.KEY");
                if(key!=null && key.length()>0) {
                    if(isQueued(key)) {
                        if(pendingKeys!=null) {
                            pendingKeys.remove(key);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrera.anismerahoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calrera.anismerahoffline.extra.KEY");
                if(key!=null && key.length()>0) {
                    if(isQueued(key)) {
                        if(pendingKeys!=null) {
                            pendingKeys.remove(key);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. sameFilename is true when the reply's cache file name
     * matches the current one. A reply for another file still updates the current map when that
     * map holds the uri. Finished, cancelled and failed downloads give back a slot when
     * sameFilename is true or the uri is still in pendingKeys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.calrera.anismerahoffline.extra.AUDIO_CACHE_FILENAME");
            boolean sameFilename = filename!=null && filename.equals(currentFilename);

            if ("com.calrera.anismerahoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
                if(uriString!=null && uriString.length()>0) {
                    // DOWNLOADING records the uri in pendingKeys, even for a download this
                    // instance did not start, so its final reply is counted when slots are
                    // released; the count is clamped at 0 there.
                    if(sameFilename || currentCache.contains(uriString)) {
                        String filePath = intent.getStringExtra("com.calrera.anismerahoffline.extra.TO_PATH");
                        currentCache.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
                        addPendingKey(uriString);
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.DOWNLOADING");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.calrera.anismerahoffline.extra.FROM_URI", uriString);
                        bcIntent.putExtra("com.calrera.anismerahoffline.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if ("com.calrera.anismerahoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
                if(uriString!=null && uriString.length()>0) {
                    if(sameFilename || currentCache.contains(uriString)) {
                        String toPath = intent.getStringExtra("com.calrera.anismerahoffline.extra.TO_PATH");
                        // The map is updated before autoplay is sent, and the status change stamps
                        // lastChangeTime, which lets saveIfChanged below write the file.
                        currentCache.setDownloaded(uriString, true);
                        currentCache.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.calrera.anismerahoffline.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrera.anismerahoffline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent!=null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // only release the foreground slot if this download was counted
                        boolean containsKey = sameFilename || isQueued(uriString);
                        // containsKey was read before this removal, because isQueued would be
                        // false afterwards.
                        if(pendingKeys!=null) {
                            pendingKeys.remove(uriString);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        broadcastDownloaded(uriString, toPath);
                        if(containsKey) {
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above already handled the uri through the
                    // current map; AudioCacheUpdaterReceiver checks currentCache.contains so
                    // autoplay and DOWNLOADED are not sent a second time.
                    if(!sameFilename) {
                        // the download belongs to another cache file, so update that file
                        String toPath = intent.getStringExtra("com.calrera.anismerahoffline.extra.TO_PATH");
                        if(filename!=null && filename.length()>0 && uriString!=null && uriString.length()>0 &&
                                toPath!=null && toPath.length()>0) {
                            Intent updaterIntent = new Intent("com.calrera.anismerahoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent!=null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.calrera.anismerahoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.calrera.anismerahoffline.extra.KEY", uriString);
                            updaterIntent.putExtra("com.calrera.anismerahoffline.extra.PATH", toPath);
                            // Started as a foreground service through ContextCompat, as startSave
                            // does for the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else if ("com.calrera.anismerahoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
                if(uriString!=null && uriString.length()>0) {
                    if(sameFilename || currentCache.contains(uriString)) {


                        // setProgress takes ints, so both byte counts are narrowed; for example,
                        // 2,000,000 of 5,000,000 bytes shows a bar 40% full.
                        long progress = intent.getLongExtra("com.calrera.anismerahoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.calrera.anismerahoffline.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.calrera.anismerahoffline.extra.TO_PATH");
                        String fileName = path!=null ? getFileNameFromPath(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Posting under the foreground notification's id replaces its content in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calrera.anismerahoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
                if(uriString!=null && uriString.length()>0) {
                    if(sameFilename || currentCache.contains(uriString)) {

                        currentCache.setStatus(uriString, CacheItem.CacheState.CANCELLED);
                    }
                    // Same release rule as DOWNLOADED: a slot is given back only for downloads
                    // of the current file or keys still in pendingKeys, held by the map or not.
                    boolean containsKey = sameFilename || isQueued(uriString);
                    if (containsKey) {
                        //remove from the pending set
                        if(pendingKeys!=null) {
                            pendingKeys.remove(uriString);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrera.anismerahoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.calrera.anismerahoffline.extra.FROM_URI");
                if(uriString!=null && uriString.length()>0) {
                    if (sameFilename || currentCache.contains(uriString)) {

                        currentCache.setStatus(uriString, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded, with the uri in FILE;
                        // otherwise broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.calrera.anismerahoffline.AudioCache.broadcast.ERROR");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra("com.calrera.anismerahoffline.extra.ERROR_MESSAGE", errorMessage);
                            bcIntent.putExtra("com.calrera.anismerahoffline.extra.FILE", uriString);
                            broadcastManager.sendBroadcast(bcIntent);
                        } else
                            broadcastError();
                    }
                    boolean containsKey = sameFilename || isQueued(uriString);
                    if (containsKey) {
                        if(pendingKeys!=null) {
                            pendingKeys.remove(uriString);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
