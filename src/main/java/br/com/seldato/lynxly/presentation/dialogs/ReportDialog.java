package br.com.seldato.lynxly.presentation.dialogs;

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

/**
 * Dialog to reports on broadcasts
 */
public class ReportDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private final static String TAG = "ReportDialog";
    private BroadcastModel _broadcast;

    /**
     * Create dialog view
     *
     * @param savedInstanceState {@link Bundle} Instance saved information
     * @return Dialog Builded dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setInverseBackgroundForced(true);

        builder.setTitle(R.string.report);
        // -1 leaves no item preselected. With no positive button, tapping an item calls onClick
        // with its index at once.
        builder.setSingleChoiceItems(getReportString(), -1, this);
        // Cancel arrives with a negative which value, so the index check in onClick skips it.
        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    /**
     * Returns list of report types
     *
     * @return CharSequence[] Dialog options names
     */
    private CharSequence[] getReportString() {
        return new CharSequence[]{
                getActivity().getString(R.string.extreme_violence),
                getActivity().getString(R.string.drug_abuse),
                getActivity().getString(R.string.sexual_content),
                getActivity().getString(R.string.animal_abuse),
                getActivity().getString(R.string.other)
        };
    }

    /**
     * Returns list of report codes
     *
     * @return CharSequence[] Dialog options values
     */
    private CharSequence[] getReportCode() {
        // The order must match getReportString, because the selected index picks the code at the
        // same position.
        return new CharSequence[]{
                getActivity().getString(R.string.extreme_violence_code),
                getActivity().getString(R.string.drug_abuse_code),
                getActivity().getString(R.string.sexual_content_code),
                getActivity().getString(R.string.animal_abuse_code),
                getActivity().getString(R.string.other_code)
        };
    }

    /**
     * Handle response for simple options list
     *
     * @param dialog {@link DialogInterface}
     * @param which Option index
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only list items have indexes of 0 or more; button presses are ignored here.
        if (which >= 0) {
            // If something is selected report content
            String reason = getReportCode()[which].toString();
            Log.i(TAG, "Type: " + reason);

            // Without a broadcast nothing is sent and the dialog stays open.
            if(_broadcast != null) {
                new ReportTask().execute(reason);
            }
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                          Report                                       -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Async task that resolves the report result
     */
    private class ReportTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The reason codes are not part of the report call.
                if (Application.getInstance().getService().report((int) _broadcast.id).execute().isSuccessful()) {
                    _broadcast.denuncia = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            // The result comes from the broadcast model's isReported().
            return _broadcast.isReported();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // true becomes result code 1 and false becomes 0. The target fragment and request code
            // must be set before showing, since getTargetFragment is dereferenced here.
            int activityResult = result ? 1 : 0;
            getTargetFragment().onActivityResult(getTargetRequestCode(), activityResult, null);
            dismiss();
        }

        @Override
        protected void onCancelled() {
            // On cancel, only the toast appears; the dialog stays open and the target fragment
            // gets no result.
            Application.showToast(R.string.connection_error);
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                         Interface                                     -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Set broadcast model for report
     *
     * @param broadcast {@link BroadcastModel}
     */
    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
    }
}
