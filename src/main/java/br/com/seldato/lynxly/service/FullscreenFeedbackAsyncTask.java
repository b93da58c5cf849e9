/*
 * Uploads a base64 image as the thumbnail of a stream. When showLoader is true, it swaps the given
 * ImageView for a ProgressBar while the upload runs. onPreExecute hides the image and shows the
 * bar, and both onPostExecute and onCancelled reverse that, so the image comes back whether the
 * upload succeeds, gets an unsuccessful response or is cancelled.
 */
package br.com.seldato.lynxly.service;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

public class FullscreenFeedbackAsyncTask extends AsyncTask<String, Void, JsonObject> {
    private ImageView imageView;
    private ProgressBar progressBarImg;
    /**
     * When false, none of the methods touch imageView or progressBarImg.
     */
    private boolean showLoader;

    public FullscreenFeedbackAsyncTask(ImageView imageView, ProgressBar progressBarImg, boolean showLoader) {
        this.imageView = imageView;
        this.progressBarImg = progressBarImg;
        this.showLoader = showLoader;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showLoader){
            imageView.setVisibility(View.GONE);
            progressBarImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected JsonObject doInBackground(String... params) {

        // params[0] must be a numeric stream id; Long.valueOf runs outside the try, so a
        // non-numeric value throws NumberFormatException rather than cancelling the task.
        long streamID = Long.valueOf(params[0]);
        String base64 = params[1];

        try {

            Response<JsonObject> response = Application.getInstance().getService().updateThumbStream(streamID,base64).execute();

            if(response.isSuccessful()){
                return response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }
        return null;

    }

    @Override
    protected void onCancelled() {
        Application.showToast(R.string.connection_error);
        // A failed upload brings the image back too.
        if(showLoader){
            progressBarImg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(JsonObject jsonObject) {
        super.onPostExecute(jsonObject);
        if(showLoader){
            progressBarImg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
