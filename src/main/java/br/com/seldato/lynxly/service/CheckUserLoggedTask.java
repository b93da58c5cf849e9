/*
 * Checks on a background thread whether a stored user can be authenticated. If so, and the
 * Application logout flag is not set, it stores that user as the current one. Any exception
 * cancels the task, which shows the connection-error toast. After a successful check it may start
 * a task that sends the notification token.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.receivers.CDCInstanceIDService;

public class CheckUserLoggedTask extends AsyncTask<Void,Void,Boolean>
{
    private Person person;

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean userAuthenticated = false;
        try
        {
            UserModel user =  UserModel.authenticateUser(null, null);
            if(user != null && !Application.getInstance().logout)
            {
                this.person = user.getPerson();
                Application.getInstance().setUser(user);
                userAuthenticated = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            cancel(true);
        }
        return userAuthenticated;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Application.showToast(R.string.connection_error);
    }

    @Override
    protected void onPostExecute(Boolean userAuthenticated) {
        super.onPostExecute(userAuthenticated);
        // person is assigned only when userAuthenticated becomes true, and the && keeps it from
        // being read otherwise.
        if(userAuthenticated && person.codigoAparelho == null)
            // send the notification token only when the person has no device code yet
            new CDCInstanceIDService.UpdateTokenNotification(person.id).execute();
    }
}
