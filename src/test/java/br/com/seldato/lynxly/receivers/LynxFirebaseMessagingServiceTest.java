/*
 * Tests push notifications for direct messages from sending to display. Setup clears the Firebase
 * direct-message path, signs Bob up and registers "bob-phone" as his token, then signs Ana up and
 * has her follow the person with id "1". The test sends two messages from Ana's chat screen, reads
 * the pushes the local API server recorded for Bob's token, then feeds the second push to
 * LynxFirebaseMessagingService and checks the notification it posts and what its tap opens.
 */
package br.com.seldato.lynxly.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes of direct messages: Ana writes to Bob, whose own phone registered the token "bob-phone".
 */
@RunWith(RobolectricTestRunner.class)
public class LynxFirebaseMessagingServiceTest {

    private LynxApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        // Removes direct-message data left from earlier runs, so the conversation list later holds
        // only this one conversation.
        FirebaseDatabase.getInstance().getReference("dev/directmessage").removeValue();
        TestSupport.signUp("Bob Reis", "bob", "secret1");
        // The token is registered while Bob is still the signed-in person, before Ana's sign-up
        // takes over the session.
        Application.getInstance().getService().updateUserNotifications("1", "bob-phone").execute();
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().follow("1").execute();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    @Test
    public void eachSentMessageIsPushedToTheOtherWhoseNotificationOpensTheDirectMessages() throws Exception {
        final DirectChatActivity chats = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_chat));
        TestSupport.startConversation(chats, "bo", "hi bob");
        // The first message must produce exactly one push for Bob's token before the screen is
        // left.
        waitUntil(() -> api.pushesFor("bob-phone").size() == 1);
        // Two back presses leave the conversation and then the people list, ending on the
        // conversation list, which must show one entry.
        chats.onBackPressed();
        waitUntil(() -> chats.findViewById(R.id.lst_people_direct_chat) != null);
        chats.onBackPressed();
        waitUntil(() -> chats.findViewById(R.id.txt_new_conversation) != null
                && ((RecyclerView) chats.findViewById(R.id.recycler_view_chat)).getChildCount() == 1);
        ((RecyclerView) chats.findViewById(R.id.recycler_view_chat)).getChildAt(0).performClick();
        // Opening that entry reaches the chat itself, without the new-conversation label, so the
        // second message goes through the existing conversation.
        waitUntil(() -> chats.findViewById(R.id.txt_new_conversation) == null && chats.findViewById(R.id.btn_send_direct_chat) != null);
        ((EditText) chats.findViewById(R.id._input_direct_chat)).setText("still there?");
        chats.findViewById(R.id.btn_send_direct_chat).performClick();

        waitUntil(() -> api.pushesFor("bob-phone").size() == 2);
        List<Map<String, Object>> pushes = api.pushesFor("bob-phone");
        assertEquals("hi bob", ((Map<?, ?>) pushes.get(0).get("notification")).get("body"));
        Map<?, ?> push = pushes.get(1);
        String body = (String) ((Map<?, ?>) push.get("notification")).get("body");
        assertEquals("still there?", body);
        Map<String, String> data = new HashMap<>();
        // The push data is copied into a string map because the RemoteMessage built below takes a
        // map of strings.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) push.get("data")).entrySet()) {
            data.put((String) entry.getKey(), (String) entry.getValue());
        }
        assertEquals("Ana Lima", data.get("nome"));
        // Ana's own device token got no push, so only the other side of the conversation is
        // notified.
        assertTrue(api.pushesFor(FirebaseInstanceId.getInstance().getToken()).isEmpty());

        // The service receives a message rebuilt from the recorded push, with no title and the
        // second message as body.
        Robolectric.setupService(LynxFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("lynx", data, new RemoteMessage.Notification(null, body)));

        NotificationManager manager = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("still there?", shadowOf(shown.get(0)).getContentText().toString());
        // The tap intent opens LoginActivity and carries "direct_message" under the
        // DirectChatActivity conversation key.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("direct_message", tap.getStringExtra(DirectChatActivity.DIRECT_CHAT_CONVERSATION));
    }
}
