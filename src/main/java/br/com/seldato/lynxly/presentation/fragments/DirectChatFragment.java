/*
 * Shows one direct-message channel and writes to it through two Firebase clients: the legacy
 * client listens and sends, and the newer database API makes push keys and reads the users node.
 * When the activity flags a new conversation, onCreateView builds the participant names and ids,
 * makes a channel key, listens for the channel's last message and, for each person in the
 * selection list, creates or updates that user's channels entry. Otherwise it opens the channel
 * the activity chose, lists its messages once and then listens. onChildAdded and onChildChanged
 * pass messages on to DirectChatAdapter, skipping keys it already holds.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.adapters.DirectChatAdapter;
import br.com.seldato.lynxly.service.SendMessageFCMAsyncTask;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DirectChatFragment extends Fragment implements View.OnClickListener, ChildEventListener {

    private EditText edtDirectChat;
    private ImageButton btnDirectChat;
    private RecyclerView rView;
    private DirectChatAdapter directChatAdapter;

    /**
     * The logged-in user's Person, read in onCreateView; messages sent with the button carry its
     * username, id and avatar.
     */
    Person person;

    /**
     * The open channel's reference; each message is a child under it. It stays null when the
     * activity has no channel selected on the existing-channel path.
     */
    private Firebase firebaseDirectMsg;
    private ValueEventListener channelListener;

    /**
     * Static, so every instance and any other class share it; both paths of onCreateView write it.
     */
    public static String channelSelect;
    /**
     * Push key of the channel made by this instance; it names the channel and every user's
     * channels entry, and stays null when an existing channel is opened.
     */
    String keyFirebase;
    /**
     * Shared by all checkUserCreated callbacks; each callback sets it and reads it through
     * createOrUpdateUser before returning, so one person's result is used before the next callback
     * overwrites it.
     */
    boolean userExist;

    /**
     * Filled by loadListUser and copied into every user's channel summary; nothing in this class
     * clears it.
     */
    List<Long> listIds = new ArrayList<>();

    /**
     * Comma-separated participant names; null until loadListUser finds a non-empty selection.
     */
    String listUserNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_direct_chat, container, false);

        edtDirectChat = (EditText) view.findViewById(R.id._input_direct_chat);
        edtDirectChat.setOnClickListener(this);

        btnDirectChat = (ImageButton) view.findViewById(R.id.btn_send_direct_chat);
        btnDirectChat.setOnClickListener(this);

        person = Application.getInstance().getLoggedUser().getPerson();

        userExist = false;

        // Order matters here. loadListUser must run before addUsersFirebase, because each user's
        // channel summary copies listUserNames and listIds; otherwise names are written as null
        // and ids as empty. keyFirebase must also be set first, because it names both the channel
        // and every user's channels entry. The channel is made once: a view made again opens it.
        if (((DirectChatActivity) view.getContext()).newConversation && keyFirebase == null) {

            loadListUser();

            keyFirebase = keyFirebase();
            channelSelect = keyFirebase;
            ((DirectChatActivity) view.getContext()).channelSelect = keyFirebase;

            // The legacy client needs an Android context before the Firebase reference below is
            // made.
            Firebase.setAndroidContext(getActivity());

            firebaseDirectMsg = new Firebase(getString(R.string.firebase_path_direct_msg)).child(keyFirebase);

            // With limitToLast(1), onChildAdded first gets the newest existing child, if any, and
            // then each message added later.
            firebaseDirectMsg.limitToLast(1).addChildEventListener(this);
            addUsersFirebase();

            // Only a non-empty first message from the selection screen is also sent as a push
            // notification.
            if (DirectChatSelectPeopleFragment.edtTextSend.getText().toString()!=null &&
                    !DirectChatSelectPeopleFragment.edtTextSend.getText().toString().equals("")) {
                new SendMessageFCMAsyncTask(DirectChatSelectPeopleFragment.edtTextSend.getText().toString()).execute();
            }

        } else {
            // Existing conversation: nothing is loaded when the activity's channelSelect is null.
            loadFirebaseChannel();

        }

        rView = (RecyclerView) view.findViewById(R.id.recycler_view_chat);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        return view;
    }

    /**
     * Reads the whole channel once to build the adapter, then listens for its newest message. That
     * child may already be in the list; onChildAdded passes it on only when its key is not in
     * adapter.key.
     */
    public void loadFirebaseChannelsUser(String channel) {
        channelSelect = channel;

        firebaseDirectMsg = new Firebase("https://chat-demo.example/dev/directmessage/channels").child(channel);

        // Inside the anonymous listener, this is the listener, so the fragment is kept here for
        // the child listener below.
        final DirectChatFragment fragment = this;

        channelListener = firebaseDirectMsg.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapShot) {
                // The value listener stays registered until the view is destroyed and fires again
                // on every change. The null check lets only the first snapshot build the adapter.
                if (directChatAdapter == null) {

                    // Children keep the snapshot's order; for push keys that is the order they
                    // were made.
                    List<DataSnapshot> dataSnapshots = new LinkedList<DataSnapshot>();
                    for (DataSnapshot child: dataSnapShot.getChildren()) {

                        Log.d("datasnapshot", child.getKey()+ ": "+child.getValue());
                        dataSnapshots.add(child);
                    }

                    directChatAdapter = new DirectChatAdapter(getActivity(), dataSnapshots);
                    rView.setAdapter(directChatAdapter);

                    // The child listener is added only once the adapter exists, so its first
                    // callback updates this list instead of building a one-message adapter.
                    firebaseDirectMsg.limitToLast(1).addChildEventListener(fragment);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });


    }

    private void loadFirebaseChannel () {
        if(((DirectChatActivity) getActivity()).channelSelect != null) {
            loadFirebaseChannelsUser(((DirectChatActivity) getActivity()).channelSelect);
        }
    }

    /**
     * Each message gets a fresh push key from keyFirebase(), so messages sent one after another
     * land as separate children; the server fills the timestamp.
     */
    private void sendMsgChannel() {

        HashMap<String, Object> directMsg = new HashMap<>();
        directMsg.put("text", edtDirectChat.getText().toString());
        directMsg.put("user", person.username);
        directMsg.put("userid", person.id);
        directMsg.put("timestamp", ServerValue.TIMESTAMP);
        directMsg.put("img_perfil", person.avatarUrl);
        firebaseDirectMsg.child(keyFirebase()).setValue(directMsg);

    }

    // Generates a new unique push key under the channels node
    private String keyFirebase() {

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("dev/directmessage/channels");
        return myRef.push().getKey();
    }

    /**
     * loadListUser has already appended the current user to the static list, so the current user's
     * channels entry is written here too.
     */
    private void addUsersFirebase() {

        if(DirectChatSelectPeopleFragment.listSelectPerson!=null) {
            for (Person person: DirectChatSelectPeopleFragment.listSelectPerson){
                checkUserCreated(person);
            }
        }
    }

    private void checkUserCreated(Person person) {

        // The whole users node is read once per person only to test whether one child exists.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("/dev/directmessage/users");
        final Person pers = person;

        databaseReference.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // A person with id 42 is stored under the child "id-42".
                if (dataSnapshot.hasChild("id-"+String.valueOf(pers.id))) {
                    userExist = true;
                } else {
                    userExist = false;
                }

                createOrUpdateUser(pers);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds the first message from the selection screen's text. It runs for every participant,
     * but only the pass for the logged-in user's username writes it to the channel, so the channel
     * gets that message once.
     */
    private HashMap<String, Object> createChannels(Person person) {

        HashMap<String, Object> directMsg = new HashMap<>();
        directMsg.put("text", DirectChatSelectPeopleFragment.edtTextSend.getText().toString());
        directMsg.put("user", person.username);
        directMsg.put("timestamp", ServerValue.TIMESTAMP);
        directMsg.put("userid", person.id);
        directMsg.put("img_perfil", person.avatarUrl);
        directMsg.put("read", false);

        if(person.username.equals(Application.getInstance().getLoggedUser().getPerson().username)) {
            firebaseDirectMsg.child(keyFirebase()).setValue(directMsg);
        }

        return directMsg;
    }

    /**
     * A known user has only this channel's summary merged into its channels node; a new user gets
     * a user record first. Either way createChannels runs next.
     */
    private void createOrUpdateUser(Person person) {

        if(userExist) {
            // updateChildren merges these fields and leaves the user's other channels in place.
            new Firebase("https://chat-demo.example/dev/directmessage/users/id-" + String.valueOf(person.id) + "/channels")
                    .child(keyFirebase).updateChildren(loadListMsgChannel());
        } else {
            createUserByChannels(person);
        }

        createChannels(person);
    }

    private void createUserByChannels(Person person) {

        // setValue replaces the whole user node, so it runs before msgChannel; in the other order
        // it would wipe the channels entry just written.
        Firebase firebaseDatabaseUser = new Firebase("https://chat-demo.example/dev/directmessage/users")
                .child("id-"+person.id);

        HashMap<String, Object> directUserMsg = new HashMap<>();
        directUserMsg.put("img_perfil", person.avatarUrl);
        directUserMsg.put("login", person.username);
        firebaseDatabaseUser.setValue(directUserMsg);

        msgChannel(firebaseDatabaseUser);
    }

    /**
     * The per-user channel summary: last message text, server timestamp, read flag set to false,
     * and the shared names and ids.
     */
    private HashMap<String, Object> loadListMsgChannel() {

        HashMap<String, Object> directUserChannelsMsg = new HashMap<>();
        directUserChannelsMsg.put("last_message", DirectChatSelectPeopleFragment.edtTextSend.getText().toString());
        directUserChannelsMsg.put("last_msg_timestamp", ServerValue.TIMESTAMP);
        directUserChannelsMsg.put("read", false);
        directUserChannelsMsg.put("users_list", listUserNames);
        directUserChannelsMsg.put("users_ids", listIds);

        return directUserChannelsMsg;
    }

    private void msgChannel(Firebase firebaseDatabaseUser) {
        firebaseDatabaseUser.child("channels").child(keyFirebase).setValue(loadListMsgChannel());
    }

    // Builds the comma-separated participant names and the id list, including the current user
    private String loadListUser() {

        // Trace: selection ana (1) and bo (2), current user cy (3), gives "ana, bo, cy" and ids
        // [1, 2, 3]. The comma follows every name but the last. A null or empty selection leaves
        // both fields as they were.
        if(DirectChatSelectPeopleFragment.listSelectPerson!=null && DirectChatSelectPeopleFragment.listSelectPerson.size() >0) {

            // The current user joins the static selection list, so addUsersFirebase and
            // createChannels both see them.
            DirectChatSelectPeopleFragment.listSelectPerson.add(Application.getInstance().getLoggedUser().getPerson());

            if(DirectChatSelectPeopleFragment.listSelectPerson.size() ==1) {

                listUserNames = DirectChatSelectPeopleFragment.listSelectPerson.get(0).username;
                listIds.add(DirectChatSelectPeopleFragment.listSelectPerson.get(0).id);
            } else {

                listUserNames = DirectChatSelectPeopleFragment.listSelectPerson.get(0).username + ", ";
                listIds.add(DirectChatSelectPeopleFragment.listSelectPerson.get(0).id);

                for(int i = 1; i< DirectChatSelectPeopleFragment.listSelectPerson.size(); i++) {
                    if (i != DirectChatSelectPeopleFragment.listSelectPerson.size() -1) {
                        listUserNames += DirectChatSelectPeopleFragment.listSelectPerson.get(i).username +", ";
                    } else {
                        listUserNames += DirectChatSelectPeopleFragment.listSelectPerson.get(i).username;
                    }

                    listIds.add(DirectChatSelectPeopleFragment.listSelectPerson.get(i).id);
                }
            }
        }

        return listUserNames;
    }

    /**
     * The input box is registered too but has no case, so it only plays the animation.
     */
    @Override
    public void onClick(final View v) {

        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.btn_send_direct_chat : {

                // The message is written and the notification is started before the box is
                // cleared; clearing it first would send empty text.
                sendMsgChannel();

                new SendMessageFCMAsyncTask(edtDirectChat.getText().toString()).execute();

                edtDirectChat.setText("");

                break;
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners added with the view go with it.
        if (firebaseDirectMsg != null) {
            firebaseDirectMsg.removeEventListener(this);
        }
        if (channelListener != null) {
            firebaseDirectMsg.removeEventListener(channelListener);
        }
        // With the adapter cleared, the null checks in onDataChange and onChildAdded build a new
        // one for the next view's RecyclerView.
        directChatAdapter = null;
    }

    /**
     * On the new-channel path, the first child builds the adapter from a one-entry map; later
     * children are appended through updateList unless their key is already shown.
     */
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

        if (directChatAdapter == null) {

            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put(dataSnapshot.getKey(), dataSnapshot.getValue());
            directChatAdapter = new DirectChatAdapter(getActivity(), (HashMap) hashMap);
            rView.setAdapter(directChatAdapter);
        }
        else if (directChatAdapter != null && !directChatAdapter.key.contains(dataSnapshot.getKey())) {

            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put(dataSnapshot.getKey(), dataSnapshot.getValue());
            directChatAdapter.updateList((HashMap) hashMap);
        }
    }

    /**
     * A changed child is added only when its key is new to the adapter; changes to messages
     * already shown are not applied.
     */
    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        if (directChatAdapter != null && !directChatAdapter.key.contains(dataSnapshot.getKey())) {

            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put(dataSnapshot.getKey(), dataSnapshot.getValue());
            directChatAdapter.updateList((HashMap) hashMap);
        }
    }

    /**
     * Removed and moved children, and a cancelled listener, change nothing in the list.
     */
    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }
}
