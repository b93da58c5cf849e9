package br.com.seldato.lynxly.presentation.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.UserSearchAdapter;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.SearchResultAdapter;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Paged user search (users tab). Items live in the current activity's following list held by
 * ApplicationModel, which SearchResultAdapter.clearListSearch empties; the query is
 * SearchResultAdapter.filter.
 */
public class UserSearchFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so all instances share this page counter. A new view, onRefresh and clearListSearch
     * reset it to 1.
     */
    public static int pagePerson = 1;
    protected TextView _txtLabel;
    protected TextView _lblNoResult;
    protected Button _btnTryAgain;
    protected SwipeRefreshLayout _swipeRefreshLayout;
    protected RecyclerView _recycleView;
    private View _rootView;
    private UserSearchAdapter userSearchAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept across onCreateView calls, so the setup and the first load run once per instance.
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

            pagePerson = 1;
            loadListPerson();
        }

        return _rootView;
    }

    /**
     * The adapter shows the shared list itself, so a later page only needs a redraw.
     */
    private void setPersonData() {
        if (_recycleView != null && _recycleView.getAdapter() != null) {
            _recycleView.getAdapter().notifyDataSetChanged();
        }
    }

    private void listenerListPerson() {
        if (userSearchAdapter != null) {
            userSearchAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    final List<Person> listPerson = ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels();

                    // Placeholder item at the end of the list while the next page loads
                    listPerson.add(null);
                    userSearchAdapter.notifyItemInserted(listPerson.size() - 1);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //remove progress item
                            listPerson.remove(listPerson.size() - 1);
                            userSearchAdapter.notifyItemRemoved(listPerson.size());
                            // Advanced before the load so the task requests the next page.
                            pagePerson++;

                            loadListPerson();
                            userSearchAdapter.notifyDataSetChanged();
                            userSearchAdapter.setLoaded();
                        }
                    }, 100);
                }
            });
        }
    }

    private void loadListPerson() {
        new UsersFilterTask().execute(pagePerson);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Page 1 makes the result build a fresh adapter instead of appending.
        pagePerson = 1;
        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().clear();
        loadListPerson();
    }

    private void processFinish(List<Person> persons) {

        if (persons != null) {

            List<Person> listPerson = ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels();
            listPerson.addAll(persons);

            // A new adapter on page 1 or when none is set yet; later pages redraw the existing one.
            if (_recycleView.getAdapter() != null && pagePerson != 1) {
                setPersonData();
            } else {
                userSearchAdapter = new UserSearchAdapter(listPerson);
                _recycleView.setAdapter(userSearchAdapter);
            }

            listenerListPerson();
        }

        // Stopped even for a null result, so a failed refresh does not keep spinning.
        if (_swipeRefreshLayout != null) {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * GET users?q&page with SearchResultAdapter.filter as read when the task runs.
     */
    private class UsersFilterTask extends AsyncTask<Integer, Void, List<Person>> {

        @Override
        protected List<Person> doInBackground(Integer... params) {
            List<Person> listPerson = null;
            try {
                Response<List<Person>> response = Application.getInstance().getService().getListPersonByFilter(SearchResultAdapter.filter, params[0]).execute();
                if (response.isSuccessful())
                    listPerson = response.body();
                else if (response.message() != null)
                    Application.showToast(Application.parseApiMessage(response.message()));
            } catch (IOException e) {
                e.printStackTrace();
                // onCancelled runs instead of onPostExecute, so the list is left as it is.
                cancel(true);
            }
            return listPerson;
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
            if (_swipeRefreshLayout != null) {
                _swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPostExecute(List<Person> persons) {
            processFinish(persons);
        }
    }
}
