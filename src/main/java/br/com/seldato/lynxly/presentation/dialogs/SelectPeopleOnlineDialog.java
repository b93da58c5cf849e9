/*
 * Shows details of the current broadcast on the stream screen: title, owner or logged-in user,
 * location, like count, viewers online and a follow toggle. Most of this data comes from static
 * fields of StreamActivity (_broadcast, list, txtBroadcastName, watchingLive). onCreateDialog
 * hands the people RecyclerView to the activity and calls loadView. loadView fills the labels and
 * posts CountUserOnline, which keeps refreshing the online list every four seconds while the
 * fragment is added. Tapping the follow icon starts ToggleFollowTask or DeleteFollowTask. Each
 * flips the icon at once in onPreExecute and then writes isFollowing on the broadcast user from
 * its background call.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;

import retrofit2.Response;

/**
 * Lint is suppressed because the activity comes in through the constructor; the framework
 * re-creates fragments through the no-argument constructor, and onCreateDialog takes the activity
 * from the host then.
 */
@SuppressLint("ValidFragment")
public class SelectPeopleOnlineDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {

    private static final String TAG = "SelectPeopleOnlineDialog";
    private View _dialogLayout;
    private LinearLayout linearLayoutLocation;
    private RecyclerView _lstPeople;
    private BroadcastModel broadcastModel;
    private TextView title;
    private TextView username;
    private TextView localization;
    /**
     * Public, so code outside this class can update the viewer count.
     */
    public TextView countPeopleOnline;
    private ImageView imageFollow;
    /**
     * Set by the one-argument constructor or, if still null, taken from the host in
     * onCreateDialog.
     */
    private StreamActivity streamActivity;
    /**
     * Built in the constructor, so it posts to the Looper of the thread that created the fragment;
     * it is used only for the first CountUserOnline run.
     */
    private Handler handler;

    /**
     * Used when the framework re-creates the fragment; streamActivity then stays null until
     * onCreateDialog fills it.
     */
    public SelectPeopleOnlineDialog() {
        this.handler = new Handler();
    }

    @SuppressLint("ValidFragment")
    public SelectPeopleOnlineDialog(StreamActivity streamActivity) {
        super();
        this.streamActivity = streamActivity;
        this.handler = new Handler();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_people_online, null);
        _lstPeople = (RecyclerView)_dialogLayout.findViewById(R.id.lst_people);
        linearLayoutLocation = (LinearLayout)_dialogLayout.findViewById(R.id.linear_layout_location);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);
        // The cast assumes the host is a StreamActivity; any other host throws ClassCastException
        // here.
        if (this.streamActivity == null)
            this.streamActivity = (StreamActivity) getActivity();
        // The activity receives the list view so it can fill it with the people online.
        this.streamActivity.setListOnlinePeople(_lstPeople);

        // Runs after the layout is inflated, because loadView looks up all its views in
        // _dialogLayout.
        loadView();

        return builder.create();
    }

    private void loadView(){
        // The first refresh runs on a later pass of the handler's queue; CountUserOnline then
        // keeps itself going on StreamActivity._handler.
        handler.post(new CountUserOnline());
        // The broadcast is read once here; if it is null, the labels keep their layout text and
        // the follow icon is never configured.
        this.broadcastModel = StreamActivity._broadcast;

        title = (TextView) _dialogLayout.findViewById(R.id.lbl_title_user_online);
        title.setOnClickListener(this);

        imageFollow = (ImageView) _dialogLayout.findViewById(R.id.img_follow);
        imageFollow.setOnClickListener(this);

        username = (TextView) _dialogLayout.findViewById(R.id.lbl_username_user_online);
        localization = (TextView) _dialogLayout.findViewById(R.id.lbl_localization_user_online);
        countPeopleOnline = (TextView) _dialogLayout.findViewById(R.id.txt_count_people_online);

        if (this.broadcastModel != null) {

            // The viewer count is set only when the static list exists; otherwise the label keeps
            // its layout text.
            if (StreamActivity.list != null)
                countPeopleOnline.setText(String.valueOf(StreamActivity.list.size()));

            ((TextView) _dialogLayout.findViewById(R.id.txt_count_favorite_people)).setText(String.valueOf(broadcastModel.countLike));

            // Falls back to StreamActivity.txtBroadcastName when the broadcast has no name.
            String title_text = broadcastModel.name != null ? broadcastModel.name : StreamActivity.txtBroadcastName;
            title.setText(title_text);

            // Null or empty location hides the whole location row instead of showing a blank
            // label.
            if (broadcastModel.location != null && !broadcastModel.location.equals(""))
                localization.setText(broadcastModel.location);
            else
                linearLayoutLocation.setVisibility(View.GONE);

            // When watchingLive and ondemand are both false, the logged-in user's avatar and
            // handle are shown and the follow icon is hidden. When either is true, the broadcast's
            // user is shown.
            if (!StreamActivity.watchingLive && !broadcastModel.ondemand){
                UserModel _user = Application.getInstance().getLoggedUser();
                if (_user != null && _user.getPerson() != null) {
                    Application.getInstance().configImageProfile((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar_user_online), _user.getPerson().avatarUrl);

                    String name = "@" + _user.getPerson().username;
                    username.setText(name);
                }

                imageFollow.setVisibility(View.GONE);
            }
            else {
                // The handle is set only inside the avatar check, so a user with a username but no
                // avatarUrl leaves the username label unset.
                if (broadcastModel.user != null && broadcastModel.user.avatarUrl != null) {
                    Application.getInstance().configImageProfile((ImageView) _dialogLayout.findViewById(R.id.img_user_avatar_user_online), broadcastModel.user.avatarUrl);

                    if(broadcastModel.user.username != null)
                        username.setText("@" + broadcastModel.user.username);
                }
            }

            // Runs in both branches, so the icon state is set even when the icon is hidden.
            setFollowingStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click plays the press animation before the click is handled.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        switch (v.getId()) {
            case R.id.lbl_title_user_online:{
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                // Clears messages with what 0 from this dialog's handler. CountUserOnline itself
                // stops once isAdded turns false after removal.
                handler.removeMessages(0);
                dismiss();
                break;
            }
            case R.id.img_follow:
                // Without a broadcast user there is no one to follow.
                if (this.broadcastModel == null || this.broadcastModel.user == null)
                    break;
                // The task is chosen from the model's isFollowing, not from the icon's selected
                // state; the two agree only as long as setFollowingStatus and the tasks keep them
                // in step.
                if (!this.broadcastModel.user.isFollowing){
                    new SelectPeopleOnlineDialog.ToggleFollowTask(this.broadcastModel.user).execute();
                } else {
                    new SelectPeopleOnlineDialog.DeleteFollowTask(this.broadcastModel.user).execute();
                }
                break;
        }
    }

    public void setFollowingStatus(){
        if (this.broadcastModel != null && this.broadcastModel.user != null){
            if (this.broadcastModel.user.isFollowing)
                imageFollow.setImageResource(R.drawable.ic_paw_green);
            else
                imageFollow.setImageResource(R.drawable.ic_paw_black);
            // The tasks flip the icon by the selected state, so it follows isFollowing too.
            imageFollow.setSelected(this.broadcastModel.user.isFollowing);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Adds nothing to the default dismissal.
        super.onDismiss(dialog);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Refreshes the online list and reposts itself on StreamActivity._handler, so it repeats until
     * removed from that handler or until the dialog is gone.
     */
    public class CountUserOnline implements Runnable {

        @Override
        public void run() {
            // This check ends the repeating refresh once the fragment has been removed, since
            // nothing else stops the reposts on StreamActivity._handler.
            if (!isAdded())
                return;
            streamActivity.initListPeopleOnline();
            // Refresh the online list again in 4 seconds
            StreamActivity._handler.postDelayed(this, 4000);
        }
    }

    /**
     * Unfollows the given person. The icon is flipped in onPreExecute before the request, and
     * onCancelled only shows a connection-error toast.
     */
    private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {

        private Person person;

        public DeleteFollowTask(Person person) {
            this.person = person;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Flips by the selected state, which setFollowingStatus set to match isFollowing;
            // green means following and black means not following.
            if(imageFollow.isSelected()) {
                imageFollow.setImageResource(R.drawable.ic_paw_black);
                imageFollow.setSelected(false);
            } else {
                imageFollow.setImageResource(R.drawable.ic_paw_green);
                imageFollow.setSelected(true);
            }
        }

        @Override
        protected UserFollowerModel doInBackground(Void... params) {
            try {
                // The person's numeric id is sent as a string path value.
                Response<UserFollowerModel> resp = Application.getInstance().getService().deleteFollow(String.valueOf(this.person.id)).execute();
                // The flag is set whenever execute returns a response object, whatever its status
                // code. onClick reads the flag on the next tap to pick the task.
                if (resp != null) {
                    broadcastModel.user.isFollowing = false;
                    return resp.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling routes the task to onCancelled on the main thread, where the toast is
                // shown.
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Follows the given person; apart from the follow call and the flag being set to true, it
     * mirrors DeleteFollowTask.
     */
    private class ToggleFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
        private Person person;
        public ToggleFollowTask(Person person) {
            this.person = person;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(imageFollow.isSelected()) {
                imageFollow.setImageResource(R.drawable.ic_paw_black);
                imageFollow.setSelected(false);
            } else {
                imageFollow.setImageResource(R.drawable.ic_paw_green);
                imageFollow.setSelected(true);
            }
        }

        @Override
        protected UserFollowerModel doInBackground(Void... params) {
            try {
                Response<UserFollowerModel> resp = Application.getInstance().getService().follow(String.valueOf(this.person.id)).execute();
                if (resp != null) {
                    broadcastModel.user.isFollowing = true;
                    return resp.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }
}
