/*
 * Robolectric tests of ViewerActivity, each run against a freshly started local API server. A
 * broadcast is first created for another account with TestSupport.broadcastOf (its last argument
 * is true for a recorded video and false for a live one), then anaWatches signs up a viewer and
 * opens the viewer screen from home. watching() asks the server who is in a broadcast's session,
 * which shows whether the viewer joined and left it. The tests read the static
 * ViewerActivity._videoView and StreamActivity.registered directly, so they rely on the activity
 * setting those statics.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    private LynxApiServer api;
    /**
     * The app's own service, so every call runs under whatever login the app holds at that moment.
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
     * Collects the names returned by usersOnline for the broadcast id; an empty list means nobody
     * is in the session.
     */
    private List<String> watching(BroadcastModel broadcast) throws Exception {
        List<String> names = new ArrayList<>();
        for (Person person : service.usersOnline(broadcast.getIdString()).execute().body()) {
            names.add(person.name);
        }
        return names;
    }

    private ViewerActivity anaWatches() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        return TestSupport.watch(TestSupport.home());
    }

    @Test
    public void aLiveBroadcastPlaysEntersItsSessionAndLeavingQuitsIt() throws Exception {
        BroadcastModel live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        final ViewerActivity viewer = anaWatches();

        assertEquals("Bob at the beach", ((TextView) viewer.findViewById(R.id.txt_broadcast_title)).getText().toString());
        assertEquals("@bob", ((TextView) viewer.findViewById(R.id.txt_login_name)).getText().toString());
        waitUntil(() -> ViewerActivity._videoView.isPlaying());
        // registered alone is not enough; the server must also list the viewer in the session
        // before leaving is tested.
        waitUntil(() -> StreamActivity.registered && watching(live).contains("Ana"));

        viewer.findViewById(R.id.btn_stop).performClick();

        assertTrue(viewer.isFinishing());
        // Leaving must remove the viewer from the session on the server as well.
        waitUntil(() -> watching(live).isEmpty());
    }

    @Test
    public void whenTheBroadcasterEndsThePlayersCompletionShowsTheEndScreen() throws Exception {
        BroadcastModel live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        final ViewerActivity viewer = anaWatches();
        waitUntil(() -> StreamActivity.registered);
        // Ending the stream is done under the broadcaster's login, then the app logs back in as
        // the viewer so its own later calls act as that user.
        service.loginLynx("bob", "secret1").execute();
        service.endStreaming(live.getIdString()).execute();
        service.loginLynx("ana", "secret1").execute();

        // Stopping playback drives the player's completion path; because the server already has
        // the broadcast ended, completion leads to the end screen and its on-demand buttons.
        ViewerActivity._videoView.stopPlayback();

        waitUntil(() -> viewer.findViewById(R.id.relative_end_stream) != null
                && viewer.findViewById(R.id.relative_end_stream).isShown());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.linear_layout_btns_ondemand).getVisibility());
    }

    @Test
    public void completionWhileTheBroadcastIsStillLiveWaitsForTheReconnection() throws Exception {
        TestSupport.broadcastOf("bob", "Bob at the beach", false);
        final ViewerActivity viewer = anaWatches();
        waitUntil(() -> ViewerActivity._videoView.isPlaying());

        ViewerActivity._videoView.stopPlayback();

        // If the broadcast is still live when the player completes, a reconnect progress dialog is
        // shown instead of the end screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog reconnecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.trying_to_reconnect), shadowOf(reconnecting).getMessage().toString());
        assertTrue(viewer.findViewById(R.id.relative_end_stream) == null || !viewer.findViewById(R.id.relative_end_stream).isShown());

        // Advancing the main looper 31 simulated seconds lets the reconnect attempt give up in
        // this test: the dialog closes and a connection error toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertFalse(reconnecting.isShowing());
        assertEquals(viewer.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkToABroadcastThatEndedUnsavedShowsNotFound() throws Exception {
        TestSupport.signUp("Bob", "bob", "secret1");
        // The broadcast is created, started and ended under the broadcaster's account, so its id
        // points at a broadcast that is no longer live.
        BroadcastModel gone = service.createBrodcast("Quick one", "", 0, "0", "", "1,").execute().body();
        service.startStreaming(gone.getIdString()).execute();
        service.endStreaming(gone.getIdString()).execute();
        // The second sign-up switches the app's session to the viewer before the link is opened.
        TestSupport.signUp("Ana", "ana", "secret1");
        TestSupport.home();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.h.app.example/live/" + gone.getIdString()));

        // The link goes to LoginActivity, which starts home; the one-second idle lets home start
        // the viewer for the linked id.
        HomeActivity home = TestSupport.launch(TestSupport.nextStarted(Robolectric.buildActivity(LoginActivity.class, link).setup().get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ViewerActivity viewer = TestSupport.launch(TestSupport.nextStarted(home));

        // For that ended broadcast the viewer shows the not-found message in place of playback.
        waitUntil(() -> viewer.findViewById(R.id.feedback_message) != null && viewer.findViewById(R.id.feedback_message).isShown());
        assertEquals(viewer.getString(R.string.broadcast_not_found), ((TextView) viewer.findViewById(R.id.feedback_message)).getText().toString());
    }

    @Test
    public void aRecordedVideoGetsThePlaybackControlsAndNoSession() throws Exception {
        BroadcastModel recorded = TestSupport.broadcastOf("bob", "Bob's recorded show", true);
        final ViewerActivity viewer = anaWatches();
        waitUntil(() -> ViewerActivity._videoView.isPlaying());

        // A recorded video shows playback controls, and play/pause toggles the player both ways.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.container_playback_controls).getVisibility());
        viewer.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(ViewerActivity._videoView.isPlaying());
        viewer.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(ViewerActivity._videoView.isPlaying());
        // Recorded playback neither registers a session nor adds the viewer to the server's
        // session list.
        assertFalse(StreamActivity.registered);
        assertTrue(watching(recorded).isEmpty());
    }
}
