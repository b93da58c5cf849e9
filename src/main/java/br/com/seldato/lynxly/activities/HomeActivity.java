/*
 * Shows a home screen with featured broadcasts in a pager inside a collapsing app bar and, below
 * it, an on-demand list for a chosen category. initLayout loads the categories on a background
 * thread and selects the first one on the UI thread. That selection calls onRefresh, which starts
 * GetHighlightsTask for the pager and GetBroadcastsTask for the list. Each task's onPostExecute
 * replaces the pager adapter or updates the list adapter. The same background thread may show a
 * suggested-people dialog. After a one-second delay, intent extras can forward to a viewer or
 * profile screen, and while resumed a "currentChanged" bus event opens the viewer.
 */
package br.com.seldato.lynxly.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.adapters.HighlightsAdapter;
import br.com.seldato.lynxly.dialogs.CategorySelectDialog;
import br.com.seldato.lynxly.dialogs.SuggestedPeopleDialog;
import br.com.seldato.lynxly.events.BroadcastEvent;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.models.APIResponseModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.CategoryModel;
import br.com.seldato.lynxly.models.PersonModel;
import br.com.seldato.lynxly.net.HTTPConnection;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends NavigationActivity implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = "Home";
    /**
     * Key in the login preferences for the day string last written by checkLastLoginDate.
     */
    private static final String LAST_LOGIN = "lastLogin";

    private SwipeRefreshLayout _refresh;
    private ViewPager _viewPager;
    private RecyclerView _lstBroadcasts;
    private AnimationDrawable _camAnimation;
    private ImageView _imgCamera;
    private FloatingActionButton _btnBroadcast;
    private AppBarLayout _appBarLayout;

    /**
     * Null until the category list loads with at least one entry; while it is null, onResume and
     * onRefresh skip the on-demand request.
     */
    private CategoryModel _currentCategory;

    /**
     * Assigned by the background thread started in initLayout, so it is null until that thread has
     * run; it is passed as is to CategorySelectDialog.
     */
    private List<CategoryModel> _categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen already opened what the extras asked for, so checkIntentExtra finds none.
        if(savedInstanceState != null) {
            getIntent().removeExtra("transmissao_id");
            getIntent().removeExtra("person_id");
        }
        initLayout();
    }

    @Override
    public void onResume() {
        // Registration here and unregistration in onPause mean bus events reach this screen only
        // between resume and pause.
        BusProvider.getInstance().register(this);
        super.onResume();

        // On the first resume the category can still be null because categories load
        // asynchronously; the first load then comes from setCurrentCategory instead.
        if(_currentCategory != null) {
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.img_camera:
                // The camera icon is only shown while the bar is partly or fully collapsed;
                // tapping it brings the highlights back into view.
                _appBarLayout.setExpanded(true, true);
            break;

            case R.id.btn_create_broadcast:
            // Both the placeholder's create button and the floating button open the same screen.
            case R.id.btn_broadcast:
                Intent intent = new Intent(HomeActivity.this, BroadcastActivity.class);
                startActivity(intent);
            break;

            case R.id.btn_category_filter:
                CategorySelectDialog categoryDialog = new CategorySelectDialog();
                // The dialog gets the list and the current selection, and the pick comes back
                // through setCurrentCategory, which reloads both lists.
                categoryDialog.setCategories(_categories);
                categoryDialog.setCurrentCategory(_currentCategory);
                categoryDialog.setListener(new CategorySelectDialog.OnCategorySelectedListener() {
                    @Override
                    public void onCategorySelected(CategoryModel category) {
                        setCurrentCategory(category);
                    }
                });
                categoryDialog.show(getFragmentManager(), "CategoryDialog");
            break;
        }
    }

    @Override
    public void onRefresh() {
        // Highlights are reloaded on every refresh; the on-demand list only once a category
        // exists.
        getLiveList();

        if(_currentCategory != null) {
            getOnDemandList(_currentCategory.getIdString());
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Fraction of collapse, from 0 when fully expanded to 1 when fully collapsed. With a
        // scroll range of 400 and an offset of -100 it is 0.25, so the camera is shown, animated
        // and drawn at 25% opacity. It stays 0 when there is no scroll range or the no-highlights
        // placeholder is visible, which keeps the camera hidden.
        float percent = 0;

        if(appBarLayout.getTotalScrollRange() > 0 && findViewById(R.id.view_create_broadcast).getVisibility() == View.GONE) {
            percent = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        }

        if(percent == 0) {
            _imgCamera.setVisibility(View.GONE);
            if (_camAnimation != null) {
                _camAnimation.stop();
            }
        } else {
            _imgCamera.setVisibility(View.VISIBLE);
            if (_camAnimation == null) {
                // Read once from the background set in initLayout and reused on later offset
                // changes.
                _camAnimation = (AnimationDrawable) _imgCamera.getBackground();
            }
            _camAnimation.start();
        }

        _imgCamera.setAlpha(percent);
    }

    // Init complete layout
    @Override
    protected void initLayout() {
        super.initLayout();
        // Adds this screen's layout into _containerLayout, a parent class field; super.initLayout
        // runs first.
        getLayoutInflater().inflate(R.layout.activity_home, _containerLayout, true);

        _appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        _appBarLayout.addOnOffsetChangedListener(this);

        _refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        _refresh.setOnRefreshListener(this);

        _viewPager = (ViewPager) findViewById(R.id.highlight_view);

        _lstBroadcasts = (RecyclerView)findViewById(R.id.lst_broadcasts);
        // Tells the RecyclerView that content changes do not change its own size.
        _lstBroadcasts.setHasFixedSize(true);
        _lstBroadcasts.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        _btnBroadcast = (FloatingActionButton)findViewById(R.id.btn_broadcast);
        _btnBroadcast.setOnClickListener(this);
        findViewById(R.id.btn_create_broadcast).setOnClickListener(this);

        _imgCamera = (ImageView)findViewById(R.id.img_camera);
        _imgCamera.setOnClickListener(this);
        _imgCamera.setBackgroundResource(R.drawable.cam_animation);

        findViewById(R.id.btn_category_filter).setOnClickListener(this);

        // Get the category list
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so setCurrentCategory, which touches views, is posted
                // back with runOnUiThread. If the list is empty, no category is selected and no
                // list request is started from here.
                _categories = _appModel.getCategoryList();

                if(_categories.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentCategory(_categories.get(0));
                        }
                    });
                }

                // Runs on this same background thread after the category lookup; it reads
                // preferences and starts its own thread for the network call.
                checkLastLoginDate();
            }
        }).start();

        // Check if we must show transmission rather than list
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIntentExtra();
            }
        }, 1000);
    }

    @Subscribe
    public void onBroadcastEvent(BroadcastEvent evt) {
        // Only "currentChanged" is handled; any other type falls through and does nothing. The
        // viewer is started through _handler rather than directly in the subscriber.
        switch(evt.type) {
            case "currentChanged":
                // Open the viewer for the current broadcast
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, ViewerActivity.class);
                        startActivity(intent);
                    }
                });
            break;
        }
    }

    // Check intent extras
    private boolean checkIntentExtra() {
        // The broadcast id wins: when both extras are set, only the viewer opens. Empty strings
        // count as absent. Returns true when an activity was started.
        String broadcastId = getIntent().getStringExtra("transmissao_id");
        String personId = getIntent().getStringExtra("person_id");
        boolean result = false;

        if(broadcastId != null && !broadcastId.equals("")) {
            Intent intent = new Intent(Application.getContext(), ViewerActivity.class);
            intent.putExtra("transmissao_id", broadcastId);
            startActivity(intent);

            result = true;

        } else if(personId != null && !personId.equals("")) {
            Intent intent = new Intent(Application.getContext(), ProfileActivity.class);
            intent.putExtra("person_id", personId);
            startActivity(intent);

            result = true;
        }

        return result;
    }

    // Check the last login date for suggest people dialog
    private void checkLastLoginDate() {

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based and nothing is zero-padded, so the string is not a real
        // calendar date. It is only compared for equality with the stored value, so changing the
        // format would make every user see the dialog once more.
        String date = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
        SharedPreferences sp = getSharedPreferences(getString(R.string.login_preferences_key), MODE_PRIVATE);

        // The default "" never equals a day string, so the first launch always shows the dialog.
        // The day is saved before suggestions are fetched, so a failed fetch is not retried that
        // day.
        if(!sp.getString(LAST_LOGIN, "").equals(date)) {

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(LAST_LOGIN, date);
            editor.apply();

            callSuggestDialog();
        }
    }

    // Call the suggest dialog
    private void callSuggestDialog() {
        // The network call runs on its own thread. An empty result shows nothing, and any
        // exception is only printed, so no dialog appears.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<PersonModel> suggestedFriends = _appModel.getUser().getSuggestedFriends();

                    if(suggestedFriends.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SuggestedPeopleDialog suggestedDialog = new SuggestedPeopleDialog();
                                suggestedDialog.setData(suggestedFriends);
                                suggestedDialog.show(getSupportFragmentManager(), "SuggestedFriendsFragment");
                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Set the highlight broadcast
    private void setHighlightsBroadcasts(List<BroadcastModel> broadcasts) {
        // A new adapter is built on every refresh. An empty result shows the create-broadcast
        // placeholder and collapses the bar; onOffsetChanged then keeps the camera hidden because
        // the placeholder is visible.
        _viewPager.setAdapter(new HighlightsAdapter(getSupportFragmentManager(), broadcasts));

        if(broadcasts.size() <= 0) {
            findViewById(R.id.view_create_broadcast).setVisibility(View.VISIBLE);
            _appBarLayout.setExpanded(false, true);
        } else {
            findViewById(R.id.view_create_broadcast).setVisibility(View.GONE);
            _appBarLayout.setExpanded(true, true);
        }
    }

    // Set the on demand broadcast list
    private void setOnDemandBroadcasts(List<BroadcastModel> broadcasts) {
        // The first result creates the adapter; later results are handed to the existing one, so
        // the RecyclerView keeps the same adapter.
        if(_lstBroadcasts.getAdapter() == null) {
            _lstBroadcasts.setAdapter(new BroadcastAdapter(broadcasts));
        } else {
            ((BroadcastAdapter)_lstBroadcasts.getAdapter()).setBroadcasts(broadcasts);
        }
    }

    // Get the On Demand list
    private void getOnDemandList(String categoryId) {
        // The id becomes params[0] in GetBroadcastsTask.
        new GetBroadcastsTask().execute(categoryId);
    }

    // Get the Live list
    private void getLiveList() {
        // GetHighlightsTask never reads its parameters.
        new GetHighlightsTask().execute("");
    }

    // Set current category
    private void setCurrentCategory(CategoryModel category) {
        // A null category is ignored and the previous one stays; otherwise the label text and icon
        // are updated and both lists are reloaded.
        if(category != null) {
            _currentCategory = category;
            ((TextView)findViewById(R.id.lbl_category)).setText(category.getTitle());
            ((TextView)findViewById(R.id.lbl_category)).setCompoundDrawablesWithIntrinsicBounds(category.getSelectedIconId(), 0, 0, 0);
            onRefresh();
        }
    }

    /**
     * Loads the on-demand list for one category while the pull-to-refresh spinner is shown.
     * Calling cancel(true) in doInBackground makes AsyncTask run onCancelled instead of
     * onPostExecute. That clears the spinner and shows a connection toast, leaving the current
     * list unchanged.
     */
    public class GetBroadcastsTask extends AsyncTask<String, Void, List<BroadcastModel>> {

        @Override
        protected void onPreExecute() {
            _refresh.setRefreshing(true);
        }

        @Override
        protected List<BroadcastModel> doInBackground(String... params) {
            List<BroadcastModel> broadcasts = new ArrayList<>();

            // With no parameter, no request is made and the empty list is shown as the result.
            if(params != null && params.length > 0) {
                try {
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("usuario_id", _appModel.getUser().getIdString());
                    requestParams.put("categoria_id", params[0]);

                    JSONObject response = HTTPConnection.getInstance().getService("getStream", requestParams);

                    APIResponseModel apiResponse = new APIResponseModel(response);
                    if (apiResponse.getSuccess()) {
                        // The response must be a JSON array; anything else throws
                        // ClassCastException, which the catch below turns into a cancel.
                        JSONArray jsonArray = (JSONArray) apiResponse.getResponse();

                        int total = jsonArray.length();
                        for (int i = 0; i < total; i++) {
                            // Elements that are not JSON objects are skipped; each object is
                            // mapped to a BroadcastModel by Gson.
                            JSONObject jsonBroadcast = jsonArray.optJSONObject(i);
                            if (jsonBroadcast != null) {
                                BroadcastModel broadcast = new Gson().fromJson(jsonBroadcast.toString(), BroadcastModel.class);
                                broadcasts.add(broadcast);
                            }
                        }
                    } else {
                        cancel(true);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }
            }

            return broadcasts;
        }

        @Override
        protected void onPostExecute(List<BroadcastModel> broadcasts) {
            _refresh.setRefreshing(false);
            setOnDemandBroadcasts(broadcasts);
        }

        @Override
        protected void onCancelled() {
            _refresh.setRefreshing(false);
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Loads the featured broadcasts through "getFeatured" in the same way as GetBroadcastsTask,
     * with only the user id sent and no spinner handling. On failure the pager keeps its previous
     * content and only the toast appears.
     */
    public class GetHighlightsTask extends AsyncTask<String, Void, List<BroadcastModel>> {

        @Override
        protected List<BroadcastModel> doInBackground(String... params) {
            List<BroadcastModel> broadcasts = new ArrayList<>();

            try {
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("usuario_id", _appModel.getUser().getIdString());

                JSONObject response = HTTPConnection.getInstance().getService("getFeatured", requestParams);

                APIResponseModel apiResponse = new APIResponseModel(response);
                if (apiResponse.getSuccess()) {
                    JSONArray jsonArray = (JSONArray) apiResponse.getResponse();

                    int total = jsonArray.length();
                    for (int i = 0; i < total; i++) {
                        JSONObject jsonBroadcast = jsonArray.optJSONObject(i);
                        if (jsonBroadcast != null) {
                            BroadcastModel broadcast = new Gson().fromJson(jsonBroadcast.toString(), BroadcastModel.class);
                            broadcasts.add(broadcast);
                        }
                    }
                } else {
                    cancel(true);
                }
            } catch(Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            return broadcasts;
        }

        @Override
        protected void onPostExecute(List<BroadcastModel> broadcasts) {
            // Replaces the pager content and switches the placeholder and the app bar state to
            // match.
            setHighlightsBroadcasts(broadcasts);
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }
}
