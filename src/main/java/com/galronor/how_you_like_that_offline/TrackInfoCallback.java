package com.galronor.how_you_like_that_offline;

/**
 * Receives a track's details; null when its file holds none.
 */
interface TrackInfoCallback {
    void onDetailsLoaded(TrackDetails trackDetails);
}
