/*
 * Robolectric tests for the live and recorded broadcast screens against a local API server started
 * before each test and stopped after it. They check that likes from the viewer screen reach the
 * server, that chat messages pass between the broadcaster's and a viewer's lists, and that a
 * viewer screen can be torn down with the chat open. Broadcasts and screens come from the
 * TestSupport helpers, and the server's view of a broadcast is read back through
 * streamsValidation.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {

    private LynxApiServer api;
    /**
     * Taken when the test instance is built, before setUp; only calls made after setUp reach the
     * server.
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

    private BroadcastModel onServer(BroadcastModel broadcast) throws Exception {
        // The first entry of the returned list is used as that broadcast's state; every call asks
        // the server again, so counts are never stale.
        return service.streamsValidation(broadcast.getIdString()).execute().body().get(0);
    }

    private static List<String> messages(RecyclerView chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.getChildCount(); i++) {
            // Reads each laid-out chat row's text in display order.
            texts.add(((TextView) chat.getChildAt(i).findViewById(R.id.txt_content)).getText().toString());
        }
        return texts;
    }

    private static void say(StreamActivity screen, String text) {
        ((EditText) screen.findViewById(R.id._input_chat)).setText(text);
        // The send button takes whatever text the input holds at the moment of the click.
        screen.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void theViewersLikeButtonRaisesTheCountOnTheServer() throws Exception {
        BroadcastModel live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        TestSupport.signUp("Ana", "ana", "secret1");
        final ViewerActivity viewer = TestSupport.watch(TestSupport.home());

        viewer.findViewById(R.id.btn_like_watching_live).performClick();

        final TextView likes = viewer.findViewById(R.id.lbl_likes_stream);
        // Waiting for the label to show 1 ensures the like request has finished before the server
        // is queried.
        waitUntil(() -> likes.getText().toString().equals("1"));
        assertEquals(1, onServer(live).countLike);
        assertTrue(onServer(live).liked);
        // The server count, the server's liked flag for Ana and the button's selected state must
        // all agree.
        assertTrue(viewer.findViewById(R.id.btn_like_watching_live).isSelected());
    }

    @Test
    public void aRecordedVideoIsLikedFromThePlaybackBar() throws Exception {
        final BroadcastModel recorded = TestSupport.broadcastOf("bob", "Bob's recorded show", true);
        TestSupport.signUp("Ana", "ana", "secret1");
        ViewerActivity viewer = TestSupport.watch(TestSupport.home());

        // A recorded video is liked through btn_like_stream, not the live button used above.
        viewer.findViewById(R.id.btn_like_stream).performClick();

        waitUntil(() -> onServer(recorded).countLike == 1);
    }

    @Test
    public void aRecordedVideoOpenedFromALinkIsLikedFromThePlaybackBar() throws Exception {
        TestSupport.broadcastOf("carla", "Carla's earlier show", false);
        TestSupport.signUp("Ana", "ana", "secret1");
        // A viewer screen is opened and closed once, so the screen opened from the link is not the
        // first viewer screen of the test.
        TestSupport.watch(TestSupport.home()).finish();
        final BroadcastModel recorded = TestSupport.broadcastOf("bob", "Bob's recorded show", true);
        // Ana is logged in before the link opens, so the like below is made under her session.
        service.loginLynx("ana", "secret1").execute();
        Intent link = new Intent(Application.getContext(), ViewerActivity.class)
                .putExtra("transmissao_id", recorded.getIdString());
        final ViewerActivity viewer = TestSupport.launch(link);
        final TextView title = viewer.findViewById(R.id.txt_broadcast_title);
        // Waits for both the linked title and playback, so the like is made on the recorded video.
        waitUntil(() -> title.getText().toString().equals("Bob's recorded show") && ViewerActivity._videoView.isPlaying());

        viewer.findViewById(R.id.btn_like_stream).performClick();

        final TextView likes = viewer.findViewById(R.id.lbl_likes_stream);
        waitUntil(() -> likes.getText().toString().equals("1"));
        assertEquals(1, onServer(recorded).countLike);
    }

    @Test
    public void aChatMessageReachesTheBroadcastersAndAViewersList() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        BroadcastActivity live = TestSupport.goLive(TestSupport.home(), "Ana's morning");
        final RecyclerView broadcasterChat = live.findViewById(R.id.lst_chat_history);

        say(live, "Good morning!");
        // The message must first show in the broadcaster's own list.
        waitUntil(() -> messages(broadcasterChat).contains("Good morning!"));

        // a viewer opens the broadcast from its link (the intent the home screen starts for one)
        Intent link = new Intent(Application.getContext(), ViewerActivity.class)
                .putExtra("transmissao_id", live.getBroadcast().getIdString());
        ViewerActivity viewer = TestSupport.launch(link);
        final RecyclerView viewerChat = viewer.findViewById(R.id.lst_chat_history);
        waitUntil(() -> messages(viewerChat).contains("Good morning!"));
        // the viewer's own join notice gets no bubble
        waitUntil(() -> viewerChat.getChildCount() == 2);
        assertEquals(View.GONE, viewerChat.getChildAt(1).findViewById(R.id.view_background).getVisibility());

        say(viewer, "Hello from the audience");

        waitUntil(() -> messages(viewerChat).contains("Hello from the audience"));
        // The viewer's message must reach both lists: its own and the broadcaster's.
        waitUntil(() -> messages(broadcasterChat).contains("Hello from the audience"));
    }

    @Test
    public void leavingTheStreamWithTheChatOpen() throws Exception {
        BroadcastModel live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        TestSupport.signUp("Ana", "ana", "secret1");
        TestSupport.home();
        final ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(Application.getContext(), ViewerActivity.class).putExtra("transmissao_id", live.getIdString())).setup();
        waitUntil(() -> ((TextView) viewer.get().findViewById(R.id.txt_broadcast_title)).getText().toString().equals("Bob at the beach"));
        viewer.get().findViewById(R.id.btn_open_chat).performClick();
        // Two seconds of main-looper time let the chat opening finish before the screen is torn
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The screen goes through pause, stop and destroy while the chat is still open.
        viewer.pause().stop().destroy();

        // Tasks posted for later run during these three seconds, after destruction; the test
        // passes as long as none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
