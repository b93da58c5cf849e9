/*
 * Holds an achievement row (image, label and check image) and opens a ConquestDialog for that
 * achievement when the row is tapped. The tap first plays the click_image_button animation on the
 * tapped view. It then finds the achievement through the app's current activity rather than
 * through data handed to the holder.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.dialogs.ConquestDialog;
import br.com.seldato.lynxly.presentation.fragments.ConquestFragment;

public class CoquestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public RelativeLayout relativeLayout;

    public ImageView imgConquest;

    public TextView txtConquest;

    public ImageView checkBoxConquest;

    public CoquestViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        this.relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relative_layout_conquest);
        this.imgConquest = (ImageView) itemView.findViewById(R.id.img_coquest);
        this.txtConquest = (TextView) itemView.findViewById(R.id.txt_conquest);
        this.checkBoxConquest = (ImageView) itemView.findViewById(R.id.check_box);
    }

    @Override
    public void onClick(View v) {

        v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.click_image_button));
        //MODAL DIALOG
        ConquestDialog conquestDialog = new ConquestDialog(((ConquestFragment) ((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity()).profilePersonAdapter.getItem(1)).coquestAdapter.listAchievementModels.get(getAdapterPosition()), false);
        conquestDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "conquestDialog");
    }

}
