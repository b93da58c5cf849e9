/*
 * Tests the account-creation form reached from the login activity's register button, against a
 * local API server with no accounts. Setup opens login, taps register in the bottom container and
 * waits until the top container holds NewAccountFragment. register fills all five fields, taps
 * register, runs the main looper and returns the latest toast, so local checks can be asserted one
 * per call. Other tests cover a successful registration, an email the server rejects, the terms
 * and policy links, and a failure that arrives after the person has left the form.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;
import br.com.seldato.lynxly.presentation.activities.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating an account from the launcher screen's "create account" button.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAccountFragmentTest {
    private LynxApiServer api;
    private ActivityController<LoginActivity> screen;
    private View form;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        screen = TestSupport.openLogin();
        final LoginActivity activity = screen.get();
        activity.getSupportFragmentManager().findFragmentById(R.id.bottom_container).getView()
                .findViewById(R.id.btn_register).performClick();
        // The fragment swap is not immediate, so the form view can be read only once
        // NewAccountFragment is in the top container.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof NewAccountFragment);
        form = activity.getSupportFragmentManager().findFragmentById(R.id.top_container).getView();
    }

    @After
    public void tearDown() {
        screen.pause();
        TestSupport.stopApi(api);
    }

    /**
     * Returns the latest toast right after the main looper runs; that holds local check messages,
     * while a server answer may arrive later and is polled for by the callers.
     */
    private String register(String name, String email, String username, String password, String confirmation) {
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_username)).setText(username);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        ((EditText) form.findViewById(R.id.input_confirm_password)).setText(confirmation);
        form.findViewById(R.id.btn_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewAccountIsCreatedAndTheAppGoesOn() throws Exception {
        register("Ana Lima", "ana@example.com", "ana_l", "secret1", "secret1");

        // Success moves on to TutorialActivity, and the server's session person carries the
        // entered username, name and email.
        Intent next = TestSupport.nextStarted(screen.get());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        Person me = Application.getInstance().getService().logged().execute().body();
        assertEquals("ana_l", me.username);
        assertEquals("Ana Lima", me.name);
        assertEquals("ana@example.com", me.email);
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() throws Exception {
        // Signing up and logging out first leaves an account with this email and no session, so
        // the form's request is the one rejected.
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().logout().execute();

        register("Ana Souza", "ana@example.com", "ana_s", "secret2", "secret2");

        // The server's message is shown as is, so it is matched literally.
        waitUntil(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> form.findViewById(R.id.btn_register).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // No activity is started, and a 204 from logged shows no session was opened by the
        // rejected registration.
        assertEquals(204, Application.getInstance().getService().logged().execute().code());
    }

    @Test
    public void theFormsChecksShowTheirMessagesInFieldOrder() throws Exception {
        // Each call fixes one more field than the one before, so every message is the first
        // failing check and the order is name, email, username, password, confirmation; the empty
        // password in the early calls never shows because an earlier field fails first.
        assertEquals(Application.getInstance().getString(R.string.empty_name),
                register("", "ana", "a", "", "x"));
        assertEquals(Application.getInstance().getString(R.string.invalid_email),
                register("Ana Lima", "ana", "a", "", "x"));
        assertEquals(Application.getInstance().getString(R.string.empty_username),
                register("Ana Lima", "ana@example.com", "a", "", "x"));
        assertEquals(Application.getInstance().getString(R.string.invalid_username),
                register("Ana Lima", "ana@example.com", "_ana", "", "x"));
        assertEquals(Application.getInstance().getString(R.string.empty_password),
                register("Ana Lima", "ana@example.com", "ana_l", "", "x"));
        // Every field is filled here, so only the mismatch between secret1 and secret2 is left to
        // fail.
        assertEquals(Application.getInstance().getString(R.string.unmatched_password),
                register("Ana Lima", "ana@example.com", "ana_l", "secret1", "secret2"));

        // None of the six attempts opened a session on the server.
        assertEquals(204, Application.getInstance().getService().logged().execute().code());
    }

    @Test
    public void theTermsAndPolicyLinksOpenTheirPagesInADialog() throws Exception {
        // Finds the clickable span covering the first character of the localised terms word inside
        // the label and fires it as a tap would; the dialog must load the web path plus terms, and
        // the same steps with the policy word must load the web path plus policy.
        TextView terms = form.findViewById(R.id.lbl_terms);
        Spanned text = (Spanned) terms.getText();
        String label = text.toString();
        String base = Application.getInstance().getString(R.string.web_path);

        int at = label.indexOf(Application.getInstance().getString(R.string.terms));
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(terms);
        assertEquals(base + "terms", shownPage());

        at = label.indexOf(Application.getInstance().getString(R.string.policy));
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(terms);
        assertEquals(base + "policy", shownPage());
    }

    /**
     * Reads the newest alert dialog, takes its view as a WebView and returns the last address that
     * view loaded.
     */
    private static String shownPage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl();
    }

    @Test
    public void leavingBeforeTheRegistrationFailsShowsTheErrorWithoutACrash() throws Exception {
        TestSupport.stopApi(api);
        // a slow network: the request goes out only after the person has left the form
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Tasks on SERIAL_EXECUTOR run one at a time in order, so anything queued after this task
        // waits until the latch is released or 30 seconds pass.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> slowNetwork.await(30, TimeUnit.SECONDS)));
        ((EditText) form.findViewById(R.id.input_name)).setText("Ana Lima");
        ((EditText) form.findViewById(R.id.input_email)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.input_username)).setText("ana_l");
        ((EditText) form.findViewById(R.id.input_password)).setText("secret1");
        ((EditText) form.findViewById(R.id.input_confirm_password)).setText("secret1");
        form.findViewById(R.id.btn_register).performClick();
        // Back is pressed right after the tap, and idling the looper for a second lets that leave
        // settle before the latch releases the blocked queue.
        screen.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        slowNetwork.countDown();

        // The request then fails against the stopped server, and the connection-error toast must
        // still appear with the form gone.
        waitUntil(() -> Application.getInstance().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
