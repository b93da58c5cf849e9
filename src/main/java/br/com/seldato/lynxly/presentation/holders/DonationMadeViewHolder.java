/*
 * Wraps a donation row view as a RecyclerView holder without looking up any child views.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DonationMadeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public DonationMadeViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onClick(View v) {

    }

}
