package br.com.seldato.lynxly.receivers;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.models.UserModel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

/**
 * Sends each new notification token to the server as the logged-in user's device code. With no
 * user logged in, a refreshed token is not sent; the next login sends it.
 */
public class CDCInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        UserModel user = Application.getInstance().getLoggedUser();
        if (user != null && user.getPerson() != null) {
            new UpdateTokenNotification(user.getPerson().id).execute();
        }
    }

    /**
     * Uploads the current token for personId in the background. Without a token nothing is sent;
     * a network failure is only logged and not retried.
     */
    public static class UpdateTokenNotification extends AsyncTask<Void, Void, Void> {

        private long personId;

        public UpdateTokenNotification(long personId) {
            this.personId = personId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                try {
                    Application.getInstance().getService().updateUserNotifications(String.valueOf(personId), token).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
