/*
 * Fetches interests on a background thread from one of three endpoints, chosen by the constructor
 * arguments, and hands the list to an optional delegate. When InterestActivity.action is
 * CREATE_INTEREST, the received interests are also appended to the logged-in person's interest
 * list. An exception cancels the task, so onCancelled shows the error toast and nothing is
 * delivered.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class InterestAsyncTask extends AsyncTask<Void, Void, List<InterestModel>> {

    private String sendIds;
    private boolean interestUser;
    private AsyncTaskDelegate asyncTaskDelegate;

    public InterestAsyncTask(String sendIds, boolean interestUser, AsyncTaskDelegate asyncTaskDelegate) {
        this.sendIds = sendIds;
        this.interestUser = interestUser;
        this.asyncTaskDelegate = asyncTaskDelegate;
    }

    @Override
    protected List<InterestModel> doInBackground(Void... voids) {
        List<InterestModel> listInterestModel = new ArrayList<>();
        try {
            Response<List<InterestModel>> response;
            // interestUser takes precedence: when true, getInterestUser is always called, whatever
            // sendIds holds. Otherwise an empty sendIds lists all interests, and a non-empty one
            // is sent through sendListIdsInterest.
            if (sendIds.equals("") && !interestUser) {
                response = Application.getInstance().getService().listInterest().execute();
            } else if(!interestUser) {
                response = Application.getInstance().getService().sendListIdsInterest(sendIds).execute();
            } else {
                response = Application.getInstance().getService().getInterestUser().execute();
            }

            // An unsuccessful response keeps the empty list created above, so the delegate gets an
            // empty list rather than null.
            if (response.isSuccessful()) {
                listInterestModel = response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancel(true);
        }

        return listInterestModel;
    }

    @Override
    protected void onPostExecute(List<InterestModel> interestModels) {
        super.onPostExecute(interestModels);
        if (asyncTaskDelegate != null) {
            asyncTaskDelegate.processFinish(interestModels);
        }
        // The append only happens when the person's list already exists; a null list is left null.
        if (InterestActivity.action != null &&
                InterestActivity.action.equals(InterestActivity.CREATE_INTEREST) &&
                interestModels != null &&
                Application.getInstance().getLoggedUser().getPerson().listInterestModels != null) {
            Application.getInstance().getLoggedUser().getPerson().listInterestModels.addAll(interestModels);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Application.showToast(R.string.connection_error);
    }
}
