package com.galronor.how_you_like_that_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME, registers it with AudioCacheService under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. Each broadcast carries the request's
 * extras back.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);

        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(openFileInput(filename)));
            result.setAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.example.how_you_like_that_offline.AudioCacheLoader.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
