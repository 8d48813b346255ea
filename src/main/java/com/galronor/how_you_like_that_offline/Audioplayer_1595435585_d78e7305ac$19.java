package com.galronor.how_you_like_that_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports that track info could not be read.
 */
final class Audioplayer_1595435585_d78e7305ac$19
    implements Runnable
{
    final Audioplayer_1595435585_d78e7305ac this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1595435585_d78e7305ac$19(Audioplayer_1595435585_d78e7305ac outer)
    {
        this.this$0 = outer;
    }
}
