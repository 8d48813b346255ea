/*
 * Runs AudioCacheService end to end against an HTTP server on the loopback address. Each test
 * starts the player screen, which binds the created service. The test then requests downloads,
 * cancels, deletes, saves or switches caches, and checks the broadcasts, files and cache state
 * that follow. One receiver records every broadcast, and await takes them out one at a time.
 * waitFor polls; on each pass it hands queued startService intents to one instance per service
 * class and drains the main looper, which is where LocalBroadcastManager delivers.
 */
package com.galronor.how_you_like_that_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as the app starts and binds it, fed by an HTTP server on this machine. Started
 * services run as on Android: one instance a class, IntentServices on their own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.how_you_like_that_offline.AudioCache.action.";
    private static final String BROADCAST = "com.example.how_you_like_that_offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.how_you_like_that_offline.extra.";
    /**
     * 64 KiB, filled in setup so that a download can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[64 * 1024];

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One instance per service class, created on its first start and reused, as a started service
     * stays running on a device.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Lets the second half of a /slow response go. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Bound to port 0 on loopback, so the system picks a free port; url reads it back.
     */
    private HttpServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1595435245_df3528d19a> app;
    /**
     * Grows with each delivered start, as startId does on a device.
     */
    private int startId;

    /**
     * Runs on the main looper and keeps broadcasts in the order they arrive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startServerAndApp() throws Exception {
        // The cast wraps, so the pattern repeats every 256 bytes.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /slow pauses after the first half until release opens. /missing answers 404 and /page
        // serves text/html, and both feed the error test.
        server.createContext("/song", exchange -> send(exchange, 200, "audio/mpeg", false));
        server.createContext("/slow", exchange -> send(exchange, 200, "audio/mpeg", true));
        server.createContext("/missing", exchange -> send(exchange, 404, "audio/mpeg", false));
        server.createContext("/page", exchange -> send(exchange, 200, "text/html", false));
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
          "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(BROADCAST + name);
        // An intent matches only if the filter lists each of its categories, so DEFAULT is needed
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);

        // Removes both the saved cache file and the in-memory map for it, so the service starts
        // empty. With no file, its load is expected to end in ERROR, which startApp waits for.
        application.deleteFile(AudioplayerActivity.CACHE_FILE);
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, null);
        startApp(BROADCAST + "ERROR");
    }

    /**
     * LocalBroadcastManager outlives the test, so what was registered with it goes.
     */
    @After
    public void stopAppAndServer() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        app.destroy();
        service.destroy();
        // Frees a /slow handler that is still waiting, so it finishes now instead of after its 10
        // second timeout.
        release.countDown();
        server.stop(0);
    }

    private void send(HttpExchange exchange, int code, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The stated length is AUDIO.length, 65536, for every route, the 404 and text/html
        // included.
        exchange.sendResponseHeaders(code, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The flush sends the first 32768 bytes before a /slow pause, so the client is inside
            // its read loop while the test acts.
            out.write(AUDIO, 0, AUDIO.length / 2);
            out.flush();
            if (slow)
                release.await(10, TimeUnit.SECONDS);
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the player screen, which starts and binds the cache service; the service loads its
     * map, ending in loadResult.
     */
    private void startApp(String loadResult) throws Exception {
        // The service is created but not started. Its binder is given to the shadow, so the
        // screen's bindService connects to this very instance, which the assertSame below checks.
        service = Robolectric.buildService(AudioCacheService.class).create();
        cache = service.get();
        running.put(AudioCacheService.class, cache);
        shadowOf(application).setComponentNameAndServiceForBindService(
          new ComponentName(application, AudioCacheService.class), cache.onBind(null));
        app = Robolectric.buildActivity(Audioplayer_1595435245_df3528d19a.class).setup();
        await(loadResult);
        assertSame(cache, app.get().audioCache);
    }

    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws Exception {
        // Takes the starts the shadow recorded and calls onStartCommand directly. An IntentService
        // then queues the intent on its own worker thread, as on a device.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            if (!running.containsKey(type))
                running.put(type, Robolectric.buildService(type, intent).create().get());
            running.get(type).onStartCommand(intent, 0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds. Each pass delivers new starts and runs the main
        // looper, where broadcasts sent from worker threads arrive.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for the first broadcast of this action and takes it out of those seen.
     */
    private Intent await(String action) throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts)
                if (action.equals(intent.getAction()) && broadcasts.remove(found[0] = intent))
                    return true;
            return false;
        });
        return found[0];
    }

    private void startCache(Intent intent) {
        // setClass makes the intent explicit; deliverStartedServices then hands it to the running
        // instance.
        application.startService(intent.setClass(application, AudioCacheService.class));
    }

    @Test
    public void downloadLandsInTheCacheDirectory() throws Exception {
        String uri = url("/song");
        assertTrue(cache.requestDownload(uri));
        // The test expects the request to put the service in the foreground, with a notification
        // on the audio_cache channel.
        assertEquals("audio_cache", shadowOf(cache).getLastForegroundNotification().getChannelId());

        assertEquals(uri, await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);

        // A second request finds the file and downloads nothing.
        assertTrue(cache.requestDownload(uri));
        assertEquals(file.getPath(), await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // With nothing left to download, the service is expected to have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        for (String path : new String[] {"/missing", "/page"}) {
            String uri = url(path);
            cache.requestDownload(uri);
            waitFor(() -> cache.getItem(uri).status == CacheItem.Status.ERROR);
            // Both the 404 and the text/html reply end in ERROR, and no file is left at the cache
            // path.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow");
        cache.requestDownload(uri);
        await(BROADCAST + "DOWNLOADING");

        cache.cancelDownload(uri);
        // This hands over whatever cancelDownload started while the /slow download is still held
        // at the half, so the stop is in place before the rest arrives.
        deliverStartedServices();
        release.countDown();

        waitFor(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = url("/song");
        cache.requestDownload(uri);
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        File file = new File(path), held = new File(file, "held");
        // File.delete fails on a directory that is not empty, so the DELETE that follows ends in
        // the unable-to-delete error.
        assertTrue(file.delete() && file.mkdir() && held.createNewFile());

        startCache(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(application.getString(R.string.unable_to_delete_file, path),
          await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Emptying the directory lets the next delete succeed.
        assertTrue(held.delete());
        assertTrue(cache.deleteItem(uri));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));
    }

    @Test
    public void setItemIsSavedAndLoadsBackWhenTheAppStartsAgain() throws Exception {
        String uri = url("/song");
        startCache(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", uri)
          .putExtra(EXTRA + "HAS_FILE", true).putExtra(EXTRA + "STATUS", "DOWNLOADED"));
        assertEquals("DOWNLOADED", await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        startCache(new Intent(ACTION + "SAVE_CACHE"));
        await(BROADCAST + "SAVED");

        app.destroy();
        service.destroy();
        // Clearing the static map makes the restarted service read the saved file, so the test
        // checks the round trip through the file.
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, null);
        startApp(BROADCAST + "LOADED");

        assertTrue(cache.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    }

    @Test
    public void downloadForACacheSwitchedAwayFromIsRecordedByTheUpdater() throws Exception {
        String uri = url("/slow");
        cache.requestDownload(uri);
        await(BROADCAST + "DOWNLOADING");

        // Switches while the /slow download is held at the half, so the DOWNLOADED that follows
        // belongs to the old cache.
        cache.switchTo("other.cache");
        release.countDown();

        await(BROADCAST + "DOWNLOADED");
        assertFalse(cache.isInCache(uri));
        // getCacheMap returns the map of the cache that was switched away from, which records the
        // finished download.
        AudioCacheMap previous = AudioCacheService.getCacheMap(AudioplayerActivity.CACHE_FILE);
        assertTrue(previous.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, previous.getStatus(uri));
    }
}
