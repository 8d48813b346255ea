package com.galronor.how_you_like_that_offline;

import android.content.Intent;

/**
 * A player screen, one of the app's starts.
 */
public class Audioplayer_1595435585_d78e7305ac extends AudioplayerActivity {

    String loadError, trackPath, trackArtist, trackTitle, trackAlbum, trackFileSize, trackDescription;
    boolean showTrackInfo;

    public Audioplayer_1595435585_d78e7305ac() {
        super(Audioplayer_1595435585_d78e7305ac_PlaylistManager.class,
          Audioplayer_1595435585_d78e7305ac_PlaylistManager.getActionPrefix(),
          "com.example.how_you_like_that_offline.PlaylistManager.");
    }

    static void access$3300(Audioplayer_1595435585_d78e7305ac activity, AudioItem item, LoadResult result) {
        activity.showResolvedTrack(item, result);
    }

    static void access$5100(Audioplayer_1595435585_d78e7305ac activity) {
        activity.updateMenuVisibility();
    }

    static void access$5300(Audioplayer_1595435585_d78e7305ac activity) {
        activity.dismissTrackDetailsDialogs(activity);
    }

    static void access$5500(Audioplayer_1595435585_d78e7305ac activity) {
        activity.updateTrackDetailsDisplay(activity);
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
        TrackResolver.resolve(this, audioCache, item, new Audioplayer_1595435585_d78e7305ac$16(this, item));
    }

    /**
     * A track that is no file on this device opens the details dialog without looking them up.
     */
    @Override
    void showTrackDetails(AudioItem item, LoadResult result) {
        if (result.local)
            TrackDetails.read(this, result.path, new Audioplayer_1595435585_d78e7305ac$17(this, item),
              new Audioplayer_1595435585_d78e7305ac$19(this));
        else
            new Audioplayer_1595435585_d78e7305ac$18(this, item).run();
    }

    @Override
    String getTrackDetailsText() {
        return showTrackInfo
          ? getString(R.string.track_details_1595435585, trackTitle, trackArtist, trackAlbum, trackFileSize, trackDescription, trackPath)
          : getString(R.string.unable_to_get_track_info);
    }
}
