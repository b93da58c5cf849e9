/*
 * Offers two ways to open help content: a video through an app handling the vnd.youtube scheme, or
 * the address in the web_faq string resource through a browser. Either tap dismisses the dialog
 * first and then starts an ACTION_VIEW intent, catching ActivityNotFoundException when no app can
 * handle it.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;

import br.com.seldato.lynxly.R;

public class ChooseYoutubeDialog extends DialogFragment implements View.OnClickListener {

    private View dialogLayout;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_youtube_faq, null);
        dialogLayout.findViewById(R.id.btn_youtube).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_chrome).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        // Filled in by the switch according to which button was tapped.
        Intent browseIntent = null;
        switch (v.getId()){
            case R.id.btn_youtube:
                // The vnd.youtube scheme needs an installed app that handles it. Without one,
                // startActivity throws ActivityNotFoundException, caught below.
                browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "p8SR4o27LwY"));
                break;
            case R.id.btn_chrome:
                // The address is read from string resources, so it can vary with the resource
                // configuration, such as locale.
                browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_faq)));
                break;
        }
        dismiss();
        // When no app can open the link, the user gets no feedback; only the stack trace is
        // logged.
        try {
            getActivity().startActivity(browseIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
