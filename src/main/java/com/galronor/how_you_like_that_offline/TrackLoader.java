package com.galronor.how_you_like_that_offline;

/**
 * TrackResolver's callback under the names that Audioplayer_1595435585_d78e7305ac uses.
 */
interface TrackLoader {

    interface Listener extends TrackResolver.ResolveCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);

        @Override
        default void onTrackResolved(LoadResult result) {
            onLoaded(result);
        }

        @Override
        default void onResolveError(String message, int code) {
            onMessage(message, code);
        }
    }
}
