/*
 * Runs the same Robolectric tests against two player activity classes, each paired with the name
 * of the field where that screen stores its load error, which the tests read by reflection. Setup
 * builds a seven-track playlist and makes it current in both playlist managers. It creates the
 * local files, feeds fake metadata and a failure to the shadow metadata retriever, stores a cache
 * map, binds a real cache service instance and fixes the column width, and only then launches the
 * screen. Tests tap grid children, click menu items and look up dialogs by id: 3 for the progress
 * dialog, 2 for the details. Teardown destroys both components and clears every piece of static
 * state that setup set, so the next parameter run starts clean.
 */
package com.galronor.how_you_like_that_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Each player screen opened from its own launch intent on a current playlist, with the audio
 * cache bound: the grid, choosing a track, and its details.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Each row holds a screen class and the name of its error field; the "{0}" name labels each
     * run by the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audioplayer_1595435245_df3528d19a.class, "errorMessage"},
          new Object[] {Audioplayer_1595435585_d78e7305ac.class, "loadError"});
    }

    /**
     * ONLINE never gets a local file, while CACHED is mapped in the cache map to cachedFile, so
     * choosing each track exercises a different way of resolving its audio.
     */
    private static final String ONLINE = "https://example.com/online.mp3", CACHED = "https://example.com/cached.mp3";

    private final Application application = RuntimeEnvironment.getApplication();
    private final Class<? extends AudioplayerActivity> screen;
    private final String errorField;
    /**
     * The constructor only builds these paths; openScreen creates the files, empty, before each
     * test.
     */
    private final File tagged, untagged, broken, cachedFile;
    private ServiceController<AudioCacheService> service;
    private ActivityController<? extends AudioplayerActivity> app;
    private AudioplayerActivity activity;

    public PlayerScreenTest(Class<? extends AudioplayerActivity> screen, String errorField) {
        this.screen = screen;
        this.errorField = errorField;
        File dir = application.getFilesDir();
        tagged = new File(dir, "tagged.mp3");
        untagged = new File(dir, "untagged.mp3");
        broken = new File(dir, "broken.mp3");
        cachedFile = new File(dir, "cached.mp3");
    }

    @Before
    public void openScreen() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Tagged", tagged.getPath(), "One", "audio"));
        playlist.tracks.add(new AudioItem("Untagged", untagged.getPath(), "Two", "audio"));
        playlist.tracks.add(new AudioItem("Broken", broken.getPath(), "Three", "audio"));
        playlist.tracks.add(new AudioItem("Online", ONLINE, "Four", "audio"));
        playlist.tracks.add(new AudioItem("Cached", CACHED, "Five", "audio"));
        // Missing points at a file that is never created, and Nameless has an empty path, so both
        // give the two error messages checked later.
        playlist.tracks.add(new AudioItem("Missing", new File(application.getFilesDir(), "none.mp3").getPath(), "", "audio"));
        playlist.tracks.add(new AudioItem("Nameless", "", "", "audio"));
        // Both managers get the playlist because each screen reads its own manager; closeScreen
        // clears both.
        Audioplayer_1595435245_df3528d19a_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1595435585_d78e7305ac_PlaylistManager.setCurrentPlaylist(playlist);
        // The files stay empty: the artist and album come from the shadow retriever, which is
        // keyed by path, not from the file contents.
        for (File file : new File[] {tagged, untagged, broken, cachedFile})
            file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // Any data source set to the broken path throws, which leads to the failure toast in
        // unreadableFileShowsTheFailureToast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());

        // The cache has the cached track's file, as after a download.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The map is stored before the service is built and the activity launched.
        map.setPath(CACHED, cachedFile.getPath());
        map.setItemFlag(CACHED, true);
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, map);
        service = Robolectric.buildService(AudioCacheService.class).create();
        // With this mapping, a bindService call for AudioCacheService gets the binder of the
        // service created just above, so the screen talks to that instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
          new ComponentName(application, AudioCacheService.class), service.get().onBind(null));
        // 100-pixel columns give the three-column count asserted in the grid test.
        application.getSharedPreferences(GridSettings.PREFERENCES, 0).edit().putInt(GridSettings.COLUMN_WIDTH, 100).commit();

        // The app's launch intent is pointed at the parameter screen with setClass; setup() takes
        // the activity through create, start and resume until it is visible.
        app = Robolectric.buildActivity(screen, application.getPackageManager()
          .getLaunchIntentForPackage(application.getPackageName()).setClass(application, screen)).setup();
        activity = app.get();
    }

    @After
    public void closeScreen() {
        app.destroy();
        service.destroy();
        // The cache map and current playlists are set through static calls, so they would
        // otherwise carry over into the next test.
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, null);
        Audioplayer_1595435245_df3528d19a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595435585_d78e7305ac_PlaylistManager.setCurrentPlaylist(null);
    }

    private String trackText() {
        return ((TextView) activity.findViewById(R.id.track)).getText().toString();
    }

    /**
     * Taps the track with this title in the grid.
     */
    private void choose(String title) {
        // Only child views that are laid out are searched, and each must be a TextView. A title
        // that is not found is skipped without failing, and every child with that title is
        // clicked.
        RecyclerView grid = activity.findViewById(R.id.playlist);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(title))
                grid.getChildAt(i).performClick();
    }

    /**
     * Chooses the track, asks for its details and waits until dialog 3 is gone.
     */
    private void showDetails(String title) throws Exception {
        choose(title);
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.track_details));
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        // The details work finishes on the main looper, so each 10 ms pass idles it until dialog 3
        // is dismissed, and the test fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(activity).getDialogById(3) != null; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String detailsDialog() {
        // The cast fails if dialog 2 is not an AlertDialog, and the assertion fails if it is no
        // longer showing.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void opensOnTheCurrentPlaylistInAColumnGrid() {
        RecyclerView grid = activity.findViewById(R.id.playlist);
        // All seven tracks reach the adapter, including Missing and Nameless.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("Tagged", ((TextView) grid.getChildAt(0)).getText().toString());
        // 100-pixel columns on the 320-pixel screen.
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Attached again at 200 pixels, the grid has two columns.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing the grid and attaching it again after a 200-pixel layout recomputes the span:
        // 200 / 100 gives 2.
        parent.removeView(grid);
        grid.layout(0, 0, 200, grid.getHeight());
        parent.addView(grid);
        assertEquals(2, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void choosingATrackShowsWhereItsAudioIs() {
        choose("Tagged");
        // A local track shows its own path and an online one its URL; the cached track shows
        // cachedFile's path instead of its URL.
        assertEquals("Tagged\n" + tagged.getPath(), trackText());
        choose("Online");
        assertEquals("Online\n" + ONLINE, trackText());
        choose("Cached");
        assertEquals("Cached\n" + cachedFile.getPath(), trackText());
    }

    @Test
    public void aTrackThatCannotBeResolvedSetsTheErrorMessage() throws Exception {
        choose("Missing");
        // The field is looked up on the screen class because the two screens name it differently.
        assertEquals("File not found: " + new File(application.getFilesDir(), "none.mp3").getPath(),
          screen.getDeclaredField(errorField).get(activity));
        choose("Nameless");
        assertEquals("Nameless has no file", screen.getDeclaredField(errorField).get(activity));
        // After a track fails to resolve, the track text is empty.
        assertEquals("", trackText());
    }

    @Test
    public void detailsDialogShowsTheFileMetadata() throws Exception {
        showDetails("Tagged");
        // The dialog text is passed as the assertion message, so a failure shows what the dialog
        // said.
        assertTrue(detailsDialog(), detailsDialog().contains("Artist: The Artist\nAlbum: The Album"));
        assertTrue(detailsDialog().contains("File: " + tagged.getPath()));
        // The tagged file lacks a title and a genre: both screens show those fields empty.
        assertFalse(detailsDialog(), detailsDialog().contains("null"));

        // A file without metadata leaves no earlier track's details in the dialog.
        showDetails("Untagged");
        assertTrue(detailsDialog(), detailsDialog().contains("Artist: \nAlbum: \n"));
        assertTrue(detailsDialog().contains("File: " + untagged.getPath()));
    }

    @Test
    public void trackWithoutLocalFileShowsTheFallbackDialog() throws Exception {
        // Showing Tagged first means dialog 2 already exists. The Online checks then show that the
        // fallback replaces its message without opening the progress dialog, even before the
        // looper idles.
        showDetails("Tagged");
        choose("Online");
        shadowOf(activity).clickMenuItem(R.id.track_details);
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(detailsDialog(), detailsDialog().contains("Artist: \nAlbum: \n"));
        assertTrue(detailsDialog().contains("File: " + ONLINE));
        assertTrue(trackText(), trackText().contains("File: " + ONLINE));
    }

    @Test
    public void unreadableFileShowsTheFailureToast() throws Exception {
        // Broken's data source throws, so the details end in a toast, and dialog 2 is never
        // created in this run.
        showDetails("Broken");
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
