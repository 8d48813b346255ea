package com.galronor.how_you_like_that_offline;

/**
 * Opens the details dialog without looked-up details: title and path from the item, other fields
 * empty, and hasTrackDetails still set to true.
 */
final class Audioplayer_1595435245_df3528d19a$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissTrackDetailsDialogs(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.updateMenuVisibility();
        outer.hasTrackDetails = true;
        outer.updateTrackDetailsDisplay(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1595435245_df3528d19a outer;
    final AudioItem item;

    Audioplayer_1595435245_df3528d19a$18(Audioplayer_1595435245_df3528d19a audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
