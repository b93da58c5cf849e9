/*
 * Lists the donations the user made, taken from
 * DonationModel.donationMadeModel.listItemDonationMades. It reuses the received-donation row
 * layout and holder. Each row shows the avatar, an @username, the formatted creation date and the
 * plain text of valor.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.presentation.holders.DonationReceivedViewHolder;
import br.com.seldato.lynxly.utils.Util;

public class DonationsMadeAdapter extends RecyclerView.Adapter<DonationReceivedViewHolder> {

    public static final int SIMPLE_TYPE = 0;
    public ViewGroup parent;

    private DonationModel donationModel;

    /**
     * Holds the most recently built adapter, because every constructor call replaces it.
     */
    public static DonationsMadeAdapter instance;

    /**
     * Because the constructor always fills instance, this returns the latest DonationsMadeAdapter
     * built, which can be a different object from this one.
     */
    public DonationsMadeAdapter getInstance() {
        if (instance == null) {
            instance = this;
        }
        return instance;
    }

    public DonationsMadeAdapter(DonationModel donationModel) {
        instance = this;
        this.donationModel = donationModel;
        notifyDataSetChanged();
    }

    @Override
    public DonationReceivedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_donations, parent, false);
        // Keeps the last parent passed in, so the value follows whichever RecyclerView last
        // created a row.
        this.parent = parent;
        return new DonationReceivedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DonationReceivedViewHolder holder, final int position) {
        // With a null model, getItemCount is 0 and no row is bound, so this guard only matters for
        // direct calls.
        if (donationModel != null) {
            Application.getInstance().configImageProfile(holder.imageView, donationModel.donationMadeModel.listItemDonationMades.get(position).person.avatarUrl);

            holder.txtUserName.setText("@" + donationModel.donationMadeModel.listItemDonationMades.get(position).person.username);

            String date = String.valueOf(donationModel.donationMadeModel.listItemDonationMades.get(position).created);
            // created goes through String.valueOf before Util.formatDate, so the formatter always
            // receives text.
            holder.txtDateDonation.setText(Util.formatDate(date));

            String balance = String.valueOf(donationModel.donationMadeModel.listItemDonationMades.get(position).valor);
            // valor appears as raw String.valueOf text, with no currency formatting.
            holder.txtBalance.setText(balance);
        }
    }

    @Override
    public int getItemCount() {
        // donationMadeModel itself is dereferenced, so it must be non-null whenever the model is
        // set.
        if (donationModel != null && donationModel.donationMadeModel.listItemDonationMades != null)
            return donationModel.donationMadeModel.listItemDonationMades.size();
        else
            return 0;
    }

}
