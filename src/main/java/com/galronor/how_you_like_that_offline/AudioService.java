package com.galronor.how_you_like_that_offline;

/**
 * Where the playlist managers hand over each playlist they load or expand; the latest one is the
 * playlist to play. Playing it is not part of this
 * project.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }
}
