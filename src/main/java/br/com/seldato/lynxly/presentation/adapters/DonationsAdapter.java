/*
 * Lists the donations the user received, taken from
 * DonationModel.donationReceived.listItemDonationMades. Each row shows the person's avatar, an
 * @username, the formatted creation date and the plain text of valor.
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

public class DonationsAdapter extends RecyclerView.Adapter<DonationReceivedViewHolder> {

    public static final int SIMPLE_TYPE = 0;
    public ViewGroup parent;

    private DonationModel donationModel;

    /**
     * Holds the most recently built adapter, because every constructor call overwrites it.
     */
    public static DonationsAdapter instance;

    /**
     * Because the constructor always sets instance, this returns the latest DonationsAdapter
     * built, which can be a different object from this one.
     */
    public DonationsAdapter getInstance() {
        if (instance == null) {
            instance = this;
        }
        return instance;
    }

    public DonationsAdapter(DonationModel donationModel) {
        instance = this;
        this.donationModel = donationModel;
        notifyDataSetChanged();
    }

    @Override
    public DonationReceivedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_donations, parent, false);
        // Remembers the last parent passed in, so it follows whichever RecyclerView last created a
        // row.
        this.parent = parent;
        return new DonationReceivedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DonationReceivedViewHolder holder, final int position) {
        // There is no null check on the model here. A row can only be bound when getItemCount is
        // above 0, and that requires a non-null model.
        Application.getInstance().configImageProfile(holder.imageView, donationModel.donationReceived.listItemDonationMades.get(position).person.avatarUrl);

        holder.txtUserName.setText("@" + donationModel.donationReceived.listItemDonationMades.get(position).person.username);

        String date = String.valueOf(donationModel.donationReceived.listItemDonationMades.get(position).created);
        holder.txtDateDonation.setText(Util.formatDate(date));

        // valor is shown as its raw String.valueOf text, with no currency formatting.
        String balance = String.valueOf(donationModel.donationReceived.listItemDonationMades.get(position).valor);
        holder.txtBalance.setText(balance);
    }

    @Override
    public int getItemCount() {
        // donationReceived itself is dereferenced, so it must be non-null whenever the model is
        // set.
        if (donationModel != null && donationModel.donationReceived.listItemDonationMades != null)
            return donationModel.donationReceived.listItemDonationMades.size();
        else
            return 0;
    }

}
