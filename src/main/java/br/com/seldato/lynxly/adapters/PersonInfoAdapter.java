package br.com.seldato.lynxly.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.fragments.BaseListFragment;
import br.com.seldato.lynxly.fragments.BroadcastListFragment;
import br.com.seldato.lynxly.fragments.UserListFragment;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PersonModel;

import java.util.List;

/**
 * Three fixed pages: library, followers and following. _titles and _fragments are indexed in
 * parallel by page position.
 */
public class PersonInfoAdapter extends FragmentPagerAdapter {

    private final static String TAG = "PersonInfoAdapter";

    private PersonModel _person;
    private Integer[] _titles;

    private BaseListFragment[] _fragments;

    public PersonInfoAdapter(FragmentManager fm, PersonModel person) {
        super(fm);

        _person = person;

        _titles = new Integer[3];
        _titles[0] = R.string.library;
        _titles[1] = R.string.nav_followers;
        _titles[2] = R.string.nav_following;

        _fragments = new BaseListFragment[3];
        _fragments[0] = new BroadcastListFragment();
        _fragments[1] = UserListFragment.newInstance(PersonAdapter.SIMPLE_TYPE);
        _fragments[2] = UserListFragment.newInstance(PersonAdapter.SIMPLE_TYPE);

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Application.getContext().getString(_titles[position]);
    }

    @Override
    public Fragment getItem(int position) {

        // Every getItem call starts a background fetch for that page. The base class calls getItem
        // only when the page's fragment does not exist yet.
        updateData(position);

        return _fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a recreation the base class returns the restored fragment without calling getItem,
        // so that fragment takes the page's slot and gets the page's data.
        BaseListFragment frg = (BaseListFragment) super.instantiateItem(container, position);
        if (frg != _fragments[position]) {
            _fragments[position] = frg;
            updateData(position);
        }

        return frg;
    }

    @Override
    public int getCount() {
        return _titles.length;
    }

    public void updateData(final int position) {

        // The fetch runs on a new thread, and the fragment setters are called from that thread.
        // Any exception puts that page in its error state.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (position == 0) {
                        List<BroadcastModel> broadcasts = _person.getLibrary();
                        // The library type when the profile shown is the signed-in user's own.
                        int type = (_person.getId() == ApplicationModel.getInstance().getUser().getId()) ? BroadcastAdapter.LIBRARY_TYPE : BroadcastAdapter.SIMPLE_TYPE;

                        _fragments[position].setBroadcastData(broadcasts, type);

                    } else if (position == 1) {
                        List<PersonModel> people = _person.getFollowers();
                        _fragments[position].setPersonData(people);
                    } else if (position == 2) {
                        List<PersonModel> people = _person.getFollowing();
                        _fragments[position].setPersonData(people);
                    }

                } catch (Exception e) {
                    _fragments[position].showErrorStatus();
                }
            }
        }).start();

    }

}
