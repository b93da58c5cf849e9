/*
 * Lists broadcasts page by page, with pull-to-refresh and load-more. BroadcastsFilterTask fetches
 * each page for the static pageStream counter. Results arrive in processFinish, which appends them
 * to the list held by ApplicationModel's current activity; every method here reads and changes
 * that shared list. Page 1, or a result when no adapter exists yet, gets a new
 * BroadcastUserAdapter, and later pages only update the existing one. After each result the
 * load-more listener is attached again, so scrolling to the end raises pageStream and fetches the
 * next page.
 */
package br.com.seldato.lynxly.presentation.fragments;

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
import br.com.seldato.lynxly.presentation.adapters.BroadcastUserAdapter;
import br.com.seldato.lynxly.service.BroadcastsFilterTask;

import java.util.Collection;

public class SearchBroadcastFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AsyncTaskDelegate {
    /**
     * Static, so all instances share this page counter and it outlives the fragment. A new view
     * and onRefresh reset it to 1.
     */
    public static int pageStream = 1;
    protected TextView _txtLabel;
    protected TextView _lblNoResult;
    protected Button _btnTryAgain;
    protected Handler _handler = new Handler(Looper.getMainLooper());
    protected SwipeRefreshLayout _swipeRefreshLayout;
    protected RecyclerView _recycleView;
    private View _rootView;
    private BroadcastUserAdapter broadcastAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is kept in a field and reused, so creating the view again neither
        // re-inflates the layout nor starts another first-page load.
        if (_rootView == null) {
            _rootView = inflater.inflate(R.layout.fragment_list, container, false);

            //Setup of Labels
            _txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);
            _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
            _lblNoResult.setOnClickListener(this);

            //Setup of Buttons
            _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);
            _btnTryAgain.setOnClickListener(this);

            //Setup of SwipeRefreshLayout
            _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

            //Setup of RecycleView
            _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
            _recycleView.setHasFixedSize(true);
            _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

            // Starting a fresh view at page 1 makes processFinish build a new adapter instead of
            // updating one.
            pageStream = 1;
            loadListBroadcast();
        }

        return _rootView;
    }

    /**
     * Pushes the shared list into the current adapter, and does nothing before onCreateView has
     * set up the RecyclerView. The cast relies on processFinish having installed a
     * BroadcastUserAdapter.
     */
    public void setBroadcastData(){
        if(_recycleView!=null){
            ((BroadcastUserAdapter)_recycleView.getAdapter()).updateListBroadcast(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels());
        }

    }

    /**
     * Does nothing until processFinish has created an adapter, and each call installs a fresh
     * listener on it.
     */
    public void listenerListaProfileBroadcasta(){
        if (broadcastAdapter!=null){
            broadcastAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    Log.e("haint", "Load More");

                    // Placeholder item at the end of the list while the next page loads
                    ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().add(null);
                    // Example: with 20 items, the null makes 21 and position 20 is reported as
                    // inserted.
                    broadcastAdapter.notifyItemInserted(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size() - 1);

                    // The body runs 100 ms later on a Handler tied to the looper of the thread
                    // that called onLoadMore.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("haint", "Load More 2");

                            //remove progress item
                            ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().
                                    remove(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size() - 1);
                            // After the last element is removed, the size equals that element's
                            // old index: 21 items shrink to 20, and position 20 is reported as
                            // removed.
                            broadcastAdapter.notifyItemRemoved(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().size());
                            // The counter advances before the load, so the task requests the next
                            // page, and processFinish appends that page rather than replacing the
                            // list.
                            pageStream++;

                            loadListBroadcast();
                            broadcastAdapter.notifyDataSetChanged();
                            // setLoaded runs as soon as the request starts, before its result has
                            // arrived.
                            broadcastAdapter.setLoaded();
                        }
                    }, 100);
                }
            });
        }
    }

    private void loadListBroadcast()
    {
        // The current page number is the task's only argument, and the result comes back later
        // through processFinish.
        new BroadcastsFilterTask(this).execute(pageStream);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 and clearing the shared list makes the next processFinish build a
        // new adapter over the refreshed data.
        pageStream = 1;
        ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().clear();
        loadListBroadcast();
    }

    @Override
    public void processFinish(Object object) {

        if(object != null) {

            // The result is cast to a raw Collection and appended; a non-null result of any other
            // type throws here.
            ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().addAll((Collection) object);

            // Later pages reuse the existing adapter, while page 1 or a missing adapter gets a new
            // one, so a refresh always starts from a new adapter.
            if(_recycleView.getAdapter() != null && pageStream!=1){
                setBroadcastData();
            } else {

                broadcastAdapter = new BroadcastUserAdapter(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels());
                _recycleView.setAdapter(broadcastAdapter);
            }

            listenerListaProfileBroadcasta();
        }

        // The refresh spinner is stopped even when the result is null, so a failed load does not
        // leave it spinning.
        if (_swipeRefreshLayout != null) {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }
}
