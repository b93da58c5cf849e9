/*
 * Checks the sponsor flow on another person's profile. One person is signed up with donation data,
 * then a second person signs up and keeps the session. The app is launched as a notification would
 * launch it, with a person_id extra; the launcher forwards to home, and home opens that profile.
 * With donation terms set, the donate button shows the benefit text, and the sync button opens a
 * PayPal WebView whose URL carries the profile's id and the current access token. Without terms,
 * only a toast appears.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaypalActivityTest {

    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /** Signs up Ana (with the given donation data) and then Bob, who stays signed in; answers Ana's id. */
    private static long anaThenBob(boolean term, String benefits) throws Exception {
        // The first person's donation data is written while the first person is still signed in.
        TestSupport.signUp("Ana", "ana", "secret1");
        long ana = Application.getInstance().getService().logged().execute().body().id;
        Application.getInstance().getService().updateDonationData(String.valueOf(ana), term, "ana@pay.example", benefits).execute();
        // Signing up the second person switches the session, so the profile opened later belongs
        // to someone else.
        TestSupport.signUp("Bob", "bob", "secret1");
        Application.getInstance().getService().sendListIdsInterest("1,").execute();
        return ana;
    }

    /** Starts the app as a notification about the person does, and shows the profile it opens. */
    private static ProfileActivity profileFromNotification(long personId) throws Exception {
        Intent notification = new Intent(Application.getInstance(), LoginActivity.class).putExtra("person_id", String.valueOf(personId));
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, notification).setup().get();
        // An array gives the lambda a slot it can write to, since a captured local variable must
        // be effectively final.
        final Intent[] next = new Intent[1];
        // Polls until the launcher has started its next screen.
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        HomeActivity home = TestSupport.launch(next[0]);
        // Lets the main looper's clock run one second before reading which screen home started for
        // the profile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ProfileActivity profile = TestSupport.launch(shadowOf(home).getNextStartedActivity());
        // The profile has loaded once its progress view is gone.
        waitUntil(() -> profile.findViewById(R.id.progress_profile).getVisibility() == View.GONE);
        return profile;
    }

    @Test
    public void aSponsorOpensThePaymentPageForTheProfileShown() throws Exception {
        // Donation terms are on and carry a benefit text, which the donate button reveals.
        long ana = anaThenBob(true, "A shout-out on my live");
        ProfileActivity profile = profileFromNotification(ana);

        profile.findViewById(R.id.btnDonation).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linear_layout_inf_beneficio).getVisibility());
        assertEquals("A shout-out on my live", ((TextView) profile.findViewById(R.id.txt_beneficio)).getText().toString());

        profile.findViewById(R.id.btn_synchronize).performClick();
        PaypalActivity paypal = TestSupport.launch(shadowOf(profile).getNextStartedActivity());
        String url = shadowOf((WebView) paypal.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL pairs the profile's owner id with the signed-in person's access token; for
        // example, with owner id 1 it ends in ?user_id=1&token= followed by that token.
        assertTrue(url, url.endsWith("?user_id=" + ana + "&token=" + Application.getInstance().getAccess().accessToken));
    }

    @Test
    public void aProfileWithoutDonationTermsTakesNoSponsor() throws Exception {
        // Terms are off and there is no benefit text, so the benefit panel stays hidden.
        long ana = anaThenBob(false, null);
        ProfileActivity profile = profileFromNotification(ana);

        profile.findViewById(R.id.btnDonation).performClick();
        // The toast appears after a server answer, so the test waits for it.
        waitUntil(() -> profile.getString(R.string.user_not_have_paypal).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, profile.findViewById(R.id.linear_layout_inf_beneficio).getVisibility());
    }
}
