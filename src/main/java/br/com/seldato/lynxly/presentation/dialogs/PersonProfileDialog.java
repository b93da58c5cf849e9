/*
 * Shows a read-only profile card for one Person: avatar, name, handle, follower, following and
 * score counts, and a follow button that is hidden for the logged-in user. The person can be
 * attached by setPerson before or after the dialog is built. onCreateDialog fills the fields once
 * the layout is inflated, and setPerson refills them only when a layout already exists. Only the
 * close button acts on a click; the avatar is registered as a listener but falls to the default
 * case after the click animation. The attached person is not kept in saved state.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;

import com.squareup.picasso.Picasso;

/**
 * Dialog to show user profile
 */
public class PersonProfileDialog extends DialogFragment implements View.OnClickListener {

    private final static String TAG = "PersonProfileDialog";
    private View _dialogLayout;                                                                     // Reference for dialog layout
    /**
     * Source for every field that upDateFields writes. While it is null, the layout keeps its
     * inflated defaults and only a log line is written.
     */
    private Person _person;                                                                         // Attached person

    // ----------------------------------------------------------------------------------------- //
    // --                                     Initialization                                    -- //
    // ----------------------------------------------------------------------------------------- //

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

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_person_profile, null);

        _dialogLayout.findViewById(R.id.img_user_avatar).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);

        // Runs after inflation so the views exist; if setPerson was called before the dialog was
        // shown, this is where its values first appear.
        upDateFields();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        return builder.create();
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

            default:
                break;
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
        if(_person != null) {
            ImageView personAvatar = (ImageView) _dialogLayout.findViewById(R.id.img_user_avatar);
            // A null or empty URL loads the bundled default avatar directly; a URL that fails to
            // load falls back to the same drawable through error().
            if(_person.avatarUrl != null && !_person.avatarUrl.equals("")) {
                Picasso.with(Application.getContext())
                        .load(_person.avatarUrl)
                        .error(R.drawable.ic_user_avatar_default)
                        .into(personAvatar);
            } else {
                Picasso.with(Application.getContext())
                        .load(R.drawable.ic_user_avatar_default)
                        .into(personAvatar);
            }

            // Name and handle are written together, and only when both are non-null, so a person
            // missing either keeps the layout's text for both. For example, username jdoe is shown
            // as @jdoe.
            if(_person.name != null && _person.username != null) {
                ((TextView) _dialogLayout.findViewById(R.id.txt_user_full_name)).setText(_person.name);
                ((TextView) _dialogLayout.findViewById(R.id.txt_username)).setText("@" + _person.username);
            }

            // Each count is formatted through a string resource that takes it as its argument, so
            // the wording and the position of the number come from the resource.
            String strFollowers = Application.getContext().getString(R.string.followers_width_param, _person.followersCount);
            ((TextView) _dialogLayout.findViewById(R.id.txt_followers_count)).setText(strFollowers);

            String strFollowing = Application.getContext().getString(R.string.following_width_param, _person.followingCount);
            ((TextView) _dialogLayout.findViewById(R.id.txt_following_count)).setText(strFollowing);

            String strScore = Application.getContext().getString(R.string.score_width_param, _person.score);
            ((TextView) _dialogLayout.findViewById(R.id.txt_user_score)).setText(strScore);

            // If user is the same of profile, don't show follow button
            if(_person.id == Application.getInstance().getLoggedUser().getId()) {
                // The ids are compared with ==, and there is no else branch, so once the button is
                // hidden it stays hidden even if setPerson later attaches a different person.
                _dialogLayout.findViewById(R.id.btn_follow).setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "Person is null");
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // --                                         Interface                                     -- //
    // ----------------------------------------------------------------------------------------- //

    /**
     * Set Person for fields initialization
     *
     * @param person {@link Person} Person to be setted on the dialog
     */
    public void setPerson(Person person){
        _person = person;
        // Refreshing only when a layout exists avoids touching views before onCreateDialog;
        // otherwise the stored person is applied there.
        if(_dialogLayout != null) upDateFields();
    };
}
