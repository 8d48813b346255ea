/*
 * Fills in the other player screen in the same way: the paired PlaylistManager keeps the playlist,
 * resolve goes through TrackResolver, and the detail lookups fill path, artist, title, album, file
 * size and description for getTrackDetailsText. Unlike the first screen, the title comes from the
 * file's details and the description from the playlist item, and the file size is left blank. A
 * local file is read through TrackDetails.read; anything else goes straight to FallbackDetails,
 * and each path first removes dialog 3.
 */
package com.galronor.how_you_like_that_offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen, one of the app's starts.
 */
public class Audioplayer_1595435585_d78e7305ac extends AudioplayerActivity {

    /**
     * Written by the detail callbacks; loadError is written only by onResolveError.
     */
    String loadError, trackPath, trackArtist, trackTitle, trackAlbum, trackFileSize, trackDescription;
    /**
     * False until a detail lookup succeeds; nothing here sets it back to false.
     */
    boolean showTrackInfo;

    public Audioplayer_1595435585_d78e7305ac() {
        // extraPrefix is a literal here, while the action prefix comes from the manager.
        super(Audioplayer_1595435585_d78e7305ac_PlaylistManager.class,
          Audioplayer_1595435585_d78e7305ac_PlaylistManager.getActionPrefix(),
          "com.example.how_you_like_that_offline.PlaylistManager.");
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595435585_d78e7305ac_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1595435585_d78e7305ac_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595435585_d78e7305ac_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // audioCache is still null if the tap comes before the cache service connects.
        TrackResolver.resolve(this, audioCache, item, new ResolvedTrackCallback(this, item));
    }

    /**
     * A track that is no file on this device opens the details dialog without looking them up.
     */
    @Override
    void showTrackDetails(AudioItem item, LoadResult result) {
        // result is selectedResult, set together with selectedItem, so it is non-null once the
        // details item can be chosen.
        if (result.local)
            TrackDetails.read(this, result.path, new TrackDetailsCallback(this, item),
              new UnreadableDetails(this));
        else
            new FallbackDetails(this, item).run();
    }

    @Override
    String getTrackDetailsText() {
        // Six values, in this order, for the format string track_details_1595435585.
        return showTrackInfo
          ? getString(R.string.track_details_1595435585, trackTitle, trackArtist, trackAlbum, trackFileSize, trackDescription, trackPath)
          : getString(R.string.unable_to_get_track_info);
    }

    static final class ResolvedTrackCallback implements TrackResolver.ResolveCallback {
        /**
         * Holds the activity for as long as the resolver keeps this callback.
         */
        final Audioplayer_1595435585_d78e7305ac outer;
        final AudioItem item;

        ResolvedTrackCallback(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(LoadResult result)
        {
            // Hands the tapped item with its result to the shared display code.
            outer.showResolvedTrack(item, result);
        }

        @Override
        public final void onResolveError(String message, int code)
        {
            // Only a missing file or path is stored as loadError; every other code is ignored.
            if (code == TrackResolver.ERROR_FILE_MISSING || code == TrackResolver.ERROR_NO_PATH)
            {
                outer.loadError = message;
            }
        }
    }

    static final class TrackDetailsCallback implements TrackInfoCallback
    {
        final Audioplayer_1595435585_d78e7305ac outer;
        final AudioItem item;

        @Override
        public final void onDetailsLoaded(TrackDetails details)
        {
            // Closes the progress dialog first, whether or not details were found.
            outer.removeDialog(3);
            // Drops the old dialog 2, so showDialog(2) below rebuilds it with this track's text.
            outer.dismissTrackDetailsDialogs();
            // The path comes from the playlist item, not from the resolved result.
            outer.trackPath = item.path;
            // Null details clear artist, title and album to empty strings.
            if (details != null)
            {
                outer.trackArtist = details.artist;
                outer.trackTitle = details.title;
                outer.trackAlbum = details.album;
            } else
            {
                outer.trackArtist = "";
                outer.trackTitle = "";
                outer.trackAlbum = "";
            }
            // Always blank, since no size is read here.
            outer.trackFileSize = "";
            // The description is taken from the playlist item, not from the file.
            outer.trackDescription = item.description;
            outer.updateMenuVisibility();
            // Set before updateTrackDetailsDisplay and showDialog(2), which both format through
            // getTrackDetailsText.
            outer.showTrackInfo = true;
            outer.updateTrackDetailsDisplay();
            outer.showDialog(2);
        }

        TrackDetailsCallback(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
    }

    static final class FallbackDetails
        implements Runnable
    {
        final Audioplayer_1595435585_d78e7305ac outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            // The same steps as TrackDetailsCallback with null details, for a track that is no
            // local file.
            outer.removeDialog(3);
            outer.dismissTrackDetailsDialogs();
            outer.trackPath = item.path;
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
            outer.trackFileSize = "";
            outer.trackDescription = item.description;
            outer.updateMenuVisibility();
            outer.showTrackInfo = true;
            outer.updateTrackDetailsDisplay();
            outer.showDialog(2);
        }

        FallbackDetails(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
    }

    static final class UnreadableDetails
        implements Runnable
    {
        final Audioplayer_1595435585_d78e7305ac outer;

        @Override
        public final void run()
        {
            // Closes only the progress dialog; the earlier detail fields and dialog 2 are left as
            // they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        UnreadableDetails(Audioplayer_1595435585_d78e7305ac outer)
        {
            this.outer = outer;
        }
    }
}
