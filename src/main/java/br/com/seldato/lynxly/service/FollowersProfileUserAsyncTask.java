/*
 * Requests, on a background thread, the list of people matching a filter for a given user id. A
 * successful response becomes the task result and an unsuccessful one gives null. An IOException
 * cancels the task, so onCancelled shows the connection-error toast.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class FollowersProfileUserAsyncTask extends AsyncTask<Void, Void, List<Person>> {

    private long idUser;
    private String filter;

    public FollowersProfileUserAsyncTask(long idUser, String filter) {
        this.idUser = idUser;
        this.filter = filter;
    }

    @Override
    protected List<Person> doInBackground(Void... params) {
        List<Person> persons = null;

        try {
            // The id is sent as text through String.valueOf, so 42L goes out as "42".
            Response<List<Person>> response = Application.getInstance().getService().getListFollowingByIdFilter(String.valueOf(idUser),
                    filter)
            .execute();
            if(response.isSuccessful())
                persons = response.body();

        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }

        return persons;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(List<Person> persons) {
        super.onPostExecute(persons);
    }
}
