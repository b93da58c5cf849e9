/*
 * Shows one person's profile. It takes the person from the "person_id" extra, or from the
 * signed-in user when that extra is absent or empty, inflates the profile layout into the
 * navigation container and fetches the person on a background task. When the fetch returns,
 * setPersonInfo fills the images, the text fields and a tabbed pager built from that person. The
 * isUser flag is fixed in onCreate before initLayout runs, and it decides whether the edit menu,
 * the avatar click and the follow button appear. Follow toggling runs on its own task, and a
 * collapsing app bar fades the header grid and hides the follow button.
 */
package br.com.seldato.lynxly.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.PersonInfoAdapter;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.dialogs.EditUserInfoDialog;
import br.com.seldato.lynxly.events.BroadcastEvent;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.fragments.BaseListFragment;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.PersonModel;
import br.com.seldato.lynxly.models.UserModel;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends NavigationActivity implements BaseListFragment.OnUpdateRequestListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Intent extra key that setPersonInfo passes straight to the pager's setCurrentItem; when it
     * is absent, page 0 opens.
     */
    public static final String SELECTED_TAB = "selectedTab";
    /**
     * Page indices that callers can put under SELECTED_TAB.
     */
    public static final int FOLLOWERS_TAB = 1;
    public static final int FOLLOWING_TAB = 2;

    private static final String TAG = "ProfileActivity";

    private String _personId;
    /**
     * Null until GetPersonInfoTask finishes, and replaced when the edit dialog reports an update;
     * setPersonInfo and ToggleFollowTask both read it.
     */
    private PersonModel _person;
    /**
     * Built in setPersonInfo once a person is available; onUpdateRequest goes through it.
     */
    private PersonInfoAdapter _personInfoAdapter;
    /**
     * True when the shown profile belongs to the signed-in user; it must be set before initLayout
     * reads it.
     */
    private boolean isUser = false;

    private LynxTextView
            _txtUsername,
            _txtName,
            _txtQuote,
            _txtScore,
            _txtRankingPosition,
            _txtFollowersCount,
            _txtFollowingCount;

    private ImageButton _btnFollow;
    private ProgressBar _iconLoad;
    private TabLayout _tabInfo;
    private ViewPager _pagersInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _personId = getIntent().getStringExtra("person_id");
        if(_personId == null || _personId.equals("")) {
            _personId = ApplicationModel.getInstance().getUser().getIdString();
        }

        // Computed before initLayout, because initLayout uses isUser to decide whether the avatar
        // gets a click listener.
        isUser = _personId.equals(ApplicationModel.getInstance().getUser().getIdString());

        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the owner's profile inflates the edit menu, so action_edit can only be chosen
        // there.
        if(isUser) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_edit) {
            callEditInfoDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause means bus events reach
        // onBroadcastEvent only while the activity is in the foreground.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The avatar only gets this listener on the owner's profile, so this case opens the edit
        // dialog just for the owner; the follow button starts a toggle request.
        switch (v.getId()) {
            case R.id.img_user_avatar:
                callEditInfoDialog();
                break;

            case R.id.btn_follow:
                new ToggleFollowTask().execute();
                break;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Fully collapsed means the absolute offset has reached the scroll range. For example,
        // with a range of 400, an offset of -400 counts as collapsed and -399 as expanded.
        if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            //Collapsed
            findViewById(R.id.grid_info).setAlpha(0);
            _btnFollow.setVisibility(View.GONE);
        } else {
            //Expanded
            findViewById(R.id.grid_info).setAlpha(1);
            // The follow button never shows on the user's own profile
            if (!isUser) {
                _btnFollow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getLayoutInflater().inflate(R.layout.activity_profile, _containerLayout, true);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        // Tapping the avatar opens the edit dialog, so only the owner's avatar is made clickable.
        if (isUser) {
            findViewById(R.id.img_user_avatar).setOnClickListener(this);
        }
        _txtUsername = (LynxTextView) findViewById(R.id.txt_username);
        _txtName = (LynxTextView) findViewById(R.id.txt_user_full_name);
        _txtQuote = (LynxTextView) findViewById(R.id.txt_user_quote);
        _txtRankingPosition = (LynxTextView) findViewById(R.id.txt_ranking_position);
        _txtScore = (LynxTextView) findViewById(R.id.txt_user_score);
        _txtFollowersCount = (LynxTextView) findViewById(R.id.txt_followers_count);
        _txtFollowingCount = (LynxTextView) findViewById(R.id.txt_following_count);

        _btnFollow = (ImageButton) findViewById(R.id.btn_follow);
        _btnFollow.setOnClickListener(this);

        _iconLoad = (ProgressBar) findViewById(R.id.load_icon);

        _pagersInfo = (ViewPager) findViewById(R.id.pagers_user_info);
        _tabInfo = (TabLayout) findViewById(R.id.tab_user_info);

        // The views stay empty until GetPersonInfoTask delivers a person to setPersonInfo.
        if (_personId != null) {
            new GetPersonInfoTask().execute(_personId);
        } else {
            Log.i(TAG, "USER NOT SETTED");
        }
    }

    @Override
    public void onUpdateRequest(BaseListFragment fragment) {
        // Refreshes only the pager page currently on screen.
        _personInfoAdapter.updateData(_pagersInfo.getCurrentItem());
    }

    @Subscribe
    public void onBroadcastEvent(BroadcastEvent evt) {
        // Only "currentChanged" is handled; it opens ViewerActivity through _handler, and any
        // other event type is ignored.
        switch(evt.type) {
            case "currentChanged":
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ProfileActivity.this, ViewerActivity.class);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    /**
     * Renders _person after the initial load and again after each edit. Each call builds a new
     * pager adapter and reapplies the SELECTED_TAB page; a null person only logs.
     */
    private void setPersonInfo() {
        if (_person != null) {

            //Setting images
            if(isUser) {
                _appModel.getUser().loadAvatarInto((ImageView) findViewById(R.id.img_user_avatar));
                _appModel.getUser().loadCoverInto((ImageView) findViewById(R.id.img_user_cover));
            } else {
                //avatar
                if (!_person.getAvatarUrl().equals("")) {
                    Picasso.with(Application.getContext())
                            .load(_person.getAvatarUrl())
                            .error(R.drawable.ic_user_avatar_default)
                            .into((ImageView) findViewById(R.id.img_user_avatar));
                }
                else {
                    ((ImageView) findViewById(R.id.img_user_avatar))
                            .setImageResource(R.drawable.ic_user_avatar_default);
                }

                //cover
                if (!_person.getCoverUrl().equals("")) {
                    // A failed cover load shows the default avatar drawable, while an empty cover
                    // URL shows the thumbnail placeholder.
                    Picasso.with(Application.getContext())
                            .load(_person.getCoverUrl())
                            .error(R.drawable.ic_user_avatar_default)
                            .into((ImageView) findViewById(R.id.img_user_cover));
                } else {
                    ((ImageView) findViewById(R.id.img_user_cover))
                            .setImageResource(R.drawable.img_placeholder_thumbnail);
                }
            }


            //Setting infos
            if (!_person.getUsername().equals("")) {
                // For example, the username "lynx" shows as "@lynx"; an empty username clears the
                // field instead of showing a lone "@".
                _txtUsername.setText("@" + _person.getUsername());
            } else {
                _txtUsername.setText("");
            }

            _txtName.setText(_person.getName());

            if (!_person.getQuote().equals("")) {
                // Wraps the quote in double quotes, so hi becomes "hi"; an empty quote clears the
                // field.
                _txtQuote.setText("\"" + _person.getQuote() + "\"");
            } else {
                _txtQuote.setText("");
            }

            _txtRankingPosition.setText(String.valueOf(_person.getMonthlyPosition()));
            _txtScore.setText(String.valueOf(_person.getScore()));

            _txtFollowersCount.setText(String.valueOf(_person.getFollowersCount()));
            _txtFollowingCount.setText(String.valueOf(_person.getFollowingCount()));


            _personInfoAdapter = new PersonInfoAdapter(getSupportFragmentManager(), _person);
            _pagersInfo.setAdapter(_personInfoAdapter);
            _tabInfo.setupWithViewPager(_pagersInfo);

            // Reapplied on every call, so re-rendering after an edit jumps back to the page
            // requested in the intent.
            _pagersInfo.setCurrentItem(getIntent().getIntExtra(SELECTED_TAB, 0));

            // The owner never gets a follow button; for anyone else the button is shown and its
            // icon set from the current follow state.
            if(isUser) {
                _btnFollow.setVisibility(View.GONE);
            } else {
                _btnFollow.setVisibility(View.VISIBLE);
                checkFollowingStatus();
            }

        } else {
            Log.i(TAG, "Person is null");
        }
    }

    /**
     * Green paw when following, black otherwise; ToggleFollowTask calls this again after a
     * successful toggle.
     */
    private void checkFollowingStatus() {
        if(_person.getIsFollowing())
            _btnFollow.setImageResource(R.drawable.ic_paw_green);
        else
            _btnFollow.setImageResource(R.drawable.ic_paw_black);
    }

    /**
     * Opens the edit dialog for the signed-in user on the current activity's fragment manager.
     * When the dialog reports an updated user, that user becomes _person and the profile is
     * rendered again.
     */
    private void callEditInfoDialog() {
        EditUserInfoDialog editInfoDialog = new EditUserInfoDialog();
        editInfoDialog.setUser(_appModel.getUser());
        editInfoDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "EditInfoDialog");
        editInfoDialog.setOnUpdateListener(new EditUserInfoDialog.OnUserUpdatedListener() {
            @Override
            public void onUserUpdated(UserModel user) {
                _person = user;
                setPersonInfo();
            }
        });
    }

    /**
     * Fetches the person by id off the main thread. On an exception, cancel(true) makes AsyncTask
     * run onCancelled (a connection toast) instead of onPostExecute, so the views stay empty.
     */
    private class GetPersonInfoTask extends AsyncTask<String, Void, PersonModel> {

        @Override
        protected PersonModel doInBackground(String... params) {
            PersonModel personModel = null;

            // With no id given, null is returned; onPostExecute then passes it on, and
            // setPersonInfo only logs.
            if (params != null && params.length > 0) {
                try {
                    personModel = PersonModel.requestByID(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }
            }

            return personModel;
        }

        @Override
        protected void onPostExecute(PersonModel person) {
            _person = person;
            setPersonInfo();
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Toggles the follow state in the background while a spinner replaces the button. Both
     * outcomes restore the button, but after a failure the icon is not refreshed, so it still
     * shows the old state.
     */
    private class ToggleFollowTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            _iconLoad.setVisibility(View.VISIBLE);
            _btnFollow.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                _person.toggleFollowingStatus();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void status) {
            checkFollowingStatus();
            _iconLoad.setVisibility(View.GONE);
            _btnFollow.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            _iconLoad.setVisibility(View.GONE);
            _btnFollow.setVisibility(View.VISIBLE);
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Returns the id resolved in onCreate, which already falls back to the signed-in user's id.
     */
    public String getPersonId() {
        return _personId;
    }
}
