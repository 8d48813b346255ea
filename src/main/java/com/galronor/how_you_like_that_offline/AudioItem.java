package com.galronor.how_you_like_that_offline;

/**
 * One track of a playlist. path and urlOrPath both hold its file path or URL.
 */
public class AudioItem {

    public final String title, path, urlOrPath, description, type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = this.urlOrPath = path;
        this.description = description;
        this.type = type;
    }
}
