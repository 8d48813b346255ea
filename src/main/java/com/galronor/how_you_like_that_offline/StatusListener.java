package com.galronor.how_you_like_that_offline;

/**
 * Something that hears of the audio cache's status changes through a StatusCallback.
 */
public interface StatusListener {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
