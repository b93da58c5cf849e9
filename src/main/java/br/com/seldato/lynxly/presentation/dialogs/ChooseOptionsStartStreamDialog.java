/*
 * A dialog offering camera or desktop. Either choice dismisses the dialog and opens
 * InterestActivity with an "interest" extra naming the chosen mode, "createBroadcast" or
 * "createBroadcastDesktop".
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;

public class ChooseOptionsStartStreamDialog extends DialogFragment implements View.OnClickListener {
    private View dialogLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose, null);
        dialogLayout.findViewById(R.id.btn_cam).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_desktop).setOnClickListener(this);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Stays empty for a click from any other view, and InterestActivity is still started with
        // that empty value.
        String value = "";
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        switch (v.getId()){
            case R.id.btn_cam:
                value = "createBroadcast";
                break;
            case R.id.btn_desktop:
                value = "createBroadcastDesktop";
                break;
        }
        // dismiss commits the fragment's removal asynchronously, so getActivity() still returns
        // the host for the lines below.
        dismiss();
        Intent intent = new Intent(getActivity(), InterestActivity.class);
        intent.putExtra("interest", value);
        getActivity().startActivity(intent);

    }
}
