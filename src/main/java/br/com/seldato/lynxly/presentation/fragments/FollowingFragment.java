/*
 * Shows the people the profile in ProfileActivity._person is following, fetched 25 per page into a
 * list kept by the current activity. onAttach, swipe-to-refresh and the retry views call
 * onRefresh, which resets the static page counter, clears that list and starts a
 * FollowingProfileUserTask. The task fetches a page off the main thread. On the main thread it
 * appends the page and calls setPersonData with the profile's following count, or processFinish
 * when a delegate was given. An IOException cancels the task, so onCancelled reports the error
 * instead of the list being updated. Scrolling to the end shows a progress row, advances the page
 * and loads the next one.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Context;
import android.os.AsyncTask;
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
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.FollowingAdapter;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Fragmento que irá exibir um listaPerson de pessoas que o perfil atual esta seguindo  <br>
 */
public class FollowingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AsyncTaskDelegate {

    /**
     * Shared by all instances of this fragment. The task reads it inside doInBackground, so its
     * value when the task runs, not when the task is created, picks the page.
     */
    public static int pagePerson = 1;
    protected TextView      _txtLabel;
    protected RecyclerView  _recycleView;
    protected TextView      _lblNoResult;
    protected Button        _btnTryAgain;
    /**
     * Created in the constructor on the main looper, so posts through it touch views on the UI
     * thread whatever thread posts them.
     */
    protected Handler       _handler;
    /**
     * Cached layout; onCreateView inflates only while it is null, and onPostExecute skips the
     * update while it is null.
     */
    private   View          _rootView;

    protected SwipeRefreshLayout _swipeRefreshLayout;

    public  FollowingFragment(){
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Assigned only in setPersonData when the RecyclerView has no adapter yet; null before the
     * first page is shown.
     */
    public FollowingAdapter seguindoUserAdapter;

    @Override
    public void onAttach(Context context) {
        // The first request starts before the views exist; if its page arrives while _rootView is
        // still null, onPostExecute returns without adding it.
        super.onAttach(context);
        // A new profile, or this one again, starts from its first page and an empty list.
        onRefresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and wires the views; later calls return the same hierarchy
        // with its listeners.
        if (_rootView == null){
            super.onCreateView(inflater, container, savedInstanceState);
            _rootView = inflater.inflate(R.layout.fragment_list, container, false);
            _txtLabel = (TextView) _rootView.findViewById(R.id.lbl_title);

            _lblNoResult = (TextView) _rootView.findViewById(R.id.lbl_no_result);
            _lblNoResult.setOnClickListener(this);
            _btnTryAgain = (Button) _rootView.findViewById(R.id.btn_try_again);
            _btnTryAgain.setOnClickListener(this);

            _swipeRefreshLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.swipe_refresh_layout);
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

            _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
            _recycleView.setHasFixedSize(true);
            _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
            // The spinner shows from the moment the views exist until onPostExecute or onCancelled
            // stops it.
            _swipeRefreshLayout.setRefreshing(true);
        }

        return _rootView;
    }

    /**
     * Writes the given count into the activity's following counter. When txtInf is already
     * non-null, it points txtInf at this fragment's lbl_inf view and shows the following label, a
     * space and the count, such as "17". getActivity() must be a ProfileActivity.
     */
    public void updateInfProfileFragmentMain(String getCountFollowing){
        ((ProfileActivity) getActivity())._txtFollowingCount.setText(getCountFollowing);

        // Update lbl in profile activity
        if (((ProfileActivity) getActivity()).txtInf != null) {
            ((ProfileActivity) getActivity()).txtInf = (TextView) _rootView.findViewById(R.id.lbl_inf);
            ((ProfileActivity) getActivity()).txtInf.setVisibility(View.VISIBLE);
            ((ProfileActivity) getActivity()).txtInf.setText(getString(R.string.following) + " " + getCountFollowing);
        }
    }

    @Override
    public void onClick(View v) {
        // Any registered view (label or button) triggers a refresh
        switch (R.id.btn_try_again){
            case R.id.btn_try_again:
                onRefresh();
                break;
        }
    }

    /**
     * Clearing the list and resetting the page before starting the request makes the first page
     * replace earlier contents; false sends the result to setPersonData.
     */
    @Override
    public void onRefresh() {
        pagePerson = 1;
        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().clear();
        loadListPerson(false);
    }

    /**
     * Posts through the main handler, so it can be called from any thread; it hides both retry
     * views.
     */
    public void showUpdatingStatus(){

        _handler.post(new Runnable() {
            @Override
            public void run() {
                _btnTryAgain.setVisibility(View.GONE);
                _lblNoResult.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the main thread after a page has been appended. It stops the spinner, hides the
     * retry views and binds the shared list, either by creating the adapter or through
     * updateListPerson. A non-empty list is shown with the count passed in, an empty one schedules
     * the empty-state check, and load-more is hooked only when there is an entry.
     */
    public void setPersonData(final String getCountFollowing){

        _swipeRefreshLayout.setRefreshing(false);
        _btnTryAgain.setVisibility(View.GONE);
        _lblNoResult.setVisibility(View.GONE);

        if (_recycleView != null) {
            // The adapter wraps the shared list itself; later pages reach it through
            // updateListPerson with that same list.
            if (_recycleView.getAdapter() == null) {
                seguindoUserAdapter = new FollowingAdapter(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels());
                _recycleView.setAdapter(seguindoUserAdapter);
            } else {
                ((FollowingAdapter) _recycleView.getAdapter()).updateListPerson(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels());
            }
        }

        if(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().size() > 0) {
            updateInfProfileFragmentMain(getCountFollowing);
            _recycleView.setVisibility(View.VISIBLE);
            _lblNoResult.setVisibility(View.GONE);
        }else{
            showViewTryAgainOrResultEmpty();
        }

        if (!ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().isEmpty()) {
            listenerListaProfilePerson();
        }
    }

    /**
     * After 1000 ms on the main handler it reads ProfileActivity._person.followersCount. If its
     * text is "0" and the shared following list is non-empty, the list is hidden and the no-result
     * label and retry button are shown; otherwise only the no-result label is shown.
     */
    public void showViewTryAgainOrResultEmpty(){

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileActivity currentActivity = (ProfileActivity) ApplicationModel.getInstance().getCurrentActivity();

                if (String.valueOf(ProfileActivity._person.followersCount).equals("0") &&
                        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().size() > 0) {
                    _swipeRefreshLayout.setRefreshing(false);
                    _recycleView.setVisibility(View.GONE);
                    _lblNoResult.setVisibility(View.VISIBLE);
                    _btnTryAgain.setVisibility(View.VISIBLE);
                }else {
                    _lblNoResult.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    /**
     * Has no effect until the adapter exists.
     */
    public void listenerListaProfilePerson(){

        if (seguindoUserAdapter != null) {
            seguindoUserAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    //add null , so the adapter will check view_type and show progress bar at bottom
                    Log.e("listdebug", "Load More");
                    // The null entry is the progress row; with 50 people it goes at index 50, the
                    // position passed to notifyItemInserted.
                    ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().add(null);
                    seguindoUserAdapter.notifyItemInserted(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().size() - 1);

                    // This Handler uses the looper of the thread that calls onLoadMore and runs
                    // the block 200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("listdebug", "Load More 2");

                            //   remove progress item
                            ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().remove(
                                    ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().size() - 1);
                            // With the placeholder removed the size equals its former index, so
                            // for 50 people position 50 is reported removed.
                            seguindoUserAdapter.notifyItemRemoved(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().size());
                            // Advancing the page first makes the task started next ask for it, for
                            // example page 2 becoming 3.
                            pagePerson += 1;
                            loadListPerson(false);
                            // These run before the requested page arrives; its entries are
                            // appended later in onPostExecute.
                            seguindoUserAdapter.notifyDataSetChanged();
                            seguindoUserAdapter.setLoaded();

                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Takes the profile id from the static ProfileActivity._person at call time; true sends the
     * page to this fragment's processFinish, false to setPersonData.
     */
    public void loadListPerson(boolean updateFragment){
        ProfileActivity currentActivity = (ProfileActivity) ApplicationModel.getInstance().getCurrentActivity();
        long userId = ProfileActivity._person.id;
        AsyncTaskDelegate delegate = updateFragment ? this : null;
        new FollowingProfileUserTask(userId, delegate).execute();
    }

    /**
     * One instance per request, since an AsyncTask runs once; being an inner class, it reaches the
     * fragment's views and adapter.
     */
    private class FollowingProfileUserTask extends AsyncTask<Void, Void, List<Person>> {




        private long    idUser;
        private AsyncTaskDelegate    asyncTaskDelegate;

        public FollowingProfileUserTask(long idUser, AsyncTaskDelegate asyncTaskDelegate) {
            this.idUser = idUser;
            this.asyncTaskDelegate = asyncTaskDelegate;


        }

        @Override
        protected List<Person> doInBackground(Void... params) {
            // Page size sent with every request.
            int limite = 25;

            try{
                // execute() blocks until the response arrives, so it runs here off the main
                // thread; an unsuccessful response returns null and reaches onPostExecute.
                Response<List<Person>> response = Application.getInstance().getService()
                        .getListFollowingById(String.valueOf(idUser),pagePerson, limite)
                        .execute();

                if (response.isSuccessful()){
                    return response.body();
                }

            }catch (IOException e){
                e.printStackTrace();
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute, so nothing is appended and setPersonData is skipped; other
                // exception types are not caught here.
                cancel(true);
            }

            return null;
        }

        /**
         * Runs on the main thread after cancellation; it stops the spinner and shows the
         * connection-error toast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (_swipeRefreshLayout != null){
                _swipeRefreshLayout.setRefreshing(false);
            }
            Application.showToast(R.string.connection_error);
        }

        @Override
        protected void onPostExecute(List<Person> personList) {
            super.onPostExecute(personList);
            // Before the list is made or after the user has left the screen there is nothing to
            // show it in.
            if (getActivity() == null || _rootView == null)
                return;

            if (_swipeRefreshLayout != null){
                _swipeRefreshLayout.setRefreshing(false);
            }

            // A null page adds nothing, but the views are still refreshed, which for an empty list
            // leads to the empty-state check.
            if(personList != null){
                ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().addAll(personList);
            }
            // Without a delegate the count shown is the profile's followingCount; with one, the
            // page, possibly null, goes to processFinish.
            if(asyncTaskDelegate == null){
                ProfileActivity activity = (ProfileActivity) FollowingFragment.this.getActivity();
                setPersonData(String.valueOf(ProfileActivity._person.followingCount));
            } else {
                asyncTaskDelegate.processFinish(personList);
            }
        }
    }

    /**
     * Works only with a non-null page while the current activity is a ProfileActivity with a pager
     * adapter. The cast requires pager position 3 to hold a FollowingFragment whose adapter has
     * already been created. It pushes the shared following list into that adapter and sets the
     * count text from the logged-in user's followingCount rather than the profile's.
     */
    @Override
    public void processFinish(Object output) {
        if (output != null){
            if (ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity){
                if (((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity()).profilePersonAdapter != null) {
                    FollowingFragment fragment = (FollowingFragment) ((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity()).profilePersonAdapter.getItem(3);
                    fragment.seguindoUserAdapter
                            .updateListPerson(ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels());

                    ((FollowingFragment) ((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity()).profilePersonAdapter.getItem(3))
                            .updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
                }
            }
        }
    }
}
