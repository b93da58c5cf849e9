/*
 * Robolectric tests of the interest screen that home opens for a new account with no interests.
 * interestScreen signs up, skips the tutorial, lets home redirect and close, then launches the
 * interest screen. pick clicks a grid cell once it is laid out, and names turns the server's saved
 * interests into a list string for comparison. Tests check that picks are saved and lead to a home
 * that no longer redirects, that an empty choice saves nothing and stays put, and that the button
 * still works after a pause and resume.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.InterestModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestActivityTest {

    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    @Test
    public void aNewPersonPicksInterestsBeforeHome() throws Exception {
        InterestActivity interests = interestScreen();
        RecyclerView grid = interests.findViewById(R.id.card_recycler_view);
        pick(grid, 0);
        // Grid positions 0 and 2 are saved as "[music, sports]", and position 1 in the third test
        // as "[games]".
        pick(grid, 2);

        interests.findViewById(R.id.btn_start_broadcast_interest).performClick();
        Intent next = shadowOf(interests).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[music, sports]", names(Application.getInstance().getService().getInterestUser().execute().body()));

        HomeActivity home = TestSupport.launch(next);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh_layout);
        waitUntil(() -> !refresh.isRefreshing());
        // Once the refresh settles, home starts nothing, so an account that has interests is not
        // sent back to the interest screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withNothingPickedTheButtonSavesNothing() throws Exception {
        InterestActivity interests = interestScreen();

        interests.findViewById(R.id.btn_start_broadcast_interest).performClick();
        // With nothing picked, no screen starts and the server keeps an empty list.
        assertNull(shadowOf(interests).getNextStartedActivity());
        assertEquals("[]", names(Application.getInstance().getService().getInterestUser().execute().body()));
    }

    @Test
    public void afterLeavingTheScreenAndComingBackTheButtonStillSaves() throws Exception {
        InterestActivity interests = interestScreen();
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Pauses and resumes the same instance directly, as leaving the screen and returning
        // would.
        device.callActivityOnPause(interests);
        device.callActivityOnResume(interests);
        pick(interests.findViewById(R.id.card_recycler_view), 1);

        interests.findViewById(R.id.btn_start_broadcast_interest).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(interests).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[games]", names(Application.getInstance().getService().getInterestUser().execute().body()));
    }

    /**
     * Signs up a new person and starts the app past the tutorial: home sends the person to the
     * interest screen and closes, as the system then destroys it.
     */
    private static InterestActivity interestScreen() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        // The tutorial flag lets home go straight to its interest check.
        Application.getInstance().sp.edit().putBoolean("sawTutorial_2.1", true).apply();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, TestSupport.startApp()).setup();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(home.get()).getNextStartedActivity()) != null);
        assertEquals(InterestActivity.class.getName(), next[0].getComponent().getClassName());
        // The extra tells the interest screen it is creating a first set of interests.
        assertEquals(InterestActivity.CREATE_INTEREST, next[0].getStringExtra(InterestActivity.INTEREST));
        assertTrue(home.get().isFinishing());
        // Home finishes itself after redirecting, and the test completes its lifecycle as the
        // system would.
        home.pause().stop().destroy();

        InterestActivity interests = TestSupport.launch(next[0]);
        // Advances the main looper two seconds so the work queued while the screen starts has run
        // before any pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return interests;
    }

    private static void pick(RecyclerView grid, int position) throws Exception {
        // Clicks only once the cell's view holder exists, since cells appear after the grid is
        // laid out.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String names(List<InterestModel> interests) {
        List<String> names = new ArrayList<>();
        for (InterestModel interest : interests) names.add(interest.name);
        return names.toString();
    }
}
