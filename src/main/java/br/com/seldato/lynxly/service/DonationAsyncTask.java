/*
 * Groups three independent background tasks for the donation feature as static nested classes,
 * each calling one service endpoint synchronously. GetMoney returns the body of the resgate call
 * to its delegate. EditDataDonation saves a person's donation settings and copies them into
 * ProfileActivity._person. DonationReceivedMake fetches a DonationModel as its task result. When a
 * task is cancelled, its onCancelled shows the connection-error toast instead of delivering a
 * result.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;

import java.io.IOException;

import retrofit2.Response;

public class DonationAsyncTask
{
    public static class GetMoney extends AsyncTask<Void, Void, APIGenericResponse>
    {
        private AsyncTaskDelegate asyncTaskDelegate;

        public GetMoney(AsyncTaskDelegate asyncTaskDelegate) {
            this.asyncTaskDelegate = asyncTaskDelegate;
        }

        @Override
        protected APIGenericResponse doInBackground(Void... params)
        {
            Response<APIGenericResponse> response = null;
            try
            {
                response = Application.getInstance().getService().resgate().execute();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Retrofit gives a null body for unsuccessful responses, and any exception leaves
            // response null, so the delegate gets null in both cases; the task is not cancelled
            // here.
            return response != null ? response.body() : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(APIGenericResponse value) {
            super.onPostExecute(value);
            asyncTaskDelegate.processFinish(value);
        }
    }

    public static class DonationReceivedMake extends AsyncTask<Void,Void,DonationModel>
    {
        @Override
        protected DonationModel doInBackground(Void... params) {

            try
            {
                Response<DonationModel> response = Application.getInstance().getService().getDonation().execute();
                // Only status 200 returns the body; any other code shows the toast and returns
                // null.
                if(response.code() == 200)
                   return response.body();
                else
                    Application.showToast(R.string.connection_error);

            } catch (Exception e) {
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }


        @Override
        protected void onPostExecute(DonationModel donationModel) {
            super.onPostExecute(donationModel);
        }
    }

    public static class EditDataDonation extends AsyncTask<String,Void,Person>{

        AsyncTaskDelegate asyncTaskDelegate;

        public EditDataDonation(AsyncTaskDelegate asyncTaskDelegate) {
            this.asyncTaskDelegate = asyncTaskDelegate;
        }

        @Override
        protected Person doInBackground(String... params) {
            String idUser = params[0];
            // Only the exact lowercase string "true" sets the flag; "True", "1" or anything else
            // gives false, and a null second argument throws NullPointerException.
            boolean term = params[1].equals("true");
            String emailPaypal = params[2];
            String textBen = params[3];
            try
            {
                Response<Person> response = Application.getInstance().getService().updateDonationData(idUser,term,emailPaypal,textBen).execute();
                // A non-200 response returns null with no toast, so the delegate gets null and
                // _person is left unchanged.
                if(response.code() == 200)
                    return response.body();
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(Person person) {
            super.onPostExecute(person);
            // The delegate runs before _person is updated, so inside processFinish the static
            // ProfileActivity._person still holds the old term, email and text.
            if(asyncTaskDelegate != null)
                asyncTaskDelegate.processFinish(person);
            if(person != null){
                ProfileActivity._person.term = person.term;
                ProfileActivity._person.emailPaypal = person.emailPaypal;
                ProfileActivity._person.textBenDonation = person.textBenDonation;
            }
        }
    }
}
