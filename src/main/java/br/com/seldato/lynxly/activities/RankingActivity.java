/*
 * Shows the signed-in user's score, weekly position and monthly position, then asks the server for
 * ranking types and builds a tabbed pager from the returned array. The activity itself is both the
 * Volley success listener and the error listener for that single call, so _rankingAdapter exists
 * only after a successful response.
 */
package br.com.seldato.lynxly.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.RankingAdapter;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.fragments.BaseListFragment;
import br.com.seldato.lynxly.models.APIResponseModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.net.HTTPConnection;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends NavigationActivity implements BaseListFragment.OnUpdateRequestListener, Response.Listener<JSONObject>, Response.ErrorListener {

    private static final String TAG = "RankingActivity";

    private UserModel _user;
    private RankingAdapter _rankingAdapter;

    private LynxTextView
            _monthlyPosition,
            _weeklyPosition,
            _userScore;

    private TabLayout _tabRanking;
    private ViewPager _pagerRanking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; initLayout reads every header value from it.
        _user = ApplicationModel.getInstance().getUser();
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getLayoutInflater().inflate(R.layout.activity_ranking, _containerLayout, true);

        _userScore = (LynxTextView) findViewById(R.id.txt_user_score);
        _userScore.setText(String.valueOf(_user.getScore()));

        // A position of 0 or below hides the whole block. For example, weekly 0 hides
        // view_weekly_position, while weekly 3 shows "3".
        if(_user.getWeeklyPosition() > 0) {
            _weeklyPosition = (LynxTextView) findViewById(R.id.txt_user_weekly_position);
            _weeklyPosition.setText(String.valueOf(_user.getWeeklyPosition()));
        } else {
            findViewById(R.id.view_weekly_position).setVisibility(View.GONE);
        }

        if(_user.getMonthlyPosition() > 0) {
            _monthlyPosition = (LynxTextView) findViewById(R.id.txt_user_monthly_position);
            _monthlyPosition.setText(String.valueOf(_user.getMonthlyPosition()));
        } else {
            findViewById(R.id.view_monthly_position).setVisibility(View.GONE);
        }

        _user.loadAvatarInto((ImageView) findViewById(R.id.img_user_avatar));

        _pagerRanking = (ViewPager) findViewById(R.id.pagers_user_info);
        _tabRanking = (TabLayout) findViewById(R.id.tab_user_info);

        getRankingTypes();
    }

    @Override
    public void onUpdateRequest(BaseListFragment fragment) {
        _rankingAdapter.updateData(_pagerRanking.getCurrentItem());
    }

    //region Service callers
    private void getRankingTypes() {
        // Sends no parameters and passes this activity for both the success callback and the error
        // callback.
        HTTPConnection.getInstance().callService("getRankingTipo", null, this, this);
    }
    //endregion

    //region Service Listeners
    @Override
    public void onResponse(JSONObject response) {
        APIResponseModel apiResponse = new APIResponseModel(response);
        // Needs both the success flag and an array payload; any other reply leaves the pager
        // without an adapter and shows no message.
        if(apiResponse.getSuccess() && (apiResponse.getResponse() instanceof JSONArray)) {
            JSONArray data = (JSONArray) apiResponse.getResponse();
            _rankingAdapter = new RankingAdapter(getSupportFragmentManager(), data);
            _pagerRanking.setAdapter(_rankingAdapter);
            _tabRanking.setupWithViewPager(_pagerRanking);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network failures are logged and reported with the same connection toast the profile
        // screen uses.
        Log.i(TAG, "Response: "+error);
        Application.showToast(R.string.connection_error);
    }
    //endregion
}
