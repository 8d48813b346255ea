package com.galronor.how_you_like_that_offline;

/**
 * Where a resolved track's audio is: a file on this device (local) or a URL.
 */
public class LoadResult {

    public final String path;
    public final boolean local;

    public LoadResult(String path, boolean local) {
        this.path = path;
        this.local = local;
    }
}
