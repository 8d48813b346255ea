package com.galronor.how_you_like_that_offline;

/**
 * Fallback when no details are available: track info is shown with only the path and description.
 */
final class Audioplayer_1595435585_d78e7305ac$18
    implements Runnable
{
    final Audioplayer_1595435585_d78e7305ac this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1595435585_d78e7305ac.access$5300(this$0);
        this$0.trackPath = val$item.urlOrPath;
        // Blanked so values from an earlier track are not displayed.
        this$0.trackArtist = "";
        this$0.trackTitle = "";
        this$0.trackAlbum = "";
        this$0.trackFileSize = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1595435585_d78e7305ac.access$5100(this$0);
        this$0.showTrackInfo = true;
        Audioplayer_1595435585_d78e7305ac.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1595435585_d78e7305ac$18(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
    {
        this.this$0 = outer;
        this.val$item = item;
    }
}
