package com.galronor.how_you_like_that_offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each player screen as Android would and runs the services it starts: with no saved
 * playlist, the grid shows the tracks expanded from the app's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void clearPlaylists() {
        Audioplayer_1595435245_df3528d19a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595435585_d78e7305ac_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs each service that has been started, IntentServices on this thread, until none is left.
     * The others are destroyed after their start, so that no receiver of theirs outlives the test.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            else
                Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertShowsTracks(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> app = Robolectric.buildActivity(screen).setup();
        runStartedServices();
        Activity activity = app.get();

        RecyclerView grid = activity.findViewById(R.id.playlist);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) grid.getChildAt(0)).getText().toString());
        app.destroy();
    }

    @Test
    public void firstScreenShowsTheExpandedPlaylist() throws Exception {
        assertShowsTracks(Audioplayer_1595435245_df3528d19a.class);
    }

    @Test
    public void secondScreenShowsTheExpandedPlaylist() throws Exception {
        assertShowsTracks(Audioplayer_1595435585_d78e7305ac.class);
    }
}
