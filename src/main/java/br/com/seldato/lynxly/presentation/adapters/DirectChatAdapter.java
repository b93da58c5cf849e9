/*
 * Shows a direct-chat conversation from a map of message-field maps, with a separate key list
 * giving the row order. Each row is shown in one of two layouts, depending on whether the
 * message's userid matches the logged-in user. Binding an unread message from the other user
 * writes it back to Firebase with read set to true, under the channel in
 * DirectChatFragment.channelSelect. If that message is the last row, the logged-in user's summary
 * entry for the same channel is also marked read. updateList appends newer messages after the
 * existing rows.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.fragments.DirectChatFragment;
import br.com.seldato.lynxly.presentation.holders.DirectChatViewHolder;
import br.com.seldato.lynxly.utils.Util;
import br.com.seldato.lynxly.vo.MsgDirectChatVO;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirectChatAdapter extends RecyclerView.Adapter<DirectChatViewHolder> {

    /**
     * Maps each message key to a HashMap of that message's fields: userid, user, text, timestamp,
     * img_perfil and read; rows never read this map's own order.
     */
    public HashMap msg;
    /**
     * Row position N shows the message stored under key.get(N), so this list alone decides the
     * order of the chat.
     */
    public List<String> key = new ArrayList<>();
    private Context context;

    // Constructor of the class
    public DirectChatAdapter(Context context, HashMap msg) {
        this.context = context;
        this.msg = msg;
        if (msg != null) {
            // The row order here is whatever order HashMap.keySet iterates in; with a null map,
            // key stays empty and getItemCount returns 0.
            key = new ArrayList<>(msg.keySet());
        }
    }

    /**
     * Keeps the order of the snapshot list, and each snapshot's value must be a map because
     * onBindViewHolder casts it to HashMap.
     */
    public DirectChatAdapter(Context context, List<DataSnapshot> msg) {
        this.context = context;
        this.msg = new HashMap();
        for (int i = 0; i < msg.size(); i++) {
            key.add(msg.get(i).getKey());
            this.msg.put(msg.get(i).getKey(), msg.get(i).getValue());
        }
    }

    // Append the new messages and notify the adapter about the data set changes
    public void updateList(HashMap msg) {
        this.msg.putAll(msg);
        // New keys always go after the current rows; a key already in the list gets a second
        // entry, which shows the map's latest value twice.
        key.addAll(key.size(), new ArrayList<>(msg.keySet()));
        notifyDataSetChanged();
    }

    @Override
    public DirectChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_direct_chat, null);
        return new DirectChatViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(DirectChatViewHolder holder, final int position) {
        // The logged-in person's numeric id is turned into text and compared with the message's
        // userid text. Every bound message needs userid, timestamp, user and text, or toString
        // throws.
        if (String.valueOf(Application.getInstance().getLoggedUser().getPerson().id).equals(((HashMap) msg.get(key.get(position))).get("userid").toString())) {
            holder.linearLayoutUser.setVisibility(View.GONE);
            holder.linearLayoutUserLogado.setVisibility(View.VISIBLE);

            holder.txtTimeUserLogado.setText(Util.formatTime(((HashMap) msg.get(key.get(position))).get("timestamp").toString()));
            holder.txtUserNameUserLogado.setText(((HashMap) msg.get(key.get(position))).get("user").toString());
            holder.txtMsgUserLogado.setText(((HashMap) msg.get(key.get(position))).get("text").toString());
        } else {
            holder.linearLayoutUser.setVisibility(View.VISIBLE);
            holder.linearLayoutUserLogado.setVisibility(View.GONE);

            holder.txtTime.setText(Util.formatTime(((HashMap) msg.get(key.get(position))).get("timestamp").toString()));
            Application.getInstance().configImageProfile(holder.img, ((HashMap) msg.get(key.get(position))).get("img_perfil").toString());
            holder.txtUserName.setText(((HashMap) msg.get(key.get(position))).get("user").toString());
            holder.txtMsg.setText(((HashMap) msg.get(key.get(position))).get("text").toString());

            // A missing read field counts as unread; only the other user's messages get here, and
            // only when their row is bound on screen.
            if (((HashMap) msg.get(key.get(position))).get("read") == null ||
                    ((HashMap) msg.get(key.get(position))).get("read").equals(false)) {

                // Copies the message with read set to true so that updateStatusMgsFirebase can
                // write all six fields back.
                MsgDirectChatVO msgDirectChatVO = new MsgDirectChatVO();
                msgDirectChatVO.setTimestamp(((HashMap) msg.get(key.get(position))).get("timestamp").toString());
                msgDirectChatVO.setUser(((HashMap) msg.get(key.get(position))).get("user").toString());
                msgDirectChatVO.setText(((HashMap) msg.get(key.get(position))).get("text").toString());
                msgDirectChatVO.setRead(true);
                msgDirectChatVO.setUser(((HashMap) msg.get(key.get(position))).get("user").toString());
                msgDirectChatVO.setImagePerfil(((HashMap) msg.get(key.get(position))).get("img_perfil").toString());
                msgDirectChatVO.setUserId(((HashMap) msg.get(key.get(position))).get("userid").toString());
                updateStatusMgsFirebase(msgDirectChatVO, key.get(position));
                // The channel summary is marked read only when the bound unread row is the last
                // one, for example position 9 in a 10-row list.
                if (position == (getItemCount() - 1)) {
                    updateMapChannel();
                }
            }
        }
    }

    /**
     * Every conversation in the application list whose channels value equals channelSelect
     * rewrites its summary fields, plus read=true, under the logged-in user's channel node.
     */
    private void updateMapChannel() {
        for (int i = 0; i < Application.getInstance().listConversationDirectChatVOsApplications.size(); i++) {
            if (Application.getInstance().listConversationDirectChatVOsApplications.get(i).channels.equals(DirectChatFragment.channelSelect)) {
                HashMap<String, Object> channelDirecMsg = new HashMap<>();
                channelDirecMsg.put("users_list", Application.getInstance().listConversationDirectChatVOsApplications.get(i).getUserList());
                channelDirecMsg.put("last_message", Application.getInstance().listConversationDirectChatVOsApplications.get(i).getLastMessage());
                channelDirecMsg.put("last_msg_timestamp", Application.getInstance().listConversationDirectChatVOsApplications.get(i).getLastMsgtTimestamp());
                channelDirecMsg.put("users_ids", Application.getInstance().listConversationDirectChatVOsApplications.get(i).getListUserIds());
                channelDirecMsg.put("read", true);
                new Firebase("https://chat-backend.example/dev/directmessage/users/id-" +
                        String.valueOf(Application.getInstance().getLoggedUser().getPerson().id) + "/channels").child(DirectChatFragment.channelSelect).updateChildren(channelDirecMsg);
            }
        }
    }

    /**
     * updateChildren writes only these six children of the message node and leaves its other
     * children untouched.
     */
    private void updateStatusMgsFirebase(final MsgDirectChatVO msgDirectChatVO, String keyChild) {
        HashMap<String, Object> directMsg = new HashMap<>();
        directMsg.put("text", msgDirectChatVO.getText());
        directMsg.put("user", msgDirectChatVO.getUser());
        directMsg.put("timestamp", msgDirectChatVO.getTimestamp());
        directMsg.put("userid", msgDirectChatVO.getUserId());
        directMsg.put("img_perfil", msgDirectChatVO.getImagePerfil());
        directMsg.put("read", msgDirectChatVO.isRead());

        new Firebase("https://chat-backend.example/dev/directmessage/channels/" +
                DirectChatFragment.channelSelect).child(keyChild).updateChildren(directMsg);

    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        return key == null ? 0 : key.size();
    }
}
