/*
 * Searches broadcasts with the shared SearchResultAdapter.filter and the integer passed to
 * execute, then hands the list to the delegate. An unsuccessful response shows the API message
 * through Application.parseApiMessage and still delivers null. An IOException cancels the task, so
 * only the error toast appears and the delegate is not called.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.SearchResultAdapter;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class BroadcastsFilterTask extends AsyncTask<Integer, Void, List<BroadcastModel>>{

    private AsyncTaskDelegate asyncTaskDelegate;

    public BroadcastsFilterTask(AsyncTaskDelegate asyncTaskDelegate) {
        this.asyncTaskDelegate = asyncTaskDelegate;
    }

    @Override
    protected List<BroadcastModel> doInBackground(Integer... params) {
        List<BroadcastModel> listBroadcastsModel = null;
        try {
            // The filter is read from the static field when the request is built, not when the
            // task was created.
            Response<List<BroadcastModel>> response = Application.getInstance().getService().getListStreamsByFilter(SearchResultAdapter.filter,  params[0]).execute();
            if(response.isSuccessful())
                listBroadcastsModel = response.body();
            else if ((response != null) && (response.message() != null))
                Application.showToast(Application.parseApiMessage(response.message()));
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }

        return listBroadcastsModel;
    }

    @Override
    protected void onCancelled() {
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(List<BroadcastModel> broadcastModels) {
        super.onPostExecute(broadcastModels);
        // Called for every completed run, including a null result, so the delegate must handle
        // null.
        asyncTaskDelegate.processFinish(broadcastModels);
    }
}
