/*
 * Drives the forgot-password form of the login activity against a local API server. Setup
 * registers a person, logs out, opens login, taps the forgot-password button and keeps the view of
 * the fragment that appears in the top container. send fills the email field and taps send, and
 * feedback reads the line shown under the form. Server answers are awaited by polling, while the
 * local email checks are read from the latest toast after the main looper runs.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recovering a password from the launcher screen's "forgot your password" button.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {
    private LynxApiServer api;
    private ActivityController<LoginActivity> screen;
    private View form;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().logout().execute();
        screen = TestSupport.openLogin();
        final LoginActivity activity = screen.get();
        activity.findViewById(R.id.btn_password_forgotten).performClick();
        // The fragment swap is not immediate, so the form view can be read only once the top
        // container holds ForgotPasswordFragment.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof ForgotPasswordFragment);
        form = activity.getSupportFragmentManager().findFragmentById(R.id.top_container).getView();
    }

    @After
    public void tearDown() {
        screen.pause();
        TestSupport.stopApi(api);
    }

    private void send(String email) {
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        form.findViewById(R.id.btn_send).performClick();
    }

    private String feedback() {
        // Returns the feedback line's text, which is empty until a server answer sets it.
        return ((TextView) form.findViewById(R.id.txt_forgot_feedback)).getText().toString();
    }

    @Test
    public void aKnownEmailGetsTheSentLine() throws Exception {
        send("ana@example.com");

        String sent = Application.getInstance().getString(R.string.email_sent_access_your_account_to_confirm);
        // The resource string is read once outside the lambda and compared on every poll until the
        // success line appears.
        waitUntil(() -> sent.equals(feedback()));
        // A successful send clears the email input and brings the send button back.
        assertEquals("", ((EditText) form.findViewById(R.id.input_email)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void anUnknownEmailGetsTheErrorLineAndKeepsTheEmail() throws Exception {
        send("bruno@example.com");

        String error = Application.getInstance().getString(R.string.error);
        waitUntil(() -> error.equals(feedback()));
        // On an unknown email the typed address is kept so it can be corrected and sent again.
        assertEquals("bruno@example.com", ((EditText) form.findViewById(R.id.input_email)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void theChecksStopAnEmptyOrMalformedEmail() throws Exception {
        send("");
        // Idling runs the work the click posted to the main looper, so the check's toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Application.getInstance().getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
        send("ana.example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Application.getInstance().getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

        // The feedback line stays empty, so neither bad input produced a server answer, and the
        // send button stays usable.
        assertEquals("", feedback());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_send).getVisibility());
    }
}
