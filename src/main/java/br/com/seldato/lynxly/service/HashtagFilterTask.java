/*
 * Searches hashtags with the static SearchResultAdapter.filter and the integer passed to execute,
 * then hands the list to the delegate. An unsuccessful response gives null without any toast. An
 * IOException cancels the task, so onCancelled shows the connection-error toast and the delegate
 * is not called.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.SearchResultAdapter;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class HashtagFilterTask extends AsyncTask<Integer, Void, List<HashtagModel>> {
    private AsyncTaskDelegate asyncTaskDelegate;

    public HashtagFilterTask(AsyncTaskDelegate asyncTaskDelegate) {
        this.asyncTaskDelegate = asyncTaskDelegate;
    }

    @Override
    protected List<HashtagModel> doInBackground(Integer... params) {
        try {
            Response<List<HashtagModel>> response = Application.getInstance().getService().hashtags(SearchResultAdapter.filter, params[0]).execute();
            if(response.isSuccessful()){
                return response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(List<HashtagModel> listHastagModel) {
        super.onPostExecute(listHastagModel);
        // Also called with null after an unsuccessful response, so the delegate must accept null.
        asyncTaskDelegate.processFinish(listHastagModel);
    }
}
