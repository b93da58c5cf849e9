/*
 * Robolectric tests of the donation screen, each run against an API server that setUp starts and
 * tearDown stops. Every test signs up accounts through TestSupport, and the app's session always
 * belongs to the last account signed up or logged in. It turns donations on for the accounts that
 * need it, then records a donation with a raw form post that reuses the stored session cookie. The
 * screen is reached from the profile's donation button, and its received and made pages are found
 * by fragment class. Assertions read counts, balance text and first-row names, then check
 * redeeming, the toast it shows and the data kept after a recreate.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.fragments.RealizeFragment;
import br.com.seldato.lynxly.presentation.fragments.ReceivedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {

    /**
     * Assigned by each setUp call, so every test talks to the server started just for it.
     */
    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Returns the id the service reports as logged in right after sign-up, so it depends on
     * sign-up leaving the new account's session active. Call order therefore decides who is signed
     * in. The shared password is the one the first test passes to loginLynx.
     */
    private static long signUp(String name, String login) throws Exception {
        TestSupport.signUp(name, login, "secret1");
        return Application.getInstance().getService().logged().execute().body().id;
    }

    /** Stands for the payment page: the signed-in account gives valor to the person. */
    private static void donate(long to, String valor) throws Exception {
        // The endpoint is the configured API base string with "doacoes" appended directly, with
        // nothing inserted between them.
        HttpURLConnection c = (HttpURLConnection) new URL(Application.getInstance().getString(R.string.lynxly_api_url) + "doacoes").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Sends only the text before the first semicolon of the stored cookie, which is its
        // name=value pair without attributes.
        c.setRequestProperty("Cookie", Application.getInstance().sp.getString("sessionCookie", "").split(";")[0]);
        try (OutputStream out = c.getOutputStream()) {
            // Values are not URL-encoded, so valor must be a plain number. For example, to=7 and
            // valor "5" give the body usuario_id=7&valor=5.
            out.write(("usuario_id=" + to + "&valor=" + valor).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request, and any status but 200 fails the test here
        // rather than later on the screen.
        assertEquals(200, c.getResponseCode());
    }

    /** Opens the own profile from home, taps the donation button and shows the screen it starts. */
    private static DonationActivity donations() throws Exception {
        // The drawer's profile item on the home screen starts the profile screen, which is
        // launched here for the signed-in account.
        final ProfileActivity profile = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_profile));
        // Waits for the progress view to hide, so the donation button is clicked on a loaded
        // profile.
        waitUntil(() -> profile.findViewById(R.id.progress_profile).getVisibility() == View.GONE);
        profile.findViewById(R.id.btnDonation).performClick();
        DonationActivity donations = TestSupport.launch(shadowOf(profile).getNextStartedActivity());
        // Two attached fragments match the two classes that page() looks up, so neither lookup
        // runs before its page exists.
        waitUntil(() -> donations.getSupportFragmentManager().getFragments().size() == 2);
        return donations;
    }

    /**
     * Returns the view of the first attached fragment that is an instance of type, and fails the
     * test with the class name when none matches.
     */
    private static View page(DonationActivity donations, Class<?> type) {
        for (Fragment f : donations.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String firstRowName(View page) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Reads only child 0. getChildAt returns null on an empty list, so callers must wait for a
        // row first, as the recreate test does.
        return ((TextView) list.getChildAt(0).findViewById(R.id.txt_user_donation)).getText().toString();
    }

    @Test
    public void receivedDonationsAreShownAndRedeemed() throws Exception {
        // The recipient turns donations on, then the donor signs up and takes the session to
        // donate 5. Logging the recipient back in makes the screen show the received side.
        long ana = signUp("Ana", "ana");
        Application.getInstance().getService().updateDonationData(String.valueOf(ana), true, "ana@pay.example", null).execute();
        signUp("Bob", "bob");
        donate(ana, "5");
        Application.getInstance().getService().loginLynx("ana", "secret1").execute();

        View received = page(donations(), ReceivedFragment.class);
        assertEquals("1", ((TextView) received.findViewById(R.id.txt_count_donation)).getText().toString());
        // The single donation of 5 appears as a count of "1" and a balance of "$ 5.0", the amount
        // printed as a decimal after a dollar sign and a space.
        assertEquals("$ 5.0", ((TextView) received.findViewById(R.id.txt_balance_donation)).getText().toString());
        assertEquals("@bob", firstRowName(received));

        // After redeeming, the test waits for any toast and then checks its text and that the
        // server balance is exactly 0 (delta 0).
        received.findViewById(R.id.btn_resgate).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Application.getInstance().getString(R.string.success_donation), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Application.getInstance().getService().getDonation().execute().body().balance, 0);
    }

    /**
     * The donor stays signed in here, so the made page lists the recipient while the donor's own
     * received balance holds nothing.
     */
    @Test
    public void theDonorSeesTheDonationMadeAndHasNothingToRedeem() throws Exception {
        long ana = signUp("Ana", "ana");
        Application.getInstance().getService().updateDonationData(String.valueOf(ana), true, "ana@pay.example", null).execute();
        long bob = signUp("Bob", "bob");
        Application.getInstance().getService().updateDonationData(String.valueOf(bob), true, null, null).execute();
        donate(ana, "5");

        DonationActivity donations = donations();
        assertEquals("@ana", firstRowName(page(donations, RealizeFragment.class)));

        page(donations, ReceivedFragment.class).findViewById(R.id.btn_resgate).performClick();
        // The toast is compared with a literal English sentence, not a resource, so the check
        // depends on the default-language text.
        waitUntil(() -> "There is nothing to redeem.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDonationsStayWhenTheScreenIsTurned() throws Exception {
        long ana = signUp("Ana", "ana");
        Application.getInstance().getService().updateDonationData(String.valueOf(ana), true, "ana@pay.example", null).execute();
        long bob = signUp("Bob", "bob");
        Application.getInstance().getService().updateDonationData(String.valueOf(bob), true, null, null).execute();
        donate(ana, "5");

        // Builds a fresh activity from the intent of the one reached through the profile. recreate
        // then replaces it, and turned.get() returns the new instance.
        ActivityController<DonationActivity> turned = Robolectric.buildActivity(DonationActivity.class, donations().getIntent()).setup();
        turned.recreate();

        View made = page(turned.get(), RealizeFragment.class);
        // Waits for rows to be laid out after the recreate, because firstRowName reads child 0.
        waitUntil(() -> ((RecyclerView) made.findViewById(R.id.recycler_view)).getChildCount() > 0);
        assertEquals("@ana", firstRowName(made));
    }
}
