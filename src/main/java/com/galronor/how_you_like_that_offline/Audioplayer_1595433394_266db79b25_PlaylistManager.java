/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its progress through setStatus,
 * which keeps the status in a field and in private SharedPreferences so other components can poll
 * it through readStatus and the is* helpers. Results go out as local broadcasts carrying the
 * status name, filename or playlist id. EXPAND and SAVE read the static currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call has to come first.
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

/**
 * Intents are handled one at a time on the worker thread, except CANCEL, which onStartCommand acts
 * on at once on the main thread so it can reach a job that is already running.
 */
public class Audioplayer_1595433394_266db79b25_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the last status under the STATUS key,
     * read back by readStatus.
     */
    private static final String PREFERENCES_FILE = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Intent actions matched in onStartCommand and onHandleIntent; any other action reaches
     * onHandleIntent and is ignored there.
     */
    private static final String ACTION_EXPAND = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts, so receivers read the
     * filename, status and playlist id with the same constants.
     */
    private static final String INTENT_EXTRA_PARAM_FILENAME = "com.example.how_you_like_that_offline.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_PARAM_MAX_AGE_MILLISECS = "com.example.how_you_like_that_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_PARAM_FILES_RES_ID = "com.example.how_you_like_that_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_PARAM_TITLES_RES_ID = "com.example.how_you_like_that_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.example.how_you_like_that_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.example.how_you_like_that_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.example.how_you_like_that_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() of the status field at the moment a NOT_LOADED or ERROR
     * broadcast is built.
     */
    private static final String INTENT_EXTRA_PARAM_STATUS = "com.example.how_you_like_that_offline.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PARAM_PLAYLIST_ID = "com.example.how_you_like_that_offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.broadcast.ERROR";


    /**
     * Replaced by a new instance on each load or save; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Set during EXPAND and read afterwards to tell a cancelled expansion from a failed one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and checked by LOAD and EXPAND after their long steps; no code
     * here clears it again.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before either is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it being present.
     */
    private LocalBroadcastManager broadcastManager;

    /** The playlist last loaded or expanded by this service */
    private static Playlist currentPlaylist;

    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1595433394_266db79b25_PlaylistManager() {
        super("Audioplayer_1595433394_266db79b25_PlaylistManager");
    }

    /**
     * Matches the prefix of the action and broadcast constants above.
     */
    public static String getPackagePrefix() {
        return "com.example.how_you_like_that_offline.Audioplayer_1595433394_266db79b25.PlaylistManager.";
    }

    /**
     * Retrieves the current playlist, or <code>null</code> if none has been
     * loaded yet.
     */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every component in the process and outlives a single run of
		// the service.
		return currentPlaylist;
	}

    /**
     * Sets the current playlist without saving it to disk.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The broadcast manager must exist before onHandleIntent sends its first broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running so the file is not left half written; loads and pending
     * or running expansions are marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a loader or expander
     * the worker thread is still using. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Some actions need to be dealt with up front!!

        // CANCEL
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

                // Cancel playlist loading or saving
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                // Cancel playlist expanding
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf(); // Clean up intent queue, if any
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return Returns the last status written to local storage.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet. A stored string must be a
        // PlaylistStatus constant name, because valueOf rejects any other value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences pref = 
                context.getSharedPreferences(
                        PREFERENCES_FILE, 
                        Context.MODE_PRIVATE);
        
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    pref.getString(
                            STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the status from SharedPreferences rather than the instance field, so it works from
     * components that hold no reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here, so callers that wait for a load also wait through an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion can end by saving its result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent for startService; the caller still has to start the service with it.
     */
    static Intent buildLoadIntent(Context context, String playlistFile) {
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1595433394_266db79b25_PlaylistManager.class);
        result.putExtra(INTENT_EXTRA_PARAM_FILENAME,
                playlistFile);
        // A max age of 0 turns off the age check in loadPlaylist, so a file built here is loaded
        // however old it is.
        result.putExtra(INTENT_EXTRA_PARAM_MAX_AGE_MILLISECS,
                0L);
        return result;
    }

    /**
     * Runs on the worker thread, one intent at a time, so the three actions never overlap within
     * the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {

                // Written before validation so polling components see LOADING even if the request
                // then fails.
                setStatus(PlaylistStatus.LOADING);

                // Retrieve parameters
                final String filename = intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale.
                final long maxAgeMillis = intent.getLongExtra(
                        INTENT_EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Validate parameters
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename gives ERROR_LOADING with an ERROR broadcast that
                    // carries no filename extra when the name is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist from file
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Send notification
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // Cancellation is checked first, so a playlist that loaded completely is still
                    // reported as cancelled and is not made current if CANCEL arrived in the
                    // meantime.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status extra is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notIntent = new Intent();
                    notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    notIntent.putExtra(INTENT_EXTRA_PARAM_STATUS, status.name());
                    notIntent.putExtra(INTENT_EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(notIntent);
                } else if (playlist != null) { 
                    Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    successIntent.putExtra(INTENT_EXTRA_PARAM_FILENAME, filename);
                    successIntent.putExtra(INTENT_EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
            }

            // EXPAND
            else if (ACTION_EXPAND.equals(action)) {

                // EXPAND works on the current playlist, so it fails with ERROR_EXPANDING when
                // nothing has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion uses one playlist even if
                // setCurrentPlaylist is called from another thread.
                final Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Retrieve parameters
                Playlist playlist = null;
                // Kept so the result broadcasts can name the playlist even when no expanded
                // playlist was built.
                final String playlistId = curPlaylist.id;
                // Each id must name a string-array resource; the four arrays give the filenames,
                // titles, descriptions and track types.
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(INTENT_EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                // Checked once before the resource arrays are read; a cancel that arrives later is
                // seen through playlistExpander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                } else {
                    // Expand playlist
                    if (playlist == null && curPlaylist != null) {

                        // Create resources
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the id and name from the current playlist, and
                            // the lines below copy over author, album, artist and artwork.
                            playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                            
                            if (playlistExpander != null) {
                                // All four arrays are read before expanding, and expand receives
                                // them together.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Expand playlist
                                playlistExpander.author = curPlaylist.author;
                                playlistExpander.album = curPlaylist.album;
                                playlistExpander.artist = curPlaylist.artist;
                                playlistExpander.artwork = curPlaylist.artwork;
                                // Only the result of build() is kept; the expander object stays in
                                // the field so its cancelled flag can be checked afterwards.
                                playlist = playlistExpander.expand(
                                                filenames, 
                                                titles, 
                                                descriptions, 
                                                trackTypes)
                                        .build();                            
                            }
                        }
                    }
                }

                // Check state
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // A cancelled expander wins over a built playlist, so a result finished after
                    // CANCEL is thrown away.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored before AudioService is told and the broadcast goes out,
                    // so readers that react to either already see the new status.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Hand the expanded playlist to the audio service
                	AudioService.onPlaylistExpanded(playlist);

                    // Tell UI elements the playlist has been expanded
                    if (playlist != null) {
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers read the expanded version.
                        Intent iIntent = new Intent();
                        iIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        iIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        iIntent.putExtra(INTENT_EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(iIntent);
                    }
                    
                    // Optionally save the expanded playlist
                    if (saveAfterExpanding) {
                        // On success savePlaylist moves the status to SAVED and sends its own
                        // broadcast, after the EXPANDED broadcast has already gone out.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources() returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // SAVE
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at the time this intent is handled, which may come
                // from an earlier LOAD, EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME));
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and passed the age check;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before load so a CANCEL handled on the main thread can mark this
        // loader as cancelled while it reads.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent loading is not added to the file's age.
                final long nowMillis = System.currentTimeMillis();

                // Read the playlist and its modification time from file
                playlistLoader.load(this, filename);

                // Try to load only if not cancelled or failed
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Check age of playlist file
                    final long playlistAgeMillis = nowMillis - playlistLoader.lastModified;
                    // Example: with the one-day default, a file modified 2 hours earlier is
                    // 7,200,000 ms old and counts as FRESH, while one modified 30 hours earlier is
                    // 108,000,000 ms old and counts as STALE. A modification time in the future
                    // gives a negative age and counts as STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L
                            || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        // Read playlist
                        result = playlistLoader.getPlaylist(this);
                        // FRESH is set before AudioService is told about the playlist, so the
                        // status is already in storage when it gets the playlist.
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file returns null, and the caller sends PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    // A cancelled loader leaves the status at LOADING here; the caller then sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, so a missing file
                // becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status
     * ERROR_SAVING when the input is rejected or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the error path.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Save loaded playlist
            playlistLoader = new Playlist.PlaylistFile(playlist);
            // The field is replaced before writing so onStartCommand can cancel this save through
            // its state.
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(
                        this,
                        filename);
                // SAVED is stored before the broadcast so receivers that poll readStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the write was skipped or threw IOException, since the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Send notification
        broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so the value is stored before the worker moves on and another
     * component polling readStatus sees it.
     */
    private void storeStatus(String name, PlaylistStatus value) {
        final SharedPreferences pref = 
                getSharedPreferences(PREFERENCES_FILE, 
                        Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;
        
        // Checks that the preferences and the editor are not null before writing.
        if (pref != null && (editor = pref.edit()) != null) {
            editor.putString(name, value.name());
            editor.commit();
        }
    }

    /**
     * The only place status changes; it keeps the in-memory field and the stored copy the same.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before storing, so a broadcast built right after reads the same value
        // that was written.
        this.status = status;

        // Store status in local storage,
        // so other components can pick up
        // the status
        storeStatus(STATUS, status);
    }

    // Sends error messages to recipients
    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when present, so receivers should test for each
        // extra.
        Intent iIntent = new Intent();
        iIntent.setAction(BROADCAST_ERROR);
        iIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever setStatus wrote last, so the caller must set the failure status before
        // calling this.
        iIntent.putExtra(INTENT_EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            iIntent.putExtra(INTENT_EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            iIntent.putExtra(INTENT_EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(iIntent);
    }

    /**
     * The filename extra is always present here, because savePlaylist only reaches this after
     * rejecting null and empty names.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent iIntent = new Intent();
        iIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        iIntent.addCategory(Intent.CATEGORY_DEFAULT);
        iIntent.putExtra(INTENT_EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(iIntent);
    }
}
