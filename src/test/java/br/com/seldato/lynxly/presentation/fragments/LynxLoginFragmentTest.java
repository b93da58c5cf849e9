/*
 * Tests the email-and-password form in the login activity's bottom container against a local API
 * server. Setup registers a person, logs out, opens login and keeps the form's view. logIn fills
 * both fields and taps the button, and toast runs the main looper before reading the latest toast
 * so local check messages are present. Tests cover the three local checks, a password the server
 * rejects, and a login that saves the person locally and sends the device token to the server.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.dao.impl.PersonDaoImpl;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;
import br.com.seldato.lynxly.presentation.activities.TutorialActivity;

import com.google.firebase.iid.FirebaseInstanceId;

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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in with email and password from the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LynxLoginFragmentTest {
    private LynxApiServer api;
    private ActivityController<LoginActivity> screen;
    private View form;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().logout().execute();
        screen = TestSupport.openLogin();
        form = screen.get().getSupportFragmentManager().findFragmentById(R.id.bottom_container).getView();
    }

    @After
    public void tearDown() {
        screen.pause();
        TestSupport.stopApi(api);
    }

    private void logIn(String email, String password) {
        ((EditText) form.findViewById(R.id.input_login)).setText(email);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        form.findViewById(R.id.btn_login).performClick();
    }

    private static String toast() {
        // Runs the tasks queued on the main looper so a toast raised by the click is shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFormsChecksStopTheLoginWithTheirMessages() throws Exception {
        logIn("", "secret1");
        // Each attempt fails a different check: an empty email, an email with no dot after the at
        // sign, then an empty password with a valid email.
        assertEquals(Application.getInstance().getString(R.string.empty_email), toast());
        logIn("ana@example", "secret1");
        assertEquals(Application.getInstance().getString(R.string.invalid_email), toast());
        logIn("ana@example.com", "");
        assertEquals(Application.getInstance().getString(R.string.empty_password), toast());

        // After the rejected attempts the login button is still shown, and a 204 from logged means
        // the server holds no session.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_login).getVisibility());
        assertEquals(204, Application.getInstance().getService().logged().execute().code());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheForm() throws Exception {
        logIn("ana@example.com", "wrong");

        // The message is the server's own text, not a resource string, so it is matched literally.
        waitUntil(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        // The button returns only after the failed answer is handled, so it is polled rather than
        // asserted.
        waitUntil(() -> form.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.load_icon).getVisibility());
        // No activity is started and no logged user is stored after the rejection.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertNull(Application.getInstance().getLoggedUser());
    }

    @Test
    public void theRightPasswordLogsInAndGoesOn() throws Exception {
        logIn("ana@example.com", "secret1");

        // A correct login moves on to TutorialActivity.
        Intent next = TestSupport.nextStarted(screen.get());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        long id = Application.getInstance().getLoggedUser().getPerson().id;
        // The logged user's id is looked up through PersonDaoImpl, which shows the person was
        // saved locally under that id.
        assertEquals("ana", new PersonDaoImpl().findPersonById(String.valueOf(id)).username);
        // The token is read on the test side and compared inside the poll, since it may reach the
        // server only after login has finished.
        final String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> {
            Person me = Application.getInstance().getService().logged().execute().body();
            return "ana".equals(me.username) && token.equals(me.codigoAparelho);
        });
    }
}
