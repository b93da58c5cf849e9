/*
 * Robolectric tests check the form that completes a registration after the social login button,
 * against a local API server. setUp creates an account, logs out, opens login and taps the button
 * until CompleteRegistrationFragment fills top_container; form is that fragment's view. submit
 * fills the username and email, taps register, runs the main looper and returns the latest toast.
 * Tests cover the saved username and email, the field checks, a username already taken and the
 * back button. tearDown pauses the login controller before stopping the server.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;
import br.com.seldato.lynxly.presentation.activities.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A person without a username (here: a first Facebook login) completes registration.
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteRegistrationFragmentTest {
    private LynxApiServer api;
    /**
     * Kept as a controller so tearDown can pause the screen.
     */
    private ActivityController<LoginActivity> screen;
    private View form;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        // This account owns "ana_lima", which a later test submits as a username already taken.
        TestSupport.signUp("Ana Lima", "ana_lima", "secret1");
        // Logging out means the social login below starts from a signed-out state.
        Application.getInstance().getService().logout().execute();
        screen = TestSupport.openLogin();
        facebookLogin(screen.get());
        form = screen.get().getSupportFragmentManager().findFragmentById(R.id.top_container).getView();
    }

    @After
    public void tearDown() {
        screen.pause();
        TestSupport.stopApi(api);
    }

    private static void facebookLogin(final LoginActivity activity) throws Exception {
        activity.findViewById(R.id.btn_login_facebook).performClick();
        // Polls until top_container holds the completion fragment.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof CompleteRegistrationFragment);
    }

    private String submit(String username, String email) {
        ((EditText) form.findViewById(R.id.input_username)).setText(username);
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        form.findViewById(R.id.btn_register).performClick();
        // Running the main looper lets the register click's posted work show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest toast, which after a blocked submit is that check's message.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theChosenUsernameIsSavedAndTheAppGoesOn() throws Exception {
        // The username field is prefilled with "@" plus the logged person's suggestedUsername.
        assertEquals("@" + Application.getInstance().getLoggedUser().getPerson().suggestedUsername,
                ((EditText) form.findViewById(R.id.input_username)).getText().toString());

        submit("ana_fb", "ana.fb@example.com");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A confirmed registration goes on to the tutorial.
        Intent next = TestSupport.nextStarted(screen.get());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // The server stores the username without the "@".
        assertEquals("ana_fb", Application.getInstance().getService().logged().execute().body().username);

        // the next Facebook login finds the username and goes straight on
        Application.getInstance().getService().logout().execute();
        ActivityController<LoginActivity> again = TestSupport.openLogin();
        // The second login screen is paused in finally, even if the assertion fails.
        try {
            again.get().findViewById(R.id.btn_login_facebook).performClick();
            // With a username saved, the same login goes straight to home.
            assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(again.get()).getComponent().getClassName());
        } finally {
            again.pause();
        }
    }

    @Test
    public void theFormsChecksShowTheirMessagesBeforeAnyConfirmation() throws Exception {
        // Each bad field shows its own message, checked in the order username empty, username
        // invalid, email empty, email invalid.
        assertEquals(Application.getInstance().getString(R.string.empty_username), submit("", "ana.fb@example.com"));
        assertEquals(Application.getInstance().getString(R.string.invalid_username), submit("ab", "ana.fb@example.com"));
        assertEquals(Application.getInstance().getString(R.string.empty_email), submit("ana_fb", ""));
        assertEquals(Application.getInstance().getString(R.string.invalid_email), submit("ana_fb", "ana.fb"));

        // None of these submits reached the confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTakenUsernameKeepsThePersonOnTheForm() throws Exception {
        submit("ana_lima", "ana.fb@example.com");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the server refuses the username, the register button shows again.
        waitUntil(() -> form.findViewById(R.id.btn_register).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // No screen was started and the account still has no username.
        assertNull(Application.getInstance().getService().logged().execute().body().username);
    }

    @Test
    public void backDoesNotLeaveAnUnfinishedRegistration() throws Exception {
        // Back is pressed and the main looper run, so any fragment change would already have
        // happened.
        screen.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof CompleteRegistrationFragment);
        // The completion form also hides its back button.
        assertEquals(View.GONE, screen.get().findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void theTypedEmailIsSavedWithTheUsername() throws Exception {
        submit("ana_fb", "ana.fb@example.com");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.nextStarted(screen.get());
        // The typed email reaches the server along with the username.
        assertEquals("ana.fb@example.com", Application.getInstance().getService().logged().execute().body().email);
    }
}
