/*
 * Backs a three-page profile pager for one person: a broadcast library page and two person-list
 * pages, with titles and fragments kept in parallel arrays indexed by page position. Each time
 * getItem hands out a page, updateData starts a new thread for that page. For page 0, that thread
 * runs BroadcastProfileUserTask and waits for its list. It then appends the list to the current
 * activity's profile broadcast list and passes that whole list to the fragment. The static page
 * counters are shared with the task and are reset to 1 by every constructor call.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.PersonModel;
import br.com.seldato.lynxly.presentation.fragments.BaseListFragment;
import br.com.seldato.lynxly.presentation.fragments.BroadcastListFragment;
import br.com.seldato.lynxly.presentation.fragments.UserListFragment;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class PersonInfoAdapter extends FragmentPagerAdapter {
    private static final String TAG    = "PersonInfoAdapter";

    /**
     * Both counters are static, so every instance and the inner task see the same values;
     * pageStream is the page number sent with each broadcast request.
     */
    public static int pageStream = 1;
    public static int pagePerson = 1;
    List<BroadcastModel> broadcasts;
    List<Person> listPersonFollowers;
    List<Person> listPersonFollowing;

    /**
     * _titles and _fragments are parallel by position, and getCount uses only the titles' length,
     * so both arrays must keep the same size.
     */
    private Integer      _titles[];
    private BaseListFragment	 _fragments[];
    private PersonModel  _person;

    public PersonInfoAdapter(FragmentManager fm,
                             PersonModel person) {
        super(fm);
        pageStream = 1;
        pagePerson = 1;
        _person    = person;

        _titles      = new Integer[]{R.string.library, R.string.nav_followers, R.string.nav_following};

        // Position 0 shows broadcasts, and positions 1 and 2 show person lists; the fragments are
        // created once here and reused by every getItem call.
        _fragments = new BaseListFragment[]{new BroadcastListFragment(), UserListFragment.newInstance(PersonAdapter.SIMPLE_TYPE), UserListFragment.newInstance(PersonAdapter.SIMPLE_TYPE)};
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Application.getContext().getString(_titles[position]);
    }

    @Override
    public Fragment getItem(final int position) {
        // The load runs on its own thread, so the fragment is returned and may be shown before its
        // data arrives.
        updateData(position);
        return _fragments[position];
    }

    @Override
    public int getCount() {
        return _titles.length;
    }

    /**
     * Only position 0 fetches anything; positions 1 and 2 fall through without work. Any exception
     * on the thread, including one thrown by the task's get(), makes that page's fragment show its
     * error status.
     */
    public void updateData(final int position) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    switch (position) {

                        case 0:

                                // get() blocks this background thread until the task ends, then
                                // returns its list, or null when the request failed or came back
                                // unsuccessful.
                                broadcasts = new BroadcastProfileUserTask(_person.getId()).execute().get();

                                // Each successful load appends to the activity's list rather than
                                // replacing it, and the fragment then receives the whole
                                // accumulated list.
                                ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().addAll(broadcasts);
                                if (broadcasts != null) {
                                // LIBRARY_TYPE when the profile belongs to the logged-in user, SIMPLE_TYPE otherwise
                                int type = BroadcastAdapter.SIMPLE_TYPE;
                                if(_person.getId() == Application.getInstance().getLoggedUser().getId()) {
                                		type = BroadcastAdapter.LIBRARY_TYPE;
                                }
                                _fragments[position].setBroadcastData(ApplicationModel.getInstance()
                                        .getCurrentActivity()
                                        .getListProfileBrodcastModels(), type);
                                }

                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                    }

                } catch (Exception e) {
                    _fragments[position].showErrorStatus();
                }

            }
        }).start();
    }

    /**
     * Fetches one page of a user's broadcasts, LIMIT items per page, at the page number held in
     * the shared pageStream.
     */
    private class BroadcastProfileUserTask extends AsyncTask<Void, Void, List<BroadcastModel>> {
        private long idUser;
	    private final int LIMIT = 15;
        public BroadcastProfileUserTask(long idUser) {
            this.idUser = idUser;
        }

        @Override
        protected List<BroadcastModel> doInBackground(Void... arg0) {
            try {
                Response<List<BroadcastModel>> r = Application.getInstance().getService()
                        .getListStreamsByidUser(String.valueOf(idUser), pageStream, LIMIT)
                        .execute();

                // An unsuccessful status falls through to the null return, the same result as a
                // connection error.
                if (r.isSuccessful()) {
                    return r.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Application.showToast(R.string.connection_error);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }
    }

}
