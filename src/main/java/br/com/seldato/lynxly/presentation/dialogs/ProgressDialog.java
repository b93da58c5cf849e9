package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * Non-cancelable dialog holding only an indeterminate spinner, for waits with nothing else to
 * show.
 */
public class ProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setView(new ProgressBar(getActivity()))
                .create();
    }
}
