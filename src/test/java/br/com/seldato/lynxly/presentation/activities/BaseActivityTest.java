/*
 * Drives the app's screens under Robolectric against a local API server that each test starts and
 * tears down. One test opens a recorded broadcast in the viewer and shares it twelve times through
 * share, which clicks the button, takes the chooser intent and cycles the viewer's lifecycle. It
 * reads the badge state through jediEarned. The other test swaps a counting drawable into a fresh
 * screen, destroys the screen and advances the main looper to check that nothing starts the
 * animation again.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.dialogs.ConquestDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Fetches the logged user's profile through the API client and returns the date of the badge
     * whose slug is "the_jedi", or null while no such badge is listed. The call blocks, so it runs
     * on the test thread.
     */
    private static String jediEarned() throws Exception {
        long me = Application.getInstance().getLoggedUser().getPerson().id;
        for (AchievementModel badge : Application.getInstance().getService().requestById(String.valueOf(me)).execute().body().achievementsModels) {
            if (badge.slug.equals("the_jedi")) {
                return badge.date;
            }
        }
        return null;
    }

    /**
     * Taps share on the viewer and comes back from the share sheet; returns the sheet's intent.
     */
    private static Intent share(ActivityController<ViewerActivity> viewer) {
        viewer.get().findViewById(R.id.btn_share).performClick();
        // Null if the click started no activity. Only the first share's caller reads the action,
        // so a missing chooser fails there.
        Intent sheet = shadowOf(viewer.get()).getNextStartedActivity();
        // Pausing, stopping, restarting and resuming mirrors leaving for the chooser and returning
        // to the viewer, so each share goes through the lifecycle a real one would.
        viewer.pause().stop().restart().resume();
        return sheet;
    }

    @Test
    public void sharingRecordedVideosEarnsTheJediBadgeOnTheTwelfthShare() throws Exception {
        BroadcastModel recorded = TestSupport.broadcastOf("bob", "Bob's recorded show", true);
        TestSupport.signUp("Ana", "ana", "secret1");
        HomeActivity home = TestSupport.home();
        final RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.img_broadcast_cover).performClick();
        // The viewer is built from the intent the cover click started, so it receives the
        // broadcast that was tapped.
        final ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, TestSupport.nextStarted(home)).setup();
        viewer.get().findViewById(R.id.btn_config_live).performClick();

        Intent sheet = share(viewer);
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        // The expected text is the viewer's share message, then a space, a newline and a space,
        // then the broadcast's web link ending in its id.
        assertEquals(viewer.get().getString(R.string.on_demand_share_msg) + " \n https://web.h.app.example/live/" + recorded.getIdString(),
                ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Shares two through eleven; after eleven shares in all, no badge is listed yet.
        for (int i = 2; i <= 11; i++) {
            share(viewer);
        }
        assertNull(jediEarned());

        // This is the twelfth share. The dialog and the badge date are both polled because they
        // can arrive after the click.
        share(viewer);

        waitUntil(() -> viewer.get().getSupportFragmentManager().findFragmentByTag("conquestDialog") instanceof ConquestDialog);
        waitUntil(() -> jediEarned() != null);
    }

    @Test
    public void aClosedScreenNoLongerAnimatesItsToolbar() throws Exception {
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        final int[] starts = {0};
        // Replaced after setup, so only starts made through this field after the screen was built
        // are counted.
        screen.get().animationDrawable = new AnimationDrawable() {
            @Override
            public void start() {
                starts[0]++;
            }
        };
        screen.pause().stop().destroy();

        // Advancing the main looper by thirty seconds runs any delayed callback still posted. If
        // none restarts the animation, the count stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, starts[0]);
    }
}
