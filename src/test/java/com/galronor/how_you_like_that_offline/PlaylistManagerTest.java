/*
 * Runs the same tests against three playlist manager services. Each row gives the manager class,
 * its action and broadcast prefix, the prefix of its extras, the name of its static load-intent
 * factory, and the screen that starts it, which is null for the first. The managers' static
 * methods are called by reflection with the same signatures for all three. Setup registers a local
 * receiver that records five kinds of broadcast. It clears the current playlist, then either
 * launches the screen or sends the load and the expand-and-save intents a screen would send, and
 * runs the started services. Tests start further intents and use take to pull out matching
 * broadcasts, checking their extras and the status that readStatus reports.
 */
package com.galronor.how_you_like_that_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the three playlist managers, driven by its own intents. Each test begins as the app
 * starts: the screen that uses the manager (the first has none, so the test sends what a screen
 * sends) loads its playlist file, finds none, expands the playlist from the arrays and saves it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras prefix is separate from the action prefix and does not always match the manager's
     * package, so each row gives it explicitly.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
          new Object[] {Audioplayer_1595433394_266db79b25_PlaylistManager.class,
            Audioplayer_1595433394_266db79b25_PlaylistManager.getPackagePrefix(),
            "com.example.how_you_like_that_offline.PlaylistManager.", "buildLoadIntent", null},
          new Object[] {Audioplayer_1595435245_df3528d19a_PlaylistManager.class,
            Audioplayer_1595435245_df3528d19a_PlaylistManager.getActionPrefix(),
            "com.sampledev.how_you_like_that_offline.PlaylistManager.", "createLoadIntent",
            Audioplayer_1595435245_df3528d19a.class},
          new Object[] {Audioplayer_1595435585_d78e7305ac_PlaylistManager.class,
            Audioplayer_1595435585_d78e7305ac_PlaylistManager.getActionPrefix(),
            "com.example.how_you_like_that_offline.PlaylistManager.", "createLoadIntent",
            Audioplayer_1595435585_d78e7305ac.class});
    }

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to this list and take removes each entry it returns, so a later take
     * for the same kind gets the next broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Class<?> manager;
    private final String prefix, extras, loadIntent, file;
    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> app;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(Class<?> manager, String prefix, String extras, String loadIntent,
      Class<? extends Activity> screen) {
        this.manager = manager;
        this.prefix = prefix;
        this.extras = extras;
        this.loadIntent = loadIntent;
        this.screen = screen;
        // The playlist file takes the manager's simple name, for example
        // Audioplayer_1595435245_df3528d19a_PlaylistManager becomes
        // Audioplayer_1595435245_df3528d19a.playlist.
        file = manager.getSimpleName().replace("_PlaylistManager", ".playlist");
    }

    @Before
    public void startApp() throws Exception {
        // A filter with a category only matches intents whose categories it all contains. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it match as well as those with none.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
          "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // Clearing the current playlist first means the startup load and expand never see a
        // playlist left by an earlier test.
        setCurrent(null);

        if (screen != null) {
            app = Robolectric.buildActivity(screen).setup();
        } else {
            // No playlist file exists yet, so this load reports NOT_FOUND. The test then makes the
            // current playlist that the expand fills from the four array resources and saves under
            // file.
            application.startService(load(file));
            AppStartTest.runStartedServices();
            setCurrent(new Playlist("266db79b25", "How You Like That"));
            application.startService(intent("EXPAND")
              .putExtra(extras + "extra.FILES_RES_ID", R.array.track_files)
              .putExtra(extras + "extra.TITLES_RES_ID", R.array.track_titles)
              .putExtra(extras + "extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
              .putExtra(extras + "extra.TRACK_TYPES_RES_ID", R.array.track_types)
              .putExtra(extras + "extra.FILENAME", file)
              .putExtra(extras + "extra.SAVE_AFTER_EXPANDING", true));
        }
        // Runs the services started by the screen or by the branch above, so every test begins
        // after the startup broadcasts were sent.
        AppStartTest.runStartedServices();
    }

    /**
     * LocalBroadcastManager outlives the test, so what was registered with it goes.
     */
    @After
    public void stopApp() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        if (app != null)
            app.destroy();
    }

    private Intent intent(String action) {
        // An explicit intent with no data, sent straight to the manager class under its prefixed
        // action.
        return new Intent(prefix + "action." + action, null, application, manager);
    }

    private Intent load(String filename) throws Exception {
        // The factory is static, so it is invoked with a null receiver; its name differs between
        // managers.
        return (Intent) manager.getDeclaredMethod(loadIntent, Context.class, String.class).invoke(null, application, filename);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus readStatus() throws Exception {
        // The Application is passed as the ContextWrapper that readStatus takes.
        return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, application);
    }

    /**
     * Runs what was started and takes out the first broadcast of this kind.
     */
    private Intent take(String broadcast) throws Exception {
        // Each 10 ms pass idles the main looper so pending local broadcasts reach the receiver.
        // The loop gives up after 10 seconds and lists what did arrive.
        AppStartTest.runStartedServices();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returning right after remove keeps the loop from going on over the changed list.
            for (Intent intent : broadcasts)
                if ((prefix + "broadcast." + broadcast).equals(intent.getAction()) && broadcasts.remove(intent))
                    return intent;
        }
        throw new AssertionError("no " + broadcast + " in " + broadcasts);
    }

    private static List<String> tracks(Playlist playlist) {
        // Each track becomes title|path|description|type, so comparing the lists checks all four
        // fields and their order.
        List<String> tracks = new ArrayList<>();
        for (AudioItem track : playlist.tracks)
            tracks.add(track.title + "|" + track.path + "|" + track.description + "|" + track.type);
        return tracks;
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        Playlist expanded = current();
        assertEquals(expanded.id, take("PLAYLIST_EXPANDED").getStringExtra(extras + "extra.PLAYLIST_ID"));
        Resources resources = application.getResources();
        List<String> expected = new ArrayList<>();
        // Track i takes element i of each of the four arrays, and list equality also proves the
        // expanded playlist has exactly three tracks.
        for (int i = 0; i < 3; i++)
            expected.add(resources.getStringArray(R.array.track_titles)[i] + "|"
              + resources.getStringArray(R.array.track_files)[i] + "|"
              + resources.getStringArray(R.array.track_descriptions)[i] + "|"
              + resources.getStringArray(R.array.track_types)[i]);
        assertEquals(expected, tracks(expanded));
        // The save after expanding names the file it wrote and leaves the status at SAVED.
        assertEquals(file, take("PLAYLIST_SAVED").getStringExtra(extras + "extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // With no playlist to expand, expanding fails.
        setCurrent(null);
        // This expand carries no resource or filename extras and there is no current playlist, so
        // it ends in an ERROR broadcast.
        application.startService(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", take("ERROR").getStringExtra(extras + "extra.STATUS"));
    }

    @Test
    public void loadReadsTheSavedPlaylistOrSaysWhyNot() throws Exception {
        // The app's first load found no file.
        assertEquals("NOT_FOUND", take("PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));

        Playlist expanded = current();
        // With the current playlist cleared, the load has to rebuild it from the saved file, which
        // gives the same id and tracks and the status FRESH.
        setCurrent(null);
        application.startService(load(file));
        assertEquals(expanded.id, take("PLAYLIST_LOADED").getStringExtra(extras + "extra.PLAYLIST_ID"));
        assertEquals(tracks(expanded), tracks(current()));
        assertEquals(PlaylistStatus.FRESH, readStatus());

        // Without a max age the file may be a day old at most.
        assertTrue(application.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // The raw LOAD intent sets only the filename, and the file was just dated two days back.
        application.startService(intent("LOAD").putExtra(extras + "extra.FILENAME", file));
        assertEquals("STALE", take("PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));

        // A LOAD without a filename is reported as an ERROR broadcast, while an unreadable file
        // below gives PLAYLIST_NOT_LOADED, both with ERROR_LOADING.
        application.startService(intent("LOAD"));
        assertEquals("ERROR_LOADING", take("ERROR").getStringExtra(extras + "extra.STATUS"));

        // A file that is not a playlist cannot be read.
        try (OutputStream out = application.openFileOutput("bad.playlist", 0)) {
            out.write("not a playlist".getBytes());
        }
        application.startService(load("bad.playlist"));
        assertEquals("ERROR_LOADING", take("PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // This drains the save from startup, so the next take returns the save of the copy.
        take("PLAYLIST_SAVED");
        application.startService(intent("SAVE").putExtra(extras + "extra.FILENAME", "copy.playlist"));
        assertEquals("copy.playlist", take("PLAYLIST_SAVED").getStringExtra(extras + "extra.FILENAME"));
        assertTrue(application.getFileStreamPath("copy.playlist").exists());

        setCurrent(null);
        // A save with no current playlist fails and records ERROR_SAVING as the status.
        application.startService(intent("SAVE").putExtra(extras + "extra.FILENAME", "none.playlist"));
        assertEquals("ERROR_SAVING", take("ERROR").getStringExtra(extras + "extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
    }

    /**
     * The file is a pipe, so the load waits inside the read until the test writes the playlist,
     * after the cancel.
     */
    @Test
    public void cancelDuringALoadEndsCancelled() throws Exception {
        // The playlist kept here lets the test check that a cancelled load leaves the same
        // instance current.
        Playlist shown = current();
        File pipe = application.getFileStreamPath("slow.playlist");
        // mkfifo must exist on the host and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        // The service is created directly and fed through onStartCommand with start ids 1, 2 and
        // 3, so all three intents go to this one instance.
        ServiceController<?> controller = Robolectric.buildService(manager.asSubclass(IntentService.class)).create();
        IntentService service = (IntentService) controller.get();
        service.onStartCommand(load("slow.playlist"), 0, 1);
        // Opening a FIFO for writing blocks until a reader opens it, so the cancel is only sent
        // once the load has opened the pipe. The bytes written are the playlist saved at startup.
        try (OutputStream out = new FileOutputStream(pipe); InputStream saved = application.openFileInput(file)) {
            service.onStartCommand(intent("CANCEL"), 0, 2);
            // Writing the saved playlist and then closing the pipe lets the blocked read reach end
            // of stream.
            out.write(saved.readAllBytes());
        }

        assertEquals("CANCELLED_LOADING", take("ERROR").getStringExtra(extras + "extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
        assertSame(shown, current());

        // The cancel also stops a later expand in this service, which ends cancelled alone.
        service.onStartCommand(intent("EXPAND"), 0, 3);
        assertEquals("CANCELLED_EXPANDING", take("ERROR").getStringExtra(extras + "extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
        // The controller was built outside the app, so the test destroys it itself.
        controller.destroy();
    }
}
