/*
 * Loads, expands and saves playlists on an IntentService worker thread, with onHandleIntent
 * dispatching on the intent action. Each step records a PlaylistStatus both in a volatile field
 * and in SharedPreferences, so static helpers such as isLoading can read progress from any
 * context. Results and failures go out as local broadcasts carrying the status name, the filename
 * or the playlist id. A loaded or expanded playlist is kept in a static field that outlives each
 * service instance, and is also handed to AudioService. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the current loader and expander while the worker is still
 * busy; onDestroy does the same for work left running.
 */
package com.galronor.how_you_like_that_offline;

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

public class Audioplayer_1595435585_d78e7305ac_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file and key under which the status name is stored, so it can be read
     * after this instance is gone.
     */
    private static final String PREFS_NAME = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String PACKAGE = "com.example.how_you_like_that_offline.PlaylistManager";
    private static final String BROADCAST_PACKAGE = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac";
    /**
     * Every broadcast carries the default category, so a receiver filter that lists it still
     * matches.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.example.how_you_like_that_offline.Audioplayer_1595435585_d78e7305ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * All action and broadcast action strings, including the literal ones above, start with the
     * text returned by getActionPrefix; the extras use the separate PACKAGE prefix.
     */
    private static final String ACTION_CANCEL = BROADCAST_PACKAGE + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = BROADCAST_PACKAGE + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = BROADCAST_PACKAGE + ".PlaylistManager.action.SAVE";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_PACKAGE + ".PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = BROADCAST_PACKAGE + ".PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. Load, expand and setCurrentPlaylist write it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Used for both loading and saving. It is volatile because onStartCommand and onDestroy set
     * its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written to preferences; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age; without this extra,
     * onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595435585_d78e7305ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * with status NOT_FOUND, STALE or ERROR_LOADING. Example: with a one-day max age of 86,400,000
     * ms, a file modified 90,000,000 ms ago is marked STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, so it stays LOADING and null is returned.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    final long age = now - loader.lastModified;
                    // A modification time in the future gives a negative age, which also counts as
                    // STALE whenever a positive max age is set.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers outside the service can check progress. It returns
     * UNKNOWN if no status was ever written. Enum valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return BROADCAST_PACKAGE + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist or a null or empty filename, it reports ERROR_SAVING and an error
     * broadcast without writing anything. Otherwise it replaces loader with a file built from the
     * playlist. Because status is then SAVING, onDestroy leaves this loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preference together, so the static checks and broadcasts agree on
     * the state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously and blocks the worker thread, so a readStatus call right
        // after sees the new value.
        editor.commit();
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1595435585_d78e7305ac_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1595435585_d78e7305ac_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, which exists only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is running or pending and the status is not SAVING,
        // so an ongoing save is allowed to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isRunning() && !loader.isPending()))) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0; the one-day default applies only
                // to intents built elsewhere.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel overrides whatever status loadPlaylist set. The expander check can also
                // fire from an expand cancelled earlier in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    onPlaylistLoaded(filename, playlist);
                } else {
                    // Reached when the file was not found, stale or failed to load; the receiver
                    // gets that status in EXTRA_STATUS.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(BROADCAST_CATEGORY);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentId = playlist.id;
                // Resource ids default to 0 when the extra is missing, so an expand intent must
                // carry all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check when the flag is set, and savePlaylist then
                // reports ERROR_SAVING. An empty filename turns saving off.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            // Description, artwork, author and category are copied from the
                            // current playlist before the resource arrays are expanded into the
                            // new one.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is only noticed after expand and build
                // return, and the built result is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                    return;
                }
                if (expandedPlaylist != null) {
                    onPlaylistExpanded(expandedPlaylist);
                    if (save) {
                        // Saving runs after the EXPANDED broadcast, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if there is no
                // current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Sets EXPANDED and notifies AudioService before the null check, then replaces the current
     * playlist and broadcasts the new id.
     */
    private void onPlaylistExpanded(Playlist expandedPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(BROADCAST_CATEGORY);
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void onPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(BROADCAST_CATEGORY);
            // The current playlist is set before the broadcast, so a receiver calling
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Even a cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
