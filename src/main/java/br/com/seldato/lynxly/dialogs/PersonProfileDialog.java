/*
 * Shows a person's profile (avatar, name, username, follower and following counts, score) with a
 * follow toggle. onCreateDialog fills the views from the person passed in through setPerson, then
 * GetPersonInfoTask fetches a fresh copy by id. That copy replaces _person and the views are
 * redrawn; if the fetch fails, the dialog shows a toast and closes. The follow button runs
 * ToggleFollowTask off the UI thread, swaps the button for a loading icon, and restyles it from
 * the person's following flag. When the person is the current user, the follow button is hidden.
 */
package br.com.seldato.lynxly.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.PersonModel;

import com.squareup.picasso.Picasso;

public class PersonProfileDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "PersonProfileDialog";

    private View   _dialogLayout;
    /**
     * Set through setPerson, either by the caller or by GetPersonInfoTask with the fetched copy.
     */
    private PersonModel _person;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_person_profile, null);
        _dialogLayout.findViewById(R.id.btn_follow).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.img_user_avatar).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);
        upDateFields();

        // The refresh runs only when a person was set before the dialog was created.
        if (_person!=null) new GetPersonInfoTask().execute(_person.getIdString());

        return builder.create();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_follow:
                // Guards against following oneself; upDateFields also hides the button in that
                // case.
                if (_person.getId() != ApplicationModel.getInstance().getUser().getId())
                    new ToggleFollowTask().execute();
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    private void upDateFields(){
        if (_person!=null){

            ImageView personAvatar = ((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar));
            // An empty URL loads the default avatar directly; otherwise the default is used only
            // as the error fallback.
            if (!_person.getAvatarUrl().equals("")){
                Picasso.with(Application.getContext()).load(_person.getAvatarUrl()).error(R.drawable.ic_user_avatar_default).into(personAvatar);
            } else{
                Picasso.with(Application.getContext()).load(R.drawable.ic_user_avatar_default).into(personAvatar);
            }

            ((TextView) _dialogLayout.findViewById(R.id.txt_user_full_name)).setText(_person.getName());
            ((TextView) _dialogLayout.findViewById(R.id.txt_username)).setText(_person.getUsername());

            // Each count is passed as the format argument of its string resource.
            String strFollowers = Application.getContext().getString(R.string.followers_width_param, _person.getFollowersCount());
            ((TextView) _dialogLayout.findViewById(R.id.txt_followers_count)).setText(strFollowers);

            String strFollowing = Application.getContext().getString(R.string.following_width_param, _person.getFollowingCount());
            ((TextView) _dialogLayout.findViewById(R.id.txt_following_count)).setText(strFollowing);

            String strScore = Application.getContext().getString(R.string.score_width_param, _person.getScore());
            ((TextView) _dialogLayout.findViewById(R.id.txt_user_score)).setText(strScore);

            // Ids are compared with the current user from ApplicationModel to choose between
            // hiding the button and styling it.
            if (_person.getId() == ApplicationModel.getInstance().getUser().getId())
                _dialogLayout.findViewById(R.id.btn_follow).setVisibility(View.GONE);
            else
                setFollowingStatus(_person.getIsFollowing());



        } else {
            Log.i(TAG, "Person is null");
        }
    }

    /**
     * Always shows the button and hides the load icon, so it also ends the loading state that
     * ToggleFollowTask started.
     */
    private void setFollowingStatus(boolean following){
        Button btnFollow = ((Button) _dialogLayout.findViewById(R.id.btn_follow));
        if (following){
            btnFollow.setText(R.string.nav_following);
            btnFollow.setBackgroundResource(R.drawable.rounded_green_bg);
            btnFollow.setTextColor(Application.getContext().getResources().getColor(R.color.white));
            btnFollow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_paw_white, 0);
        } else {
            btnFollow.setText(R.string.follow);
            btnFollow.setBackgroundResource(R.drawable.button_follow_bg);
            btnFollow.setTextColor(Application.getContext().getResources().getColor(R.color.green));
            btnFollow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_paw_green, 0);
        }
        btnFollow.setVisibility(View.VISIBLE);
        _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);
    }

    private class ToggleFollowTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            _dialogLayout.findViewById(R.id.btn_follow).setVisibility(View.GONE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The model flips its own following flag; the result below is read back from it.
                _person.toggleFollowingStatus();
            } catch (Exception e) {
                e.printStackTrace();
                // After cancel(true), onCancelled runs instead of onPostExecute, so the returned
                // flag is not applied.
                cancel(true);
            }

            return _person.getIsFollowing();
        }

        @Override
        protected void onPostExecute(Boolean status) {
            setFollowingStatus(status);
        }

        @Override
        protected void onCancelled() {
            // Brings back the button with its previous style and hides the spinner.
            _dialogLayout.findViewById(R.id.btn_follow).setVisibility(View.VISIBLE);
            _dialogLayout.findViewById(R.id.load_icon).setVisibility(View.GONE);
            Application.showToast(R.string.connection_error);
        }
    }

    private class GetPersonInfoTask extends AsyncTask<String, Void, PersonModel>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected PersonModel doInBackground(String... params) {
            PersonModel person = null;
            // A missing id leaves person null, which leads to the error toast and dismissal.
            if (params != null && params.length > 0) {
                try {
                    person = PersonModel.requestByID(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }
            }
            return person;
        }

        @Override
        protected void onPostExecute(PersonModel person) {
            if (person != null) {
                // Replaces the passed-in person with the fetched one and redraws every field.
                setPerson(person);
            }
            else {
                Application.showToast(R.string.error);
                dismiss();
            }
        }

        @Override
        protected void onCancelled() {

            Application.showToast(R.string.connection_error);
            dismiss();
        }
    }

    /**
     * If the layout already exists, the fields are redrawn at once; otherwise onCreateDialog draws
     * them.
     */
    public void setPerson(PersonModel person){
        _person = person;
        if (_dialogLayout!=null) upDateFields();
    }

}
