/*
 * Runs downloads one at a time on the IntentService worker thread. Each response is streamed to a
 * file, and every step is reported through local broadcasts. A CANCEL marks its URI in the static
 * set from onStartCommand on the main thread, before the intent is queued. The copy loop checks
 * and clears that mark before every read, so the running download stops at its next buffer. Both a
 * cancel and a failure delete the target file before their broadcast goes out.
 */
package com.galronor.how_you_like_that_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). Every broadcast carries the request's extras back. CANCEL is acted on in
 * onStartCommand on the main thread, so it reaches a download that is running or queued.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.how_you_like_that_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.how_you_like_that_offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.how_you_like_that_offline.extra.";

    /**
     * The URIs to cancel. A download takes its URI out when it stops for it, and so does the
     * CANCEL intent when its turn comes, so a later download of the same URI runs.
     */
    private static final Set<String> cancelled =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the mark is already set while an earlier
        // download is still in its copy loop. A CANCEL with no FROM_URI is only queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
          && intent.getStringExtra(EXTRA + "FROM_URI") != null)
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The request's extras go in first, so a key that extras also sets takes the value from
     * extras. An intent matches a filter only if the filter lists each of its categories, so
     * receivers must list CATEGORY_DEFAULT.
     */
    private void broadcast(String name, Intent request, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + name)
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtras(request)
          .putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI"),
          path = intent.getStringExtra(EXTRA + "TO_PATH");

        // The CANCEL comes here after every download queued before it. Removing the mark here
        // keeps a leftover mark from stopping a later download of the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }

        File file = new File(path);
        HttpURLConnection connection = null;

        try {
            broadcast("DOWNLOADING", intent, new Intent());

            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status but 200 ends in ERROR, with text such as "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the check, so "text/html; charset=UTF-8" is compared
            // as "text/html".
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // total is -1 when the response gives no length, and it is sent on as is.
            long total = connection.getContentLengthLong(), done = 0;
            byte[] buffer = new byte[8192];
            boolean stopped;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // remove both tests and clears the mark, so stopped is true only when a cancel
                // ended the loop. At end of stream, the last remove returned false.
                for (int count; !(stopped = cancelled.remove(uri)) && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    broadcast("PROGRESS", intent, new Intent()
                      .putExtra(EXTRA + "PROGRESS_BYTES", done)
                      .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }

            // The streams are closed by now, so the partial file can go.
            if (stopped) {
                file.delete();
                broadcast("CANCELLED", intent, new Intent());
            } else {
                broadcast("DOWNLOADED", intent, new Intent());
            }
        } catch (IOException | RuntimeException e) {
            // When the failure comes before writing starts, this deletes whatever file was already
            // at path. A null message is sent as the text "null".
            file.delete();
            broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Runs after success, cancel and error alike.
            if (connection != null)
                connection.disconnect();
        }
    }
}
