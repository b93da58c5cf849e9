/*
 * Registers an achievement for the logged-in person on the server and, on success, shows it in a
 * ConquestDialog on the current activity. The person is captured when the task is constructed, not
 * when it runs. A network IOException cancels the task, so onCancelled shows the error toast and
 * onPostExecute does not run.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.dialogs.ConquestDialog;

import java.io.IOException;

import retrofit2.Response;

public class BadgeAsyncTask extends AsyncTask<String, Void, AchievementModel>
{
    private Person person;

    public BadgeAsyncTask()
    {
        person = Application.getInstance().getLoggedUser().getPerson();
    }

    @Override
    protected AchievementModel doInBackground(String... strings)
    {
        // The first execute argument is the badge sent to the server; calling execute with no
        // arguments throws ArrayIndexOutOfBoundsException.
        String badge = strings[0];

        try {
            Response<AchievementModel> response = Application.getInstance().getService().addAchievementeUser(person.id,badge).execute();
            if (response.isSuccessful())
                return response.body();
            else
                Application.showToast(R.string.connection_error);
        } catch (IOException e) {
            cancel(true);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(AchievementModel achievementModel) {
        super.onPostExecute(achievementModel);
        // A null result, from an unsuccessful response, shows no dialog; its toast was already
        // raised in doInBackground.
        if(achievementModel != null)
        {
            ConquestDialog conquestDialog = new ConquestDialog(achievementModel,false);
            conquestDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(),"conquestDialog");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Application.showToast(R.string.connection_error);
    }
}
