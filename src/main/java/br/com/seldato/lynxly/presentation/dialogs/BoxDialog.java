/*
 * A promotional dialog. Constructing it stores true under the DIALOG_BOX preference key.
 * onCreateDialog inflates a layout with a flickering image and two clickable views. Tapping the
 * title closes the dialog, and the other button opens a web page through an ACTION_VIEW intent and
 * then closes.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;

public class BoxDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Preference key for the flag written in the constructor.
     */
    public static String DIALOG_BOX = "dialogbox";
    private ImageView imageView;
    private View dialogLayout;

    /**
     * The flag is written on construction, not on display, so it is set even if the dialog is
     * never shown. A system re-creation writes it again. apply() saves in the background.
     */
    public BoxDialog() {
        // Remember that this dialog has already been shown
        SharedPreferences.Editor edt = Application.getInstance().sp.edit();
        edt.putBoolean(DIALOG_BOX, true);
        edt.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_box, null);
        imageView = (ImageView)dialogLayout.findViewById(R.id.frame_layout_box);
        imageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.flicker));

        dialogLayout.findViewById(R.id.lbl_title).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_saiba_mais).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through with no action.
        switch (v.getId()){
            case R.id.lbl_title:
                dismiss();
                break;
            case R.id.btn_saiba_mais:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://promo.example/")));
                dismiss();
                break;
        }
    }
}
