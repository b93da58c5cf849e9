/*
 * Offers a single-choice list of report reasons for a broadcast. A tap on a reason maps its index
 * to a code string and sends the report in background. The outcome goes to the target fragment's
 * onActivityResult as result code 1 (reported) or 0, and then the dialog closes. getReportString
 * and getReportCode must list their entries in the same order, since one index selects from both.
 */
package br.com.seldato.lynxly.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.BroadcastModel;

public class ReportDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = "ReportDialog";
    private BroadcastModel _broadcast;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setInverseBackgroundForced(true);
        builder.setTitle(R.string.report);
        // -1 means no item starts selected; this listener handles both item taps and the Cancel
        // button.
        builder.setSingleChoiceItems(getReportString(), -1, this);
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    private CharSequence[] getReportString(){
        return new CharSequence[] {
                getActivity().getString(R.string.extreme_violence),
                getActivity().getString(R.string.drug_abuse),
                getActivity().getString(R.string.sexual_content),
                getActivity().getString(R.string.animal_abuse),
                getActivity().getString(R.string.other)
        };
    }

    private CharSequence[] getReportCode(){
        return new CharSequence[] {
                getActivity().getString(R.string.extreme_violence_code),
                getActivity().getString(R.string.drug_abuse_code),
                getActivity().getString(R.string.sexual_content_code),
                getActivity().getString(R.string.animal_abuse_code),
                getActivity().getString(R.string.other_code)
        };
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel passes a negative button constant and is skipped here; item taps give indexes 0
        // to 4.
        if (which>=0){
            // The index picks the matching code, e.g. a tap on the third item (index 2) yields the
            // sexual_content_code string.
            String reason = getReportCode()[which].toString();
            Log.i(TAG, "Type: " + reason);
            // With no broadcast set, a tap sends nothing and the dialog stays open.
            if (_broadcast!=null) new ReportTask().execute(reason);
        }
    }

    public void setBroadcast(BroadcastModel broadcast){
        _broadcast = broadcast;
    }

    private class ReportTask extends AsyncTask<String, Void, Boolean>{
        @Override
        protected Boolean doInBackground(String... reason) {
            try {
                // The flag is stored from the server's reply, so isReported below reflects this
                // request.
                if (reason.length>0) _broadcast.setReported(_broadcast.reportIt(reason[0]));
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return _broadcast.isReported();
        }

        @Override
        protected void onPostExecute(Boolean reported) {
            // The result codes are 1 and 0, not Activity.RESULT_OK, so the target must check for
            // these values.
            int i = reported ? 1 : 0;
            // Requires a target fragment set by the caller before showing.
            getTargetFragment().onActivityResult(getTargetRequestCode(), i, null);
            dismiss();
        }

        @Override
        protected void onCancelled() {
            // On failure the target is not notified and the dialog stays open.
            Application.showToast(R.string.connection_error);
        }
    }
}
