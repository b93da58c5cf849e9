package br.com.seldato.lynxly.adapters;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.components.ChatViewHolder;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.ChatMessage;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows chat snapshots newest first. The whole history is read once, then a child listener picks
 * up messages that arrive later.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatViewHolder> implements ChildEventListener {

    private Firebase _firebase;
    private List<DataSnapshot> _fullChat;
    private boolean _closed;

    public ChatRecyclerAdapter(Firebase firebaseQuery) {

        _firebase = firebaseQuery;
        _fullChat = new ArrayList<DataSnapshot>();

        // One-shot read of the full query. The live child listener is attached only after this
        // snapshot has been copied into _fullChat.
        _firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                new FillChatTask().execute(dataSnapshot);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private void addListener() {
        // With limitToLast(1), onChildAdded fires first for the current last child, which the
        // initial load already holds. onChildAdded skips it by key. A chat closed before its
        // history arrived gets no listener.
        if (!_closed)
            _firebase.limitToLast(1).addChildEventListener(this);
    }

    // Called when the chat list leaves the screen, so the adapter stops receiving messages
    private void removeListener() {
        _closed = true;
        _firebase.limitToLast(1).removeEventListener(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Closing the chat screen takes its list off the window, and the child listener goes too.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                removeListener();
            }
        });
    }

    public void addItem(DataSnapshot snapshot) {
        // Index 0 is the newest message, so the list runs in reverse of the query order.
        _fullChat.add(0, snapshot);
        notifyItemInserted(0);
    }

    public void removeItem(DataSnapshot snapshot) {
        if (_fullChat.contains(snapshot)) {
            _fullChat.remove(snapshot);
        }

    }

    // Returns -1 when no snapshot has the given key
    private int getIndexForKey(String key) {

        int result = -1;

        int index = 0;
        for (DataSnapshot snapshot : _fullChat) {
            if (snapshot.getKey().equals(key)) {
                result = index;
                break;
            }
            ++index;
        }

        return result;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        ChatViewHolder cvh = new ChatViewHolder(v);
        return cvh;

    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {

        ChatMessage msg = _fullChat.get(position).getValue(ChatMessage.class);

        // An empty text marks a join notice. The title shows the user plus the "entered" string,
        // and the content line is hidden.
        if (msg.getText().equals("")) {
            String strEntered = Application.getContext().getString(R.string.entered);
            holder.txtTitle.setText(msg.getUser() + " " + strEntered);
            holder.txtContent.setVisibility(View.GONE);
        } else {
            holder.txtTitle.setText(msg.getUser());
            holder.txtContent.setText(msg.getText());
            holder.txtContent.setVisibility(View.VISIBLE);

            // Messages whose usuario_id equals the signed-in user's id string get the green
            // bubble.
            if (ApplicationModel.getInstance().getUser().getIdString().equals(msg.getUsuario_id())) {
                holder.background.setBackgroundResource(R.drawable.item_chat_green_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.item_chat_bg);
            }
        }
    }

    @Override
    public int getItemCount() {
        return _fullChat.size();
    }

    public ChatMessage getMessage(int index) {
        return _fullChat.get(index).getValue(ChatMessage.class);
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        // A key that is already present is ignored, e.g. the last message of the initial load
        // replayed by the limitToLast(1) listener.
        if (getIndexForKey(dataSnapshot.getKey()) == -1) {
            addItem(dataSnapshot);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        removeItem(dataSnapshot);
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }

    private class FillChatTask extends AsyncTask<DataSnapshot, Void, List<DataSnapshot>> {

        @Override
        protected List<DataSnapshot> doInBackground(DataSnapshot... params) {
            List<DataSnapshot> messages = new ArrayList<DataSnapshot>();

            if (params != null) {
                DataSnapshot snapshot = params[0];

                // Each child is inserted at 0, so children A, B, C in query order end up as C, B,
                // A, with the newest on top.
                for (DataSnapshot msgSnapshot : snapshot.getChildren()) {
                    messages.add(0, msgSnapshot);
                }
            }

            return messages;
        }

        @Override
        protected void onPostExecute(List<DataSnapshot> messages) {
            // Runs on the main thread, the only one that touches _fullChat. A single full refresh
            // covers the whole bulk load. The listener is attached only after the fill, so the
            // replayed last child is found by getIndexForKey.
            _fullChat.addAll(messages);
            addListener();
            notifyDataSetChanged();
        }
    }

}
