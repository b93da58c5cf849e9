/*
 * Caches the views of one chat message row, which has two parallel groups. One is the img,
 * txtUserName, txtTime and txtMsg views with linearLayoutUser; the other is the
 * UserLogado-suffixed name, time and message views with linearLayoutUserLogado. Only the first
 * group has an image view. The holder only looks the views up; filling them and choosing which
 * group shows is left to the code that binds it.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.R;

public class DirectChatViewHolder extends RecyclerView.ViewHolder {

    public ImageView img;

    public TextView txtUserName;

    public TextView txtTime;

    public TextView txtMsg;

    public LinearLayout linearLayoutUser;

    public TextView txtUserNameUserLogado;

    public TextView txtTimeUserLogado;

    public TextView txtMsgUserLogado;

    public LinearLayout linearLayoutUserLogado;

    public DirectChatViewHolder(View itemView) {
        super(itemView);
        this.img = (ImageView) itemView.findViewById(R.id.img_user_avatar);
        this.txtUserName = (TextView) itemView.findViewById(R.id.txt_title);
        this.txtTime = (TextView) itemView.findViewById(R.id.txt_time);
        this.txtMsg = (TextView) itemView.findViewById(R.id.txt_msg);
        this.linearLayoutUser = (LinearLayout) itemView.findViewById(R.id.linear_layout_user);
        this.txtUserNameUserLogado = (TextView) itemView.findViewById(R.id.txt_user_name_logado);
        this.txtTimeUserLogado = (TextView) itemView.findViewById(R.id.txt_time_logado);
        this.txtMsgUserLogado = (TextView) itemView.findViewById(R.id.txt_msg_logado);
        this.linearLayoutUserLogado = (LinearLayout) itemView.findViewById(R.id.linear_layout_user_logado);
    }

}
