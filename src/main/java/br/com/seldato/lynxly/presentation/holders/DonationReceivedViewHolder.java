/*
 * Caches the avatar, user name, donation date and balance views of a received-donation row, so
 * they can be filled on each bind without repeated findViewById lookups. The constructor registers
 * no click listener, so onClick runs only if one is attached elsewhere.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.R;

public class DonationReceivedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView imageView;

    public TextView txtUserName;

    public TextView txtDateDonation;

    public TextView txtBalance;

    public DonationReceivedViewHolder(View itemView) {
        super(itemView);
        this.imageView = (ImageView) itemView.findViewById(R.id.img_user_avatar_received_donation);
        this.txtUserName = (TextView) itemView.findViewById(R.id.txt_user_donation);
        this.txtDateDonation = (TextView) itemView.findViewById(R.id.date_donation);
        this.txtBalance = (TextView) itemView.findViewById(R.id.txt_balance_donation);
    }

    @Override
    public void onClick(View v) {

    }

}
