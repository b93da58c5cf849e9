/*
 * Runs a pull-to-refresh list screen that can show people, broadcasts or hashtags, with a
 * no-result label and a retry button. The host activity must implement OnUpdateRequestListener,
 * which onAttach checks. A swipe, a tap on the label or a tap on the retry button goes through
 * sendUpdateRequest, which turns the spinner on and asks the host to load data. The host answers
 * with one of the data setters or with showErrorStatus. Each of these posts its view changes to a
 * main-thread handler one second later, so the views that onCreateView finds must exist by then.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Activity;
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
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.presentation.adapters.HashtagAdapter;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.presentation.adapters.PersonInfoAdapter;

import java.util.List;

public class BaseListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
                                                          View.OnClickListener {

    /**
     * These views are found in onCreateView and stay null until it runs, and the posted runnables
     * below use them directly.
     */
    protected Button          _btnTryAgain;
    protected TextView        _lblNoResult;
    protected TextView        _txtLabel;
    protected RecyclerView    _recycleView;
    protected SwipeRefreshLayout
                              _swipeRefreshLayout;
    private View _rootView;
    /**
     * The handler is bound to the main looper, so the setters may be called from any thread while
     * their view changes still run on the UI thread.
     */
    protected Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onAttach from the host activity, and it receives every refresh and load-more request.
     */
    private OnUpdateRequestListener _updateListener;
    /**
     * Both setPersonData overloads replace personAdapter, but only the two-argument one stores the
     * list in data.
     */
    public PersonAdapter personAdapter;
    public List<Person> data;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _rootView = inflater.inflate(R.layout.fragment_list, container, false);

        _txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);

        _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
        _lblNoResult.setOnClickListener(this);

        _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);
        _btnTryAgain.setOnClickListener(this);

        _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setOnRefreshListener(this);
        // The screen starts in the loading state, and it stays there until a data setter or
        // showErrorStatus turns the spinner off.
        _swipeRefreshLayout.setRefreshing(true);
        _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

        _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        _recycleView.setHasFixedSize(true);
        // The layout manager gets the application context instead of the activity.
        _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        return _rootView;
    }

    public List<Person> getData() {
        return data;
    }

    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout when the user pulls down.
        sendUpdateRequest();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement the interface, the cast fails and a new
            // ClassCastException naming the activity is thrown, so the fragment cannot attach.
            _updateListener = (OnUpdateRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChatMessageListener");
        }
    }

    @Override
    public void onClick(View v) {

        // Both the retry button and the no-result label are registered with this fragment, so
        // tapping either one retries the load.
        sendUpdateRequest();
    }

    /**
     * After one second it stops the spinner and hides the list, the empty label and the title, so
     * the retry button is the only thing left on screen.
     */
    public void showErrorStatus() {

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _recycleView.setVisibility(View.GONE);
                _lblNoResult.setVisibility(View.GONE);
                _txtLabel.setVisibility(View.GONE);
                _btnTryAgain.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    /**
     * Posted without a delay so that the spinner shows at once, and the list's visibility is left
     * alone so that the old rows stay visible while refreshing.
     */
    public void showUpdatingStatus() {

        _handler.post(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(true);
                _btnTryAgain.setVisibility(View.GONE);
                _lblNoResult.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each call builds a new adapter instead of updating the current one; an empty list hides the
     * RecyclerView and shows the no-result label instead.
     */
    public void setPersonData(final List<Person> personModelList) {

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _btnTryAgain.setVisibility(View.GONE);
                personAdapter = new PersonAdapter(personModelList);
                _recycleView.setAdapter(personAdapter);

                if (personModelList.size() > 0) {
                    _recycleView.setVisibility(View.VISIBLE);
                    _lblNoResult.setVisibility(View.GONE);
                } else {
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    public void setPersonData(final List<Person> data, final int listType) {
        // The list is stored at once, before the delayed UI update, so getData returns it straight
        // away.
        this.data = data;
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike the one-argument overload, this one tolerates a missing swipe layout.
                if (_swipeRefreshLayout != null) {
                    _swipeRefreshLayout.setRefreshing(false);
                }
                _btnTryAgain.setVisibility(View.GONE);
                personAdapter = new PersonAdapter(data, listType);
                _recycleView.setAdapter(personAdapter);

                if (data.size() > 0) {
                    _recycleView.setVisibility(View.VISIBLE);
                    _lblNoResult.setVisibility(View.GONE);
                } else {
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    /**
     * Works like setPersonData, but the BroadcastAdapter is not kept in a field.
     */
    public void setBroadcastData(final List<BroadcastModel> data) {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _btnTryAgain.setVisibility(View.GONE);
                _recycleView.setAdapter(new BroadcastAdapter(data));

                if (data.size() > 0) {
                    _recycleView.setVisibility(View.VISIBLE);
                    _lblNoResult.setVisibility(View.GONE);
                } else {
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    public void setHashtags(final List<HashtagModel> data) {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The whole update is skipped when the RecyclerView was never created, so the data
                // is then dropped without error.
                if (_recycleView != null) {
                    _swipeRefreshLayout.setRefreshing(false);
                    _btnTryAgain.setVisibility(View.GONE);
                    _recycleView.setAdapter(new HashtagAdapter(data));

                    if (data.size() > 0) {
                        _recycleView.setVisibility(View.VISIBLE);
                        _lblNoResult.setVisibility(View.GONE);
                    } else {
                        _recycleView.setVisibility(View.GONE);
                        _lblNoResult.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1000);
    }

    public void setBroadcastData(final List<BroadcastModel> data, int listType) {

        // The fragment is captured in a local variable because inside the anonymous classes below
        // "this" would mean the listener or the runnable.
        final BaseListFragment fragment = this;

        // The adapter is built right away, not inside the delayed runnable, so that the load-more
        // listener can be attached to it in the same call.
        final BroadcastAdapter broadcastAdapter = new BroadcastAdapter(data, listType);
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _btnTryAgain.setVisibility(View.GONE);
                _recycleView.setAdapter(broadcastAdapter);

                if (data.size() > 0) {
                    _recycleView.setVisibility(View.VISIBLE);
                    _lblNoResult.setVisibility(View.GONE);
                } else {
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        broadcastAdapter.setOnLoadMoreListener(
                new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        Log.e("haint", "Load More");
                        // Appends a null placeholder row and reports it at the last index; with 20
                        // items the placeholder goes to index 20.
                        data.add(null);
                        broadcastAdapter.notifyItemInserted(data.size() - 1);

                        //Load more data for reyclerview
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("haint", "Load More 2");
                                //Remove loading item
                                data.remove(data.size() - 1);
                                // After the removal the size is back to 20, so data.size() is
                                // exactly the index the placeholder had.
                                broadcastAdapter.notifyItemRemoved(data.size());
                                // The static page counter on PersonInfoAdapter is advanced before
                                // the host is asked for the update.
                                PersonInfoAdapter.pageStream++;
                                _updateListener.onUpdateRequest(fragment);
                                broadcastAdapter.notifyDataSetChanged();
                                broadcastAdapter.setLoaded();
                            }
                        }, 100);
                    }
                });
    }

    /**
     * The spinner is switched on before the host is called, so a host that answers at once still
     * ends with the correct final state.
     */
    private void sendUpdateRequest() {

        showUpdatingStatus();
        _updateListener.onUpdateRequest(this);
    }

    /**
     * The host activity must implement this interface, and the fragment passes itself so that the
     * host knows which list to refill.
     */
    public interface OnUpdateRequestListener {
        public void onUpdateRequest(BaseListFragment fragment);
    }
}
