/*
 * Fills in one player screen: the current playlist is kept by the paired PlaylistManager, resolve
 * sends taps to TrackResolver with audioCache, and the detail lookups write title, artist, album,
 * genre, comment and path into fields that getTrackDetailsText formats. A resolved track goes to
 * showResolvedTrack, and a resolve error at most stores errorMessage. For a local file,
 * TrackDetails.read reports to TrackDetailsCallback or UnreadableDetails; otherwise
 * FallbackDetails runs at once. Each of these three paths first removes dialog 3.
 */
package com.galronor.how_you_like_that_offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen, one of the app's starts.
 */
public class Audioplayer_1595435245_df3528d19a extends AudioplayerActivity {

    /**
     * Filled by the detail callbacks; errorMessage is written only by onResolveError.
     */
    String errorMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    /**
     * False until a detail lookup succeeds, so the text falls back to unable_to_get_track_info;
     * nothing here sets it back to false.
     */
    boolean hasTrackDetails;

    public Audioplayer_1595435245_df3528d19a() {
        // extraPrefix is a literal here, while the action prefix comes from the manager.
        super(Audioplayer_1595435245_df3528d19a_PlaylistManager.class,
          Audioplayer_1595435245_df3528d19a_PlaylistManager.getActionPrefix(),
          "com.sampledev.how_you_like_that_offline.PlaylistManager.");
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595435245_df3528d19a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1595435245_df3528d19a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595435245_df3528d19a_PlaylistManager.setCurrentPlaylist(playlist);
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
        // result is selectedResult, set together with selectedItem, so it is non-null whenever the
        // details item can be chosen.
        if (result.local)
            TrackDetails.read(this, result.path, new TrackDetailsCallback(this, item),
              new UnreadableDetails(this));
        else
            new FallbackDetails(this, item).run();
    }

    @Override
    String getTrackDetailsText() {
        // Six values, in this order, for the format string track_details_1595435245.
        return hasTrackDetails
          ? getString(R.string.track_details_1595435245, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath)
          : getString(R.string.unable_to_get_track_info);
    }

    static final class ResolvedTrackCallback
        implements TrackResolver.ResolveCallback
    {

        @Override
        public final void onTrackResolved(LoadResult loadresult)
        {
            outer.showResolvedTrack(item, loadresult);
        }

        @Override
        public final void onResolveError(String message, int code)
        {
            // Only a missing file or path stores the message on outer. Any other error code is
            // ignored.
            if(code == TrackResolver.ERROR_FILE_MISSING || code == TrackResolver.ERROR_NO_PATH)
            {
                outer.errorMessage = message;
            }
        }

        /**
         * Holds the activity for as long as the resolver keeps this callback.
         */
        final Audioplayer_1595435245_df3528d19a outer;
        final AudioItem item;

        ResolvedTrackCallback(Audioplayer_1595435245_df3528d19a audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    static final class TrackDetailsCallback implements
            TrackInfoCallback {

        /**
         * Fills the activity's track detail fields and shows the details dialog.
         */
        @Override
        public final void onDetailsLoaded(TrackDetails trackDetails) {

            // Removed first, so the progress dialog closes whether or not details were found.
            outer.removeDialog(3);

            // Drops the old dialog 2, so showDialog(2) below rebuilds it with this track's text.
            outer.dismissTrackDetailsDialogs();

            // The title comes from the playlist item, not from the file; null details clear
            // artist, album and genre to empty strings.
            outer.trackTitle = item.title;
            if (trackDetails != null) {
                outer.trackArtist = trackDetails.artist;
                outer.trackAlbum = trackDetails.album;
                outer.trackGenre = trackDetails.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            // Always blank, since no comment is read here.
            outer.trackComment = "";
            outer.trackPath = item.path;
            outer.updateMenuVisibility();
            // Set before updateTrackDetailsDisplay and showDialog(2), which both format through
            // getTrackDetailsText.
            outer.hasTrackDetails = true;
            outer.updateTrackDetailsDisplay();
            outer.showDialog(2);
        }

        final Audioplayer_1595435245_df3528d19a outer;
        final AudioItem item;

        TrackDetailsCallback(Audioplayer_1595435245_df3528d19a audioplayer,
                AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }
    }

    static final class FallbackDetails
        implements Runnable
    {

        @Override
        public final void run()
        {
            // The same steps as TrackDetailsCallback with null details, for a track that is no
            // local file.
            outer.removeDialog(3);
            outer.dismissTrackDetailsDialogs();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackPath = item.path;
            outer.updateMenuVisibility();
            outer.hasTrackDetails = true;
            outer.updateTrackDetailsDisplay();
            outer.showDialog(2);
        }

        final Audioplayer_1595435245_df3528d19a outer;
        final AudioItem item;

        FallbackDetails(Audioplayer_1595435245_df3528d19a audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    static final class UnreadableDetails
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Closes only the progress dialog; the earlier detail fields and dialog 2 are left as
            // they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1595435245_df3528d19a outer;

        UnreadableDetails(Audioplayer_1595435245_df3528d19a audioplayer)
        {
            outer = audioplayer;
        }
    }
}
