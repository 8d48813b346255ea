package com.galronor.how_you_like_that_offline;

import android.content.Context;

import java.io.File;

/**
 * Finds where a track's audio is: the audio cache's file when the track is downloaded, else its
 * own URL, or its own file when that exists.
 */
final class TrackResolver {

    interface ResolveCallback {
        void onTrackResolved(LoadResult loadresult);

        void onResolveError(String message, int code);
    }

    /** The track has no path or URL. */
    static final int ERROR_NO_PATH = -1;
    /** The track's own file is missing. */
    static final int ERROR_FILE_MISSING = -3;

    private TrackResolver() {}

    /**
     * cache may be null while the audio cache service is not bound.
     */
    static void resolve(Context context, AudioCacheService cache, AudioItem item, ResolveCallback callback) {
        String path = item.path;

        if (path == null || path.length() <= 0)
            callback.onResolveError(context.getString(R.string.track_has_no_path, item.title), ERROR_NO_PATH);
        else if (cache != null && cache.hasFile(path) && new File(cache.getFilePath(path)).exists())
            callback.onTrackResolved(new LoadResult(cache.getFilePath(path), true));
        else if (path.contains("://"))
            callback.onTrackResolved(new LoadResult(path, false));
        else if (new File(path).exists())
            callback.onTrackResolved(new LoadResult(path, true));
        else
            callback.onResolveError(context.getString(R.string.track_file_missing, path), ERROR_FILE_MISSING);
    }
}
