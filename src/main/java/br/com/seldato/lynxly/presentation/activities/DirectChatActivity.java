/*
 * Hosts the direct-message screens inside the navigation shell. initLayout places a
 * conversation-list fragment in a container built in code, and loadFragment swaps that container
 * to a chat or people-picker fragment on the back stack. Fragments share state with the activity
 * through public fields such as conversationDirectChatAdapter, channelSelect and removePosition.
 * The delete menu item reads these to remove the selected channel of the logged-in user from the
 * Firebase database and drop its row from the list. The activity listens on the event bus only
 * between onResume and onPause, and back presses unwind the fragment stack before finishing.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.presentation.adapters.ConversationDirectChatAdapter;
import br.com.seldato.lynxly.presentation.fragments.DirectChatFragment;
import br.com.seldato.lynxly.presentation.fragments.DirectChatSelectPeopleFragment;
import br.com.seldato.lynxly.presentation.fragments.DirectConversationFragment;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import com.firebase.client.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DirectChatActivity extends NavigationActivity implements View.OnClickListener {

    public static final String DIRECT_CHAT = "direct_chat";
    public static final String DIRECT_CHAT_CONVERSATION = "directConverstation";
    public static final String DIRECT_CHAT_SELECT_PEOPLE = "directSelectPeople";

    /**
     * Fragment transactions find the code-built container by this id, so another view in
     * activity_chat with the same id would make them target the wrong view.
     */
    private final static int ID_LINEAR_LAYOUT = 100;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private LinearLayout linearLayout;
    public boolean newConversation;
    public ConversationDirectChatAdapter conversationDirectChatAdapter;
    /**
     * Static, so every instance of this activity shares it and it outlives any one of them;
     * onDestroy empties it.
     */
    public static List<ConversationDirectChatVO> listConversationDirectChatVOs = new ArrayList<>();
    private Firebase firebaseAddTextChannel;
    public MenuItem action;
    public MenuItem menuItemDelete;
    /**
     * Row index the delete action removes from conversationDirectChatAdapter. It is not assigned
     * in this class, and it must match channelSelect before delete is tapped, or the list and the
     * database drift apart.
     */
    public int removePosition;
    public String channelSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening the chat clears the unread-count badge on the launcher icon.
        ShortcutBadger.removeCount(this);
        // After recreation, the previously chosen channel is restored before initLayout builds the
        // screen.
        if (savedInstanceState != null) {
            channelSelect = savedInstanceState.getString("channelSelect");
        }
        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated chat screen reopens this channel.
        outState.putString("channelSelect", channelSelect);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the delete item starts hidden on every
        // preparation. The generic action item is shown whenever the menu defines it.
        menuItemDelete = menu.findItem(R.id.action_delete_conversation);
        menuItemDelete.setVisible(false);
        action = menu.findItem(R.id.action);
        if (action != null)
            action.setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_direct_msg_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion reads the node for the logged-in user's id and the selected channel once, then
        // removes it in the callback. The adapter row at removePosition is dropped right after the
        // remove request is issued, without waiting for it to finish. A cancelled read changes
        // nothing.
        if (item.getItemId() == R.id.action_delete_conversation) {
            Firebase.setAndroidContext(this);
            String id = String.valueOf(Application.getInstance().getLoggedUser().getPerson().id);
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase
                    .getReference("/dev/directmessage/users")
                    .child("id-" + id).child("channels/" + channelSelect)
                    .getRef();
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dataSnapshot.getRef().removeValue();
                    conversationDirectChatAdapter.removeAt(removePosition);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(DirectChatActivity.this, R.anim.click_image_button));
        // The click animation starts first, then the navigation base class handles the click.
        super.onClick(v);

    }

    @Override
    protected void onResume() {
        // Registering before super.onResume and unregistering before super.onPause keeps bus
        // events flowing only while the activity is in the foreground. Each register must stay
        // paired with an unregister, or the shared bus keeps a stale registration.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // The chat layout is inflated into the container that the base class's initLayout
        // provides, so that call has to run first.
        getLayoutInflater().inflate(R.layout.activity_chat, _containerLayout, true);

        _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        _actionBar.setTitle(BACK_WINDOW);

        //Get direct chat layout
        LinearLayout linearLayoutDirectChat = (LinearLayout) findViewById(R.id.linear_frg_direct_chat);

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        linearLayout = new LinearLayout(this);
        linearLayout.setId(ID_LINEAR_LAYOUT);

        // commit() runs later, so the container added to the view tree just below already exists
        // when the fragment attaches. A recreated activity already has its fragments back.
        if (fragmentManager.findFragmentByTag(DIRECT_CHAT_CONVERSATION) == null) {
            fragmentTransaction.add(linearLayout.getId(), new DirectConversationFragment(this, Application
                    .getInstance().listConversationDirectChatVOsApplications), DIRECT_CHAT_CONVERSATION).commit();
        }
        linearLayoutDirectChat.addView(linearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Empties the shared static list when this instance is destroyed, so a later instance
        // starts from an empty list.
        listConversationDirectChatVOs.clear();
    }

    @Override
    public void onBackPressed() {
        // Back first pops the people picker, refreshing the conversation adapter so the list
        // redraws when it returns. Next it pops an open chat, and it finishes the activity only
        // when neither is visible.
        if (fragmentManager.findFragmentByTag(DIRECT_CHAT_SELECT_PEOPLE) != null && fragmentManager.findFragmentByTag(DIRECT_CHAT_SELECT_PEOPLE)
                .isVisible()) {
            conversationDirectChatAdapter.notifyDataSetChanged();
            fragmentManager.popBackStack();
        } else if (fragmentManager.findFragmentByTag(DIRECT_CHAT) != null && fragmentManager.findFragmentByTag(DIRECT_CHAT).isVisible()) {
            fragmentManager.popBackStack();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Troca de fragment
     * @param fragment - Nome do fragment a ser carregado
     */
    public void loadFragment(String fragment) {
        // A fresh transaction is begun on each call because a committed one cannot be reused.
        // Names other than the two handled cases leave it without a replace.
        fragmentTransaction = getFragmentManager().beginTransaction();
        switch (fragment) {
            case DIRECT_CHAT:
                fragmentTransaction = fragmentTransaction.replace(linearLayout.getId(), new DirectChatFragment(), DIRECT_CHAT);
                break;
            case DIRECT_CHAT_SELECT_PEOPLE:
                fragmentTransaction = fragmentTransaction.replace(linearLayout.getId(), new DirectChatSelectPeopleFragment(), DIRECT_CHAT_SELECT_PEOPLE);
                break;
        }
        // Each swap goes on the back stack, which lets onBackPressed pop back toward the
        // conversation list.
        fragmentTransaction.addToBackStack(null).commit();
    }

}
