package br.com.seldato.lynxly.presentation.dialogs;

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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserModel;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Dialog to edit user info
 * Uses input text for name and images (avatar and cover) for user profile
 */
public class EditUserInfoDialog extends DialogFragment implements View.OnClickListener {

    private final static String TAG = "EditUserInfoDialog";
    /**
     * Request codes must stay distinct. Picker results (0, 1) go on to cropping and crop results
     * (2, 3) go to the preview, so two equal values would send a result down the wrong path.
     */
    private final static int PICK_COVER_REQUEST = 0;
    private final static int PICK_AVATAR_REQUEST = 1;
    private final static int PICK_COVER_CROP = 2;
    private final static int PICK_AVATAR_CROP = 3;

    private OnUserUpdatedListener _updateListener;                                                  // Updates user at main activity after save new user information
    private Handler _handler;                                                                       // Handler to close dialog after success message
    private Runnable _dismissTask;                                                                  // Runnable to dismiss dialog after success message
    private View _dialogLayout;                                                                     // Reference for dialog layout
    private Person _user;                                                                           // Attached user
    private String _newCover;                                                                       // Base64 image of new cover
    private String _newAvatar;                                                                      // Base64 image of new avatar
    private String _newName;                                                                        // Name for update
    private String _newQuote;                                                                       // Quote for update

    // ----------------------------------------------------------------------------------------- //
    // --                                     Initialization                                    -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Constructor method <br/>
     */
    public EditUserInfoDialog() {
        // The handler is bound to the main looper so the delayed dismiss posted from onPostExecute
        // runs on the UI thread, where dismiss() and view changes are allowed.
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Create dialog view
     *
     * @param savedInstanceState {@link Bundle} Instance saved information
     * @return Dialog Builded dialog
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The layout is kept in a field so click handlers, activity results and the async task all
        // reach the same views; the AlertDialog hosts it through setView.
        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_user_info, null);

        // Add click listeners
        _dialogLayout.findViewById(R.id.btn_save).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_edit_cover).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_edit_avatar).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);

        // Starts showing default information
        _dialogLayout.findViewById(R.id.top_container).setVisibility(View.VISIBLE);
        _dialogLayout.findViewById(R.id.txt_success_message).setVisibility(View.GONE);

        // Build runnable for dismiss dialog after success message
        _dismissTask = new Runnable() {
            @Override
            public void run() {
                // This runs up to three seconds after being posted, so it skips dismiss() if the
                // fragment has meanwhile left its activity.
                if (getActivity() != null) { dismiss(); }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        // Fields are filled only once the layout exists. setUser calls this again if the user
        // arrives later, so either order works.
        upDateFields();

        return builder.create();
    }

    /**
     * Remove pending dismiss task from handler
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A pending delayed dismiss is dropped so it never runs after the dialog has already
        // closed.
        _handler.removeCallbacks(_dismissTask);
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                     Event Listeners                                   -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Receives click events from view elements
     *
     * @param v {@link View}
     */
    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;

            case R.id.btn_edit_cover:
            case R.id.btn_edit_avatar:
                // Both edit buttons share one picker; the request code tells onActivityResult
                // which image is being replaced.
                int type = (v.getId() == R.id.btn_edit_avatar) ? PICK_AVATAR_REQUEST : PICK_COVER_REQUEST;
                Crop.pickImage(getContext(), this, type);
                break;

            case R.id.btn_save:
                // Inputs are read at save time; blank values are filtered out inside the task, not
                // here.
                _newName = ((TextView)_dialogLayout.findViewById(R.id.input_full_name)).getText().toString();
                _newQuote = ((TextView)_dialogLayout.findViewById(R.id.input_quote)).getText().toString();

                // onPreExecute hides the save button, so a second tap cannot start another request
                // while one is running.
                new UpdateInfoTask().execute();
                break;
        }
    }

    /**
     * Process image edition
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_COVER_REQUEST:
            case PICK_AVATAR_REQUEST:
                // A cancelled pick leaves any earlier selection and its encoded string unchanged.
                if(resultCode == Activity.RESULT_OK) {
                    Uri uriImage = null;

                    // If it came from gallery, it has data
                    if(data != null && data.getData() != null){
                        uriImage = data.getData();
                    }

                    // Create a file to place the cropped image
                    Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));

                    // Call edition
                    if(requestCode == PICK_AVATAR_REQUEST){
                        // The avatar is cropped square up to 1920x1920, the cover to 16:9 up to
                        // 1920x1080. Each uses its own crop code for the second pass through here.
                        Crop.of(uriImage, destination).asSquare()
                                .withMaxSize(1920, 1920)
                                .start(getContext(), this, PICK_AVATAR_CROP);
                    } else {
                        Crop.of(uriImage, destination).withAspect(16, 9)
                                .withMaxSize(1920, 1080)
                                .start(getContext(), this, PICK_COVER_CROP);
                    }
                }
                break;

            case PICK_COVER_CROP:
            case PICK_AVATAR_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = Crop.getOutput(data);

                    // Get bitmap and show in the preview
                    Bitmap bitmap = null;
                    // Any load failure leaves bitmap null, so the toast is shown and nothing is
                    // stored.
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    } catch (Exception e) {
                        Application.showToast(R.string.load_image_error);
                        e.printStackTrace();
                    }

                    // Check image size value
                    if(bitmap != null && bitmap.getByteCount() <= 19000000) {
                        // Clearing the drawable first forces setImageURI to reload, since every
                        // crop writes to the same "cropped" file and the URI alone would not
                        // change.
                        if (requestCode == PICK_AVATAR_CROP) {
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar)).setImageDrawable(null);
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar)).setImageURI(imageUri);
                            // The image is encoded right away because the next crop overwrites the
                            // shared cache file.
                            _newAvatar = getStringImage(bitmap);
                        } else {
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_cover)).setImageDrawable(null);
                            ((ImageView) _dialogLayout.findViewById(R.id.img_user_cover)).setImageURI(imageUri);
                            _newCover = getStringImage(bitmap);
                        }
                    }
                }
                else if (resultCode == Crop.RESULT_ERROR) {
                    // The crop library reports failures through its own result code; this shows
                    // the same toast as a load failure.
                    Log.i(TAG, "Error: " + Crop.getError(data).getMessage());
                    Application.showToast(R.string.load_image_error);
                }

                break;
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                          Update                                       -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Async task to query information
     * If parameter is null or empty (Name, Avatar, Cover or Quote) don't send it, avoiding empty in server
     */
    private class UpdateInfoTask extends AsyncTask<Void, Void, Person> {

        /**
         * Server field names. They serve only as map keys here; the service call takes the values
         * by position.
         */
        public static final String TAG_NAME = "nome";
        public static final String TAG_AVATAR_URL = "img_perfil";
        public static final String TAG_COVER_URL = "img_capa";
        public static final String TAG_QUOTE = "citacao";

        // Hide save button and show loading icon
        @Override
        protected void onPreExecute() {
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.GONE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.VISIBLE);
        }

        /**
         * Make server request to update user informations and return result
         *
         * @param params {@link Void}
         * @return Person Person updated
         */
        @Override
        protected Person doInBackground(Void... params) {
            try {
                // Getting parameters and send them via service
                Map<String, String> properties = new HashMap<>();

                // An empty or null value leaves its key absent, so properties.get yields null for
                // that argument and a blank name or quote is never sent.
                if(_newName != null && !_newName.equals("")){
                    properties.put(TAG_NAME, _newName);
                }

                if(_newQuote != null && !_newQuote.equals("")){
                    properties.put(TAG_QUOTE, _newQuote);
                }

                // Avatar and cover stay null unless a crop succeeded in this dialog, so unchanged
                // images are not re-sent.
                if(_newAvatar != null && !_newAvatar.equals("")){
                    properties.put(TAG_AVATAR_URL, _newAvatar);
                }

                if(_newCover != null && !_newCover.equals("")){
                    properties.put(TAG_COVER_URL, _newCover);
                }

                // Perform synchronous call
                Response<Person> response = Application.getInstance().getService()
                        .updateUserProfile(String.valueOf(Application.getInstance().getLoggedUser().getId()),
                                properties.get(TAG_NAME),
                                properties.get(TAG_AVATAR_URL),
                                properties.get(TAG_COVER_URL),
                                properties.get(TAG_QUOTE)).execute();

                // A non-successful response falls through to null, which onPostExecute reports as
                // a connection error.
                if (response.isSuccessful()) {
                    return response.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After cancel, onCancelled runs instead of onPostExecute, so it must restore the
                // save button as well.
                cancel(true);
            }

            return null;
        }

        /**
         * Handle result
         *
         * @param person {@link Person}
         */
        @Override
        protected void onPostExecute(Person person) {
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);

            if(person != null) {
                // The global user is replaced before the listener fires, so anything the listener
                // reads from Application already shows the update.
                Application.getInstance().setUser(new UserModel(person));

                if (_updateListener != null) {
                    _updateListener.onUserUpdated(person);
                }

                _dialogLayout.findViewById(R.id.top_container).setVisibility(View.GONE);
                _dialogLayout.findViewById(R.id.txt_success_message).setVisibility(View.VISIBLE);

                // Remove old handler task and post new one
                _handler.removeCallbacks(_dismissTask);
                _handler.postDelayed(_dismissTask, 3000);
            } else {
                Application.showToast(R.string.connection_error);
            }
        }

        /**
         * Handle cancel task
         */
        @Override
        protected void onCancelled() {
            _dialogLayout.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);
            Application.showToast(R.string.connection_error);
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                           Utils                                       -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Set fields information with attached person
     */
    private void upDateFields() {
        // Set Dialog fields information if possible
        if(_user != null) {
            Application.getInstance().configImageProfile((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar),
                    _user.avatarUrl);

            Application.getInstance().configImageProfile((ImageView) _dialogLayout.findViewById(R.id.img_user_cover),
                    _user.coverUrl);

            ((TextView)_dialogLayout.findViewById(R.id.input_full_name)).setText(_user.name);
            ((TextView)_dialogLayout.findViewById(R.id.input_quote)).setText(_user.quote);
        } else {
            Log.i(TAG, "Person is null");
        }
    }

    /**
     * Convert bitmap to base64
     *
     * @param bmp Bitmap image
     * @return String Base64
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the crop at full JPEG quality. Base64 adds about a third, so a 1 MB
        // JPEG becomes roughly 1.33 MB of text, and DEFAULT also breaks lines every 76 characters.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                         Interface                                     -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Set user for fields initialization
     *
     * @param user {@link Person} Person to be setted on the dialog
     */
    public void setUser(Person user){
        _user = user;
        // Before onCreateDialog the layout does not exist yet; the stored user is applied when the
        // dialog is built.
        if(_dialogLayout != null) upDateFields();
    };

    /**
     * Listener to main activity be notify when user is updated on the server
     *
     * @param listener {@link OnUserUpdatedListener}
     */
    public void setOnUpdateListener(OnUserUpdatedListener listener){
        _updateListener = listener;
    }

    /**
     * Listener for user profile update
     */
    public interface OnUserUpdatedListener {
        void onUserUpdated(Person user);
    }
}
