package com.galronor.how_you_like_that_offline;

/**
 * Resolve callback bound to a single item. A resolved track is shown for that item.
 */
final class Audioplayer_1595435245_df3528d19a$16
    implements TrackResolver.ResolveCallback
{

    @Override
    public final void onTrackResolved(LoadResult loadresult)
    {
        outer.showResolvedTrack(item, loadresult);
    }

    @Override
    public final void onResolveError(String message, int code)
    {
        // Only codes -3 and -1 store the message on outer. Any other error code is ignored.
        if(code == -3 || code == -1)
        {
            outer.errorMessage = message;
        }
    }

    final Audioplayer_1595435245_df3528d19a outer;
    final AudioItem item;

    Audioplayer_1595435245_df3528d19a$16(Audioplayer_1595435245_df3528d19a audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
