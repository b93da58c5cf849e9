/*
 * Shows a person's profile: it takes the profile id from the intent, or uses the logged-in user's
 * id if none is given, fetches that person in the background, and then fills the header, badges,
 * tab pager and follow button from the static _person. Follow and unfollow change the button and
 * the logged user's following count before the request is sent, and reverse both in onCancelled if
 * the call fails or the returned flag disagrees. The static fields are class-wide, so each new
 * instance overwrites them. Leaving another user's profile re-fetches the logged user and, with
 * backPressed set, refreshes the pager fragments.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.ProfilePersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.EditUserInfoDialog;
import br.com.seldato.lynxly.presentation.fragments.ConfigLynxFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowersFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowingFragment;
import br.com.seldato.lynxly.presentation.fragments.LibraryUserFragment;
import br.com.seldato.lynxly.service.DonationAsyncTask;
import br.com.seldato.lynxly.service.PersonBlockedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class ProfileActivity extends NavigationActivity implements
		AppBarLayout.OnOffsetChangedListener {

	private static final String TAG = "ProfileActivity";
	/**
	 * Set in onCreate. Read by getPersonId, by the follow tasks through onClick, and by the
	 * restart intent in onRestart.
	 */
	public static String _personId;
	/**
	 * Null until a PersonInfoTask succeeds, and replaced when the edit dialog reports an update.
	 * The click, menu and follow handlers read fields such as isFollowing, term and isBlocked from
	 * it.
	 */
	public static Person _person;
	/**
	 * Written by loadDonations. On the own profile, DonationActivity opens only when it is
	 * non-null after that load.
	 */
	public static DonationModel donationModel;

	private TextView _txtUsername;
	private TextView _txtName;
	private TextView _txtQuote;
	private TextView _txtRankingPosition;
	private TextView _txtScore;
	private Button _btnFollow;
    private Button btnSynchronize;
	public TextView _txtFollowersCount;
	public TextView _txtFollowingCount;
	public ViewPager _pagersInfo;
	public ProfilePersonAdapter profilePersonAdapter;
	private TabLayout _tabInfo;
	private Button btnDonation;
    private TextView txtPatrocinio;
    private TextView txtResgates;
    private  TextView txtBeneficio;


	private ProgressBar progressBar;
	private AppBarLayout appBarLayout;
	private LinearLayout linearLayouBadges;
	/**
	 * True when the shown profile is the logged-in user's own. It selects the menu, makes the
	 * avatar clickable, hides the follow button and sets the donation button label.
	 */
	public boolean _isUser = false;
	/**
	 * Cleared in onCreate and set in onBackPressed. PersonInfoTask.onPostExecute calls updateData
	 * only while it is true.
	 */
	public static boolean backPressed;
	/**
	 * Every successful fetch appends the achievements that have a date. The badge row is built
	 * from this list.
	 */
	public List<AchievementModel> listAchievementModels = new ArrayList<>();
	private LinearLayout linearLayoutMain;
	public MenuItem menuItemDelete;
	public TextView txtInf;
	public MenuItem action;
    private LinearLayout linearLayoutInfBenf;
    private RelativeLayout relativeLayoutPanelInf;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared first, so the fetch started by initLayout below does not trigger updateData.
		backPressed = false;
			_personId = getIntent().getStringExtra("person_id");
			// A missing or empty extra falls back to the logged-in user's own id.
			if (_personId == null || _personId.equals("")) {
				_personId = Application.getInstance().getLoggedUser().getIdString();
			}

			// The numeric person id is turned into a string so it can be compared with the intent
			// extra.
			if (String.valueOf(Application.getInstance().getLoggedUser()
					.getPerson().id).equals(_personId)) {
				_isUser = true;
			}

		// Must run after _isUser is set, because initLayout reads it for the avatar listener and
		// the donation label.
		initLayout();
	}

	@Override
	public void onBackPressed() {
		// Resets the static page counters of these fragments to 1, so their next listing starts
		// from the first page.
		LibraryUserFragment.pageStream = 1;
		FollowersFragment.pagePerson = 1;
		FollowingFragment.pagePerson = 1;
		backPressed = true;
		// When leaving someone else's profile, the logged user's person is fetched again and
		// replaces the static _person. Because backPressed is now true, that task's onPostExecute
		// calls updateData.
		if (!_isUser) {
			new PersonInfoTask(String.valueOf(Application.getInstance().getLoggedUser()
					.getPerson().id)).execute();

		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		// The own profile inflates menu_profile. Other profiles inflate menu_blocke with the
		// blocked item shown and the item "action" hidden; the donation click later swaps these
		// two items.
		if (_isUser)
			menuInflater.inflate(R.menu.menu_profile, menu);

		else if (!_isUser) {
			menuInflater.inflate(R.menu.menu_blocke, menu);
			menuItemDelete = menu.findItem(R.id.action_blocked);
			action = menu.findItem(R.id.action);
			menuItemDelete.setVisible(true);
			action.setVisible(false);
		}

		else
			return super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_edit opens the edit dialog and action_blocke opens the block confirmation. Any
		// other id, such as home, goes to the superclass.
		if (item.getItemId() == R.id.action_edit) {
			callEditInfoDialog();
		} else if (item.getItemId() == R.id.action_blocke) {
			callConfirmationBlocke();
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// While the changeStyle flag is set, the activity starts a fresh copy of itself for the
		// same person_id and finishes this one. It then clears the flag so later restarts don't
		// repeat this.
		if (ConfigLynxFragment.changeStyle) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("person_id", _personId);
			finish();
			startActivity(intent);
			ConfigLynxFragment.changeStyle = false;
		}
	}

	@Override
	public void onResume() {
		// Registering in onResume and unregistering in onPause keeps this activity on the bus only
		// while it is in the foreground.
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
		// Every handled view plays the click animation before its action runs.
		v.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.click_image_button));
		switch (v.getId()) {

            case R.id.btn_synchronize:
                Intent intent1 = new Intent(this, PaypalActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_follow:
                // The current isFollowing value picks the task. Each task flips the state itself
                // in onPreExecute, so a second tap reverses the first.
                if (_person.isFollowing)
                    new DeleteFollowTask(_personId).execute();

                else
                    new ToggleFollowTask(_personId).execute();

                break;
            case R.id.btnDonation:
                Intent intent = null;
                if (_isUser) {
                    // On the own profile, terms not yet accepted lead to the terms screen (its
                    // first step). Otherwise donations are loaded first, and DonationActivity opens
                    // only if they loaded.
                    if (!_person.term) {
                        intent = new Intent(this, TermsDonationActivity.class);
                        intent.putExtra(TermsDonationActivity.VIEW_IDENTIFY, TermsDonationActivity.VIEW_COMO_FUNCIONA);

                    } else {
                        loadDonations();
                        if (donationModel != null)
                            intent = new Intent(this, DonationActivity.class);
                    }

                    if (intent !=null)
                        startActivity(intent);
                } else {
					// On another user's profile with terms accepted, this swaps the menu items,
					// shows the back arrow and title, loads donations and shows the benefit panel
					// in place of the main layout. Without accepted terms it only shows a toast.
					if (_person.term) {
						menuItemDelete.setVisible(false);
						action.setVisible(true);
						_actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
						_actionBar.setTitle(BACK_WINDOW);
                        loadDonations();
                        linearLayoutInfBenf.setVisibility(View.VISIBLE);
                        relativeLayoutPanelInf.setVisibility(View.GONE);
                        linearLayoutMain.setVisibility(View.GONE);
						if (_person.textBenDonation != null)
							txtBeneficio.setText(_person.textBenDonation);
					} else
						Application.getInstance().showToast(
								getString(R.string.user_not_have_paypal));
                }
                break;
            case R.id.img_user_avatar:
                callEditInfoDialog();
                break;
            default:
                break;
        }
	}

    public void loadDonations(){
        try {
            // get() blocks the UI thread until the task finishes. If get() throws, donationModel
            // keeps its earlier value. If it returns null, the NullPointerException from the next
            // line is caught here and donationModel stays null.
            donationModel = new DonationAsyncTask.DonationReceivedMake().execute().get();
            txtPatrocinio.setText(String.valueOf(donationModel.donationReceived.num));
            txtResgates.setText(String.valueOf(donationModel.balance));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// A fully collapsed bar hides grid_info. For example, with a scroll range of 300, an
		// offset of -300 gives alpha 0, while -120 gives alpha 1 and refreshes the follow button.
		if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
			findViewById(R.id.grid_info).setAlpha(0f);
		else {
			findViewById(R.id.grid_info).setAlpha(1f);
			showBtns();
		}
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		// The profile layout goes into _containerLayout, which is only usable after
		// super.initLayout has run.
		getLayoutInflater().inflate(R.layout.activity_profile, _containerLayout, true);

		progressBar = (ProgressBar) findViewById(R.id.progress_profile);

        linearLayoutMain = (LinearLayout) findViewById(R.id.linear_main_profile);
		appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		appBarLayout.addOnOffsetChangedListener(this);

        // Only the owner's avatar gets a click listener, and that click opens the edit dialog.
        if(_isUser)
			findViewById(R.id.img_user_avatar).setOnClickListener(this);

        relativeLayoutPanelInf = (RelativeLayout) findViewById(R.id.relative_layout_panel);
		_txtUsername = (TextView) findViewById(R.id.txt_username);
		_txtName = (TextView) findViewById(R.id.txt_user_full_name);
		_txtQuote = (TextView) findViewById(R.id.txt_user_quote);
		_txtRankingPosition = (TextView) findViewById(R.id.txt_ranking_position);
		_txtScore = (TextView) findViewById(R.id.txt_user_score);
		_txtFollowersCount = (TextView) findViewById(R.id.txt_followers_count);
		_txtFollowingCount = (TextView) findViewById(R.id.txt_following_count);
		_btnFollow = (Button) findViewById(R.id.btn_follow);
		_btnFollow.setOnClickListener(this);
		_pagersInfo = (ViewPager) findViewById(R.id.pagers_user_info);
		_tabInfo = (TabLayout) findViewById(R.id.tab_user_info);
		linearLayouBadges = (LinearLayout) findViewById(R.id.linear_layout_badges_small);
        txtPatrocinio= (TextView) findViewById(R.id.txt_patrocinio);
		txtResgates= (TextView) findViewById(R.id.txt_resgatados);
		btnDonation = (Button) findViewById(R.id.btnDonation);
		btnDonation.setOnClickListener(this);
		btnSynchronize = (Button)findViewById(R.id.btn_synchronize);
		btnSynchronize.setOnClickListener(this);
		txtBeneficio = (TextView) findViewById(R.id.txt_beneficio);
        linearLayoutInfBenf = (LinearLayout) findViewById(R.id.linear_layout_inf_beneficio);
		// Visitors see the mentor label on the same button, and onClick takes the non-owner branch
		// for it.
		if (!_isUser)
			btnDonation.setText(getString(R.string.be_my_mentor));

		// The views stay behind the progress bar until this task's onPostExecute calls
		// setPersonInfo.
		if (_personId != null)
			new PersonInfoTask(_personId).execute();
		else
			Log.i(TAG,
					"USER NOT SETTED");
	}


    /**
     * Redraws every header view from _person. It runs after each fetch and after each edit, and
     * builds a new pager adapter every time.
     */
    private void setPersonInfo() {
		if (_person != null) {
			((TextView) findViewById(R.id.txt_level)).setText(String
					.valueOf(_person.level));

			Application.getInstance().configImageProfile((ImageView) findViewById(R.id.img_user_avatar), _person.avatarUrl);
			Application.getInstance().configImageProfile((ImageView) findViewById(R.id.img_user_cover), _person.coverUrl);

			// A username such as "user1" is shown as "@user1". A null or empty username clears the
			// view.
			if (_person != null && _person.username != null
					&& !_person.username.equals(""))
				_txtUsername.setText("@" + _person.username);

			else
				_txtUsername.setText("");

			if (_person.name != null)
				_txtName.setText(_person.name);

			// A non-empty quote is wrapped in double quotes. A null or empty quote clears the
			// view.
			if (_person != null && _person.quote != null
					&& !_person.quote.equals(""))
				_txtQuote.setText("\"" + _person.quote + "\"");

			else
				_txtQuote.setText("");
			// The rank is set only when a weekly ranking exists. Otherwise the view keeps whatever
			// text it had.
			if (_person.ranking != null && _person.ranking.rankingTypeModelWeek !=null) {
                 _txtRankingPosition.setText(String
						.valueOf(_person.ranking.rankingTypeModelWeek.position));
			}
			// Shows current XP over next-level XP; for example, 40 and 100 give "40 / 100".
			_txtScore.setText(String.valueOf(_person.xpForCurLevel + " / " + _person.xpForNextLevel));
			_txtFollowersCount.setText(String.valueOf(_person.followersCount));
			_txtFollowingCount.setText(String.valueOf(_person.followingCount));

			// A new adapter replaces the pager's contents, and the tabs are bound to the pager
			// again.
			profilePersonAdapter = new ProfilePersonAdapter(getSupportFragmentManager(), this);
			if (_pagersInfo != null && profilePersonAdapter != null)
                _pagersInfo.setAdapter(profilePersonAdapter);
			_tabInfo.setupWithViewPager(_pagersInfo);

			showBtns();
			manageViewProfile();

		} else
			Log.i(TAG,
					"Person is null");
	}

	/**
	 * Hides the spinner and shows the content views, which stay hidden until the first successful
	 * draw.
	 */
	private void manageViewProfile() {
		progressBar.setVisibility(View.GONE);
		appBarLayout.setVisibility(View.VISIBLE);
		linearLayoutMain.setVisibility(View.VISIBLE);
	}

	/**
	 * On the own profile the follow button is INVISIBLE, so it still keeps its layout space.
	 */
	private void showBtns() {
		if (_isUser) {
			_btnFollow.setVisibility(View.INVISIBLE);
		} else {
			_btnFollow.setVisibility(View.VISIBLE);
			checkFollowingStatus();
		}
	}

	/**
	 * Following gives the green background and "Seguindo". Not following gives the white
	 * background and the follow string. Nothing changes while _person is null.
	 */
	private void checkFollowingStatus() {
		if (_person != null) {
			if (_person.isFollowing) {
				_btnFollow.setBackgroundResource(R.drawable.rounded_green_bg);
				_btnFollow.setText("Seguindo");
			} else {
				_btnFollow.setBackgroundResource(R.drawable.rounded_white_bg);
				_btnFollow.setText(getResources().getString(R.string.follow));
			}
		}
	}

	private void callConfirmationBlocke() {
		String msg;
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog);
		if (_person.isBlocked) {
			msg = getString(R.string.user_alredy_blocked);
		} else {
			msg = (getString(R.string.ask_blocke_user) + "  @" + _person.username
					+ "? " + getString(R.string.ask_blocke_user_continue));
		}
		builder.setMessage(msg);
		builder.setPositiveButton(
				_person.isBlocked ? getString(R.string.ok) : getString(R.string.block),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (!_person.isBlocked)
							new PersonBlockedAsyncTask.BlockerUserTask().execute(String.valueOf(_person.id));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The dialog is shown through the current activity's fragment manager. On an update, its
	 * listener replaces _person and redraws the whole header.
	 */
	private void callEditInfoDialog() {
		EditUserInfoDialog dialog = new EditUserInfoDialog();
		dialog.setUser(_person);
		dialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "EditInfoDialog");

		dialog.setOnUpdateListener(new EditUserInfoDialog.OnUserUpdatedListener() {
			@Override
			public void onUserUpdated(Person user) {
				_person = user;
				setPersonInfo();
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// A NullPointerException thrown by super.onDestroy is caught and only logged.
		try {
			super.onDestroy();
		} catch (NullPointerException npe) {
			Log.e(TAG, "NPE: Bug workaround");
		}
	}


	/**
	 * Refreshes the pager fragments only while a ProfileActivity is the current activity.
	 */
	public void updateData(){
		if (ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity)
			profilePersonAdapter.updateFragmentType();

	}



	public String getPersonId(){
		return _personId;
	}

	/**
	 * Follows a person. The UI and the count change first, and onCancelled undoes them on failure.
	 */
	public class ToggleFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
		private String personId;

		public ToggleFollowTask(String personId){
			this.personId = personId;
		}

		@Override
		protected void onPreExecute() {
			_btnFollow.setEnabled(false);
			// Marks the person as followed and raises the logged user's following count before the
			// request. The disabled button blocks repeat taps until the task ends.
			_person.isFollowing = true;
			Application.getInstance().getLoggedUser().getPerson().followingCount++;
			checkFollowingStatus();

		}

		@Override
		protected UserFollowerModel doInBackground(Void... params) {
			try{
				// Retrofit's body() is null for an error status, and onPostExecute treats that
				// null as a failure.
				Response<UserFollowerModel> response = Application.getInstance().getService().follow(personId).execute();
				if (response != null)
					return response.body();
			}catch (Exception e){
				e.printStackTrace();
				// Cancelling makes onCancelled run instead of onPostExecute, and that undoes the
				// follow, re-enables the button and shows the error.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			_person.isFollowing = false;
			Application.getInstance().getLoggedUser().getPerson().followingCount--;
			checkFollowingStatus();
			_btnFollow.setEnabled(true);
			Application.getInstance().showToast(R.string.connection_error);
		}

		@Override
		protected void onPostExecute(UserFollowerModel userFollowerModel) {
			super.onPostExecute(userFollowerModel);
			_btnFollow.setEnabled(true);
			// An error status gives no body, and the follow is undone as after a network error.
			if (userFollowerModel == null || !userFollowerModel.folling)
				onCancelled();
		}
	}

	/**
	 * Mirror of ToggleFollowTask for unfollowing. It decreases the count first and restores it if
	 * the call throws, returns no body, or still reports folling as true.
	 */
	private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel>{
		private String personId;

		public DeleteFollowTask(String personId){
			this.personId = personId;
		}

		@Override
		protected void onPreExecute() {
			_btnFollow.setEnabled(false);
			_person.isFollowing = false;
			Application.getInstance().getLoggedUser().getPerson().followingCount--;
			checkFollowingStatus();
		}

		@Override
		protected UserFollowerModel doInBackground(Void... params) {
			try{
				Response<UserFollowerModel> response = Application.getInstance().getService().deleteFollow(personId).execute();
				if (response != null)
					return response.body();
			}catch (Exception e){
				e.printStackTrace();
				// Cancelling sends control to onCancelled, which restores the follow state and
				// count and re-enables the button.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			_person.isFollowing = true;
			Application.getInstance().getLoggedUser().getPerson().followingCount++;
			checkFollowingStatus();
			Application.getInstance().showToast(R.string.connection_error);
			_btnFollow.setEnabled(true);
		}

		@Override
		protected void onPostExecute(UserFollowerModel userFollowerModel) {
			super.onPostExecute(userFollowerModel);
			_btnFollow.setEnabled(true);
			// A null body, or folling still true, means the server did not remove the follow.
			if (userFollowerModel == null || userFollowerModel.folling)
				onCancelled();
		}
	}

	/**
	 * Loads one person by id. On success it sets _person, rebuilds the badges and draws the
	 * header.
	 */
	private class PersonInfoTask extends AsyncTask<String, Void, Person> {

		private String personId;

		public PersonInfoTask(String personId){
			this.personId = personId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Collects the dated achievements, rebuilds the badge row only when its view count differs
		 * from the list size, and then sorts _person.achievementsModels by their natural order.
		 */
		private void validListAchivementModels() {
			if (_person.achievementsModels != null) {
				for (AchievementModel achievementModel : _person.achievementsModels) {
					if (achievementModel.date != null)
                        listAchievementModels.add(achievementModel);
				}
				// For example, 3 badge views and a list of 3 skips the rebuild, while 2 views and
				// a list of 3 clears the row and adds 3 views.
				if (listAchievementModels != null && linearLayouBadges.getChildCount() != listAchievementModels.size()) {
					linearLayouBadges.removeAllViews();

					for (int i = 0; i < listAchievementModels.size(); i++) {


						ImageView btn = new ImageView(Application.getInstance().getApplicationContext());
						if (listAchievementModels.get(i).ico !=null)
							Application.getInstance().configImageProfile(btn, listAchievementModels.get(i).ico);
						else
							Application.getInstance().configImageProfile(btn, listAchievementModels.get(i).img);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER;
						// Each badge is a fixed 130-pixel square, centered in the row.
						lp.height = 130;
						lp.width = 130;
						btn.setLayoutParams(lp);
                        linearLayouBadges.setTag(btn.getTag());
						linearLayouBadges.addView(btn);


					}
				}
				Collections.sort(_person.achievementsModels);
			}
		}

		@Override
		protected Person doInBackground(String... strings) {
			try{
				Response<Person> response = Application.getInstance().getService().requestById(personId).execute();
				// An unsuccessful HTTP status or a successful response with an empty body cancels,
				// so the previous _person is not redrawn for this profile.
				if (response.isSuccessful()){
					if(response!= null && response.body() != null)
						return response.body();
					else
						cancel(true);
				} else
					cancel(true);
			}catch (Exception e){
				e.printStackTrace();
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// When the task is cancelled, setPersonInfo never runs, so the content stays hidden
			// behind the now-hidden spinner.
			progressBar.setVisibility(View.GONE);
			Application.getInstance().showToast(R.string.connection_error);
		}

		@Override
		protected void onPostExecute(Person person) {
			// setPersonInfo runs even when person is null. In that case it draws whatever _person
			// already holds, or logs if that is null too.
			if (person != null) {
				_person = person;
				validListAchivementModels();

				if (backPressed)
					updateData();
			}


			setPersonInfo();
		}
	}

}
