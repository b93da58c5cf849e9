/*
 * Robolectric tests of ReportDialog opened from ViewerActivity, run against a local API server.
 * setUp creates a live broadcast for another account, signs up a viewer and opens the viewer
 * screen on it. openReport taps the live options button, advances the main looper, taps report and
 * returns the AlertDialog tagged "reportDialog". Each test chooses the first reason, then checks
 * the server's report flag and the report button's selected state, with the server running and
 * then with it stopped.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.os.Looper;
import android.support.v7.app.AlertDialog;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {

    private LynxApiServer api;
    /**
     * The reported broadcast, whose id is used to read its report flag back from the server.
     */
    private BroadcastModel live;
    private ViewerActivity viewer;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        TestSupport.signUp("Ana", "ana", "secret1");
        viewer = TestSupport.watch(TestSupport.home());
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    private AlertDialog openReport() throws Exception {
        viewer.findViewById(R.id.btn_config_live).performClick();
        // 400 ms of simulated time lets work queued by the options tap run before btn_report is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        viewer.findViewById(R.id.btn_report).performClick();
        waitUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("reportDialog") != null);
        return (AlertDialog) ((ReportDialog) viewer.getSupportFragmentManager().findFragmentByTag("reportDialog")).getDialog();
    }

    @Test
    public void aReportReachesTheServerAndMarksTheReportButton() throws Exception {
        final AlertDialog dialog = openReport();

        // Choosing position 0 picks the first reason in the list; no row view is needed to fire
        // the click.
        dialog.getListView().performItemClick(null, 0, 0);

        waitUntil(() -> !dialog.isShowing());
        // The report must be stored on the server, shown by its denuncia flag.
        assertTrue(Application.getInstance().getService().streamsValidation(live.getIdString()).execute().body().get(0).denuncia);
        assertTrue(viewer.findViewById(R.id.btn_report).isSelected());
    }

    @Test
    public void whenTheReportCannotBeSentTheDialogStaysOpenWithAConnectionError() throws Exception {
        final AlertDialog dialog = openReport();
        // The server is stopped after the dialog is open, so only the sending fails.
        TestSupport.stopApi(api);

        dialog.getListView().performItemClick(null, 0, 0);

        waitUntil(() -> viewer.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the dialog stays open for another try and the report button is not marked.
        assertTrue(dialog.isShowing());
        assertFalse(viewer.findViewById(R.id.btn_report).isSelected());
    }
}
