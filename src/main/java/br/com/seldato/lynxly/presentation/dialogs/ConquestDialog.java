/*
 * Shows one achievement as locked or unlocked depending on whether its date is null. A locked one
 * shows its description, an empty title label and a fixed locked badge. An unlocked one shows the
 * congratulation text and loads the achievement image. The model and the donation flag come from
 * the two-argument constructor and are written to the saved state so a re-created dialog can read
 * them back. Tapping the title label always closes the dialog, and when the flag is set it first
 * finishes the current activity and opens DonationActivity.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.DonationActivity;

public class ConquestDialog extends DialogFragment implements View.OnClickListener {

    private View dialogLayout;
    private AchievementModel achievementModel;
    /**
     * When true, tapping the title label leaves the current activity for DonationActivity.
     */
    private boolean createConfigDonation;


    /**
     * Used when the system re-creates this dialog; onCreateDialog then reads the saved model.
     */
    public ConquestDialog() {
    }

    /**
     * The model must be non-null by the time onCreateDialog reads its title.
     */
    public ConquestDialog(AchievementModel model, boolean createConfigDonation) {
        this.achievementModel = model;
        this.createConfigDonation = createConfigDonation;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState. The saved values replace
            // the null and false left by the no-argument constructor.
            achievementModel = (AchievementModel) savedInstanceState.getSerializable("achievementModel");
            createConfigDonation = savedInstanceState.getBoolean("createConfigDonation");
        }

        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_conquest, null);

        ((TextView) dialogLayout.findViewById(R.id.txt_conquest_dialog)).setText(achievementModel.title);
        dialogLayout.findViewById(R.id.lbl_title).setOnClickListener(this);
        // An achievement without a date has not been unlocked yet
        if(achievementModel.date == null){
            ((TextView) dialogLayout.findViewById(R.id.txt_desc_conquest_dialog)).setText(achievementModel.desc);
            ((TextView) dialogLayout.findViewById(R.id.lbl_title)).setText("");
            // The locked badge is set as the view's background rather than as image content.
            Drawable imgDefaultAchievement = Application.getContext().getResources().
                    getDrawable(R.drawable.img_bdg_locked);
            dialogLayout.findViewById(R.id.frame_layout_conquest).setBackground(imgDefaultAchievement);
        } else {
            ((TextView) dialogLayout.findViewById(R.id.txt_desc_conquest_dialog)).setText(achievementModel.congratulation);
            // The same view id is used as an ImageView here, and configImageProfile loads the
            // achievement's img into it.
            ImageView imageViewAchievement = (ImageView) dialogLayout.findViewById(R.id.frame_layout_conquest);
            Application.getInstance().configImageProfile(imageViewAchievement, achievementModel.img);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written so the no-argument constructor path can rebuild the same dialog.
        outState.putSerializable("achievementModel", achievementModel);
        outState.putBoolean("createConfigDonation", createConfigDonation);
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        switch (view.getId()){
            case R.id.lbl_title:
                if(createConfigDonation) {
                    // finish() only schedules the activity's end, so the same activity still works
                    // as the Context for the intent on the next line.
                    ApplicationModel.getInstance().getCurrentActivity().finish();
                    startActivity(new Intent(ApplicationModel.getInstance().getCurrentActivity(), DonationActivity.class));
                }
                dismiss();
                break;
        }
    }
}
