/*
 * Shows a paged list of hashtags that can be pulled down to refresh. HashtagFilterTask fetches the
 * page in pageHashtag and reports back through processFinish. That method appends the results to
 * listHashtagModels and either builds a new HashtagAdapter or pushes the list into the current
 * one. The adapter's load-more callback adds a null placeholder row, then after 100 ms removes it,
 * moves to the next page and loads again. Refresh starts over at page 1 with an empty list. The
 * list and page number are static, so all instances share them, and they are reset each time a
 * root view is first inflated.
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
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.presentation.adapters.HashtagAdapter;
import br.com.seldato.lynxly.service.HashtagFilterTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HashtagSearchFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AsyncTaskDelegate {

    /************************************************************************/
    private View _rootView;
    protected SwipeRefreshLayout _swipeRefreshLayout;
    protected RecyclerView _recycleView;
    protected TextView _txtLabel;
    protected TextView _lblNoResult;
    protected Button _btnTryAgain;

    public HashtagAdapter hashtagAdapter;

    /**
     * Static and shared by every instance; it is replaced with a new empty list whenever the root
     * view is built.
     */
    public static List<HashtagModel> listHashtagModels;

    public static int pageHashtag = 1;


    protected Handler _handler = new Handler(Looper.getMainLooper());

    /************************************************************************/

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /************************************************************************/
        if (_rootView == null) {
            _rootView = inflater.inflate(R.layout.fragment_list, container, false);

            listHashtagModels = new ArrayList<>();
            pageHashtag = 1;

            _txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);
            _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
            _lblNoResult.setOnClickListener(this);

            _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);
            _btnTryAgain.setOnClickListener(this);

            // Configure the refreshing colors
            _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

            // Configure RecycleView a List Layout
            _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
            // setHasFixedSize says item changes never resize the RecyclerView itself.
            _recycleView.setHasFixedSize(true);
            _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));


            // The first load starts at page 1 as soon as the views are ready.
            loadListHashtag();
        }


        return _rootView;
    }

    @Override
    public void onClick(final View v) {

    }


    /**
     * Assumes the RecyclerView's adapter is a HashtagAdapter and hands it the shared list.
     */
    public void setHashtagData() {
        if (_recycleView != null && listHashtagModels != null) {

            ((HashtagAdapter) _recycleView.getAdapter()).updateListPerson(listHashtagModels);
        }
    }

    public void listenerListaHashtag() {
        if (hashtagAdapter != null) {
            // Called after every load, so the listener is set again each time on the current
            // adapter.
            hashtagAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    Log.e("haint", "Load More");
                    // A null entry is the temporary loading row; with 20 items it is added and
                    // announced at position 20.
                    listHashtagModels.add(null);
                    hashtagAdapter.notifyItemInserted(listHashtagModels.size() - 1);

                    //Load more data for reyclerview
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("haint", "Load More 2");

                            //Remove loading item
                            listHashtagModels.remove(listHashtagModels.size() - 1);
                            hashtagAdapter.notifyItemRemoved(listHashtagModels.size());
                            // The page is advanced before loading, so the task asks for the next
                            // page.
                            pageHashtag++;
                            loadListHashtag();
                            hashtagAdapter.notifyDataSetChanged();
                        }
                    }, 100);
                }
            });
        }
    }

    private void loadListHashtag() {
        HashtagFilterTask hashtagFilterTask = new HashtagFilterTask(this);
        // The current page number is the task's only parameter.
        hashtagFilterTask.execute(new Integer[]{pageHashtag});
    }

    @Override
    public void onRefresh() {
        // Page and list are reset before loading, so processFinish sees page 1 and builds a fresh
        // adapter.
        pageHashtag = 1;
        if (listHashtagModels != null) {
            listHashtagModels.clear();
        }
        loadListHashtag();
    }

    @Override
    public void processFinish(Object object) {
        // A null result leaves the list as it is but still stops the refresh spinner and allows
        // the next page.
        if (object != null) {
            listHashtagModels.addAll((Collection<? extends HashtagModel>) object);
            // Page 1 always gets a new adapter, even when one exists, as after a refresh; later
            // pages update the adapter already set.
            if (_recycleView.getAdapter() != null && pageHashtag != 1) {
                setHashtagData();
            } else {
                hashtagAdapter = new HashtagAdapter(listHashtagModels);
                _recycleView.setAdapter(hashtagAdapter);
            }
            listenerListaHashtag();
        }
        // Only now may a scroll ask for the next page.
        if (hashtagAdapter != null) {
            hashtagAdapter.setLoaded();
        }
        if (_swipeRefreshLayout != null) {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }
}
