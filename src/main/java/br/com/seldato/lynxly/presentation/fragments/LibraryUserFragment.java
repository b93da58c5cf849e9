/*
 * Shows a profile's broadcasts in a pull-to-refresh list and pages in more as the user scrolls.
 * Loads start in loadListBroadcast, which runs BroadcastProfileUserTask with this fragment as
 * delegate. processFinish then calls setBroadcastData, which after a short delay either draws the
 * list held by the current activity or falls back to the empty and retry views. The list itself
 * lives on the activity reached through ApplicationModel, not in this fragment, so refresh clears
 * that list and load-more appends a null placeholder to it. The static pageStream counter is set
 * back to 1 on refresh and raised by one before each load-more request.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.BroadcastUserAdapter;
import br.com.seldato.lynxly.service.BroadcastProfileUserTask;

public class LibraryUserFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AsyncTaskDelegate {

    /**
     * Shared by every instance because it is static; onRefresh sets it back to 1 and each
     * load-more adds one before the next request is started.
     */
    public static int pageStream = 1;

    /**
     * Bound to the main looper, so the delayed redraws below run on the UI thread whichever thread
     * posts them.
     */
    protected Handler _handler = new Handler(Looper.getMainLooper());

    protected RecyclerView _recycleView;
    protected SwipeRefreshLayout _swipeRefreshLayout;
    protected TextView _txtLabel;
    protected TextView _lblNoResult;
    protected Button _btnTryAgain;

    private View _rootView;

    public  BroadcastUserAdapter broadcastAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The first page is requested as soon as the fragment attaches, before onCreateView has
        // inflated the views; the result comes back through processFinish.
        loadListBroadcast(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree is inflated only once and cached in _rootView, so when the fragment's view
        // is recreated the same widgets, listeners and adapter are returned instead of a fresh
        // empty list.
        if (_rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            _rootView = inflater.inflate(R.layout.fragment_list, container, false);
            _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);
            _txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);
            _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
            _lblNoResult.setOnClickListener(this);
            _btnTryAgain = (Button)_rootView.findViewById(R.id.btn_try_again);
            _btnTryAgain.setOnClickListener(this);
            _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
            _recycleView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(Application.getContext());
            _recycleView.setLayoutManager(mLayoutManager);
        }
        return _rootView;
    }

    public void updateInfProfileFragmentMain(){
        if (((ProfileActivity)getActivity()).txtInf != null) {
            ((ProfileActivity) getActivity()).txtInf = (TextView) _rootView.findViewById(R.id.lbl_inf);
            ((ProfileActivity) getActivity()).txtInf.setVisibility(View.VISIBLE);
            ((ProfileActivity) getActivity()).txtInf.setText(getString(R.string.stream_saved) + " " + ((ProfileActivity) getActivity())._person.streamCount);
        }
    }

    public void setBroadcastData() {
        // The redraw is deferred 800 ms on the main looper, so callers such as processFinish and
        // the retry click return at once.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _btnTryAgain.setVisibility(View.GONE);
                _lblNoResult.setVisibility(View.GONE);

                if (_recycleView != null) {
                    // The first draw creates the adapter over the activity's list and keeps it in
                    // broadcastAdapter; later draws hand that same list back to the existing
                    // adapter.
                    if (_recycleView.getAdapter() == null) {
                        broadcastAdapter = new BroadcastUserAdapter(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels());
                        _recycleView.setAdapter(broadcastAdapter);
                    } else {
                        ((BroadcastUserAdapter) _recycleView.getAdapter()).updateListBroadcast(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels());
                        // A page has landed, so the next load-more may start.
                        broadcastAdapter.setLoaded();
                    }
                }
                // Chooses between list and empty state from the size of the activity's list: with
                // 3 items the list is shown and the saved-stream label is refreshed, while with 0
                // the empty and retry views are scheduled.
                if (ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size() > 0) {
                    updateInfProfileFragmentMain();
                    _recycleView.setVisibility(View.VISIBLE);
                    _lblNoResult.setVisibility(View.GONE);
                } else {
                  showViewTryAgainResultEmpty();
                }
                // The load-more listener is attached only once there is at least one row, and it
                // is attached again after every non-empty draw.
                if(!ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().isEmpty()){
                listenerListaProfileBroadcasta();
                }
            }
        }, 800);
    }

    public void showViewTryAgainResultEmpty() {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless the current activity is a ProfileActivity, because it reads
                // that activity's _person.
                if (ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity) {
                    ProfileActivity rootActivity = (ProfileActivity) ApplicationModel.getInstance().getCurrentActivity();

                    // The stream count is compared as text. A count of 0 shows only the no-result
                    // label. Any other count, for example 5, means rows were expected, so it stops
                    // the spinner, hides the list and shows the retry button as well.
                    if(!String.valueOf(rootActivity._person.streamCount).equals("0")){
                    _swipeRefreshLayout.setRefreshing(false);
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                    _btnTryAgain.setVisibility(View.VISIBLE);
                    }else{
                        _lblNoResult.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1000);
    }


    public void listenerListaProfileBroadcasta() {

        if (broadcastAdapter != null) {
            // Scroll Listener
            broadcastAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    Log.e("devlog", "Load More");
                    // A null entry is appended as a placeholder row at the end of the shared list
                    // and announced at its index; with 10 rows it sits at index 10.
                    ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().add(null);
                    broadcastAdapter.notifyItemInserted(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size() - 1);

                    //Load more data for reyclerview
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("devlog", "Load More 2");

                            //Remove loading item
                            ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().remove(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size() - 1);
                            // The size after removal equals the removed index: 11 entries drop to
                            // 10, so position 10 is reported as removed.
                            broadcastAdapter.notifyItemRemoved(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size());

                            //Load data
                            pageStream++;

                            // The page reaches processFinish, which draws it and allows the next
                            // load-more.
                            loadListBroadcast(true);
                            // Called right after the asynchronous task is started, so it redraws
                            // the list as it stands now; the new page is drawn later by
                            // setBroadcastData.
                            broadcastAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }
            });
        }
    }

    public void loadListBroadcast(boolean returnService) {

        // Casts the current activity to ProfileActivity unconditionally. The task starts only when
        // that activity has a _person, and it receives the person id, the refresh layout and, when
        // returnService is true, this fragment as delegate, otherwise null.
        if (((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity())._person != null)
            new BroadcastProfileUserTask(((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity())._person.id, _swipeRefreshLayout, (returnService ? this : null)).execute();
    }

    @Override
    public void onClick(View view) {
        // Any click on a registered view retries the load
        switch (R.id.btn_try_again) {
            case R.id.btn_try_again:
                // onRefresh empties the list and starts a fresh load. setBroadcastData then
                // schedules a redraw in 800 ms from whatever the list holds by then, which leads
                // to the empty and retry views if the load has not returned yet.
                onRefresh();
                setBroadcastData();
                break;
        }
    }

    @Override
    public void onRefresh() {


        // Starts again from the first page: the counter goes back to 1 and the shared list is
        // emptied before the adapter is told, so no stale rows stay on screen while the new load
        // runs.
        pageStream=1;

        ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().clear();
        if (broadcastAdapter != null)
            broadcastAdapter.notifyDataSetChanged();
        loadListBroadcast(true);
    }

    /**
     * Called when a delegated load (first page, refresh or load-more) finishes; it redraws from the
     * activity's list.
     */
    @Override
    public void processFinish(Object result) {
        setBroadcastData();
    }
}
