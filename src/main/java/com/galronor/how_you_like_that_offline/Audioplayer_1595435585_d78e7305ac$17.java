package com.galronor.how_you_like_that_offline;

/**
 * Fills the track-info fields from the fetched details, then shows dialog 2.
 */
final class Audioplayer_1595435585_d78e7305ac$17 implements TrackDetailsListener
{
    final Audioplayer_1595435585_d78e7305ac this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        Audioplayer_1595435585_d78e7305ac.access$5300(this$0);
        this$0.trackPath = val$item.urlOrPath;
        // Null details leave artist, title and album blank instead of keeping the previous track's
        // values.
        if (details != null)
        {
            this$0.trackArtist = details.artist;
            this$0.trackTitle = details.title;
            this$0.trackAlbum = details.album;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackTitle = "";
            this$0.trackAlbum = "";
        }
        // The file size is always blank on this path.
        this$0.trackFileSize = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1595435585_d78e7305ac.access$5100(this$0);
        // Set before showDialog so the dialog is built with track info enabled.
        this$0.showTrackInfo = true;
        Audioplayer_1595435585_d78e7305ac.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1595435585_d78e7305ac$17(Audioplayer_1595435585_d78e7305ac outer, AudioItem item)
    {
        this.this$0 = outer;
        this.val$item = item;
    }
}
