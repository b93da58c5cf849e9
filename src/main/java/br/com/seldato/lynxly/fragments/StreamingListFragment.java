/*
 * Shows one category's broadcast list in a pull-to-refresh RecyclerView whose adapter belongs to
 * the CategoryModel. The fragment registers itself as the category's actions listener. A refresh
 * from onResume or from a swipe calls updateStreamList, and the category reports back through
 * onUpdateStarted and onUpdateFinished, which toggle the spinner and hide the empty-state label
 * and the retry button. The category is either handed in by newInstance or rebuilt from the id and
 * slug stored in the arguments.
 */
package br.com.seldato.lynxly.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.CategoryActionsListener;
import br.com.seldato.lynxly.models.CategoryModel;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StreamingListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StreamingListFragment extends Fragment implements RecyclerView.RecyclerListener,
        SwipeRefreshLayout.OnRefreshListener,
        CategoryActionsListener,
        RecyclerView.OnItemTouchListener {

    private static final String TAG = "StreamingListFragment";
    /**
     * Supplies the title, the adapter and the update calls; onCreateView and refreshBroadcastList
     * dereference it, so it must be set by newInstance or onCreate first.
     */
    private CategoryModel _category;

    private RecyclerView _rvBroadcast;
    private TextView _lblNoResult;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private Button _btnTryAgain;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StreamingListFragment.
     */
    public static StreamingListFragment newInstance(CategoryModel category) {
        StreamingListFragment fragment = new StreamingListFragment();
        // The category's id and slug also go in the arguments, so onCreate can rebuild it when the
        // system recreates the fragment.
        fragment._category = category;
        Bundle args = new Bundle();
        args.putInt(CategoryModel.REQUEST_KEY_CATEGORY_ID, category.getId());
        args.putString(CategoryModel.TAG_SLUG, category.getSlug());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreates the fragment this field is null while the arguments survive,
        // so a CategoryModel is rebuilt from the stored id and slug; a category passed to
        // newInstance is kept as is.
        if (_category == null && getArguments() != null)
            _category = new CategoryModel(getArguments().getInt(CategoryModel.REQUEST_KEY_CATEGORY_ID),
                    getArguments().getString(CategoryModel.TAG_SLUG));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View _rootView = inflater.inflate(R.layout.fragment_list, container, false);
        TextView txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);
        txtLabel.setText(_category.getTitle());
        _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
        _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);

        _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setOnRefreshListener(this);

        _rvBroadcast = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        _rvBroadcast.setHasFixedSize(true);
        _rvBroadcast.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        _rvBroadcast.setRecyclerListener(this);
        // The adapter comes from the category, so updateStreamList can fill it without the
        // fragment touching the data; the listener registration below routes the update callbacks
        // to this fragment.
        _rvBroadcast.setAdapter(_category.broadcastAdapter);
        _category.setActionsListener(this);

        return _rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reloads the list, in addition to manual swipes.
        refreshBroadcastList();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        Log.i(TAG, "View Recycler: " + holder.getAdapterPosition());
    }


    @Override
    public void onRefresh() {
        Log.i(TAG, "Refreshing");
        refreshBroadcastList();
    }



    @Override
    public void onUpdateStarted() {
        Log.i(TAG, "Update started");
        // The empty-state label and the retry button are hidden while an update runs, and nothing
        // in this class shows them again.
        _lblNoResult.setVisibility(View.GONE);
        _swipeRefreshLayout.setRefreshing(true);
        _btnTryAgain.setVisibility(View.GONE);
        _btnTryAgain.setOnClickListener(null);
    }

    @Override
    public void onUpdateFinished() {
        Log.i(TAG, "Update finished");
        _swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onListenerFailed(String type, String message) {
        Log.i(TAG, "Fail type: " + type + " message: " + message);
    }


    private void refreshBroadcastList() {
        // updateStreamList is queued on the refresh layout's message queue instead of being called
        // directly, so it runs on the UI thread after the current onResume or onRefresh call has
        // returned.
        _swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                _category.updateStreamList();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.i(TAG, "RecyclerView: " + rv);
        Log.i(TAG, "MotionEvent: " + e);
        // Returning false never claims the gesture, so touches reach the RecyclerView unchanged;
        // both touch methods only log.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.i(TAG, "RecyclerView: " + rv);
        Log.i(TAG, "MotionEvent: " + e);

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
