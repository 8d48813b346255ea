/*
 * Runs playlist work on an IntentService worker thread, one queued request at a time: loading a
 * playlist file, expanding the current playlist from string-array resources and optionally saving
 * it, and saving the current playlist. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so static helpers such as readStatus and isLoading can answer
 * from other components. Results go out as local broadcasts. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and expand and save read it. A cancel intent
 * is handled in onStartCommand on the main thread, which marks the running file or expander
 * cancelled and stops the service.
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
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.</p>
 */
public class Audioplayer_1595435245_df3528d19a_PlaylistManager extends IntentService {
	
	/**
	 * Every broadcast action is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match on it.
	 */
	private static final String ACTION_PREFIX =
	  "com.sampledev.how_you_like_that_offline.Audioplayer_1595435245_df3528d19a.PlaylistManager.";
	private static final String EXTRA_PREFIX =
	  "com.sampledev.how_you_like_that_offline.PlaylistManager.";
	// Name of the shared preferences that hold the saved status
	private static final String PREFS_NAME =
	  "com.sampledev.how_you_like_that_offline.Audioplayer_1595435245_df3528d19a.PlaylistManager";
	
	// Actions
	public static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	/**
	 * These three actions are private, so only intents built inside this class can name them.
	 */
	private static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";
	// Extras
	public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Read with a default of DateUtils.DAY_IN_MILLIS when absent; zero or a negative value turns
	 * off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource ids name string arrays; a missing extra reads as 0, which is not a
	 * resource id, so all four must be supplied for expansion.
	 */
	private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, so receivers can rebuild it with valueOf.
	 */
	private static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";
	// Broadcasts
	private static final String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
	  BROADCAST_PREFIX   + "PLAYLIST_LOADED";
	/**
	 * Sent when the load finished without cancellation but produced no playlist; its status extra
	 * tells STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  BROADCAST_PREFIX   + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	  BROADCAST_PREFIX   + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
	  BROADCAST_PREFIX   + "PLAYLIST_SAVED";
	/**
	 * Carries the status name plus the filename and playlist id when the caller has them.
	 */
	private static final String BROADCAST_ERROR        = BROADCAST_PREFIX + "ERROR";

	// Preference key of the saved status
	private static final String STATUS                 = "STATUS";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Handle to Playlist.PlaylistFile - also used to cancel a playlist load operation. */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Volatile for the same reason as playlistStore: onStartCommand and onDestroy cancel it from
	 * the main thread while expansion runs.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; it is an instance field, so a new service instance starts
	 * uncancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method may
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;
	
	// The current playlist
	private static Playlist currentPlaylist;
	
	public Audioplayer_1595435245_df3528d19a_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audioplayer_1595435245_df3528d19a_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595435245_df3528d19a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist from a file.
	 * 
	 * @param filename filename
	 * @param maxAge maximum age of stored playlist, in milliseconds
	 * 
	 * @return {@link Playlist} or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Enable cancelling of load operation.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load falls through both branches, leaves the status at LOADING and
				// returns null; onHandleIntent then sees isCancelled and records
				// CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// For example, now = 100000 and lastModified = 40000 give age = 60000, which
					// is fresh under the 24-hour default of 86400000. A negative age (timestamp in
					// the future) is stale unless maxAge <= 0.
					long age = now - playlistStore.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Only this fresh path returns a playlist, and AudioService hears of it
						// before onHandleIntent sends the loaded broadcast.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Returning null here makes onHandleIntent send the not-loaded broadcast
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
			return null;
		}
	}
	
	/**
	 * Read the saved status of the playlist files.
	 * @param context e.g., an Activity
	 * @return {@link PlaylistStatus#UNKNOWN} if no status has been saved yet
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// The contains check above means the default is never used; valueOf throws
			// IllegalArgumentException if the stored text is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return the prefix of this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Explicitly set the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename and a null playlist are all reported as ERROR_SAVING, and the
		// error broadcast carries whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the store is created so that onDestroy, which checks this
			// status, does not cancel the save.
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore points cancel requests at the save object; onStartCommand
			// still marks it cancelled, though onDestroy does not.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
	
	private void setStatus(PlaylistStatus status) {
		// Each transition is kept in the field and persisted, so in-process readers and readStatus
		// agree.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after returns the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcasting an
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * @return the current playlist - loaded either from a file,
	 * or loaded then expanded from resources. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and in isSaving below as saving too, since an expansion may
		// end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING 
		    && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so other components see the
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The expander check covers an expander left from an earlier expand handled by
				// this same instance.
				if (cancelled
				  || (playlistStore != null && playlistStore.isCancelled())
				  || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a playlist was actually loaded.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist from a prior load, expand or setCurrentPlaylist;
				// with none it fails as ERROR_EXPANDING.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
		        final int filesResId =
		          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResId =
			      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResId =
			      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResId =
				  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filename =
		          intent.getStringExtra(EXTRA_FILENAME);
		        final boolean saveAfterExpanding =
		          !("".equals(filename))
		          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        // A cancel that arrived before this request started stops it before any resources
		        // are read.
		        if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, sourcePlaylistId);
		            return;
		        } else {
			        Resources resources =
			          getResources();
			        if (resources != null) {
						// The expander takes the source id and name, and the lines below copy the
						// remaining metadata from the source.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
					        String[] fileArray =
					          resources.getStringArray(filesResId);
					        String[] titleArray =
						      resources.getStringArray(titlesResId);
					        String[] descriptionArray =
						      resources.getStringArray(descriptionsResId);
					        String[] trackTypeArray =
							  resources.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							playlist = playlistExpander.expand
									(fileArray, titleArray, descriptionArray, trackTypeArray).build();
						}
			        }
		        }
				// This catches a cancel that arrived through onStartCommand while expand was
				// running.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
			        setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the expanded
					// broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The save runs on the same worker thread after the expanded broadcast, so
						// its saved or error broadcast follows it.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved; if there is none, savePlaylist records
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename =
				  intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Refer to onStartCommand() method for cancelling a playlist load or expansion.
			}
		}
	}
	
	/**
	 * Cancel a running load or expansion and stop this service
	 * if the intent says "cancel."
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running; the cancel intent is still queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf without a start id asks the whole service to stop, not just this request.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
