/*
 * Binds interest items to InterestAdapterViewHolders, each showing a name and an image. When
 * InterestActivity.action is "changeInterest", items with click == 1 show a check mark and a
 * dimmed image. Otherwise every bound item has its click reset to 0, so earlier choices are
 * cleared.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.presentation.holders.InterestAdapterViewHolders;

import java.util.List;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapterViewHolders> {

    public List<InterestModel> itemList;
    public Context context;
    /**
     * Recomputed from the static InterestActivity.action each time a holder is created, and then
     * read by onBindViewHolder.
     */
    boolean changeInterest;

    public InterestAdapter(Context context, List<InterestModel> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public InterestAdapterViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout params from the item layout's root are not
        // applied.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interest, null);

        InterestActivity context = (InterestActivity) parent.getContext();

        // InterestActivity.action must be non-null before the first holder is created.
        if (InterestActivity.action.equals("changeInterest")) {
            changeInterest = true;
        } else {
            changeInterest = false;
        }

        // The holder gets the same list reference, so click changes made through it show on the
        // next bind.
        return new InterestAdapterViewHolders(layoutView, itemList);
    }

    @Override
    public void onBindViewHolder(InterestAdapterViewHolders holder, int position) {

        // Holders are recycled, so the check mark and alpha are reset before the selection state
        // is applied again.
        holder.img_check.setVisibility(View.GONE);
        holder.img.setAlpha(1f);
        // Outside change mode, binding an item overwrites its click with 0, even if it was
        // selected before.
        if (!changeInterest)
            itemList.get(position).click = 0;
        else
            if (itemList.get(position).click == 1) {
                holder.img_check.setVisibility(View.VISIBLE);
                holder.img.setAlpha(0.4f);
            }

        holder.name.setText(itemList.get(position).name);
        Application.getInstance().configImageProfile(holder.img, itemList.get(position).img);
    }

    @Override
    public int getItemCount() {
        return this.itemList == null ? 0 : this.itemList.size();
    }
}
