/*
 * Loads one page of a user's broadcasts, up to 25 at a time, and appends it to the list held by
 * the current activity before handing the page to the delegate. The page number is read from the
 * static LibraryUserFragment.pageStream when the request is built, so callers set it before
 * execute. Both the success path and the cancel path stop the SwipeRefreshLayout spinner when one
 * was given.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.fragments.LibraryUserFragment;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class BroadcastProfileUserTask extends AsyncTask<Void, Void, List<BroadcastModel>> {

    private long idUser;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private AsyncTaskDelegate asyncTaskDelegate;
    /**
     * Page size sent with every request.
     */
    private final int LIMIT = 25;

    public BroadcastProfileUserTask(long idUser, SwipeRefreshLayout swipeRefreshLayout, AsyncTaskDelegate asyncTaskDelegate) {
        this.idUser = idUser;
        this._swipeRefreshLayout = swipeRefreshLayout;
        this.asyncTaskDelegate = asyncTaskDelegate;
    }
    @Override
    protected List<BroadcastModel> doInBackground(Void... params) {
        try {
            Response<List<BroadcastModel>> response = Application.getInstance().getService().getListStreamsByidUser(String.valueOf(idUser),
                    LibraryUserFragment.pageStream, LIMIT).execute();
            // An unsuccessful response returns null without a toast; onPostExecute then only stops
            // the spinner.
            if(response.isSuccessful()){
                return response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // onCancelled stops the spinner and shows the error on the main thread.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(_swipeRefreshLayout != null)
            _swipeRefreshLayout.setRefreshing(false);
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(List<BroadcastModel> broadcastModels) {
        super.onPostExecute(broadcastModels);
        if(broadcastModels != null) {
            // The page is appended before the delegate is called, so the delegate already sees it
            // in the activity's shared list.
            ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().addAll(broadcastModels);
            if (asyncTaskDelegate != null)
                asyncTaskDelegate.processFinish(broadcastModels);
        }
        if(_swipeRefreshLayout != null){
            _swipeRefreshLayout.setRefreshing(false);
        }
    }
}
