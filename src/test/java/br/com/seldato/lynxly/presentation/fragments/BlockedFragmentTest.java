/*
 * Robolectric tests check the blocked-people page in settings against a local API server. setUp
 * signs up three accounts and blocks the first two while the last is logged in. It then opens
 * settings from home's drawer, moves the pager to page 2 and waits for both blocked rows.
 * tapAndAnswer taps a row, answers its confirmation and returns the question, and the tests
 * compare the list with what getListblocked reports on the server.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlockedFragmentTest {

    private LynxApiServer api;
    private String ana;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        String bob = signUp("Bob", "bob");
        String cid = signUp("Cid", "cid");
        ana = signUp("Ana", "ana");
        // Both blocks are made by the account signed up last, whose id is kept in ana.
        Application.getInstance().getService().blockeUser(bob).execute();
        Application.getInstance().getService().blockeUser(cid).execute();

        SettingActivity settings = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_settings));
        ((ViewPager) settings.findViewById(R.id.pager_doctor_profile)).setCurrentItem(2);
        // The pager creates its pages lazily, so the blocked page is polled until its view exists.
        waitUntil(() -> blockedPage(settings) != null);
        list = blockedPage(settings).getView().findViewById(R.id.recycler_view);
        // Both blocked accounts must be shown before a test starts.
        waitUntil(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Returns the logged-in account's id right after signing up, which is the new account.
     */
    private static String signUp(String name, String login) throws Exception {
        TestSupport.signUp(name, login, "secret1");
        return String.valueOf(Application.getInstance().getService().logged().execute().body().id);
    }

    /**
     * Returns the first BlockedFragment that has a view, or null while none does.
     */
    private static Fragment blockedPage(SettingActivity settings) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof BlockedFragment && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Row names read as "@" plus the username, as the assertions show.
     */
    private String rowName(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_name)).getText().toString();
    }

    /** Taps the row, answers the confirmation with the button and answers what it asked. */
    private String tapAndAnswer(int position, int button) {
        // The confirmation is the latest dialog shown after the tap.
        list.getChildAt(position).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is captured before answering, so callers can check which person it asks
        // about.
        String question = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        return question;
    }

    private List<Person> blockedOnServer() throws Exception {
        return Application.getInstance().getService().getListblocked(ana).execute().body();
    }

    @Test
    public void unblockingARowRemovesItHereAndOnTheServer() throws Exception {
        assertEquals("@bob", rowName(0));
        assertEquals("@cid", rowName(1));

        // Unblocking row 0 asks about bob.
        assertTrue(tapAndAnswer(0, DialogInterface.BUTTON_POSITIVE).endsWith("@bob"));

        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("@cid", rowName(0));
        // The server then lists only cid.
        assertEquals(1, blockedOnServer().size());
        assertEquals("cid", blockedOnServer().get(0).username);
    }

    @Test
    public void cancellingKeepsTheRowAndTheLaterRowUnblocksItsOwnPerson() throws Exception {
        // The negative button leaves both blocks on the server.
        tapAndAnswer(0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, blockedOnServer().size());

        tapAndAnswer(0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list.getChildCount() == 1);
        // After the first row is removed, the row now at position 0 must ask about cid, not about
        // the person who used to sit there.
        assertTrue(tapAndAnswer(0, DialogInterface.BUTTON_POSITIVE).endsWith("@cid"));

        waitUntil(() -> list.getChildCount() == 0);
        // Both unblocks reached the server.
        assertTrue(blockedOnServer().isEmpty());
    }
}
