/*
 * Shows the logged-in user's score, weekly and monthly positions, and a tabbed pager of rankings.
 * onCreate caches the user's person. initLayout then fills the header from it and calls
 * getRankingTypes, which runs RankingTask and waits for its result before building the
 * RankingAdapter and binding the tabs to the pager. Fragments in the pager ask for fresh data
 * through onUpdateRequest, which hands the request to the adapter. Coming back after
 * ConfigLynxFragment has raised its static changeStyle flag restarts the activity from scratch.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.RankingModel;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.RankingAdapter;
import br.com.seldato.lynxly.presentation.fragments.BaseListFragment;
import br.com.seldato.lynxly.presentation.fragments.ConfigLynxFragment;

import java.util.List;

import retrofit2.Response;

public class RankingActivity extends NavigationActivity implements BaseListFragment.OnUpdateRequestListener {

    private static final String TAG = "RankingActivity";

    /**
     * Built only in getRankingTypes, so onUpdateRequest must not be reached before initLayout has
     * run.
     */
    public RankingAdapter rankingAdapter;
    private Person _user;
    private TextView _userScore;
    private TextView _weeklyPosition;
    private TextView _monthlyPosition;
    public ViewPager _pagerRanking;
    private TabLayout _tabRanking;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _user = Application.getInstance().getLoggedUser().getPerson();
        initLayout();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is static and shared. The activity finishes and launches a fresh copy so its
        // layout is rebuilt, then clears the flag so later restarts do not relaunch again.
        if (ConfigLynxFragment.changeStyle) {
            finish();
            startActivity(new Intent(this, RankingActivity.class));
            ConfigLynxFragment.changeStyle = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        getLayoutInflater().inflate(R.layout.activity_ranking, _containerLayout, true);

        _userScore = (TextView) findViewById(R.id.txt_user_score);
        _userScore.setText(String.valueOf(_user.score));

        // Each position row is shown only when ranking, its period entry and a position above zero
        // all exist; a missing level hides that row. Example: a weekly position of 0 hides
        // view_weekly_position, while a position of 3 shows the text "3".
        if (_user.ranking != null) {
            if (_user.ranking.rankingTypeModelWeek != null) {
                if (_user.ranking.rankingTypeModelWeek.position > 0) {
                    _weeklyPosition = (TextView) findViewById(R.id.txt_user_weekly_position);
                    _weeklyPosition.setText(String.valueOf(_user.ranking.rankingTypeModelWeek.position));
                } else {
                    findViewById(R.id.view_weekly_position).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.view_weekly_position).setVisibility(View.GONE);
            }

            if (_user.ranking.rankingTypeModelMounth != null) {
                if (_user.ranking.rankingTypeModelMounth.position > 0){
                    _monthlyPosition = (TextView) findViewById(R.id.txt_user_monthly_position);
                    _monthlyPosition.setText(String.valueOf(_user.ranking.rankingTypeModelMounth.position));
                } else {
                    findViewById(R.id.view_monthly_position).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.view_monthly_position).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.view_monthly_position).setVisibility(View.GONE);
            findViewById(R.id.view_weekly_position).setVisibility(View.GONE);
        }

        _pagerRanking = (ViewPager) findViewById(R.id.pagers_user_info);
        _tabRanking = (TabLayout) findViewById(R.id.tab_user_info);

        getRankingTypes();
    }

    @Override
    public void onUpdateRequest(BaseListFragment fragment) {
        // Passes the requesting fragment together with the index of the page currently shown in
        // the pager.
        rankingAdapter.updateData(fragment, _pagerRanking.getCurrentItem());
    }

    private void getRankingTypes() {
        List<RankingModel> listRankingModels = null;

        try {
            // get() waits until the task finishes. On any failure the list stays null, and the
            // adapter is still built with it.
            listRankingModels = new RankingTask().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        rankingAdapter = new RankingAdapter(getSupportFragmentManager(), listRankingModels);
        _pagerRanking.setAdapter(rankingAdapter);
        _tabRanking.setupWithViewPager(_pagerRanking);
    }

    private class RankingTask extends AsyncTask<Void, Void, List<RankingModel>> {

        @Override
        protected List<RankingModel> doInBackground(Void... params) {
            try {
                // Synchronous Retrofit call on the task's worker thread. A non-successful HTTP
                // status yields null without a toast, while a thrown exception yields null with
                // the connection-error toast.
                Response<List<RankingModel>> rankings = Application.getInstance().getService().ranking().execute();
                if (rankings.isSuccessful()) {
                    return rankings.body();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Application.showToast(R.string.connection_error);
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation shows the same connection-error toast as a failed request.
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(List<RankingModel> rankingTypeModels) {
            super.onPostExecute(rankingTypeModels);
            // The avatar is loaded only here, after the fetch, whether or not the list came back
            // null.
            Application.getInstance().configImageProfile((ImageView) findViewById(R.id.img_user_avatar_ranking), _user.avatarUrl);
        }
    }
}
