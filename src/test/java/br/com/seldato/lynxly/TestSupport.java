package br.com.seldato.lynxly;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import lynxapi.LynxApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that run the app from its start against the API stand-in.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the API stand-in at the app's lynxly_api_url; stop it after the test.
     */
    public static LynxApiServer startApi() {
        return LynxApiServer.start(Application.getInstance().getString(R.string.lynxly_api_url));
    }

    /**
     * Creates an account through the app's own API client, so the app holds its session.
     */
    public static void signUp(String name, String login, String password) throws Exception {
        Application.getInstance().getService().createLynxAccount(name, login + "@example.com", login, password).execute();
    }

    /**
     * Launches the app at its launcher screen and waits until it has started the next screen
     * (the session is reopened); returns that screen's intent.
     */
    public static Intent startApp() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Creates and shows the activity an intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }
}
