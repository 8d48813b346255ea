package com.galronor.how_you_like_that_offline;

/**
 * Listener for one item's load; it forwards the result and keeps selected error messages on the
 * outer activity.
 */
final class Audioplayer_1595435585_d78e7305ac$16 implements TrackLoader.Listener {
    final  Audioplayer_1595435585_d78e7305ac this$0;
    final AudioItem val$item;

    Audioplayer_1595435585_d78e7305ac$16(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
    {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audioplayer_1595435585_d78e7305ac.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 are stored as loadError; every other code is ignored.
        if (code == -3 || code == -1)
        {
            this$0.loadError = message;
        }
    }
}
