package com.galronor.how_you_like_that_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the one in use: in its registered map if there is one, else in the map read
 * from the file, or a new one. The map is saved, then SAVED or ERROR is broadcast with the
 * request's extras.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this);

        if (!"com.example.how_you_like_that_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.AUDIO_CACHE_FILENAME"),
          key = intent.getStringExtra("com.example.how_you_like_that_offline.extra.KEY");
        Intent result = new Intent("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.ERROR")
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtras(intent);

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            map.setPath(key, intent.getStringExtra("com.example.how_you_like_that_offline.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(openFileOutput(filename, MODE_PRIVATE));

            result.setAction("com.example.how_you_like_that_offline.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
