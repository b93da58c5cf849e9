/*
 * Tests the social login buttons of the login activity against a local API server that starts with
 * no accounts. Each button leads to an API login that creates a new person; assertLoggedInThrough
 * waits for CompleteRegistrationFragment in the top container and then checks the result on the
 * server and in the app. The sign-in that goes through an activity result is answered through the
 * activity shadow, once with success and once with a cancel.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Activity;
import android.content.Intent;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in through Facebook, Twitter and Google (their sign-in stand-ins) and then the API.
 * A first social login makes a person without a username, who is asked to complete registration.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginFragmentTest {
    private LynxApiServer api;
    private ActivityController<LoginActivity> screen;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        screen = TestSupport.openLogin();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        screen.pause();
        TestSupport.stopApi(api);
    }

    /**
     * Checks that the server's session person has no username yet, that the suggested username
     * begins with the given type name and an underscore, and that the app's logged user has the
     * same id.
     */
    private void assertLoggedInThrough(String type) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof CompleteRegistrationFragment);
        Person me = Application.getInstance().getService().logged().execute().body();
        assertNull(me.username);
        // The suggestion is the assertion's message, so a failure prints it.
        assertTrue(me.suggestedUsername, me.suggestedUsername.startsWith(type + "_"));
        assertEquals(me.id, Application.getInstance().getLoggedUser().getPerson().id);
    }

    @Test
    public void facebookLoginAsksTheNewPersonToCompleteRegistration() throws Exception {
        activity.findViewById(R.id.btn_login_facebook).performClick();

        assertLoggedInThrough("facebook");
    }

    @Test
    public void twitterLoginAsksTheNewPersonToCompleteRegistration() throws Exception {
        activity.findViewById(R.id.btn_login_twitter).performClick();

        assertLoggedInThrough("twitter");
    }

    @Test
    public void googleLoginReadsTheSignInResultAndAsksToCompleteRegistration() throws Exception {
        activity.findViewById(R.id.btn_login_google).performClick();
        // This button starts a sign-in activity for result instead of logging in directly.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();

        // Answers the sign-in with RESULT_OK, passing the request intent back as the result data.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);

        assertLoggedInThrough("google");
    }

    @Test
    public void aFailedGoogleSignInSaysSoAndLogsNobodyIn() throws Exception {
        activity.findViewById(R.id.btn_login_google).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A canceled result with no data must show the sign-in failure toast, leave the server
        // with no session, and keep SocialLoginFragment in the top container.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        waitUntil(() -> activity.getString(R.string.google_account_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(204, Application.getInstance().getService().logged().execute().code());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof SocialLoginFragment);
    }
}
