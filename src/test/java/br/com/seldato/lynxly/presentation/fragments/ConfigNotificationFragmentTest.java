/*
 * Tests that the notification settings switches show and write the per-user settings kept by the
 * local API server. Setup starts the server, signs a person up and turns the second setting off
 * through the service. It then opens settings from the home drawer and picks the
 * ConfigNotificationFragment out of the activity's fragments. Each test taps a switch, then either
 * polls the server for the new value or stops the server first to check how the screen handles a
 * failed request.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.support.v4.app.Fragment;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigNotificationFragmentTest {

    private LynxApiServer api;
    private ConfigNotificationFragment notifications;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana", "ana", "secret1");
        // new followers: off on the server
        Application.getInstance().getService().notifications(2).execute();
        SettingActivity settings = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_settings));
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigNotificationFragment) {
                notifications = (ConfigNotificationFragment) f;
            }
        }
        // Switch 1 reads checked only once the fragment has applied the list it fetched, so this
        // wait orders the tests after the load; switch 2 must then show the off value set above.
        waitUntil(() -> notifications.switchCompatConfig1.isChecked());
        assertFalse(notifications.switchCompatConfig2.isChecked());
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Fetches the whole notification list on each call and returns the setting at the given
     * position; tests pair position 0 with switch 1 and position 1 with switch 2. It throws if the
     * request fails, which waitUntil keeps polling through.
     */
    private boolean onServer(int index) throws Exception {
        return Application.getInstance().getService().listNotifications().execute().body().get(index).config;
    }

    @Test
    public void aTapChangesTheSettingOnTheServer() throws Exception {
        // The switch flips at once on the tap, before any answer, so the local state is asserted
        // first and the server value is polled after.
        notifications.switchCompatConfig1.performClick();
        assertFalse(notifications.switchCompatConfig1.isChecked());
        waitUntil(() -> !onServer(0));

        notifications.switchCompatConfig2.performClick();
        assertTrue(notifications.switchCompatConfig2.isChecked());
        waitUntil(() -> onServer(1));
    }

    @Test
    public void withoutAnAnswerTheSwitchKeepsTheTap() throws Exception {
        // With the server stopped, the tapped state stays on screen instead of being reverted, and
        // the failure shows only as the connection-error toast.
        TestSupport.stopApi(api);
        notifications.switchCompatConfig1.performClick();

        assertFalse(notifications.switchCompatConfig1.isChecked());
        waitUntil(() -> Application.getInstance().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTapAfterTheListFailedToLoadChangesNothing() throws Exception {
        TestSupport.stopApi(api);
        // A fresh settings activity built while the server is down, so the initial list load
        // itself fails and shows the connection-error toast before any tap.
        SettingActivity offline = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitUntil(() -> Application.getInstance().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        for (Fragment f : offline.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigNotificationFragment) {
                ((ConfigNotificationFragment) f).switchCompatConfig1.performClick();
            }
        }

        // The tap on a switch whose list never loaded must neither finish nor crash the activity.
        assertFalse(offline.isFinishing());
    }
}
