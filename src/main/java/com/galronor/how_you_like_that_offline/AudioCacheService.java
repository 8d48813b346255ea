/*
 * Runs an Android service that tracks which audio URIs have local copies, starts downloads for
 * them, and saves and loads that catalogue as named cache files. The active catalogue is an
 * AudioCacheMap held in cache and named by currentKey. Public methods and onStartCommand actions
 * delegate to it, while the static cacheMaps registry passes maps by name to the saver and back
 * from the loader. Downloads, saves, loads and cross-file updates run in separate services; their
 * results return as local broadcasts to four inner receivers registered in onCreate, which update
 * the map and re-broadcast AudioCache events. Status changes stamp lastChangeTime, so a save
 * starts only when that time is newer than the last confirmed save, and pendingDownloads with
 * foregroundCount keeps the download notification in the foreground until the counted downloads
 * have ended.
 */
package com.galronor.how_you_like_that_offline;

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
 * Works as a started service, driven by the actions in onStartCommand, and as a bound one whose
 * clients call the public methods through the ServiceBinder returned from onBind. Both paths act
 * on the same active map.
 */
public class AudioCacheService extends Service
    implements StatusListener
{
    /**
     * Name-to-map registry shared by every caller of putCacheMap and getCacheMap in the process.
     * It is created lazily on the first put. It is a ConcurrentHashMap, so concurrent reads and
     * writes need no outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Set in onCreate. Every outgoing AudioCache event goes through it, so only receivers
     * registered in this process see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file that the active map belongs to. An empty value means no file is
     * selected yet, in which case switchTo merges instead of saving. Each download intent carries
     * it as AUDIO_CACHE_FILENAME so results can be matched back to the right cache.
     */
    private String currentKey;
    /**
     * The active map. Every item getter and setter delegates to it, and each of them falls back to
     * a default when it is null, which happens after onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * URIs queued by download() or reported as DOWNLOADING whose final result has not arrived. It
     * is kept null rather than empty, which is why isPending and the receivers check for null
     * before using it.
     */
    private Set<String> pendingDownloads;

    /**
     * A save is due only when the last change is newer than the last confirmed save. For example,
     * with a change at 5000 ms and a save confirmed at 4000 ms, hasPendingChange is true; once
     * SAVED arrives at 6000 ms it turns false.
     */
    private long lastChangeTime,
      lastSaveTime;

    /**
     * savingFilename and loadingFilename block a second saver or loader for the same name while
     * one runs, and the receivers reset them to "" on each result. pendingKey names a file whose
     * load starts once the running save ends.
     */
    private String savingFilename,
      loadingFilename,
      pendingKey;

    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy. Null means not
     * registered, which lets onCreate skip a receiver that is already in place.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Raised once for each download() call that queues a download. Lowered by final download
     * or updater results and clamped at 0. stopForeground runs only when it reaches 0.
     */
    private int foregroundCount;

    /**
     * Used to re-post the foreground notification with download progress under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change only the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map the service adopts. It turns the map's delete results into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
      @Override
      public final void onDelete(String filename, String path, boolean success) {
        // On failure the error text embeds the path through the unable_to_delete_file string
        // resource.
        if (success)
            broadcastDeleted(filename, path);
        else
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
      }
    };

    /**
     * Attached as statusCallback to each map the service adopts. It marks the cache as changed,
     * broadcasts STATUS_CHANGE, then forwards the event to statusListener.
     */
    private StatusListener.StatusCallback statusBroadcaster =
      new StatusListener.StatusCallback()
    {
      @Override
      public final void onStatusChanged(String filename, CacheItem.Status status) {
        // Stamping the time here is what makes hasPendingChange true, and so what lets
        // saveIfChanged write the cache later.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels by enum name. Receivers can turn it back with
        // CacheItem.Status.valueOf, as the SET_ITEM action does.
        intent.putExtra("com.example.how_you_like_that_offline.extra.STATUS", status.name());
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);

        // Forwarded only after the broadcast, and only when a listener has been set.
        if (statusListener != null)
            statusListener.onStatusChanged(filename, status);
      }
    };

    private StatusListener.StatusCallback statusListener;

    /**
     * Creates a default map before onCreate runs, so cache is set for the whole life of the
     * service. onCreate attaches statusBroadcaster to it later. An empty currentKey means no cache
     * file has been chosen.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        currentKey = "";
        pendingKey = "";
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Each start raises the counter, and the receivers call stopForeground only once it drops to
     * zero. The notification id is the same one the PROGRESS handler re-posts under, so updates
     * replace this notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry. startSaver registers a
     * map here before starting AudioCacheSaver, whose intent carries only the filename, so the map
     * is handed over by name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null) return;

        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before the first put has created the registry, or
     * when nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0
          && cacheMaps != null)? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a "notfound_" plus filename flag in this class's private preferences. requestLoad
     * reads the flag and will not start another merge load for that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences preferences = context.getSharedPreferences(
          AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putBoolean("notfound_".concat(filename), true);
                editor.apply();
            }
        }
    }

    /**
     * Ignores a blank name or one already loading. loadingFilename is set before the service
     * starts, so repeated calls are dropped until a loader result clears it. Clearing a matching
     * pendingKey stops the saver receiver from loading the same file again.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingKey))
            pendingKey = "";
    }

    /**
     * Does nothing while a save of the same name is running. The map is registered before the
     * intent is sent. ContextCompat starts the saver with startForegroundService on Android O and
     * later, and with startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, map);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Saves whatever map is active under the given name, which may differ from currentKey when
     * SAVE_CACHE supplies its own name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * When nothing is registered under the name, a fresh map is created, registered and a load is
     * started. When the loader later reports LOADED for the current key, selectCache runs again
     * with merge and adopts whatever map is then registered, folding this placeholder's entries
     * into it. A registered map is adopted directly, with both callbacks re-attached.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // The placeholder gets the broadcaster at once, so changes made before the load
            // finishes are broadcast and counted as changes.
            cache.statusCallback = statusBroadcaster;

            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusCallback = statusBroadcaster;

            // The identity check keeps a map from merging into itself when the same name is
            // selected again.
            if (merge && cache != null && map != cache)
                map.mergeFrom(cache);

            cache = map;
        }

        // Set in both branches, so later downloads are stamped with the new name.
        currentKey = filename;
    }

    /**
     * Writes the active map under currentKey only if something changed since the last confirmed
     * save. startSaver still ignores an empty key.
     */
    private void saveIfChanged() {
        if (hasPendingChange()) {
            startSaver(currentKey, cache);
        }
    }

    private boolean hasPendingChange() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every outgoing intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category or it will not match.
     */
    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
        intent.putExtra("com.example.how_you_like_that_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
        intent.putExtra("com.example.how_you_like_that_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
        intent.putExtra("com.example.how_you_like_that_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the cache file name under FILENAME, unlike the item events, which carry
     * FROM_URI and TO_PATH.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. Receivers must handle a missing
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.how_you_like_that_offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.how_you_like_that_offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
              "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Being a set, it ignores duplicates, so adding a URI that download() already queued changes
     * nothing.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(filename);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which clients reach
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Runs before the first onStartCommand, so the channel, the map callback and all four
     * receivers are in place before any command or result is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static EMPTY instance before the callback is attached, so
        // the broadcaster is never set on that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        cache.statusCallback = statusBroadcaster;

        // The downloader receiver handles every FileDownloader outcome: started, progress, done,
        // cancelled and failed.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
              "com.example.how_you_like_that_offline.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.example.how_you_like_that_offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.how_you_like_that_offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.how_you_like_that_offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.how_you_like_that_offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if ((downloaderReceiver = new FileDownloaderReceiver()) != null)
                LocalBroadcastManager.getInstance(this).registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
              "com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if ((saverReceiver = new AudioCacheSaverReceiver()) != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(saverReceiver, intentFilter);
                // Resetting the guard together with registration means no stale name blocks the
                // first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
              "com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(loaderReceiver, intentFilter);
                // The same reset for the load guard.
                loadingFilename = "";
            }
        }

        // Results from AudioCacheUpdater, which writes downloads into cache files other than the
        // active one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
              "com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if ((updaterReceiver = new AudioCacheUpdaterReceiver()) != null)
                LocalBroadcastManager.getInstance(this).registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. The saving guard has
     * just been cleared, so the final saveIfChanged cannot be blocked by it, though its result
     * will not be received. Callbacks are detached so a map still held in cacheMaps no longer
     * calls into this service.
     */
    @Override
    public void onDestroy() {
      if (downloaderReceiver != null) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }

      if (saverReceiver != null) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFilename = "";
      }

      if (loaderReceiver != null) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFilename = "";
      }

      if (updaterReceiver != null) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
      }

      saveIfChanged();

      if (cache != null) {
        cache.statusCallback = null;
        cache.deleteListener = null;
      }

      cache = null;

      super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means Android will not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START needs no work: starting the service runs onCreate, which does the setup.
        if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.START")) {

        } else if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentKey. If both are blank, startSaver
            // ignores the request.
            if ((filename == null || filename.length() <= 0)
              && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(
              "com.example.how_you_like_that_offline.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save. Without it, the save always starts unless the same name is already
            // being saved.
            if (! onlyIfChanged || hasPendingChange())
                saveCache(filename);

        } else if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

            if ((filename == null || filename.length() <= 0)
              && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            // The same fallback applies. startLoader then drops a blank name or one that is
            // already loading.
            startLoader(filename);

        } else if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.SET_ITEM")) {
            String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI"),
              status = intent.getStringExtra("com.example.how_you_like_that_offline.extra.STATUS");

            // Sets what the intent carries: the has-file flag, and the status by its enum name.
            if (filename != null && filename.length() > 0) {
                // The flag is written only when the extra is present, so an intent that carries
                // only STATUS leaves the has-file flag alone.
                if (intent.hasExtra("com.example.how_you_like_that_offline.extra.HAS_FILE"))
                    setItemFlag(filename, intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.HAS_FILE", false));

                // STATUS must be the exact name of a CacheItem.Status constant; valueOf throws
                // IllegalArgumentException for any other string.
                if (status != null)
                    setItemStatus(filename, CacheItem.Status.valueOf(status));
            }

        } else if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null.
            download(
              intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI"),
              intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.how_you_like_that_offline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    public final String getCacheDirectory() {
        return (cache != null)? cache.getDirectory() : "";
    }

    /**
     * Does nothing for an empty name or the current key. With no key selected yet, the new file is
     * adopted with merge, so entries gathered in the unnamed map survive. Otherwise the outgoing
     * map is registered and saved under its old key, and the new one is selected without merge.
     * For example, with currentKey "a", switchTo("b") saves the map as "a", then adopts "b" or
     * loads it.
     */
    public final void switchTo(String filename) {
        if (filename.length() <= 0) return;

        if (cache != null) {
            if (filename.equals(currentKey)) return;

            if (currentKey == null || currentKey.length() <= 0) {
                selectCache(filename, true);
                return;
            }

            putCacheMap(currentKey, cache);
            saveCache(currentKey);
        }

        selectCache(filename, false);
    }

    /**
     * Imports another cache file once. The loader runs with MERGE_AND_DELETE, and its LOADED
     * result merges the active map into that file's map, keeps it under currentKey, deletes the
     * source file and marks it not found. A second requestLoad for the same name then stops at the
     * flag. This path bypasses startLoader and its loadingFilename guard.
     */
    public final void requestLoad(String filename) {
        if (filename.length() <= 0) return;

        boolean fileNotFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(
              AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (preferences != null) {
                fileNotFound = preferences.getBoolean(
                  "notfound_".concat(filename), false);
            }
        }

        if (! fileNotFound && ! filename.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);
            intent.putExtra("com.example.how_you_like_that_offline.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * These setters do nothing when no map is active. Changes that reach the map fire
     * statusBroadcaster, which marks the cache as changed.
     */
    public final void setItemFlag(String filename, boolean hasFile) {
        if (cache != null)
            cache.setItemFlag(filename, hasFile);
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (cache != null)
            cache.setItemStatus(filename, status);
    }

    public final void setProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    public final void setProgressWithStatus(String filename, int progress,
      CacheItem.Status status) {
        if (cache != null)
            cache.setProgressWithStatus(filename, progress, status);
    }

    /**
     * Plain download: reuses an existing file, with no autoplay.
     */
    public final boolean requestDownload(String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Returns true when the download is already pending, already on disk, or queued. Returns false
     * with no cache, a blank filename, or when offline. The foreground notification starts only
     * when a download is queued.
     */
    public final boolean download(String filename, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns at once, so the notification and counter are not raised
        // twice for it.
        if (isPending(filename)) return true;

        String path = "";

        if (cache != null
          && filename != null && filename.length() > 0) {

            // The map's has-file flag is confirmed against the disk. If the recorded file is gone,
            // the code falls through to a new download instead of reporting READY.
            if (! overwrite && cache.hasFile(filename)) {
                path = cache.getFilePath(filename);

                if (new File(path).exists()) {
                    cache.setItemStatus(filename, CacheItem.Status.READY);
                    broadcastAlreadyInCache(filename, path);

                    return true;
                }
            }

            // When offline, the method returns false and leaves the item's status unchanged.
            if (NetworkUtils.isOnline(this)) {
                cache.setItemStatus(filename, CacheItem.Status.QUEUED);

                // make sure the cache directory exists
                (new File(cache.getDirectory())).mkdirs();

                // generate a new file path
                path = cache.newFilePath(filename);

                // The new path is stored before the downloader starts, so getFilePath below and
                // later lookups return it.
                cache.setPath(filename, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
                intent.putExtra("com.example.how_you_like_that_offline.extra.TO_PATH", cache.getFilePath(filename));
                intent.putExtra("com.example.how_you_like_that_offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY", autoplay);
                // Stamps the active cache name, so the result can be matched to it even after
                // switchTo has changed the active cache.
                intent.putExtra("com.example.how_you_like_that_offline.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.example.how_you_like_that_offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader always receives false here. The overwrite parameter only decides
                // whether the cached copy above is skipped, and each download goes to a fresh path
                // from newFilePath.
                intent.putExtra("com.example.how_you_like_that_offline.extra.OVERWRITE", false);

                // HTML responses are listed as unacceptable for this audio download.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.how_you_like_that_offline.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                // The counter is raised and the notification shown before the downloader starts.
                // Each queued download must later be matched by a final result that lowers the
                // counter.
                startForegroundNotification(getNotificationBuilder()
                  .setContentText("")
                  .build());

                startService(intent);

                // Added after starting, so a repeated call for the same URI hits the isPending
                // check above.
                addPending(filename);

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The counter and pending set change
     * only when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            CacheItem.Status status = cache.getStatus(filename);

            if (status == CacheItem.Status.QUEUED
              || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                  "com.example.how_you_like_that_offline.FileDownloader.action.CANCEL",
                  null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
                intent.putExtra("com.example.how_you_like_that_offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.how_you_like_that_offline.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the cache, a non-empty name, a network connection and the has-file
     * flag are all present, even if no file is then removed. Deletion runs in a DeleteFileTask. On
     * success the item is reset to READY without a file and DELETED is broadcast. A file already
     * missing from disk is reset the same way, with no broadcast.
     */
    public final boolean deleteItem(String filename) {
        if (cache != null && filename != null && filename.length() > 0
          && NetworkUtils.isOnline(this) && cache.hasFile(filename)) {

            final String key = filename, path = cache.getFilePath(filename);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                      @Override
                      public final void onDeleteResult(boolean result) {
                        if (result) {
                          cache.setItemFlag(key, false);
                          cache.setItemStatus(key, CacheItem.Status.READY);

                          broadcastDeleted(key, path);
                        } else {
                          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                      }
                    }).execute(new String[]{path});
                } else {
                    cache.setItemFlag(key, false);
                    cache.setItemStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With no active map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String filename) {
        return (cache != null)? cache.getItem(filename)
          : (CacheItem.empty());
    }

    public final boolean isInCache(String filename) {
        return (cache != null)? cache.isInCache(filename) : false;
    }

    public final boolean hasFile(String filename) {
        return (cache != null)? cache.hasFile(filename) : false;
    }

    public final String getFilePath(String filename) {
        return (cache != null)? cache.getFilePath(filename) : "";
    }

    public final String getFileName(String filename) {
        return (cache != null)? cache.getFileName(filename) : "";
    }

    /**
     * True only for a URI queued or reported downloading whose final result has not yet been
     * handled.
     */
    final boolean isPending(String filename) {
        return pendingDownloads != null && filename != null
          && pendingDownloads.contains(filename);
    }

    /**
     * A result belongs to the active cache when its AUDIO_CACHE_FILENAME matches currentKey.
     * Results stamped with another name are still applied to the active map when that map holds
     * the URI. The action checks are separate ifs, but each intent has one action, so only one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
              cacheFilename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentCache = cacheFilename != null
              && cacheFilename.equals(currentKey);

            if ("com.example.how_you_like_that_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI"),
                  path = "";

                if (filename != null && filename.length() > 0
                  && (isCurrentCache || cache.isInCache(filename))) {
                    path = intent.getStringExtra("com.example.how_you_like_that_offline.extra.TO_PATH");

                    cache.setItemStatus(filename, CacheItem.Status.DOWNLOADING);
                    // Makes a DOWNLOADING report count as pending even if download() did not queue
                    // it here. The clamp at zero keeps the counter from going negative when such a
                    // download ends.
                    addPending(filename);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.how_you_like_that_offline.extra.FROM_URI", filename);
                    broadcastIntent.putExtra("com.example.how_you_like_that_offline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.example.how_you_like_that_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI"),
                  path = "";

                if (filename != null && filename.length() > 0) {
                    if (isCurrentCache || cache.isInCache(filename)) {
                        path = intent.getStringExtra("com.example.how_you_like_that_offline.extra.TO_PATH");

                        cache.setItemFlag(filename, true);
                        cache.setItemStatus(filename, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is fired once the file is in place.
                        // CanceledException, thrown when its owner has cancelled it, is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e){}
                            }
                        }

                        // Read before the URI is removed, because removal makes isPending false
                        // and the finished download would otherwise not lower the counter.
                        boolean countForeground = isCurrentCache || isPending(filename);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(filename, path);

                        if (countForeground) {
                            // When the last counted download ends, the counter is reset to zero,
                            // the cache is saved if changed, and the notification is removed.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download stamped with another cache name is also sent to
                    // AudioCacheUpdater, together with its original extras, so that cache file
                    // records it. When the active map also holds the URI, both this branch and the
                    // one above run.
                    if (! isCurrentCache) {
                        path = intent.getStringExtra("com.example.how_you_like_that_offline.extra.TO_PATH");

                        if (cacheFilename != null && cacheFilename.length() > 0
                          && filename != null && filename.length() > 0
                          && path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent(
                              "com.example.how_you_like_that_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                              null,
                              getApplicationContext(),
                              AudioCacheUpdater.class);

                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());

                            serviceIntent.putExtra("com.example.how_you_like_that_offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("com.example.how_you_like_that_offline.extra.KEY", filename);
                            serviceIntent.putExtra("com.example.how_you_like_that_offline.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the map and the broadcasts are untouched.
            if ("com.example.how_you_like_that_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI");

                if (filename != null && filename.length() > 0
                  && (isCurrentCache || cache.isInCache(filename))) {
                    long progressBytes = intent.getLongExtra("com.example.how_you_like_that_offline.extra.PROGRESS_BYTES", 0L),
                      totalBytes = intent.getLongExtra("com.example.how_you_like_that_offline.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.example.how_you_like_that_offline.extra.TO_PATH"),
                      filePart = "";

                    // Shows the last path segment after either slash style. For example,
                    // "/files/audio/track.mp3" gives "track.mp3", and a path with no slash is
                    // shown whole.
                    if (path != null) {
                        filePart = path;

                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = path.lastIndexOf('\\');

                        if (slashIndex >= 0)
                            filePart = path.substring(slashIndex + 1);
                    }

                    Notification notification = getNotificationBuilder()
                      .setContentText(filePart)
                      .setProgress((int)totalBytes, (int)progressBytes, false)
                      .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancel sets CANCELLED, and if the download was counted it leaves the pending set
            // and lowers the counter the same way as a finished download.
            if ("com.example.how_you_like_that_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI");

                if (filename != null && filename.length() > 0
                  && (isCurrentCache || cache.isInCache(filename))) {
                    cache.setItemStatus(filename, CacheItem.Status.CANCELLED);

                    boolean countForeground = isCurrentCache || isPending(filename);

                    if (countForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.how_you_like_that_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FROM_URI");

                if (filename != null && filename.length() > 0
                  && (isCurrentCache || cache.isInCache(filename))) {
                    cache.setItemStatus(filename, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra("com.example.how_you_like_that_offline.extra.ERROR_MESSAGE");
                    // Forwards the downloader's message when there is one, and otherwise sends the
                    // generic error with an empty FILE.
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.how_you_like_that_offline.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.example.how_you_like_that_offline.extra.FILE", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();

                    boolean countForeground = isCurrentCache || isPending(filename);

                    if (countForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in savingFilename are accepted; results for any other save are
     * ignored. Each accepted outcome clears the guard and starts the load queued in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
              filename;

            if ("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on receipt, which makes hasPendingChange false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.how_you_like_that_offline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. MERGE_AND_DELETE results come from requestLoad imports, and the
     * rest from startLoader loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
              filename;

            if ("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.MERGE_AND_DELETE", false),
                      merged = false;

                    if (mergeAndDelete) {
                        // The import is skipped when it names the current file, or when no map is
                        // registered under that name.
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentKey)) {
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusCallback = statusBroadcaster;

                                // Folds the active entries into the imported map, which then
                                // becomes the active map.
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);

                                cache = map;

                                // Registers the merged map under the current key. putCacheMap
                                // ignores this while no key is selected.
                                putCacheMap(currentKey, cache);

                                // The imported file is removed from the app's private files
                                // directory in the background, and the result of the delete is
                                // ignored.
                                File sourceFile = getFileStreamPath(filename);

                                final String sourceFilePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {}
                                    }).execute(new String[]{sourceFilePath});
                                }

                                // Flagging the file stops requestLoad from importing it again, and
                                // removing it from the registry drops the imported name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                merged = true;
                            }
                        }

                    } else if (filename.equals(currentKey)) {
                        selectCache(filename, true);

                        if (filename.equals(pendingKey))
                            pendingKey = "";

                        merged = true;
                    }

                    if (merged) {
                        // Marks the cache as changed, so the next saveIfChanged writes the merged
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // The import path never set loadingFilename, so only plain loads clear it.
                        if (! mergeAndDelete)
                            loadingFilename = "";
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.MERGE_AND_DELETE", false);
                // A missing import source is flagged so requestLoad will not ask again. A missing
                // plain load is reported as an error only when it is the load in progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.MERGE_AND_DELETE", false);
                // A failed import is silent and is not flagged, so a later requestLoad retries it.
                if (! mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads written to other cache files. Only URIs still
     * pending lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
              filename,
              path;

            if ("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    path = intent.getStringExtra("com.example.how_you_like_that_offline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.how_you_like_that_offline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException e){}
                        }
                    }

                    // Still pending only when the DOWNLOADED handler did not remove the URI, that
                    // is, when the active map did not hold it. Either way DOWNLOADED is broadcast.
                    boolean countForeground = isPending(filename);

                    if (countForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(filename, path);

                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.KEY");

                // A cancelled or failed update sends no broadcast of its own. It only releases the
                // pending entry and its share of the foreground count.
                if (filename != null && filename.length() > 0 && isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }

            } else if ("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.KEY");

                if (filename != null && filename.length() > 0 && isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
