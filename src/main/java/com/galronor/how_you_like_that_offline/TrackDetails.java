package com.galronor.how_you_like_that_offline;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Objects;

/**
 * A track's details, read from its file's metadata.
 */
public class TrackDetails {

    public String artist, title, album, genre;

    /**
     * Reads the metadata of the file at path off the main thread and hands the details, or null
     * when the file holds none, to callback on the activity's thread. When the file can't be
     * read, onFailure runs there instead.
     */
    static void read(final Activity activity, final String path,
      final TrackInfoCallback callback, final Runnable onFailure) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackDetails details = new TrackDetails();
                details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                boolean found = details.artist != null || details.title != null
                  || details.album != null || details.genre != null;
                // A key that the file lacks shows as an empty field.
                details.artist = Objects.toString(details.artist, "");
                details.title = Objects.toString(details.title, "");
                details.album = Objects.toString(details.album, "");
                details.genre = Objects.toString(details.genre, "");
                activity.runOnUiThread(() -> callback.onDetailsLoaded(found ? details : null));
            } catch (RuntimeException e) {
                activity.runOnUiThread(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
