/*
 * Shows a list of people as rows with an "@username" label and an avatar, each built from the
 * item_block layout. The list passed to the constructor is kept by reference and handed to every
 * holder together with this adapter, so the caller, the holders and the adapter all share it.
 * removeAt edits that shared list and then tells the RecyclerView which rows moved.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.holders.BlockedViewHolder;

import java.util.List;

public class BlockedAdapter extends RecyclerView.Adapter<BlockedViewHolder> {

    /**
     * Not copied: a change made through removeAt is seen by the caller, and the caller's changes
     * show here once it notifies.
     */
    private List<Person> listPersons;

    public BlockedAdapter(List<Person> listPersons) {
        this.listPersons = listPersons;
    }

    @Override
    public BlockedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_block, null);
        return new BlockedViewHolder(layoutView, listPersons, this);
    }

    @Override
    public void onBindViewHolder(BlockedViewHolder holder, int position) {

        // A row is filled only when both username and avatar URL are present; the name is shown
        // with a leading "@". A recycled row first loses the previous person's name and picture.
        holder.imgUser.setImageResource(R.drawable.ic_user_avatar_default);
        if (listPersons.get(position).username != null && listPersons.get(position).avatarUrl != null) {
            holder.txtName.setText("@" + listPersons.get(position).username);
            Application.getInstance().configImageProfile(holder.imgUser, listPersons.get(position).avatarUrl);
        } else
            holder.txtName.setText("");


    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return listPersons != null ? listPersons.size() : 0;
    }

    /**
     * The position must be inside the list, or List.remove throws before any notification is sent.
     */
    public void removeAt(int position) {
        listPersons.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift down by one, so they are rebound to pick up their new
        // positions.
        notifyItemRangeChanged(position, listPersons.size());
    }
}
