package com.galronor.how_you_like_that_offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and only shows a toast. The details dialog is not opened.
 */
final class Audioplayer_1595435245_df3528d19a$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1595435245_df3528d19a outer;

    Audioplayer_1595435245_df3528d19a$19(Audioplayer_1595435245_df3528d19a audioplayer)
    {
        outer = audioplayer;
    }
}
