/*
 * Robolectric tests of ConquestDialog, the achievement dialog added under the tag
 * "conquestDialog", run against a local API server. anaGoesLive signs up a user and starts that
 * user's first broadcast, after which the server grants the "Rookie" achievement. The tests touch
 * a screen and then check whether the dialog appears: it does on home, while on the tutorial it
 * stays pending in the logged user's newListAchievementsModels. Rows in the profile's achievements
 * tab open the same dialog for achievements that are earned and for ones that are not, and the
 * dialog survives the activity being recreated.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.activities.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConquestDialogTest {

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
    public void aNewAchievementPopsUpOnHome() throws Exception {
        anaGoesLive();

        HomeActivity home = TestSupport.home();
        // The screen is touched before the dialog is looked for.
        touch(home);

        View dialog = shown(home);
        assertEquals("Rookie", text(dialog, R.id.txt_conquest_dialog));
        assertEquals("You started your first broadcast!", text(dialog, R.id.txt_desc_conquest_dialog));
    }

    @Test
    public void theNewAchievementWaitsForHome() throws Exception {
        anaGoesLive();

        // The tutorial is reached through the app's start flow, not through home.
        TutorialActivity tutorial = TestSupport.launch(TestSupport.startApp());
        touch(tutorial);

        assertNull(tutorial.getSupportFragmentManager().findFragmentByTag("conquestDialog"));
        // The achievement is still held as pending, one entry, ready for home to show.
        assertEquals(1, Application.getInstance().getLoggedUser().getPerson().newListAchievementsModels.size());
    }

    @Test
    public void anAchievementRowShowsItsDialogEarnedOrLocked() throws Exception {
        anaGoesLive();
        ProfileActivity profile = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_profile));
        // The profile's adapter is set asynchronously, and achievements() reads its fragments.
        waitUntil(() -> profile.profilePersonAdapter != null);
        RecyclerView rows = achievements(profile);

        row(rows, "Rookie").performClick();
        View earned = shown(profile);
        assertEquals("Rookie", text(earned, R.id.txt_conquest_dialog));
        assertEquals("You started your first broadcast!", text(earned, R.id.txt_desc_conquest_dialog));
        ((ConquestDialog) profile.getSupportFragmentManager().findFragmentByTag("conquestDialog")).dismiss();
        waitUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("conquestDialog") == null);

        // This row's achievement has not been earned, yet the dialog still shows its title and
        // description.
        row(rows, "Social").performClick();
        View locked = shown(profile);
        assertEquals("Social", text(locked, R.id.txt_conquest_dialog));
        assertEquals("Share a live broadcast with your friends.", text(locked, R.id.txt_desc_conquest_dialog));
    }

    // ------------------------------------------------------------------ helpers

    /** Ana goes live for the first time, so the server gives her the Rookie badge; the app holds her session. */
    private static void anaGoesLive() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        ApiServices service = Application.getInstance().getService();
        // The id of the broadcast just created is passed straight to startStreaming, so it is this
        // user's first broadcast to start.
        service.startStreaming(service.createBrodcast("Ana live", "", 1, "0", "", "1,").execute().body().getIdString()).execute();
    }

    /** A finger on the screen. */
    private static void touch(FragmentActivity activity) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point (10, 10) and the same time make a tap; the last
        // argument is the meta state.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The layout of the achievement dialog the screen shows. */
    private static View shown(FragmentActivity activity) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("conquestDialog") != null);
        // Reaches the dialog's root view through its title view, so callers can look up both text
        // views from it.
        return ((ConquestDialog) activity.getSupportFragmentManager().findFragmentByTag("conquestDialog"))
                .getDialog().findViewById(R.id.txt_conquest_dialog).getRootView();
    }

    /** The rows of the profile's achievements tab. */
    private static RecyclerView achievements(ProfileActivity profile) throws Exception {
        ((TabLayout) profile.findViewById(R.id.tab_user_info)).getTabAt(1).select();
        // Tab index 1 is the achievements tab; its fragment's view exists only after the tab is
        // selected.
        waitUntil(() -> profile.profilePersonAdapter._fragments[1].getView() != null);
        RecyclerView rows = profile.profilePersonAdapter._fragments[1].getView().findViewById(R.id.recycler_view);
        // The test expects the tab to list exactly four achievements, earned or not.
        waitUntil(() -> rows.getChildCount() == 4);
        return rows;
    }

    private static View row(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the text of txt_conquest; an AssertionError reports a title with
            // no matching row.
            if (text(rows.getChildAt(i), R.id.txt_conquest).equals(title)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theAchievementStaysShownWhenTheScreenIsTurned() throws Exception {
        anaGoesLive();
        // A separate controller built from home's intent, so that recreate() can be called on it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, TestSupport.home().getIntent()).setup();
        touch(home.get());
        shown(home.get());

        home.recreate();

        // After recreate, home.get() is the new instance, and the dialog must appear there again
        // with the same achievement.
        assertEquals("Rookie", text(shown(home.get()), R.id.txt_conquest_dialog));
    }
}
