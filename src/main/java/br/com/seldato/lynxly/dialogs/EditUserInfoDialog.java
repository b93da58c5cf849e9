/*
 * Lets the signed-in user edit their display name, quote, avatar and cover, then saves the changes
 * through the user model. An image edit runs in three steps: onClick starts Crop.pickImage with a
 * request code, onActivityResult turns the picked URI into a crop request whose code keeps the
 * avatar/cover choice, and the crop result is decoded, shown and stored as a Base64 JPEG in
 * _newAvatar or _newCover. Save reads the text fields and runs UpdateInfoTask off the UI thread.
 * On success it notifies the listener, shows the success message, and dismisses the dialog after 3
 * seconds through a main-looper handler. onDismiss clears that pending dismiss.
 */
package br.com.seldato.lynxly.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.UserModel;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EditUserInfoDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "EditUserInfoDialog";

    /**
     * Request codes for the pick and crop steps.
     */
    private static final int PICK_COVER_REQUEST = 0;
    /**
     * The pick codes (0, 1) and crop codes (2, 3) must stay distinct, since onActivityResult
     * groups them into two case pairs.
     */
    private static final int PICK_AVATAR_REQUEST = 1;
    private static final int PICK_COVER_CROP = 2;
    private static final int PICK_AVATAR_CROP = 3;

    /**
     * Null until onCreateDialog inflates it; setUser checks it so that fields are filled later if
     * the user arrives first.
     */
    private View   _dialogLayout;
    private UserModel _user;
    private OnUserUpdatedListener _updateListener;
    /**
     * Pending edits. The image fields hold Base64 JPEG text and stay null until a crop succeeds;
     * null or empty values are left out of the save.
     */
    private String _newName, _newQuote, _newAvatar, _newCover;
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Skips dismiss() when the fragment has no activity by the time the delay ends.
     */
    private Runnable _dismissTask;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_user_info, null);
        _dialogLayout.findViewById(R.id.btn_save).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_edit_cover).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_edit_avatar).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        // Resets the layout to the edit form each time the dialog is built, with the success
        // message hidden.
        _dialogLayout.findViewById(R.id.top_container).setVisibility(View.VISIBLE);
        _dialogLayout.findViewById(R.id.txt_success_message).setVisibility(View.GONE);

        _dismissTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity()!=null) dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);
        // Fills the views now if setUser already ran; otherwise setUser fills them when it is
        // called.
        upDateFields();

        return builder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops a still-pending auto-dismiss so it cannot fire after the dialog was closed another
        // way.
        _handler.removeCallbacks(_dismissTask);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_COVER_REQUEST:
            case PICK_AVATAR_REQUEST:
                // A cancelled pick leaves everything unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uriImage = null;
                    if (data != null && data.getData() != null) {
                        uriImage = data.getData();
                    }
                    // Avatar and cover crops both write to the same cache file "cropped",
                    // overwritten each time; the crop branch reads it back immediately.
                    Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                    if (requestCode == PICK_AVATAR_REQUEST) {
                        // The avatar is cropped square up to 1920x1920; the cover is cropped 16:9
                        // up to 1920x1080.
                        Crop.of(uriImage, destination).asSquare().withMaxSize(1920, 1920).start(getContext(), this, PICK_AVATAR_CROP);
                    } else {
                        Crop.of(uriImage, destination).withAspect(16, 9).withMaxSize(1920, 1080).start(getContext(), this, PICK_COVER_CROP);
                    }
                }
                break;

            case PICK_COVER_CROP:
            case PICK_AVATAR_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = Crop.getOutput(data);
                    Bitmap bitmap = null;
                    try {
                        // A decode failure leaves bitmap null, so only the toast appears and no
                        // field changes.
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    } catch (Exception e) {
                        Application.showToast(R.string.load_image_error);
                        e.printStackTrace();
                    }

                    // Larger bitmaps are silently ignored. A 1920x1920 image at 4 bytes per pixel
                    // is 14,745,600 bytes, which passes.
                    if (bitmap!=null && bitmap.getByteCount() <= 19000000){
                        if (requestCode == PICK_AVATAR_CROP) {
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar)).setImageDrawable(null);
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar)).setImageURI(imageUri);
                            // The image view is updated first; the encoded text is sent only when
                            // Save is pressed.
                            _newAvatar = getStringImage(bitmap);
                        } else {
                            // Image must be at least 1024 on the width
                            if (bitmap.getWidth() < 1024){
                                // The cover crop caps width at 1920, so an accepted cover is 1024
                                // to 1920 pixels wide.
                                Application.showToast(R.string.image_is_too_short);
                            } else {
                                ((ImageView) _dialogLayout.findViewById(R.id.img_user_cover)).setImageDrawable(null);
                                ((ImageView) _dialogLayout.findViewById(R.id.img_user_cover)).setImageURI(imageUri);
                                _newCover = getStringImage(bitmap);
                            }
                        }
                    }
                } else if (resultCode == Crop.RESULT_ERROR) {
                    // Crop reports its failure through the result intent, read with Crop.getError.
                    Log.i(TAG, "Error: " + Crop.getError(data).getMessage());
                    Application.showToast(R.string.load_image_error);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_save:
                // Name and quote are read only at save time, so whatever is typed at that moment
                // is what gets sent.
                _newName = ((TextView) _dialogLayout.findViewById(R.id.input_full_name)).getText().toString();
                _newQuote = ((TextView) _dialogLayout.findViewById(R.id.input_quote)).getText().toString();
                new UpdateInfoTask().execute();
                break;
            case R.id.btn_edit_avatar:
            case R.id.btn_edit_cover:
                // onActivityResult uses the request code to choose the crop shape.
                int request = PICK_COVER_REQUEST;
                if (v.getId() == R.id.btn_edit_avatar){
                    request = PICK_AVATAR_REQUEST;
                }
                // Passing this fragment routes the picker's result back to this onActivityResult
                // rather than the activity's.
                Crop.pickImage(getContext(), this, request);
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    /**
     * Requires _dialogLayout to be inflated; images load through the user model's own loaders.
     */
    private void upDateFields(){
        if (_user!=null){

            _user.loadAvatarInto(((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar)));
            _user.loadCoverInto(((ImageView) _dialogLayout.findViewById(R.id.img_user_cover)));

            ((TextView) _dialogLayout.findViewById(R.id.input_full_name)).setText(_user.getName());
            ((TextView) _dialogLayout.findViewById(R.id.input_quote)).setText(_user.getQuote());

        } else {
            Log.i(TAG, "Person is null");
        }
    }

    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 JPEG; Base64.DEFAULT wraps the output with line breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    private class UpdateInfoTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            // Save is hidden while the request runs, so it cannot be tapped a second time until
            // the task ends.
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.GONE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {

                Map<String, String> properties = new HashMap<>();
                // Only non-empty values go into the map, so a cleared name or quote field leaves
                // that value unchanged instead of sending an empty one.
                if (_newName != null && !_newName.equals("")) properties.put("nome", _newName);
                if (_newQuote != null && !_newQuote.equals("")) properties.put("citacao", _newQuote);
                if (_newAvatar != null && !_newAvatar.equals("")) properties.put("img_perfil", _newAvatar);
                if (_newCover != null && !_newCover.equals("")) properties.put("img_capa", _newCover);

                // The map goes to the user model, whose return value decides success.
                result = _user.updateData(properties);
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes onCancelled run instead of onPostExecute, which restores the
                // button and shows the connection toast.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);
            if (status){
                if (_updateListener != null) _updateListener.onUserUpdated(_user);
                _dialogLayout.findViewById(R.id.top_container).setVisibility(View.GONE);
                _dialogLayout.findViewById(R.id.txt_success_message).setVisibility(View.VISIBLE);
                // Removing before posting keeps a single 3000 ms timer when Save succeeds twice.
                _handler.removeCallbacks(_dismissTask);
                _handler.postDelayed(_dismissTask, 3000);
            } else {
                // A false result keeps the form open with Save visible again.
                Application.showToast(R.string.connection_error);
            }
        }

        @Override
        protected void onCancelled() {
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * May be called before or after the dialog is created; a later call refreshes the fields at
     * once.
     */
    public void setUser(UserModel user){
        _user = user;
        if (_dialogLayout!=null) upDateFields();
    }

    public void setOnUpdateListener(OnUserUpdatedListener listener){
        _updateListener = listener;
    }

    public interface OnUserUpdatedListener{
        void onUserUpdated(UserModel user);
    }

}
