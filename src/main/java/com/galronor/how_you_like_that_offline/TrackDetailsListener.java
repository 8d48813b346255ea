package com.galronor.how_you_like_that_offline;

/**
 * TrackInfoCallback under the name that Audioplayer_1595435585_d78e7305ac uses.
 */
interface TrackDetailsListener extends TrackInfoCallback {
    void onTrackDetails(TrackDetails details);

    @Override
    default void onDetailsLoaded(TrackDetails trackDetails) {
        onTrackDetails(trackDetails);
    }
}
