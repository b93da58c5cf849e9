/*
 * Checks direct messaging against a local API server and the in-memory Firebase tree, with three
 * users signed up fresh for each test and the last one's session following the other two. Helpers
 * open the chat screen from the drawer, collect shown texts in view-tree order, read a Firebase
 * path once, step back to the conversation list and wait for that list to hold a given count. The
 * tests compare what each side sees with the channel and user summaries stored under
 * dev/directmessage. These cases include a recreate, a delete, a chat that was left, a
 * conversation pushed from outside and a blocked background queue.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Direct messages between two people, Bob (id 1) and Ana (id 3), who follows him and Carla (id 2).
 * The app's session is switched from one to the other by logging in through its API client.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectChatActivityTest {

    private LynxApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        // the in-memory Firebase tree outlives a test: each one starts with no direct messages
        FirebaseDatabase.getInstance().getReference("dev/directmessage").removeValue();
        // Signed up in this order; the channel paths below, keyed id-1 and id-3, rely on it.
        TestSupport.signUp("Bob Reis", "bob", "secret1");
        TestSupport.signUp("Carla Dias", "carla", "secret1");
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().follow("1").execute();
        Application.getInstance().getService().follow("2").execute();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Switches the shared client's session to the given login and opens a fresh home screen under
     * it. All three users share this password.
     */
    private static HomeActivity signIn(String login) throws Exception {
        Application.getInstance().getService().loginLynx(login, "secret1").execute();
        return TestSupport.home();
    }

    private static DirectChatActivity chats(NavigationActivity screen) throws Exception {
        // Takes the intent from the drawer's direct-message item and launches the activity it
        // starts.
        return TestSupport.launch(TestSupport.drawer(screen, R.id.item_nav_chat));
    }

    /** Texts of the shown views with this id. */
    private static List<String> shown(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        // Walks the whole window from the decor view, so texts inside attached fragments count
        // too. They are collected in tree order, which the list assertions compare against.
        collect(activity.getWindow().getDecorView(), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // isShown also requires every ancestor to be visible, so rows of a hidden list are
        // skipped. A view with this id that is not a TextView fails the cast.
        if (view.getId() == id && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private static Object read(String path) throws Exception {
        // Slot 0 holds the value and slot 1 marks delivery. An absent path, whose value is null,
        // therefore still ends the wait and returns null.
        final Object[] value = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitUntil(() -> value[1] != null);
        return value[0];
    }

    /** Back from the chat to the people picked, then to the conversations. */
    private static void backToConversations(DirectChatActivity chats) throws Exception {
        // The first back leaves the chat for the people picker, which is waited for; the second
        // back returns to the conversations.
        chats.onBackPressed();
        waitUntil(() -> chats.findViewById(R.id.lst_people_direct_chat) != null);
        chats.onBackPressed();
    }

    private static RecyclerView conversations(DirectChatActivity chats, int count) throws Exception {
        // The new-conversation button marks the list screen as shown. The count must match
        // exactly, so 0 waits for an empty list.
        waitUntil(() -> chats.findViewById(R.id.txt_new_conversation) != null
                && ((RecyclerView) chats.findViewById(R.id.recycler_view_chat)).getChildCount() == count);
        return chats.findViewById(R.id.recycler_view_chat);
    }

    @Test
    public void theOthersListShowsTheConversationWithItsLastMessageAndTheDrawerCountsItUnread() throws Exception {
        TestSupport.startConversation(chats(TestSupport.home()), "bo", "hi bob");

        HomeActivity bobHome = signIn("bob");

        NavigationView drawer = bobHome.findViewById(R.id.navigation_drawer);
        // An unread conversation prefixes the drawer title with its count, here "1 ". With none,
        // the title is the bare string, as the check for carla shows.
        assertEquals("1 " + bobHome.getString(R.string.nav_message), drawer.getMenu().findItem(R.id.item_nav_chat).getTitle().toString());
        DirectChatActivity bobChats = chats(bobHome);
        conversations(bobChats, 1);
        assertEquals(Arrays.asList("bob, ana"), shown(bobChats, R.id.txt_users));
        assertEquals(Arrays.asList("hi bob"), shown(bobChats, R.id.txt_coversation));
        assertEquals(Arrays.asList("1"), shown(bobChats, R.id.txt_count));

        HomeActivity carlaHome = signIn("carla");
        drawer = carlaHome.findViewById(R.id.navigation_drawer);
        assertEquals(carlaHome.getString(R.string.nav_message), drawer.getMenu().findItem(R.id.item_nav_chat).getTitle().toString());
        conversations(chats(carlaHome), 0);
    }

    @Test
    public void aNewConversationWithSomeonePickedFromThoseFollowedOpensTheChannelForBothWithTheFirstMessage() throws Exception {
        DirectChatActivity chats = chats(TestSupport.home());
        chats.findViewById(R.id.txt_new_conversation).performClick();
        waitUntil(() -> chats.findViewById(R.id.lst_people_direct_chat) != null);
        RecyclerView people = chats.findViewById(R.id.lst_people_direct_chat);
        // Two rows, for the two people the current user follows. Typing "bo" then leaves only the
        // one whose name matches.
        waitUntil(() -> people.getChildCount() == 2);

        ((EditText) chats.findViewById(R.id.input_filter_people_direct_chat)).setText("bo");
        waitUntil(() -> people.getChildCount() == 1);
        assertEquals(Arrays.asList("Bob Reis"), shown(chats, R.id.txt_user_full_name));
        people.getChildAt(0).findViewById(R.id.card_view).performClick();
        ((EditText) chats.findViewById(R.id._input_direct_chat)).setText("hi bob");
        chats.findViewById(R.id.btn_send_select_people_direct_chat).performClick();

        waitUntil(() -> shown(chats, R.id.txt_msg_logado).contains("hi bob"));
        // Polled first, so the write has landed before the summaries are read.
        waitUntil(() -> read("dev/directmessage/users/id-1/channels") != null);
        Map<?, ?> bobs = (Map<?, ?>) read("dev/directmessage/users/id-1/channels");
        Map<?, ?> anas = (Map<?, ?>) read("dev/directmessage/users/id-3/channels");
        assertEquals(1, bobs.size());
        // Both users get the same channel key. Firebase returns whole numbers as Long, hence 1L
        // and 3L for the ids.
        assertEquals(bobs.keySet(), anas.keySet());
        String channel = (String) bobs.keySet().iterator().next();
        Map<?, ?> summary = (Map<?, ?>) bobs.get(channel);
        assertEquals("hi bob", summary.get("last_message"));
        assertEquals(Arrays.asList(1L, 3L), summary.get("users_ids"));
        Map<?, ?> messages = (Map<?, ?>) read("dev/directmessage/channels/" + channel);
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.values().iterator().next();
        assertEquals("hi bob", message.get("text"));
        // The message stores its sender's id, here the current user, 3.
        assertEquals(3L, message.get("userid"));
    }

    @Test
    public void aMessageSentByOneAppearsInTheOthersOpenChatWhichMarksItRead() throws Exception {
        DirectChatActivity anaChats = chats(TestSupport.home());
        TestSupport.startConversation(anaChats, "bo", "hi bob");
        DirectChatActivity bobChats = chats(signIn("bob"));
        // As bob, opening the only conversation shows the first message. The next message is then
        // sent from the chat still open on the first user's screen.
        conversations(bobChats, 1).getChildAt(0).performClick();
        waitUntil(() -> shown(bobChats, R.id.txt_msg).contains("hi bob"));

        // Ana's chat is still open on her side
        ((EditText) anaChats.findViewById(R.id._input_direct_chat)).setText("are you there?");
        anaChats.findViewById(R.id.btn_send_direct_chat).performClick();

        waitUntil(() -> shown(bobChats, R.id.txt_msg).contains("are you there?"));
        // The channel key comes from the app's conversation list for the current session. The poll
        // waits until the new message is stored in that channel with read set to true.
        String channel = Application.getInstance().listConversationDirectChatVOsApplications.get(0).getChannels();
        waitUntil(() -> {
            for (Object message : ((Map<?, ?>) read("dev/directmessage/channels/" + channel)).values()) {
                if ("are you there?".equals(((Map<?, ?>) message).get("text"))) {
                    return Boolean.TRUE.equals(((Map<?, ?>) message).get("read"));
                }
            }
            return false;
        });
        bobChats.onBackPressed();
        conversations(bobChats, 1);
        // Back on the list, the row's unread badge is invisible, since the message was read while
        // the chat was open.
        assertEquals(View.INVISIBLE, bobChats.findViewById(R.id.relative_layout_count).getVisibility());
    }

    @Test
    public void deletingAConversationTakesItOffYourListOnly() throws Exception {
        DirectChatActivity chats = chats(TestSupport.home());
        TestSupport.startConversation(chats, "bo", "hi bob");
        backToConversations(chats);

        conversations(chats, 1).getChildAt(0).performLongClick();
        // The long click opens the row's context menu, and its delete item is chosen through the
        // shadow.
        shadowOf(chats).clickMenuItem(R.id.action_delete_conversation);

        conversations(chats, 0);
        assertTrue(Application.getInstance().listConversationDirectChatVOsApplications.isEmpty());
        // Only the deleting user's channel index is gone, so read returns null for it. The other
        // side still holds its one channel.
        assertNull(read("dev/directmessage/users/id-3/channels"));
        assertEquals(1, ((Map<?, ?>) read("dev/directmessage/users/id-1/channels")).size());
    }

    @Test
    public void aSecondNewConversationInOneRunStartsWithNobodyPicked() throws Exception {
        DirectChatActivity chats = chats(TestSupport.home());
        TestSupport.startConversation(chats, "bo", "hi bob");
        backToConversations(chats);
        conversations(chats, 1);

        // Starting again with the same filter and pick only works if the picker starts with nobody
        // selected from the first run.
        TestSupport.startConversation(chats, "bo", "hi again");

        backToConversations(chats);
        conversations(chats, 2);
        // Newest first: the later conversation is listed above the first one.
        assertEquals(Arrays.asList("hi again", "hi bob"), shown(chats, R.id.txt_coversation));
    }

    /** The direct-message screen opened from the drawer, in a controller that can turn it with the screen. */
    private static ActivityController<DirectChatActivity> turnableChats() throws Exception {
        Intent intent = TestSupport.drawer(TestSupport.home(), R.id.item_nav_chat);
        // Built through a controller, unlike chats, so recreate can stand in for a rotation.
        return Robolectric.buildActivity(DirectChatActivity.class, intent).setup();
    }

    @Test
    public void turningTheScreenKeepsOneListOfTheConversations() throws Exception {
        ActivityController<DirectChatActivity> controller = turnableChats();
        TestSupport.startConversation(controller.get(), "bo", "hi bob");
        backToConversations(controller.get());
        conversations(controller.get(), 1);

        // recreate returns the same controller, now holding the new instance, which get reads.
        DirectChatActivity chats = controller.recreate().get();

        conversations(chats, 1);
        // A single new-conversation button shows the list screen was not added twice by the
        // recreate.
        assertEquals(1, shown(chats, R.id.txt_new_conversation).size());
        assertEquals(Arrays.asList("hi bob"), shown(chats, R.id.txt_coversation));
    }

    @Test
    public void aChatTurnedWithTheScreenStillShowsItsMessagesAndSendsToTheSameChannel() throws Exception {
        ActivityController<DirectChatActivity> controller = turnableChats();
        TestSupport.startConversation(controller.get(), "bo", "hi bob");

        DirectChatActivity chats = controller.recreate().get();
        waitUntil(() -> shown(chats, R.id.txt_msg_logado).contains("hi bob"));
        ((EditText) chats.findViewById(R.id._input_direct_chat)).setText("still here");
        chats.findViewById(R.id.btn_send_direct_chat).performClick();

        waitUntil(() -> shown(chats, R.id.txt_msg_logado).contains("still here"));
        Map<?, ?> bobs = (Map<?, ?>) read("dev/directmessage/users/id-1/channels");
        assertEquals(1, bobs.size());
        // Still one channel for bob, now holding both messages.
        assertEquals(2, ((Map<?, ?>) read("dev/directmessage/channels/" + bobs.keySet().iterator().next())).size());
    }

    @Test
    public void aChatLeftTakesNoMoreMessages() throws Exception {
        DirectChatActivity chats = chats(TestSupport.home());
        TestSupport.startConversation(chats, "bo", "hi bob");
        // Captured while the first chat is on screen. After leaving and reopening the
        // conversation, this old list must keep its single message.
        RecyclerView left = chats.findViewById(R.id.recycler_view_chat);
        backToConversations(chats);
        conversations(chats, 1).getChildAt(0).performClick();
        waitUntil(() -> shown(chats, R.id.txt_msg_logado).contains("hi bob"));

        ((EditText) chats.findViewById(R.id._input_direct_chat)).setText("again");
        chats.findViewById(R.id.btn_send_direct_chat).performClick();

        waitUntil(() -> shown(chats, R.id.txt_msg_logado).contains("again"));
        // The old adapter still counts one, so no message reached the chat that was left.
        assertEquals(1, left.getAdapter().getItemCount());
    }

    @Test
    public void aConversationWithNoPictureOfTheOtherShowsNoSecondPictureWhenItArrivesAboveOneWithIt() throws Exception {
        Application.getInstance().getService().loginLynx("bob", "secret1").execute();
        // Gives user 1 a picture from the string argument, so bob's row has one while carla stays
        // without.
        Application.getInstance().getService().updateUserProfile("1", null,
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC", null, null).execute();
        Application.getInstance().getService().loginLynx("ana", "secret1").execute();
        DirectChatActivity chats = chats(TestSupport.home());
        TestSupport.startConversation(chats, "bo", "hi bob");
        backToConversations(chats);
        // Waits until the only row's picture view is visible before the second conversation
        // arrives.
        waitUntil(() -> conversations(chats, 1).getChildAt(0)
                .findViewById(R.id.img_user_direct_conversations1).getVisibility() == View.VISIBLE);

        // Carla, who has no picture, writes to Ana from her own phone
        Map<String, Object> summary = new HashMap<>();
        summary.put("last_message", "hi ana");
        summary.put("users_list", "carla, ana");
        summary.put("users_ids", Arrays.asList(2L, 3L));
        summary.put("read", false);
        summary.put("last_msg_timestamp", System.currentTimeMillis());
        // Written straight into the current user's channel index under a new push key, as another
        // device would. The list then shows this conversation above the older one.
        FirebaseDatabase.getInstance().getReference("dev/directmessage/users/id-3/channels").push().setValue(summary);

        RecyclerView list = conversations(chats, 2);
        assertEquals(Arrays.asList("carla, ana", "bob, ana"), shown(chats, R.id.txt_users));
        // The new top row must hide the picture view even though the row below shows one.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_user_direct_conversations1).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_user_direct_conversations1).getVisibility());
    }

    @Test
    public void thePeopleToPickShowAtOnceAndTheirListFollowsWhenItArrives() throws Exception {
        DirectChatActivity chats = chats(TestSupport.home());
        // a slow network: the request for the people followed waits behind this task
        final CountDownLatch network = new CountDownLatch(1);
        final boolean[] slowDone = new boolean[1];
        // SERIAL_EXECUTOR runs one task at a time, so AsyncTasks sent through it queue behind this
        // one until the latch opens or five seconds pass. The flag is set either way.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            slowDone[0] = true;
        });

        chats.findViewById(R.id.txt_new_conversation).performClick();
        waitUntil(() -> chats.findViewById(R.id.lst_people_direct_chat) != null);
        // The picker is already on screen while the blocked task has not finished, so opening it
        // does not wait for the people list.
        assertFalse(slowDone[0]);

        // Releasing the latch lets the queued work run, and the list fills with the two people
        // followed.
        network.countDown();
        RecyclerView people = chats.findViewById(R.id.lst_people_direct_chat);
        waitUntil(() -> people.getChildCount() == 2);
    }
}
