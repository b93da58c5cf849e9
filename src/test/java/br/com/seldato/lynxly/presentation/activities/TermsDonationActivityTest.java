/*
 * Robolectric tests of the donation terms screen, run against a local API server that is started
 * before each test and stopped after it. setUp signs up a user, opens the profile from the home
 * drawer, taps its donation button and launches the terms screen from the intent the profile
 * started. A single button, btn_termos, moves the screen through its steps: accept the terms, send
 * the PayPal email, then send the benefits text. person() reads the user back from the server, so
 * each check is made against stored data rather than the screen.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsDonationActivityTest {

    private LynxApiServer api;
    /**
     * Server id of the signed-up user, which person() uses to fetch that user's stored record.
     */
    private long id;
    private TermsDonationActivity terms;
    private Button button;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana", "ana", "secret1");
        id = Application.getInstance().getService().logged().execute().body().id;
        final ProfileActivity profile = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_profile));
        // The profile loads asynchronously, so the donation button is tapped only once the
        // profile's progress view is GONE.
        waitUntil(() -> profile.findViewById(R.id.progress_profile).getVisibility() == View.GONE);
        profile.findViewById(R.id.btnDonation).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The profile must ask the terms screen to open on its first view, VIEW_COMO_FUNCIONA,
        // passed under the VIEW_IDENTIFY extra.
        assertEquals(TermsDonationActivity.VIEW_COMO_FUNCIONA, intent.getIntExtra(TermsDonationActivity.VIEW_IDENTIFY, 0));
        terms = TestSupport.launch(intent);
        button = terms.findViewById(R.id.btn_termos);
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Makes a new server request on every call, so polling loops see updates as they land.
     */
    private Person person() throws Exception {
        return Application.getInstance().getService().requestById(String.valueOf(id)).execute().body();
    }

    /**
     * The first tap accepts the terms; the PayPal field turning VISIBLE shows the screen has
     * reached the next step.
     */
    private void acceptTerms() throws Exception {
        button.performClick();
        waitUntil(() -> terms.findViewById(R.id.edt_paypal).getVisibility() == View.VISIBLE);
    }

    @Test
    public void acceptingTheTermsAndSettingPaypalLeadsToTheDonations() throws Exception {
        acceptTerms();
        assertTrue(person().term);

        ((EditText) terms.findViewById(R.id.edt_paypal)).setText("ana@pay.example");
        // The same button now sends the email, and the tap after it sends the benefits text.
        button.performClick();
        ((EditText) terms.findViewById(R.id.edt_beneficios)).setText("A shout-out on my live");
        button.performClick();
        // The benefits text is sent last, so once it is stored the earlier email must already be
        // stored too.
        waitUntil(() -> "A shout-out on my live".equals(person().textBenDonation));
        assertEquals("ana@pay.example", person().emailPaypal);

        // Tapping the title of the achievement dialog closes the terms screen and opens
        // DonationActivity.
        DialogFragment conquest = (DialogFragment) terms.getSupportFragmentManager().findFragmentByTag("conquestDialog");
        conquest.getDialog().findViewById(R.id.lbl_title).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(DonationActivity.class.getName(),
                shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyPaypalEmailIsRefused() throws Exception {
        acceptTerms();
        // Tapped with the PayPal field still empty.
        button.performClick();

        waitUntil(() -> terms.getString(R.string.empty_email).equals(ShadowToast.getTextOfLatestToast()));
        // The synchronize label shows the screen stayed on the PayPal step, and the server has no
        // email stored.
        assertEquals(terms.getString(R.string.synchronize), button.getText().toString());
        assertNull(person().emailPaypal);
    }

    @Test
    public void withoutAnAnswerTheTermsStepStays() throws Exception {
        // With the server stopped, the very first tap, the acceptance, cannot get an answer.
        TestSupport.stopApi(api);
        button.performClick();

        waitUntil(() -> terms.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // The button keeps its acceptance label and the PayPal field stays hidden, so the step did
        // not advance.
        assertEquals(terms.getString(R.string.accept_terms_donatios), button.getText().toString());
        assertEquals(View.GONE, terms.findViewById(R.id.edt_paypal).getVisibility());
    }

    @Test
    public void backLeavesAtOnceFromTheFirstStep() throws Exception {
        // On the first step, back closes the screen straight away.
        terms.onBackPressed();

        assertTrue(terms.isFinishing());
    }
}
