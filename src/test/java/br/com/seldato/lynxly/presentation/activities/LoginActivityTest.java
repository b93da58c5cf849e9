/*
 * Drives the launcher screen through Robolectric against a local API server. It covers four paths:
 * a failed first request and its retry button, the login forms when no session is held, forwarding
 * a held session to the tutorial once and to home after that, and the drawer's logout. Each test
 * opens screens through open() so that tearDown can pause them, and then stops the server when one
 * was started. Because the API answers asynchronously, every check on the screen's state waits
 * through waitUntil rather than asserting at once.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.fragments.ForgotPasswordFragment;
import br.com.seldato.lynxly.presentation.fragments.LynxLoginFragment;
import br.com.seldato.lynxly.presentation.fragments.SocialLoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen: reopening a session, its connection error, the first-run tutorial and
 * logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Left null by a test that starts no server; tearDown checks for that before stopping it.
     */
    private LynxApiServer api;
    /**
     * Every controller built by open(), kept so tearDown can pause each screen that is still
     * resumed.
     */
    private final List<ActivityController<LoginActivity>> opened = new ArrayList<>();

    /**
     * Pauses the screens before the server stops, so no resumed screen is left to reach a server
     * that is gone.
     */
    @After
    public void tearDown() {
        for (ActivityController<LoginActivity> screen : opened) {
            screen.pause();
        }
        if (api != null) {
            TestSupport.stopApi(api);
        }
    }

    /**
     * setup() runs create, start and resume, so the screen sends its session request before this
     * returns.
     */
    private LoginActivity open(Intent intent) {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /**
     * True only when the social form sits in the top container and the app's own form in the
     * bottom one, and both are attached; a fragment that has been found but removed does not
     * count.
     */
    private static boolean showsLoginForms(LoginActivity activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.top_container);
        Fragment bottom = activity.getSupportFragmentManager().findFragmentById(R.id.bottom_container);
        return top instanceof SocialLoginFragment && top.isAdded() && bottom instanceof LynxLoginFragment && bottom.isAdded();
    }

    @Test
    public void withNoApiAnsweringTheScreenOffersToTryAgainAndTheButtonRetries() throws Exception {
        // No server is running yet, so the screen's first request fails.
        final LoginActivity activity = open(null);

        waitUntil(() -> activity._btnTryAgain.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity._loadIcon.getVisibility());
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        // Starts the server at the address the app reads from its resources, so the retry reaches
        // it without any other setup.
        api = LynxApiServer.start(activity.getString(R.string.lynxly_api_url));
        activity._btnTryAgain.performClick();

        waitUntil(() -> showsLoginForms(activity));
        assertEquals(View.GONE, activity._btnTryAgain.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_password_forgotten).getVisibility());
    }

    @Test
    public void withNoSessionTheScreenShowsTheLoginForms() throws Exception {
        api = TestSupport.startApi();
        final LoginActivity activity = open(null);

        waitUntil(() -> showsLoginForms(activity));
        assertEquals(View.GONE, activity._loadIcon.getVisibility());
        // No session is held, so the screen stays where it is and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Application.getInstance().getLoggedUser());
    }

    @Test
    public void aHeldSessionGoesStraightOnFirstToTheTutorialThenHome() throws Exception {
        api = TestSupport.startApi();
        // signUp leaves the new user signed in, and the next launch finds that session.
        TestSupport.signUp("Ana Lima", "ana", "secret1");

        Intent first = nextStarted(open(null));
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("ana", Application.getInstance().getLoggedUser().getPerson().username);

        // A second launch with the same session skips the tutorial, so the tutorial shows only on
        // the first run.
        Intent second = nextStarted(open(null));
        assertEquals(HomeActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void theTutorialLeadsOnToHome() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        // startApp gives the launch intent; with a fresh session that intent opens the tutorial.
        TutorialActivity tutorial = TestSupport.launch(TestSupport.startApp());

        tutorial.findViewById(R.id.btn_tutorial_start).performClick();

        Intent home = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void backFromAFormReturnsToTheLoginForms() throws Exception {
        api = TestSupport.startApi();
        final LoginActivity activity = open(null);
        waitUntil(() -> showsLoginForms(activity));

        // The forgot-password form replaces the top fragment and removes the bottom one, which the
        // assertion below checks with isAdded.
        activity.findViewById(R.id.btn_password_forgotten).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof ForgotPasswordFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_password_forgotten).getVisibility());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.bottom_container).isAdded());

        // Back restores both forms and hides itself again.
        activity.findViewById(R.id.btn_back).performClick();

        waitUntil(() -> showsLoginForms(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_password_forgotten).getVisibility());
    }

    @Test
    public void theDrawersLogoutEndsTheSessionAndTheLoginFormShows() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        HomeActivity home = TestSupport.home();

        // drawer() picks the menu item and answers the intent it started.
        Intent next = TestSupport.drawer(home, R.id.item_nav_logout);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // After logout the server answers 204 to the signed-in user request, meaning that no
        // session is left.
        assertEquals(204, Application.getInstance().getService().logged().execute().code());
        // Opening the intent that logout produced must stop on the forms, because nothing is left
        // to forward.
        final LoginActivity login = open(next);
        waitUntil(() -> showsLoginForms(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
