/*
 * Shows the user's direct conversations and a link to start a new one. The list comes from the
 * constructor or, when the system recreates the fragment, from Application. onCreateView wraps it
 * in a ConversationDirectChatAdapter stored on DirectChatActivity, so the activity can refresh the
 * list. Tapping the new-conversation text asks the activity to load the people-selection fragment.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.adapters.ConversationDirectChatAdapter;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import java.util.List;

public class DirectConversationFragment extends Fragment implements View.OnClickListener {

    private EditText edtDirectChat;
    private ImageButton btnDirectChat;
    private TextView txtNewConversation;
    private RecyclerView rView;
    private List<ConversationDirectChatVO> listConversationDirectChatVOs;
    private Context context;

    /**
     * Used when the system recreates the fragment: it shows the app's list of conversations.
     */
    public DirectConversationFragment() {
        this(null, Application.getInstance().listConversationDirectChatVOsApplications);
    }

    /**
     * context may be null, as the no-argument constructor passes.
     */
    public DirectConversationFragment(Context context, List<ConversationDirectChatVO> listConversationDirectChatVOs) {
        this.context = context;
        this.listConversationDirectChatVOs = listConversationDirectChatVOs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_conversation_direct_chat, container, false);

        txtNewConversation = (TextView) view.findViewById(R.id.txt_new_conversation);
        txtNewConversation.setOnClickListener(this);

        edtDirectChat = (EditText) view.findViewById(R.id._input_direct_chat);
        edtDirectChat.setOnClickListener(this);

        btnDirectChat = (ImageButton) view.findViewById(R.id.btn_send_direct_chat);
        btnDirectChat.setOnClickListener(this);

        rView = (RecyclerView) view.findViewById(R.id.recycler_view_chat);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        // Handed to the activity now, not only once a row is made: back from people selection
        // refreshes it even when there is no conversation yet.
        ((DirectChatActivity) getActivity()).conversationDirectChatAdapter = new ConversationDirectChatAdapter(listConversationDirectChatVOs);
        rView.setAdapter(((DirectChatActivity) getActivity()).conversationDirectChatAdapter);

        return view;
    }

    /**
     * Only the new-conversation text has a case; the input box and send button just play the
     * animation.
     */
    @Override
    public void onClick(final View v) {

        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.txt_new_conversation: {
                ((DirectChatActivity)getActivity()).loadFragment("directSelectPeople");
                break;
            }
        }
    }
}
