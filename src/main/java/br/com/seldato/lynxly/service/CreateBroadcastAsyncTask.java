/*
 * Creates a broadcast on the server from three string arguments and returns the created model to
 * the delegate. An IOException cancels the task, so onCancelled shows the error toast and the
 * delegate is skipped.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.BroadcastModel;

import java.io.IOException;

import retrofit2.Response;

public class CreateBroadcastAsyncTask extends AsyncTask<String, Void, BroadcastModel>
{
    private AsyncTaskDelegate asyncTaskDelegate;

    public CreateBroadcastAsyncTask(AsyncTaskDelegate asyncTaskDelegate) {
        this.asyncTaskDelegate = asyncTaskDelegate;
    }

    @Override
    protected BroadcastModel doInBackground(String... params) {

        BroadcastModel broadcastModel = null;

        try {
            // Needs at least three arguments, in the order name, on-demand value and interest id;
            // fewer throw ArrayIndexOutOfBoundsException.
            String nameBroadcast = params[0];
            String ondemand = params[1];
            String idInterest =  params[2];

            Response<BroadcastModel> response = Application.getInstance().getService().createBrodcastDesktop(nameBroadcast,
                    ondemand,
                    idInterest).execute();

            // Only status 200 counts as success; any other code, including other 2xx codes, shows
            // the toast and leaves the result null.
            if(response.code() == 200){
                broadcastModel = response.body();
            }else {
                if ((response != null) && (response.message() != null))
                    Application.showToast(R.string.connection_error);
            }

        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }

        return broadcastModel;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(BroadcastModel broadcastModel) {
        super.onPostExecute(broadcastModel);
        // Runs for every result that was not cancelled, so the delegate receives null after a
        // non-200 response.
        asyncTaskDelegate.processFinish(broadcastModel);
    }
}
