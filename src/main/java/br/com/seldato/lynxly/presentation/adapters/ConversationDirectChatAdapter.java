/*
 * Lists direct-chat conversations, each row showing the participants, last message, time, an
 * unread badge and two avatars. Creating a holder registers this adapter on the hosting
 * DirectChatActivity, so the RecyclerView must live in that activity. Binding stores the holder in
 * a field that loadViewImg then reads, so the two steps must run in that order. removeAt deletes a
 * row and rebinds the rows after it.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.holders.DirectChatConversationViewHolder;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import java.util.List;

public class ConversationDirectChatAdapter extends RecyclerView.Adapter<DirectChatConversationViewHolder> {

    private List<ConversationDirectChatVO> listConversationDirectChatVOs;
    private Context context;
    /**
     * The holder bound most recently; loadViewImg draws into it.
     */
    DirectChatConversationViewHolder holder;

    public ConversationDirectChatAdapter(List<ConversationDirectChatVO> listConversationDirectChatVOs) {
        this.listConversationDirectChatVOs = listConversationDirectChatVOs;
    }


    @Override
    public DirectChatConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ((DirectChatActivity)parent.getContext()).conversationDirectChatAdapter = this;
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversations_direct_chat, null);
        // The holder receives the same list reference the adapter uses.
        return new DirectChatConversationViewHolder(layoutView,listConversationDirectChatVOs);
    }

    @Override
    public void onBindViewHolder(DirectChatConversationViewHolder holder, int position) {

        this.holder =holder;

        holder.txtUsers.setText(listConversationDirectChatVOs.get(position).getUserList());
        holder.txtConversation.setText(listConversationDirectChatVOs.get(position).getLastMessage());
        holder.txtTime.setText(listConversationDirectChatVOs.get(position).getLastMsgtTimestamp());

        int count = listConversationDirectChatVOs.get(position).countNoRead;
        // A non-zero unread count shows the badge; zero hides it with INVISIBLE, which keeps its
        // space.
        if(count!=0){
            holder.relativeLayoutCount.setVisibility(View.VISIBLE);
            holder.txtViewCount.setText(String.valueOf(count));
        }else{
            holder.relativeLayoutCount.setVisibility(View.INVISIBLE);
        }

          // Runs after this.holder is set above, so the images go into the row being bound.
          loadViewImg(listConversationDirectChatVOs.get(position).channels);
    }

    /**
     * Returns true when the logged user's person id, as a string, equals any id in the list, and
     * false for an empty list.
     */
    private boolean validaUser(List<String> listIds){

        for (String id : listIds) {

            if (String.valueOf(Application.getInstance().getLoggedUser().getPerson().id).equals(id)) {
                return true;

            }
        }
        return  false;
    }

    /**
     * When no image is cached for the channel, imgUsersSeg is hidden, as a recycled row may show
     * another channel's.
     */
    private void loadViewImg(String channel){

            holder.imgUsers.setVisibility(View.VISIBLE);
            // The first avatar is always the logged user's; the second comes from the app-wide map
            // keyed by channel.
            Application.getInstance().configImageProfile(holder.imgUsers,  Application.getInstance().getLoggedUser().getPerson().avatarUrl);
            if(Application.getInstance().hashMapImgUser.get(channel)!=null){
                holder.imgUsersSeg.setVisibility(View.VISIBLE);
                Application.getInstance().configImageProfile(holder.imgUsersSeg,  Application.getInstance().hashMapImgUser.get(channel).toString());
            } else {
                holder.imgUsersSeg.setVisibility(View.GONE);
            }
    }

    public void removeAt(int position) {
        listConversationDirectChatVOs.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one each move up one position, so they are rebound too; the range
        // starts at the removed position and spans the new list size.
        notifyItemRangeChanged(position, listConversationDirectChatVOs.size());
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return listConversationDirectChatVOs == null ? 0 : listConversationDirectChatVOs.size();
    }



}
