package br.com.seldato.lynxly.service;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;

/**
 * Shows a "trying to reconnect" progress dialog on the current activity until the stream reports
 * the reconnection through enableReconectionOk, or the wait times out. The flag is polled on the
 * main thread, so the wait does not hold up the other tasks of the serial AsyncTask executor.
 */
public class ReconnectAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final long TIMEOUT_MILLS = 30 * 1000;
    private static final long POLL_MILLS = 500;

    /**
     * Set by the stream screens once the stream is back; cleared when a new task starts.
     */
    public static volatile boolean enableReconectionOk = false;

    public ProgressDialog progressDialog;

    private Handler handler = new Handler(Looper.getMainLooper());
    private long deadline;
    private Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (enableReconectionOk) {
                dismissDialog();
            } else if (SystemClock.uptimeMillis() >= deadline) {
                dismissDialog();
                Application.showToast(R.string.connection_error);
            } else {
                handler.postDelayed(this, POLL_MILLS);
            }
        }
    };

    public ReconnectAsyncTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        enableReconectionOk = false;
        deadline = SystemClock.uptimeMillis() + TIMEOUT_MILLS;

        BaseActivity activity = ApplicationModel.getInstance().getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.trying_to_reconnect));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        handler.postDelayed(poll, POLL_MILLS);
    }

    /**
     * Nothing to do off the main thread: the wait is the poll started in onPreExecute.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return enableReconectionOk;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
    }

    /**
     * Dismisses the dialog once the reconnection is marked as done.
     */
    public void checkDialog() {
        if (enableReconectionOk) {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        handler.removeCallbacks(poll);
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity holding the dialog is already gone
                e.printStackTrace();
            }
        }
    }
}
