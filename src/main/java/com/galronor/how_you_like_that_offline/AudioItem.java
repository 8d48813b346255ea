package com.galronor.how_you_like_that_offline;

/**
 * One track of a playlist. path holds its file path or URL.
 */
public class AudioItem {

    public final String title, path, description, type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
