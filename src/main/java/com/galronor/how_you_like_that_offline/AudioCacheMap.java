/*
 * Keeps a download record for each key of the audio cache in an access-ordered LinkedHashMap, so
 * every get or put through item or getItem moves a key to the most recently used end, and the size
 * bound evicts from the other end. Setters create a record the first time a key is touched;
 * readers go through getItem and get CacheItem.empty() for unknown keys without adding them. Apart
 * from readFrom's fresh map, all access to items holds this map's monitor, and status changes
 * reach statusCallback after that lock is released. writeTo and readFrom turn the records into one
 * JSON object keyed by URI and back again.
 */
package com.galronor.how_you_like_that_offline;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The audio cache's items by key (the URI they are downloaded from), least recently used first.
 * Once it holds more than its size, the eldest item leaves and its file is deleted, which
 * deleteListener hears of. Status changes go to statusCallback.
 */
public class AudioCacheMap {

    /**
     * Called from the DeleteFileTask callback once an evicted item's file deletion ends; the first
     * argument is the evicted key, and success is the task's result.
     */
    public interface DeleteListener {
        void onDelete(String filename, String path, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and copied into a local before the null check, so clearing one
     * from another thread cannot land between the check and the call.
     */
    public volatile StatusListener.StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    /**
     * size is the most items kept, and deleteListener may be null.
     */
    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;

        // 16 and 0.75f are LinkedHashMap's defaults; true selects access order, so the eldest
        // entry is the least recently read or written one rather than the first inserted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with size 3, a fourth distinct key makes size() 4,
                // and the least recently used entry is removed.
                if (size() <= size) return false;

                // Copied into finals for the asynchronous callback, which runs after the entry has
                // already left the map.
                final String key = eldest.getKey(), path = eldest.getValue().path;
                // Items without a downloaded file or with an empty path leave the map silently,
                // with no deletion and no listener call.
                if (eldest.getValue().hasFile && path.length() > 0) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // Read when the deletion ends, so a listener set after the eviction
                            // still hears of it.
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null)
                                listener.onDelete(key, path, result);
                        }
                    }).execute(path);
                }
                // The entry is removed whether or not a file deletion was started.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself, so callers other than readFrom hold the map's lock; creating a
     * record can evict the eldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = new CacheItem());
        return item;
    }

    /**
     * Takes in every item of the other map; where both hold a key, the other map's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll adds entries one at a time, so the size bound applies as they arrive, and the
        // same CacheItem objects end up in both maps.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Android sets java.io.tmpdir to the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized void setItemFlag(String key, boolean hasFile) {
        item(key).hasFile = hasFile;
    }

    /**
     * statusCallback hears of the status only when it changes.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            // Returning early skips the callback, so setting the same status twice notifies only
            // once.
            if (item.status == status) return;
            item.status = status;
        }

        // Called after the lock is released, so the callback can call back into this map without
        // holding it.
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separately locked steps, so another thread can see the new progress before the new
     * status.
     */
    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setItemStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * An unknown key reads as CacheItem.empty()'s values and is not added.
     */
    public synchronized boolean hasFile(String key) {
        return getItem(key).hasFile;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The last path component; for a path from newFilePath this is the random UUID.
     */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * A new, unused path in the cache directory.
     */
    public String newFilePath(String key) {
        // key is unused; each call gives a fresh UUID, so two calls for the same key give
        // different paths.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, containsKey does not change the eviction order.
     */
    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * Writes the items as JSON and closes the stream.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                  .put("path", item.path)
                  .put("hasFile", item.hasFile)
                  .put("status", item.status.name())
                  .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by writeTo and closes the stream.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // The size bound comes from the service's default, not from the saved data.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token.
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                // Goes through item, so reading more entries than the default size evicts as it
                // goes and starts file deletions for evicted items that have files.
                CacheItem item = map.item(key);
                item.path = value.getString("path");
                item.hasFile = value.getBoolean("hasFile");
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, a missing field or an unknown status name all reach the caller as
            // IOException.
            throw new IOException(e);
        }
        return map;
    }
}
