/*
 * Shows two notification switches whose state comes from the server. ConfigNotificationTask loads
 * the list once when the view is created, and the first two entries drive switch 1 and switch 2 by
 * position. Tapping a switch sends that entry's id through NotificationTask and sets the switch to
 * the config value the server returns. Taps before the list has loaded are ignored.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.NotificationModel;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class ConfigNotificationFragment extends Fragment implements View.OnClickListener {

    public SwitchCompat switchCompatConfig1, switchCompatConfig2;
    /**
     * Position 0 backs switchCompatConfig1 and position 1 backs switchCompatConfig2.
     */
    private List<NotificationModel> listNotificationModels;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View _rootView = inflater.inflate(R.layout.fragment_config_notification, container, false);

        switchCompatConfig1 = (SwitchCompat) _rootView.findViewById(R.id.switchCompatConfig1);
        switchCompatConfig1.setOnClickListener(this);

        switchCompatConfig2 = (SwitchCompat) _rootView.findViewById(R.id.switchCompatConfig2);
        switchCompatConfig2.setOnClickListener(this);

        // The list arrives in onPostExecute. Until then, or on failure, it stays null.
        new ConfigNotificationTask().execute();

        return _rootView;
    }

    @Override
    public void onClick(View v) {

        v.startAnimation(AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.click_image_button));

        // Until the load succeeds there are no ids to send, so the tap only animates.
        if (listNotificationModels == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.switchCompatConfig1:
                changeConfig(switchCompatConfig1, listNotificationModels.get(0));
                break;
            case R.id.switchCompatConfig2:
                changeConfig(switchCompatConfig2, listNotificationModels.get(1));
                break;
        }
    }

    private void changeConfig(final SwitchCompat switchCompat, NotificationModel notification){
        // An anonymous subclass supplies onPostExecute; switchCompat is final so that callback can
        // reach it.
        new NotificationTask(notification.id) {
            @Override
            protected void onPostExecute(NotificationModel notificationModel) {
                if(notificationModel != null){
                    // The server's value replaces the state the tap produced; on a null result the
                    // switch keeps its tapped state.
                    switchCompat.setChecked(notificationModel.config);
                }
            }
        }.execute();
    }

    public class ConfigNotificationTask extends AsyncTask<String, Void, List<NotificationModel>> {

        @Override
        protected List<NotificationModel> doInBackground(String... params) {

            Response<List<NotificationModel>> retorno = null;
            try {
                // Runs the request synchronously, which is allowed here because doInBackground
                // runs off the main thread.
                retorno = Application
                        .getInstance().getService().listNotifications()
                        .execute();

                // isSuccessful covers any 2xx status; other statuses show the parsed API message
                // and return null.
                if (retorno.isSuccessful()) {
                    return retorno.body();
                } else if (retorno != null && retorno.message() != null) {
                    Application.showToast(
                            Application.parseApiMessage(retorno.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes onCancelled show the connection error instead of onPostExecute
                // running.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<NotificationModel> notificationModels) {
            super.onPostExecute(notificationModels);
            // The list is stored before the null check, so a failed load leaves it null and later
            // taps stay ignored.
            listNotificationModels = notificationModels;
            if (notificationModels == null) {
                return;
            }
            // Requires at least two entries, since indexes 0 and 1 are read directly.
            switchCompatConfig1.setChecked(notificationModels.get(0).config);
            switchCompatConfig2.setChecked(notificationModels.get(1).config);
        }

        @Override
        protected void onCancelled() {
            Application.showToast(
                    R.string.connection_error);
        }
    }

    /**
     * Requests a change to one notification by id. Callers read the result in their own
     * onPostExecute.
     */
    public class NotificationTask extends AsyncTask<String, Void, NotificationModel> {

        /**
         * Id of the notification entry sent to the service.
         */
        private long idNotification;

        public NotificationTask(long notification){
            idNotification = notification;
        }

        @Override
        protected NotificationModel doInBackground(String... params) {

            Response<NotificationModel> retorno = null;
            try {
                // Sends the id through the service's notifications call and returns the updated
                // entry on success.
                retorno = Application
                        .getInstance().getService().notifications(idNotification)
                        .execute();

                if (retorno.isSuccessful()) {
                    return retorno.body();
                } else if (retorno != null && retorno.message() != null) {
                    Application.showToast(
                            Application.parseApiMessage(retorno.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Reached after an IOException cancels the task.
            Application.showToast(
                    R.string.connection_error);
        }
    }
}
