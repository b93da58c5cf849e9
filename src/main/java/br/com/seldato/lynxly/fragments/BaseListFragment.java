/*
 * Shows a list of people or broadcasts with pull-to-refresh, a no-result label and a retry button.
 * The host activity must implement OnUpdateRequestListener. Pulling to refresh, tapping retry or
 * tapping the no-result label all run sendUpdateRequest, which shows the refreshing state and asks
 * the activity to load. The activity answers with setPersonData, setBroadcastData or
 * showErrorStatus. Every state change is posted to a main-thread Handler, so these methods can be
 * called from any thread. Data and error updates take effect one second after the call, while the
 * updating state shows at once.
 */
package br.com.seldato.lynxly.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.adapters.PersonAdapter;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PersonModel;

import java.util.List;

public class BaseListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    protected LynxTextView _txtLabel;
    protected Button _btnTryAgain;
    protected LynxTextView _lblNoResult;
    protected RecyclerView _recycleView;
    protected SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Bound to the main looper so the posted runnables touch views on the UI thread, whatever
     * thread the loader calls from.
     */
    protected Handler _handler = new Handler(Looper.getMainLooper());

    private OnUpdateRequestListener _updateListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View _rootView = inflater.inflate(R.layout.fragment_list, container, false);

        _txtLabel = (LynxTextView) _rootView.findViewById(R.id.lbl_title);

        _lblNoResult = (LynxTextView) _rootView.findViewById(R.id.lbl_no_result);
        _lblNoResult.setOnClickListener(this);

        _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);
        _btnTryAgain.setOnClickListener(this);

        _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner shows from creation until the first data or error update arrives.
        _swipeRefreshLayout.setRefreshing(true);

        _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        _recycleView.setHasFixedSize(true);
        _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        return _rootView;
    }

    @Override
    public void onRefresh() {
        sendUpdateRequest();
    }

    /**
     * Fails at attach time with a ClassCastException if the activity does not implement
     * OnUpdateRequestListener, rather than later on the first refresh.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _updateListener = (OnUpdateRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChatMessageListener");
        }
    }

    /**
     * Registered on both the retry button and the no-result label, so a tap on either starts a
     * reload.
     */
    @Override
    public void onClick(View v) {
        sendUpdateRequest();
    }

    /**
     * After a one-second delay, stops the spinner, hides the list, the no-result label and the
     * title, and leaves only the retry button visible.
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
     * Posted without delay, so the spinner appears right away while a slower data or error update
     * may still be pending.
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
     * Does nothing in this class; only the two-argument overload fills the list.
     */
    public void setPersonData(List<PersonModel> data) {}

    /**
     * Replaces the adapter on every call; an empty list hides the RecyclerView and shows the
     * no-result label instead, one second after the call.
     */
    public void setPersonData(final List<PersonModel> data, final int listType) {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _swipeRefreshLayout.setRefreshing(false);
                _btnTryAgain.setVisibility(View.GONE);
                _recycleView.setAdapter(new PersonAdapter(data, listType));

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
     * Same flow as setPersonData, using the BroadcastAdapter constructor without a list type.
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

    public void setBroadcastData(final List<BroadcastModel> data, final int listType) {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Exceptions raised while building the adapter or updating the views are printed
                // here instead of escaping the handler's runnable.
                try {
                    _swipeRefreshLayout.setRefreshing(false);
                    _btnTryAgain.setVisibility(View.GONE);
                    _recycleView.setAdapter(new BroadcastAdapter(data, listType));

                    if (data.size() > 0) {
                        _recycleView.setVisibility(View.VISIBLE);
                        _lblNoResult.setVisibility(View.GONE);

                    } else {
                        _recycleView.setVisibility(View.GONE);
                        _lblNoResult.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * The updating state is posted before the listener is asked to load, so the spinner is queued
     * ahead of any result the listener posts back.
     */
    private void sendUpdateRequest() {
        showUpdatingStatus();
        _updateListener.onUpdateRequest(BaseListFragment.this);
    }

    /**
     * Implemented by the host activity; it receives the fragment that asked, so one activity can
     * serve several lists and answer each through its setter methods.
     */
    public interface OnUpdateRequestListener {
        void onUpdateRequest(BaseListFragment fragment);
    }
}
