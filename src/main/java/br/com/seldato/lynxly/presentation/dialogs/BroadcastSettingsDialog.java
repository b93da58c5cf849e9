/*
 * A settings dialog for one broadcast. It shows the cover, title, location, view count and like
 * count, and lets the user switch public or private, pick a new cover, or delete the broadcast.
 * The model lives in _broadcast and is saved as JSON so a re-created dialog can rebuild it in
 * onCreateDialog. Toggling and deleting each run a background task that calls the application
 * service synchronously, then update the model and views in onPostExecute. A successful delete is
 * reported to the listener set through setOnDeletedListener.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import retrofit2.Response;

public class BroadcastSettingsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Also serves as the bundle key for the serialized broadcast.
     */
    private static final String TAG = "BroadcastSettingsDialog";
    private ImageView imgViewEdtThumb;
    private ImageView imageViewIconEditThumb;
    /**
     * Handed to the activity together with the two image views when a new cover is picked.
     */
    public ProgressBar progressBarImg;
    private BroadcastModel _broadcast;

    public View _dialogLayout;


    /**
     * Used when the system re-creates the dialog; the broadcast then comes from the saved state.
     */
    public BroadcastSettingsDialog() {
    }

    /**
     * The broadcast must be non-null before onCreateDialog runs, because upDateFields reads its
     * fields.
     */
    public BroadcastSettingsDialog(BroadcastModel broadcast) {
        _broadcast = broadcast;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson writes the model as a JSON string and onCreateDialog parses it back, so after
        // re-creation _broadcast is a new object, not the caller's instance.
        outState.putString(TAG, new Gson().toJson(_broadcast));
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // When the fragment is re-created, the saved state replaces whatever the constructor set.
        if (savedInstanceState != null)
            _broadcast = new Gson().fromJson(savedInstanceState.getString(TAG), BroadcastModel.class);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_broadcast_settings, null);

        _dialogLayout.findViewById(R.id.lbl_public).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.lbl_private).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_trash).setOnClickListener(this);
        progressBarImg = (ProgressBar) _dialogLayout.findViewById(R.id.progressBar_feebback_image);

        imageViewIconEditThumb = (ImageView) _dialogLayout.findViewById(R.id.img_edt_thumb);
        imgViewEdtThumb = (ImageView) _dialogLayout.findViewById(R.id.img_broadcast_cover);

        // Only the cover image gets a click listener; the small edit icon beside it does not.
        imgViewEdtThumb.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        // Must run after inflation because it looks up views in _dialogLayout. Running it before
        // create() means the views already hold the model's values when the dialog appears.
        upDateFields();

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            // Deletion asks for confirmation in a second dialog. Only OK starts the task; Cancel
            // has a null listener and just closes the prompt.
            case R.id.btn_trash: {

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getContext(), R.style.Base_Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.do_you_want_to_delete_broadcast);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteBroadcastTask().execute();
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();

                break;
            }
            // Each label sends the toggle request only when the model's state differs from the
            // tapped option. Tapping public while already public sends nothing, because the server
            // call flips the state rather than setting a value.
            case R.id.lbl_public:
                if (_broadcast.privada)
                    new TogglePrivateTask().execute();
                break;
            case R.id.lbl_private:
                if (!_broadcast.privada)
                    new TogglePrivateTask().execute();
                break;

            case R.id.img_broadcast_cover:

                // The views and the model go to the activity before the picker opens.
                // Crop.pickImage starts the picker from that activity with PICK_COVER_REQUEST as
                // the request code.
                BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.setViewChangeThumb(imgViewEdtThumb, imageViewIconEditThumb, progressBarImg, _broadcast);
                Crop.pickImage(getActivity(), BaseActivity.PICK_COVER_REQUEST);
                break;
        }
    }

    /**
     * Runs the toggle request off the main thread. onPostExecute reads the new state from the
     * data.privado field of the response body.
     */
    private class TogglePrivateTask extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected JsonObject doInBackground(Void... params) {

            try {

                Response<JsonObject> response = Application.getInstance().getService()
                        .togglePrivateStatus(String.valueOf(_broadcast.id)).execute();
                // A non-successful response returns null without cancelling, so the model, the
                // labels and the toasts all stay untouched.
                if (response.isSuccessful())
                    return response.body();

            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling inside doInBackground makes AsyncTask call onCancelled instead of
                // onPostExecute, which shows the connection-error toast.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(JsonObject isPrivate) {
            if (isPrivate != null) {
                // The new state comes from the server's answer instead of flipping the local flag,
                // so the model matches what the server reports.
                _broadcast.privada = isPrivate.getAsJsonObject("data").get("privado").getAsBoolean();
                setPrivateStatus(_broadcast.privada);
            }
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Deletes the broadcast on the server. On success it notifies the listener and closes this
     * dialog.
     */
    private class DeleteBroadcastTask extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JsonObject doInBackground(Void... params) {

            try {

                Response<JsonObject> response = Application.getInstance().getService()
                        .deleteVideo(String.valueOf(_broadcast.id)).execute();
                if (response.isSuccessful())
                    return response.body();

            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(JsonObject deleted) {
            // Success needs both a listener and a non-null body. With no listener set, even a
            // completed delete shows the error toast and leaves the dialog open.
            if (_listener != null && deleted != null) {
                _listener.onBroadcastDeleted(_broadcast);
                dismiss();
            } else Application.showToast(R.string.delete_broadcast_error);
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Marks the selected option by swapping the left compound drawables of the two labels. For
     * example, true puts ic_select_on on the private label and ic_select_off on the public one.
     * _dialogLayout must already be inflated.
     */
    public void setPrivateStatus(boolean _private) {
        if (_private) {
            ((TextView) _dialogLayout.findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
            ((TextView) _dialogLayout.findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
        } else {
            ((TextView) _dialogLayout.findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
            ((TextView) _dialogLayout.findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
        }
    }

    /**
     * Fills every field view from _broadcast; the view and like counts are numbers turned into
     * text with String.valueOf.
     */
    private void upDateFields() {
        setPrivateStatus(_broadcast.privada);
        ImageView imageViewFrameBox = (ImageView) _dialogLayout.findViewById(R.id.img_broadcast_cover);
        Application.getInstance().configImageProfile(imageViewFrameBox, _broadcast.streamThumb);
        ((TextView) _dialogLayout.findViewById(R.id.txt_title)).setText(_broadcast.name);
        ((TextView) _dialogLayout.findViewById(R.id.txt_location)).setText(_broadcast.location);
        ((TextView) _dialogLayout.findViewById(R.id.lbl_online_users)).setText(String.valueOf(_broadcast.views));
        ((TextView) _dialogLayout.findViewById(R.id.lbl_likes)).setText(String.valueOf(_broadcast.countLike));
    }

    /**
     * Replaces the model and refreshes the views, so it works only after onCreateDialog has
     * inflated the layout.
     */
    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
        upDateFields();
    }

    /**
     * Optional; while it is null, deletion results reach no caller.
     */
    private OnBroadcastDeletedListener _listener;

    public void setOnDeletedListener(OnBroadcastDeletedListener listener) {

        _listener = listener;
    }

    /**
     * Receives the deleted model once the server has confirmed the delete.
     */
    public interface OnBroadcastDeletedListener {
        void onBroadcastDeleted(BroadcastModel broadcast);
    }
}
