/*
 * Runs the shared player screen over two asynchronous channels: local broadcasts from the screen's
 * playlist manager, and a bound AudioCacheService. onCreate registers the playlist receiver before
 * asking for the load, so the reply has a listener; a NOT_LOADED reply starts an expand, and any
 * other reply shows the current playlist. Subclasses supply playlist storage, track resolution and
 * the detail text, and call showResolvedTrack and the dialog helpers; this class turns that into
 * the menu item, the status line and dialogs 2 and 3. onDestroy undoes the receiver registration
 * and the binding.
 */
package com.galronor.how_you_like_that_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * What the two player screens share. The current playlist is shown in a grid laid out by
 * ColumnGridLayoutManager: the screen's own playlist manager loads it from its file, or, when
 * there is none, expands it from the app's arrays and saves it. Tapping a track resolves it
 * through the audio cache service; the menu's details item shows dialog 3 (progress) while the
 * track's details are looked up, then dialog 2 with them.
 */
@SuppressWarnings("deprecation")
abstract class AudioplayerActivity extends Activity implements View.OnClickListener {

    /**
     * Both screens pass this same name to switchTo.
     */
    static final String CACHE_FILE = "audio.cache";

    /**
     * The service class that gets the EXPAND request.
     */
    private final Class<?> playlistManager;
    private final String actionPrefix, extraPrefix;

    /**
     * Null until the connection completes and again after a disconnect; resolve passes it on
     * unchanged.
     */
    AudioCacheService audioCache;
    /**
     * Set together by showResolvedTrack; a non-null selectedItem is what makes the details menu
     * item visible.
     */
    AudioItem selectedItem;
    LoadResult selectedResult;
    TextView trackView;
    private RecyclerView grid;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder carries the service; any other binder leaves audioCache null.
            if (binder instanceof ServiceBinder) {
                audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
                audioCache.switchTo(CACHE_FILE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED starts an expand; LOADED and EXPANDED both just redraw from
            // getCurrentPlaylist.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist();
        }
    };

    /**
     * playlistManager is the screen's PlaylistManager; its actions begin with actionPrefix and
     * its extras with extraPrefix.
     */
    AudioplayerActivity(Class<?> playlistManager, String actionPrefix, String extraPrefix) {
        this.playlistManager = playlistManager;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Resolves a chosen track through the screen's own callback.
     */
    abstract void resolve(AudioItem item);

    /**
     * Looks up the details of a resolved track through the screen's own callbacks.
     */
    abstract void showTrackDetails(AudioItem item, LoadResult result);

    abstract String getTrackDetailsText();

    /**
     * One playlist file for each concrete screen class; a subclass named Player would use
     * Player.playlist.
     */
    private String getPlaylistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackView = findViewById(R.id.track);
        grid = findViewById(R.id.playlist);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches only when each of its categories is in the filter, so broadcasts sent
        // with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent("com.example.how_you_like_that_offline.AudioCache.action.START",
          null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // A playlist the manager still holds is shown at once; otherwise the file load is
        // requested and playlistReceiver takes over.
        if (getCurrentPlaylist() != null)
            showPlaylist();
        else
            startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The manager expands the current playlist, so a new empty one is set first.
     */
    private void expandPlaylist() {
        // Titled with the class's simple name and the app name; SAVE_AFTER_EXPANDING has the
        // manager write it to getPlaylistFile(), so the next start can load it.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
        // The extras are named with this screen's extraPrefix, which differs between the two
        // screens.
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, playlistManager)
          .putExtra(extraPrefix + "extra.FILES_RES_ID", R.array.track_files)
          .putExtra(extraPrefix + "extra.TITLES_RES_ID", R.array.track_titles)
          .putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
          .putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", R.array.track_types)
          .putExtra(extraPrefix + "extra.FILENAME", getPlaylistFile())
          .putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // getCurrentPlaylist() is used without a null check, so this runs only once a playlist is
        // set.
        grid.setAdapter(new TrackAdapter(getCurrentPlaylist().tracks, this));
    }

    @Override
    public void onClick(View view) {
        // Each row's tag is its AudioItem, set in onBindViewHolder.
        resolve((AudioItem) view.getTag());
    }

    void showResolvedTrack(AudioItem item, LoadResult result) {
        selectedItem = item;
        selectedResult = result;
        // Shows the title with the resolved path, not the item's own path.
        trackView.setText(getString(R.string.now_playing, item.title, result.path));
        updateMenuVisibility();
    }

    void updateMenuVisibility() {
        // Makes the system call onPrepareOptionsMenu again, so the details item follows
        // selectedItem.
        invalidateOptionsMenu();
    }

    void dismissTrackDetailsDialogs() {
        // removeDialog drops the cached dialog 2, so the next showDialog(2) builds it again
        // through onCreateDialog with fresh text.
        removeDialog(2);
    }

    void updateTrackDetailsDisplay() {
        trackView.setText(getTrackDetailsText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_details, Menu.NONE, R.string.track_details);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden until a track has been resolved.
        menu.findItem(R.id.track_details).setVisible(selectedItem != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and a details tap with nothing selected, go to the default handling.
        if (item.getItemId() != R.id.track_details || selectedItem == null)
            return super.onOptionsItemSelected(item);

        // The progress dialog opens before the lookup; the subclasses' callbacks close it with
        // removeDialog(3).
        showDialog(3);
        showTrackDetails(selectedItem, selectedResult);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // The message is read only when the dialog is built, which is why dialog 2 is removed
            // before each showDialog(2).
            return new AlertDialog.Builder(this)
              .setTitle(R.string.track_details)
              .setMessage(getTrackDetailsText())
              .setPositiveButton(android.R.string.ok, null)
              .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * One text view a track, showing its title; a tap on it hands the track to onClick.
     */
    private static final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<AudioItem> tracks;
        private final View.OnClickListener listener;

        TrackAdapter(List<AudioItem> tracks, View.OnClickListener listener) {
            this.tracks = tracks;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // setPadding takes pixels, so the padding looks smaller on denser screens.
            view.setPadding(24, 24, 24, 24);
            view.setOnClickListener(listener);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The tag carries the track to onClick, since the view itself only holds the title.
            holder.itemView.setTag(tracks.get(position));
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
