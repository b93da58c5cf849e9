/*
 * Holds one conversation row of the direct chat list and drives DirectChatActivity from touches: a
 * tap opens the conversation, and a long press toggles the row as selected for deletion. Selection
 * lives in the selected flag of relativeLayoutConversation, which both handlers read. The activity
 * is reached by casting the row's context, so both handlers require a DirectChatActivity.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import java.util.List;

public class DirectChatConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Indexed by getAdapterPosition(), so it must match the adapter's row order.
   */
  public List<ConversationDirectChatVO> listConversationDirectChatVOs;

  public ImageView imgUsers;

  public ImageView imgUsersSeg;

  public TextView txtConversation;

  public TextView txtUsers;

  public TextView txtTime;

  public RelativeLayout relativeLayoutCount;

  public TextView txtViewCount;

  public RelativeLayout relativeLayoutConversation;

  public DirectChatConversationViewHolder(View itemView, List<ConversationDirectChatVO> listConversationDirectChatVOs) {
    super(itemView);
    this.listConversationDirectChatVOs = listConversationDirectChatVOs;
    this.imgUsers = (ImageView) itemView.findViewById(R.id.img_user_direct_conversations);
    this.imgUsersSeg = (ImageView) itemView.findViewById(R.id.img_user_direct_conversations1);
    this.txtConversation = (TextView) itemView.findViewById(R.id.txt_coversation);
    this.txtUsers = (TextView) itemView.findViewById(R.id.txt_users);
    this.txtTime = (TextView) itemView.findViewById(R.id.txt_time);
    this.relativeLayoutCount = (RelativeLayout) itemView.findViewById(R.id.relative_layout_count);
    this.txtViewCount = (TextView) itemView.findViewById(R.id.txt_count);
    this.relativeLayoutConversation = (RelativeLayout) itemView.findViewById(R.id.relative_layout_conversation);
    // The same view receives both the long-press and the click listener.
    this.relativeLayoutConversation.setOnLongClickListener(this);
    itemView.findViewById(R.id.relative_layout_conversation).setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.relative_layout_conversation:
        // A selected row ignores taps, so a row marked for deletion does not open; otherwise the
        // activity switches to the direct_chat fragment, marks this as an existing conversation
        // and takes the row's channels.
        if (!this.relativeLayoutConversation.isSelected()) {
          ((DirectChatActivity) itemView.getContext()).loadFragment("direct_chat");
          ((DirectChatActivity) itemView.getContext()).newConversation = false;
          ((DirectChatActivity) itemView.getContext()).channelSelect = this.listConversationDirectChatVOs.get(getAdapterPosition()).getChannels();
        }
        break;
    }
  }

  private void updateNewMessageRead() {
  }

  @Override
  public boolean onLongClick(View v) {
    //VERIFIED IF VIEW IS SELECT
    if (!this.relativeLayoutConversation.isSelected()) {
      //CHANGE BACKGROUND COLOR AND TAG
      this.relativeLayoutConversation.setBackgroundColor(itemView.getResources().getColor(R.color.sky_blue));
      this.relativeLayoutConversation.setSelected(true);
      //CALL MENU TRASH DELETE
      ((DirectChatActivity) itemView.getContext()).menuItemDelete.setVisible(true);
      ((DirectChatActivity) itemView.getContext()).action.setVisible(false);
      ((DirectChatActivity) itemView.getContext()).channelSelect = this.listConversationDirectChatVOs.get(getAdapterPosition()).getChannels();
      ((DirectChatActivity) itemView.getContext()).removePosition = getAdapterPosition();
    } else {
      //CHANGE BACKGROUND COLOR AND TAG
      this.relativeLayoutConversation.setBackgroundColor(itemView.getResources().getColor(R.color.white));
      this.relativeLayoutConversation.setSelected(false);
      ((DirectChatActivity) itemView.getContext()).menuItemDelete.setVisible(false);
      ((DirectChatActivity) itemView.getContext()).action.setVisible(true);
    }
    // Returning false leaves the long press unconsumed, so Android can still deliver onClick when
    // the finger lifts; onClick then sees the flag just changed here.
    return false;
  }
}
