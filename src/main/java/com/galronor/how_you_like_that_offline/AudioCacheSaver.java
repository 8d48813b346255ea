/*
 * Saves a registered cache map on a worker thread: the service enters the foreground, looks up the
 * map by the FILENAME extra, writes it with writeTo and reports the result by local broadcast.
 */
package com.galronor.how_you_like_that_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, or ERROR when it can't.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must soon call startForeground.
     */
    static void showForegroundNotification(Service service) {
        // Uses the download notification id and the audio_cache channel; AudioCacheUpdater calls
        // this too, so both services use the same notification id.
        service.startForeground(R.id.audio_download_notification,
          new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Done before any file work, so the foreground deadline is met even when writing is slow.
        showForegroundNotification(this);

        String filename = intent.getStringExtra("com.example.how_you_like_that_offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR and changes to SAVED only after a successful write, so a missing map and
        // a failed write report the same action; only FILENAME is copied into the reply.
        Intent result = new Intent("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.ERROR")
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra("com.example.how_you_like_that_offline.extra.FILENAME", filename);

        if (map != null) {
            try {
                // writeTo closes the stream itself, on failure as well.
                map.writeTo(openFileOutput(filename, MODE_PRIVATE));
                result.setAction("com.example.how_you_like_that_offline.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
