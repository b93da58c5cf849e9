/*
 * Robolectric tests, in native graphics mode, of the screen that sets up a broadcast sent from a
 * desktop encoder. openDesktopScreen signs up and walks from home through device choice and the
 * interest grid to that screen. create() presses the create button and checks that the server's
 * first page grew by one, returning its newest entry. The field service shares the app's session,
 * so its calls both verify results and change what the screen can do. Tests cover the displayed
 * and shared RTMP address and stream name, cover uploads before and after creation, broadcasts
 * made with saving off, and a refused creation.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.BroadcastModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.launch;
import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfStreamDesktopTest {

    private LynxApiServer api;
    /**
     * Read from the application singleton when the test instance is built, so logging out through
     * it also signs the screen out.
     */
    private final ApiServices service = Application.getInstance().getService();

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Home's broadcast button, the desktop tile and the first interest lead to the desktop screen.
     */
    private InfStreamDesktop openDesktopScreen() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        HomeActivity home = TestSupport.home();
        // Waits for NavigationActivity's static interest list to fill, because the interest grid
        // opened later relies on it.
        waitUntil(() -> !NavigationActivity.listInterestModelFull.isEmpty());
        home.findViewById(R.id.btn_create_broadcast).performClick();
        ChooseDeviceActivity choose = launch(nextStarted(home));
        choose.findViewById(R.id.relative_layout_desktop).performClick();
        InterestActivity interest = launch(nextStarted(choose));
        ((RecyclerView) interest.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        // The first grid cell, clicked just above, is the interest the desktop screen receives.
        interest.findViewById(R.id.btn_start_broadcast_interest).performClick();
        return launch(nextStarted(interest));
    }

    private BroadcastModel create(InfStreamDesktop desktop) throws Exception {
        // Counts the first page of up to 50 streams, so the check holds only while fewer than 50
        // exist. get(0) is the newest.
        int before = service.getListStreams(1, null, 50).execute().body().size();
        desktop.findViewById(R.id.btn_create_broadcast_desktop).performClick();
        // The load icon hides when the request ends, whether it succeeded or failed.
        waitUntil(() -> desktop.findViewById(R.id.load_icon_inf_stream_desktop).getVisibility() == View.GONE);
        List<BroadcastModel> list = service.getListStreams(1, null, 50).execute().body();
        assertEquals(before + 1, list.size());
        return list.get(0);
    }

    @Test
    public void desktopBroadcastShowsItsRtmpAddressSharesItAndTakesANewCover() throws Exception {
        InfStreamDesktop desktop = openDesktopScreen();
        // The hashtag field is prefilled from the chosen interest, with a trailing space.
        assertEquals("#music ", ((EditText) desktop.findViewById(R.id.edt_stream_hastag)).getText().toString());

        BroadcastModel created = create(desktop);
        // The default name begins with the login, and the tag and interest id 1 come from the
        // first interest picked.
        assertTrue(created.name.startsWith("annlee"));
        assertEquals("music", created.listTags.get(0).name);
        assertEquals(1, created.listInterest.get(0).id);
        assertEquals(View.VISIBLE, desktop.findViewById(R.id.linear_layout_inf_stream_desktop).getVisibility());
        assertEquals("rtmp://127.0.0.1/live", ((TextView) desktop.findViewById(R.id._stream_url)).getText().toString());
        assertEquals(created.streamName, ((TextView) desktop.findViewById(R.id.stream_name)).getText().toString());

        desktop.findViewById(R.id.btn_share_broadcast).performClick();
        // Sharing starts a chooser, and the text travels in the wrapped intent under EXTRA_INTENT.
        Intent send = nextStarted(desktop).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("rtmp://127.0.0.1/live") && text.contains(created.streamName));

        desktop.findViewById(R.id.img_edit_capa).performClick();
        TestSupport.pickAndCropImage(desktop);
        // The cover uploads asynchronously, so the test polls the server until a thumbnail is set.
        waitUntil(() -> service.streamsValidation(created.getIdString()).execute().body().get(0).streamThumb != null);
    }

    @Test
    public void aCoverPickedBeforeCreatingBecomesTheBroadcastsCover() throws Exception {
        InfStreamDesktop desktop = openDesktopScreen();
        desktop.findViewById(R.id.img_edit_capa).performClick();
        TestSupport.pickAndCropImage(desktop);

        // A cover chosen before the broadcast exists is kept and uploaded once creation succeeds.
        BroadcastModel created = create(desktop);
        waitUntil(() -> service.streamsValidation(created.getIdString()).execute().body().get(0).streamThumb != null);
    }

    @Test
    public void aBroadcastCreatedWithSavingOffIsGoneOnceItEnds() throws Exception {
        InfStreamDesktop desktop = openDesktopScreen();
        ((EditText) desktop.findViewById(R.id.edt_stream_name)).setText("Kept");
        BroadcastModel kept = create(desktop);
        ((EditText) desktop.findViewById(R.id.edt_stream_name)).setText("Dropped");
        // The first broadcast is created with saving at its default. Tapping the save icon turns
        // it off, which the no-save toast confirms, before the second one is made.
        desktop.findViewById(R.id.img_save).performClick();
        waitUntil(() -> desktop.getString(R.string.no_save_stream).equals(ShadowToast.getTextOfLatestToast()));
        BroadcastModel dropped = create(desktop);
        assertTrue(dropped.name.startsWith("Dropped"));

        // Starting and then ending each broadcast lets the server decide which recordings stay
        // listed.
        for (BroadcastModel b : new BroadcastModel[]{kept, dropped}) {
            service.startStreaming(b.getIdString()).execute();
            service.endStreaming(b.getIdString()).execute();
        }
        List<Long> listed = new ArrayList<>();
        for (BroadcastModel b : service.getListStreams(1, null, 50).execute().body()) {
            listed.add(b.id);
        }
        assertTrue(listed.contains(kept.id));
        assertFalse(listed.contains(dropped.id));
    }

    @Test
    public void aRefusedBroadcastShowsNoAddressAndNothingToShare() throws Exception {
        InfStreamDesktop desktop = openDesktopScreen();
        // Logging out drops the shared session, so the screen's create request is refused.
        service.logout().execute();

        desktop.findViewById(R.id.btn_create_broadcast_desktop).performClick();
        waitUntil(() -> desktop.findViewById(R.id.load_icon_inf_stream_desktop).getVisibility() == View.GONE);
        assertEquals(desktop.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the address panel hidden.
        assertEquals(View.GONE, desktop.findViewById(R.id.linear_layout_inf_stream_desktop).getVisibility());

        desktop.findViewById(R.id.btn_share_broadcast).performClick();
        // With no created broadcast, sharing shows the error toast instead.
        assertEquals(desktop.getString(R.string.error_sharing), ShadowToast.getTextOfLatestToast());
    }
}
