package com.galronor.how_you_like_that_offline;

/**
 * One entry of the audio cache: where its file is, whether the file is there, and how its
 * download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean hasFile;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new blank item, for a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
