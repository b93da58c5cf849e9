/*
 * Runs the home screen: a paged list of broadcasts, a highlights pager of live broadcasts polled
 * every 15 seconds, and a row of tag toggle buttons that filter the list. loadListTags turns the
 * selected tag buttons into a comma-separated id string and passes it with the static page counter
 * to loadListBroadcast. BroadcastsTask then replaces or appends to the shared list from
 * getListBroadcastModels and rebinds the adapter. That page counter is shared by the scroll
 * listener, onRefresh and the tag clicks. onResume reloads tags, registers on the event bus,
 * starts the polling loop and refreshes page 1, while onPause unregisters from the bus.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.animation.AnimatedFloatingButton;
import br.com.seldato.lynxly.events.BroadcastEvent;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.TagModel;
import br.com.seldato.lynxly.presentation.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.presentation.adapters.HighlightsAdapter;
import br.com.seldato.lynxly.presentation.dialogs.BoxDialog;
import br.com.seldato.lynxly.presentation.dialogs.SuggestedPeopleDialog;
import br.com.seldato.lynxly.presentation.fragments.ConfigLynxFragment;
import br.com.seldato.lynxly.service.InterestAsyncTask;
import br.com.seldato.lynxly.utils.Util;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Response;

public class HomeActivity extends NavigationActivity implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener, AsyncTaskDelegate {

    /**
     * Page size sent to the server as LIMIT and also the stride for slicing the cached list, so
     * page 3 starts at index 90.
     */
    private static final int MAX_ITEMS_PER_REQUEST = 30;
    private static final String LAST_LOGIN = "lastLogin";
    /**
     * Static, so every HomeActivity instance and the scroll listener share one counter; onRefresh
     * and tag clicks reset it to 1 and the scroll listener advances it.
     */
    public static int page = 1;
    /**
     * Static fields assigned in initLayout, so they refer to the views and adapter of the most
     * recently laid-out HomeActivity.
     */
    private static RecyclerView _lstBroadcasts;
    private static SwipeRefreshLayout _refresh;
    private static BroadcastAdapter broadcastAdapter;
    private AppBarLayout _appBarLayout;
    private ViewPager _viewPager;
    private FloatingActionButton _btnBroadcast;
    private ImageView _imgCamera;
    private AnimationDrawable _camAnimation;
    private LinearLayout linearLayoutTags;
    /**
     * Tag ids parallel to the buttons in linearLayoutTags: entry i is the id of child i, and
     * loadListTags reads it by child index, so it needs at least as many entries as there are
     * buttons.
     */
    private List<Integer> tagsId;
    private SuggestedPeopleDialog suggestedDialog;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Main-looper handler that runs the UpdateData polling loop posted from onResume.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first request appends at the current page with no tag filter and starts before
        // initLayout. Its onPostExecute is queued on the main thread, so it runs only after
        // onCreate returns and the views exist.
        this.loadListBroadcast(page, true, "");
        checkInterestUser();

        initLayout();
        this.getSupportActionBar().setElevation(0);

        // Created after initLayout, so onResume finds it non-null when it posts UpdateData.
        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    private InfiniteScrollListener createInfiniteScrollListener() {
        // The library calls onScrolledToEnd when the list nears its end. The method either asks
        // the server for more or, when the cache already holds later items, rebinds a longer slice
        // of it.
        return new InfiniteScrollListener(MAX_ITEMS_PER_REQUEST, linearLayoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                // Trace with 60 cached items: page 1 becomes 2, (2+1)*30 = 90 >= 60 so page 2 is
                // requested for appending, then page becomes 3 and startIndex is 90, which is >=
                // 60, so no local slice is shown.
                if (page == 1) {
                    page = 2;
                }

                // This runs before the increment below, so the appending request carries the page
                // value as it was before this scroll step. It is sent only when the cached list
                // does not already reach past the next startIndex.
                if ((page + 1) * MAX_ITEMS_PER_REQUEST >= getListBroadcastModels().size())
                    loadListTags(true);
                // Pre-increment: page moves forward by one on every call, whether or not a request
                // was sent.
                final int startIndex = ++page * MAX_ITEMS_PER_REQUEST;
                boolean shouldMakeRequest = startIndex >= getListBroadcastModels().size();

                // Trace with 150 cached items and page 3: page becomes 4, startIndex is 120 and
                // endIndex is 150, so a new adapter over items 0 to 149 replaces the old one,
                // keeping the first visible position.
                if (!shouldMakeRequest) {
                    final int endIndex = startIndex + MAX_ITEMS_PER_REQUEST;
                    final List<BroadcastModel> itemsLocal = getItemsToBeLoaded(startIndex, endIndex);
                    final BroadcastAdapter adapter = new BroadcastAdapter(itemsLocal);

                    refreshView(_lstBroadcasts, adapter, firstVisibleItemPosition);
                }
            }
        };
    }

    @NonNull
    private List<BroadcastModel> getItemsToBeLoaded(int startIndex, int endIndex) {
        // The end is clamped to the list size; the caller only gets here when startIndex is below
        // the size, so both subList calls are in range.
        final List<BroadcastModel> newItems = getListBroadcastModels().subList(startIndex, Math.min(endIndex, getListBroadcastModels().size()));
        // The cached items before startIndex come first, so the new slice follows them once.
        final List<BroadcastModel> oldItems = getListBroadcastModels().subList(0, startIndex);
        // The subList views are copied into a new list, so later clear() or addAll() on the shared
        // list does not affect the adapter built from this result.
        final List<BroadcastModel> itemsLocal = new LinkedList<>();
        itemsLocal.addAll(oldItems);
        itemsLocal.addAll(newItems);
        return itemsLocal;
    }


    private void checkInterestUser() {
        // Passes this activity as the AsyncTaskDelegate; processFinish below is this class's
        // implementation of that callback.
        new InterestAsyncTask("", false, this).execute();
    }

    private void createInterest() {
        // The home screen is finished before the interest screen starts, so going back does not
        // return to it.
        this.finish();
        Intent mIntent = new Intent(HomeActivity.this, InterestActivity.class);
        mIntent.putExtra("interest", "createInterest");
        startActivity(mIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A style change made in ConfigLynxFragment recreates the screen as a new HomeActivity;
        // the flag is cleared so later restarts do not repeat it.
        if (ConfigLynxFragment.changeStyle) {
            finish();
            startActivity(new Intent(this, HomeActivity.class));
            ConfigLynxFragment.changeStyle = false;
        }
    }

    @Override
    protected void onStop() {
        handler.removeMessages(0);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Each resume posts a new UpdateData and then onRefresh reloads page 1 with the current
        // tag selection.
        new ListTagsTask().execute();
        BusProvider.getInstance().register(this);
        if (handler != null) {
            handler.post(new UpdateData());
        }
        super.onResume();
        this.onRefresh();
    }


    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }


    /**
     * Each run starts a BroadcastsLiveTask for the highlights and re-posts itself 15000 ms later
     * on the same handler, so the loop continues until its messages are removed from the handler.
     */
    private final class UpdateData implements Runnable {
        @Override
        public void run() {
            System.gc();
            new BroadcastsLiveTask().execute();
            handler.postDelayed(this, 15000);
        }
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_image_button));

        // Both create buttons open ChooseDeviceActivity; the camera icon expands the app bar to
        // show the highlights again.
        switch (v.getId()) {
            case R.id.btn_create_broadcast:
            case R.id.btn_broadcast:
                super.startActivity(new Intent(HomeActivity.this, ChooseDeviceActivity.class));
                break;
            case R.id.img_camera:
                _appBarLayout.setExpanded(true, true);
                break;
        }
        handler.removeMessages(0);
    }

    @Override
    public void onRefresh() {
        // The cache is cleared only when paging had moved past page 1; loadListTags(false) then
        // requests page 1 and replaces the list on success.
        if (page > 1) {
            page = 1;
            this.getListBroadcastModels().clear();
        }
        loadListTags(false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Fraction of the app bar that is collapsed, from 0 when expanded to 1 when collapsed: a
        // scroll range of 400 and an offset of -100 give 0.25. It stays 0 while the
        // create-broadcast view is shown, so the camera icon stays hidden then.
        float percent = 0F;

        if (appBarLayout.getTotalScrollRange() > 0 && findViewById(R.id.view_create_broadcast).getVisibility() == View.GONE)
            percent = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

        if (percent == 0F) {
            _imgCamera.setVisibility(View.GONE);

            if (_camAnimation != null)
                _camAnimation.stop();
        } else {
            _imgCamera.setVisibility(View.VISIBLE);

            // The animation comes from the cam_animation background set in initLayout and is read
            // once, then reused.
            if (_camAnimation == null)
                _camAnimation = (AnimationDrawable) _imgCamera.getBackground();

            _camAnimation.start();
        }

        _imgCamera.setAlpha(percent);
    }

    @Subscribe
    public void onBroadcastEvent(final BroadcastEvent evt) {
        // Only "currentChanged" is handled. The viewer is started through the inherited _handler
        // rather than directly in the subscriber, and events arrive only between onResume and
        // onPause.
        switch (evt.type) {
            case "currentChanged":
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

    @Override
    protected void initLayout() {
        super.initLayout();
        // The home layout is inflated into the container provided by NavigationActivity.
        getLayoutInflater().inflate(R.layout.activity_home, _containerLayout, true);
        _appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        _appBarLayout.addOnOffsetChangedListener(this);
        linearLayoutTags = (LinearLayout) findViewById(R.id.linear_layout_home_tags);

        _refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        _refresh.setOnRefreshListener(this);
        _refresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

        _viewPager = (ViewPager) findViewById(R.id.highlight_view);

        _lstBroadcasts = (RecyclerView) findViewById(R.id.lst_broadcasts);
        _lstBroadcasts.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(Application.getContext());
        _lstBroadcasts.setLayoutManager(linearLayoutManager);

        if (getListBroadcastModels().size() > 0) {
            _lstBroadcasts.setAdapter(new BroadcastAdapter(getListBroadcastModels().subList(0, Math.min(MAX_ITEMS_PER_REQUEST, getListBroadcastModels().size()))));
        }

        // Two scroll listeners are added: this one pages the list, and the next one hides the
        // floating button while dragging and shows it when the list is idle.
        _lstBroadcasts.addOnScrollListener(createInfiniteScrollListener());

        _btnBroadcast = (FloatingActionButton) findViewById(R.id.btn_broadcast);
        _btnBroadcast.setOnClickListener(this);
        _lstBroadcasts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    AnimatedFloatingButton.hideFab(_btnBroadcast);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AnimatedFloatingButton.showFab(_btnBroadcast);
                }
            }
        });

        this.findViewById(R.id.btn_create_broadcast).setOnClickListener(this);

        _imgCamera = (ImageView) findViewById(R.id.img_camera);
        _imgCamera.setOnClickListener(this);
        _imgCamera.setBackgroundResource(R.drawable.cam_animation);
        checkLastLoginDate();
        // Notification extras are handled one second after layout, through the inherited _handler.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIntentExtra();
            }
        }, 1000);

        // Created only when missing, so ListTagsTask always has a list to fill.
        if (this.tagsId == null)
            this.tagsId = new ArrayList<>();

        // Binds the whole shared list; setOnDemandBroadcasts later updates this adapter instead of
        // creating another.
        broadcastAdapter = new BroadcastAdapter(getListBroadcastModels());
        _lstBroadcasts.setAdapter(broadcastAdapter);
    }


    /**
     * Reads extras that open another screen. A transmissao_id opens the viewer, and a person_id
     * opens a profile or, if there is none, a directConverstation extra opens the chat. Both the
     * viewer and a profile can start from one intent. The result is true when any screen was
     * started.
     */
    private boolean checkIntentExtra() {
        String transmissao_id = this.getIntent().getStringExtra("transmissao_id");
        String person_id = this.getIntent().getStringExtra("person_id");
        String directConversation = this.getIntent().getStringExtra("directConverstation");

        boolean isNotificated = false;

        if (transmissao_id != null && !transmissao_id.equals("")) {
            Intent it = new Intent(Application.getContext(), ViewerActivity.class);
            it.putExtra("transmissao_id", transmissao_id);
            startActivity(it);
            isNotificated = true;
        }

        if (person_id != null && !person_id.equals("")) {
            Intent it = new Intent(Application.getContext(), ProfileActivity.class);
            it.putExtra("person_id", person_id);
            startActivity(it);
            isNotificated = true;
        } else if (directConversation != null && !directConversation.equals("")) {
            Intent it = new Intent(Application.getContext(), DirectChatActivity.class);
            startActivity(it);
            isNotificated = true;
        }

        return isNotificated;
    }

    private void checkLastLoginDate() {
        final Calendar c = Calendar.getInstance();

        String value = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);

        showDialogBox();
    }


    public void showDialogBox() {
        // The box is shown only while the BoxDialog.DIALOG_BOX preference is false; this class
        // only reads that flag, and the dialog appears 1500 ms after the call.
        if (!Application.getInstance().sp.getBoolean(BoxDialog.DIALOG_BOX, false)) {

            // This Handler binds to the calling thread's looper; here it is called from initLayout
            // on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A home screen that has closed meanwhile (sent to the interest screen) shows
                    // nothing; the flag stays unset, so the next home screen shows the box.
                    if (isFinishing()) {
                        return;
                    }
                    BoxDialog boxDialog = new BoxDialog();
                    boxDialog.show(HomeActivity.this.getFragmentManager(), "dialogbox");
                }
            }, 1500); //time delay
        }
    }

    /**
     * A plain thread is used because get() blocks until FriendsFacebookTask finishes. If that task
     * cancels itself, get() throws, and the catch below absorbs it. The dialog is shown on the UI
     * thread only when at least one person comes back.
     */
    private void callSuggestDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject suggestedFriends = new FriendsFacebookTask().execute().get();

                    final List<Person> suggestedPerson = Util.formatPerson("data", suggestedFriends);

                    if (suggestedPerson.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                suggestedDialog = new SuggestedPeopleDialog();
                                suggestedDialog.setData(suggestedPerson);
                                suggestedDialog.show(getSupportFragmentManager(), "SuggestedFriendsFragment");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the logged-in user's friend list and returns null on a non-success response, which
     * also shows the parsed server message, or on an IOException, which cancels the task.
     */
    public class FriendsFacebookTask extends AsyncTask<String, Void, JsonObject> {
        @Override
        protected JsonObject doInBackground(String... params) {
            JsonObject listFriends = null;
            try {
                Response<JsonObject> response = Application.getInstance().getService().getListFriendsFacebook(Application.getInstance().getLoggedUser().getId()).execute();

                if (response.isSuccessful()) {
                    listFriends = response.body();
                } else {
                    if (response != null && response.message() != null)
                        Application.showToast(Application.parseApiMessage(response.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
            return listFriends;
        }
    }

    /**
     * The pager adapter is rebuilt on every poll. An empty list shows the create-broadcast view
     * and collapses the bar, which keeps the camera icon hidden through onOffsetChanged; a
     * non-empty list hides that view and expands the bar.
     */
    private void setHighlightsBroadcasts(List<BroadcastModel> broadcasts) {
        if (_viewPager != null) {
            if (broadcasts != null && _viewPager != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                if (fragmentManager != null)
                    _viewPager.setAdapter(new HighlightsAdapter(fragmentManager, broadcasts));
            }

            if (broadcasts != null && broadcasts.size() <= 0) {
                findViewById(R.id.view_create_broadcast).setVisibility(View.VISIBLE);
                _appBarLayout.setExpanded(false, true);
            } else {
                findViewById(R.id.view_create_broadcast).setVisibility(View.GONE);
                _appBarLayout.setExpanded(true, true);
            }
        }
    }

    /**
     * Reuses the adapter already bound to the list when there is one and hands it the current
     * shared list.
     */
    private void setOnDemandBroadcasts() {
        if (_lstBroadcasts.getAdapter() == null) {
            broadcastAdapter = new BroadcastAdapter(getListBroadcastModels());
            _lstBroadcasts.setAdapter(broadcastAdapter);
        } else {
            ((BroadcastAdapter) _lstBroadcasts.getAdapter()).setBroadcasts(getListBroadcastModels());
        }
    }

    /**
     * Polls live broadcasts for the highlights pager. An IOException cancels the task, so
     * onCancelled runs instead of onPostExecute.
     */
    public class BroadcastsLiveTask extends AsyncTask<String, Void, List<BroadcastModel>> {
        @Override
        protected List<BroadcastModel> doInBackground(String... params) {
            List<BroadcastModel> broadcasts = null;
            try {
                Response<List<BroadcastModel>> response = Application.getInstance().getService().getListStreamsLive().execute();

                if (response.isSuccessful())
                    broadcasts = response.body();
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
            return broadcasts;
        }

        @Override
        protected void onPostExecute(List<BroadcastModel> broadcasts) {
            // A failed response becomes an empty list, so the highlights area falls back to the
            // create-broadcast prompt.
            broadcasts = broadcasts == null ? new ArrayList<BroadcastModel>() : broadcasts;
            setHighlightsBroadcasts(broadcasts);
        }

        @Override
        protected void onCancelled() {
            _refresh.setRefreshing(false);
            Application.showToast(R.string.connection_error);
        }
    }

    public class BroadcastsTask extends AsyncTask<String, Void, List<BroadcastModel>> {
        private final int LIMIT = MAX_ITEMS_PER_REQUEST;
        /**
         * When true, results are appended to the shared list; when false, they replace it and the
         * refresh spinner is shown.
         */
        private boolean concatenar;
        private int page;
        private String tagsId = "";

        public BroadcastsTask(int page, boolean concatenar, String tagsId) {
            this.page = page;
            this.concatenar = concatenar;
            // A null or empty filter keeps the default empty string.
            if (tagsId != null && !tagsId.isEmpty())
                this.tagsId = tagsId;
        }

        @Override
        protected void onPreExecute() {
            // The spinner shows only for replacing loads, not for scroll-driven appends.
            if (!concatenar)
                _refresh.setRefreshing(true);
        }

        @Override
        protected List<BroadcastModel> doInBackground(String... params) {
            List<BroadcastModel> broadcasts = null;

            try {
                Response<List<BroadcastModel>> response = Application.getInstance().getService().getListStreams(this.page, this.tagsId, LIMIT).execute();

                if (response.isSuccessful()) {
                    broadcasts = response.body();
                } else {
                    if (response != null && response.message() != null)
                        Application.showToast(Application.parseApiMessage(response.message()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // stops the spinner and shows a connection error.
                cancel(true);
            }

            return broadcasts;
        }

        @Override
        protected void onPostExecute(List<BroadcastModel> broadcasts) {
            _refresh.setRefreshing(false);

            // A null result from a non-success response leaves the cached list and adapter
            // unchanged.
            if (broadcasts != null) {
                if (concatenar) {
                    getListBroadcastModels().addAll(broadcasts);
                } else {
                    getListBroadcastModels().clear();
                    getListBroadcastModels().addAll(broadcasts);
                }
                setOnDemandBroadcasts();
            }
        }

        @Override
        protected void onCancelled() {
            _refresh.setRefreshing(false);
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * The tagasId string is the comma-separated filter built by loadListTags.
     */
    public void loadListBroadcast(int page, boolean concatenar, String tagasId) {
        new BroadcastsTask(page, concatenar, tagasId).execute();
    }

    /**
     * Builds the tag filter from the buttons. An id is copied for each child and set to 0 when its
     * button is not selected, then each non-zero id is joined with a trailing comma. With ids [5,
     * 8, 12] and only the last two selected, the filter is "8,12,"; with no buttons or no
     * selection it is empty.
     */
    public void loadListTags(boolean concatenar) {
        List<Integer> tagsIdFind = new ArrayList<Integer>();
        if (linearLayoutTags.getChildCount() > 0) {
            int size = linearLayoutTags.getChildCount();

            for (int i = 0; i < size; i++)
                tagsIdFind.add(this.tagsId.get(i));

            for (int y = 0; y < size; y++) {
                View v = linearLayoutTags.getChildAt(y);
                if (!v.isSelected())
                    tagsIdFind.set(y, 0);
            }
        }

        String configId = "";
        for (Integer tagsId : tagsIdFind) {
            if (!tagsId.equals(0))
                configId += tagsId + ",";
        }

        // Uses the shared static page counter, not a parameter.
        loadListBroadcast(page, concatenar, configId);
    }

    private class ListTagsTask extends AsyncTask<Void, Void, List<TagModel>> {
        @Override
        protected List<TagModel> doInBackground(Void... params) {
            List<TagModel> tagsList = null;
            try {
                // Asks for the 15 most recently used tags.
                Response<List<TagModel>> response = Application.getInstance().getService().tagsLastUsed(15).execute();

                if (response != null && response.isSuccessful())
                    tagsList = response.body();

            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
            return tagsList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final List<TagModel> tagModels) {
            super.onPostExecute(tagModels);
            // Buttons are rebuilt only when the child count differs from the tag count.
            // Otherwise the existing buttons and their selection stay.
            if (tagModels != null && (linearLayoutTags.getChildCount() != tagModels.size())) {

                linearLayoutTags.removeAllViews();
                tagsId.clear();

                for (int i = 0; i < tagModels.size(); i++) {
                    // One button is added per tag, built with the application context.
                    final Button btn = new Button(Application.getInstance().getApplicationContext());
                    String tagName = "#" + tagModels.get(i).name + " ";

                    // Every id is recorded, so position i stays the id of button i; an id of 0 is
                    // skipped in loadListTags like an unselected tag.
                    tagsId.add(Integer.valueOf(String.valueOf(tagModels.get(i).id)));
                    btn.setText(tagName);
                    btn.setBackgroundResource(R.drawable.rounded_grey_bg);
                    btn.setTextSize(14);
                    btn.setPadding(8, 0, 6, 0);
                    btn.setAllCaps(false);
                    btn.setTextColor(Color.parseColor("#28282d"));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    lp.setMargins(7, 16, 0, 0);
                    btn.setLayoutParams(lp);
                    // A click toggles the button's selection and colours, resets paging to page 1
                    // and reloads with the new filter, replacing the list.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.startAnimation(AnimationUtils.loadAnimation(ApplicationModel.getInstance().getCurrentActivity(), R.anim.click_image_button));
                            if (!btn.isSelected()) {
                                btn.setTextColor(Color.parseColor("#FFFFFF"));
                                btn.setBackgroundResource(R.drawable.rounded_green_bg);
                                btn.setSelected(true);
                            } else {
                                btn.setTextColor(Color.parseColor("#28282d"));
                                btn.setBackgroundResource(R.drawable.rounded_grey_bg);
                                btn.setSelected(false);
                            }
                            page = 1;
                            loadListTags(false);
                        }
                    });
                    linearLayoutTags.setTag(btn.getTag());
                    linearLayoutTags.addView(btn);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }
    }

    @Override
    public void processFinish(Object object) {
        // Stores the interest list in the inherited listInterestModelFull. When it is non-null and
        // the logged-in person has no interest list yet, an empty list is assigned and the user is
        // sent to the interest screen. Because the list is then non-null, a later call for the
        // same person does not redirect again.
        this.listInterestModelFull = (List) object;

        if (listInterestModelFull != null && Application.getInstance().getLoggedUser() != null && Application.getInstance().getLoggedUser().getPerson() != null && Application.getInstance().getLoggedUser().getPerson().listInterestModels == null) {
            Application.getInstance().getLoggedUser().getPerson().listInterestModels = new ArrayList<>();
            createInterest();
        }
    }
}
