/*
 * Fetches an access token synchronously on a background thread, stores it through
 * Application.setAccess and returns it as the task result. An unsuccessful response shows a
 * connection-error toast, and an IOException is only printed. Both cases end with a null result,
 * and the task is never cancelled here.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.AccessModel;

import java.io.IOException;

import retrofit2.Response;

public class AccessTokenAsyncTask extends AsyncTask<Void, Void, AccessModel>
{
    @Override
    protected AccessModel doInBackground(Void... params) {
        try
        {
            Response<AccessModel> response = Application.getInstance()._service.getTokenAccess("YOUR_CLIENT_ID",
                    "YOUR_CLIENT_SECRET").execute();
            if(response.isSuccessful())
            {
                Application.getInstance().setAccess(response.body());
                return response.body();
            }
            else
                Application.showToast(R.string.connection_error);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
