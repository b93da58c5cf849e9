package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.BlockedAdapter;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Response;

/**
 * Holds only the blocked-user tasks as static nested classes. Each takes a person id as its
 * single String parameter.
 */
public class PersonBlockedAsyncTask
{
    /**
     * Lists the people blocked by the given user. Null on an error reply or an exception.
     */
    public static class PersonBlockedTask extends AsyncTask<String, Void, List<Person>>
    {
        @Override
        protected List<Person> doInBackground(String... params) {
            try
            {
                Response<List<Person>> response = Application.getInstance().getService().getListblocked(params[0]).execute();
                if (response.isSuccessful())
                    return response.body();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Blocks the given person and toasts the server's reply.
     */
    public static class BlockerUserTask extends AsyncTask<String, Void, Response<JsonObject>>
    {
        @Override
        protected Response<JsonObject> doInBackground(String... params) {
            try
            {
                return Application.getInstance().getService().blockeUser(params[0]).execute();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(Response<JsonObject> response) {
            super.onPostExecute(response);
            Application.showToast(Application.parseApiMessage(replyMessage(response)));
        }
    }

    /**
     * Unblocks the given person; on success the row at adapterPosition leaves the adapter.
     */
    public static class UnlockUserTask extends AsyncTask<String, Void, Response<JsonObject>>
    {
        private int adapterPosition;
        private BlockedAdapter adapter;

        public UnlockUserTask(int adapterPosition, BlockedAdapter adapter) {
            this.adapterPosition = adapterPosition;
            this.adapter = adapter;
        }

        @Override
        protected Response<JsonObject> doInBackground(String... params) {
            try
            {
                return Application.getInstance().getService().unlockUser(params[0]).execute();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(Response<JsonObject> response) {
            super.onPostExecute(response);
            if (response.isSuccessful())
                adapter.removeAt(adapterPosition);
            else
                Application.showToast(Application.parseApiMessage(replyMessage(response)));
        }
    }

    /**
     * The body's "message" when there is one; for a failed reply the server's message; else the
     * HTTP reason phrase.
     */
    private static String replyMessage(Response<JsonObject> response) {
        JsonObject body = response.body();
        if (body != null && body.has("message") && !body.get("message").isJsonNull())
            return body.get("message").getAsString();
        if (!response.isSuccessful())
            return Application.parseApiError(response.errorBody()).message;
        return response.message();
    }
}
