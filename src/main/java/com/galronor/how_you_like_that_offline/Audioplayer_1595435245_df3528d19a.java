package com.galronor.how_you_like_that_offline;

import android.content.Intent;

/**
 * A player screen, one of the app's starts.
 */
public class Audioplayer_1595435245_df3528d19a extends AudioplayerActivity {

    String errorMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean hasTrackDetails;

    public Audioplayer_1595435245_df3528d19a() {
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
        TrackResolver.resolve(this, audioCache, item, new Audioplayer_1595435245_df3528d19a$16(this, item));
    }

    /**
     * A track that is no file on this device opens the details dialog without looking them up.
     */
    @Override
    void showTrackDetails(AudioItem item, LoadResult result) {
        if (result.local)
            TrackDetails.read(this, result.path, new Audioplayer_1595435245_df3528d19a$17(this, item),
              new Audioplayer_1595435245_df3528d19a$19(this));
        else
            new Audioplayer_1595435245_df3528d19a$18(this, item).run();
    }

    @Override
    String getTrackDetailsText() {
        return hasTrackDetails
          ? getString(R.string.track_details_1595435245, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath)
          : getString(R.string.unable_to_get_track_info);
    }
}
