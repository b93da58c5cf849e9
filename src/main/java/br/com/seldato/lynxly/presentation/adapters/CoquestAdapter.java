/*
 * Shows achievements as a list of tiles, each drawn as either earned or not yet earned. An
 * achievement counts as earned when its date is non-null: it then gets the highlighted background,
 * its own image loaded from its img field and a visible check box. Otherwise it gets a grey
 * background, a grey trophy icon and no check box. updateListPerson swaps in a new list and
 * redraws all tiles.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.presentation.holders.CoquestViewHolder;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CoquestAdapter extends RecyclerView.Adapter<CoquestViewHolder> {

    public List<AchievementModel> listAchievementModels;

    public CoquestAdapter instance;
    public ViewGroup parent;

    public CoquestAdapter(List<AchievementModel> listAchievementModel){
        this.listAchievementModels = listAchievementModel;
    }

    public void updateListPerson( List<AchievementModel> listAchievementModels) {

        this.listAchievementModels = listAchievementModels;
        notifyDataSetChanged();
    }

    @Override
    public CoquestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conquest, parent,false);
        // Keeps only the latest parent passed in; it is overwritten for each new holder.
        this.parent=parent;
        return new CoquestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CoquestViewHolder holder, int position) {

        // Each branch sets the background, image and check box, so a recycled tile never keeps the
        // other state.
        if(listAchievementModels.get(position).date != null){
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_linear_layout);
            Picasso.with(Application.getInstance()).load(listAchievementModels.get(position).img)
                    .into(holder.imgConquest);
            holder.checkBoxConquest.setVisibility(View.VISIBLE);
        }else{
            holder.relativeLayout.setBackgroundResource(R.color.medium_gray);
            Picasso.with(Application.getInstance()).load(R.drawable.ic_trophy_grey)
                    .into(holder.imgConquest);
            holder.checkBoxConquest.setVisibility(View.GONE);
        }
        holder.txtConquest.setText(listAchievementModels.get(position).title);
    }



    @Override
    public int getItemCount() {


        // A null list counts as empty.
        return (null != listAchievementModels ? listAchievementModels.size() : 0);
    }
}
