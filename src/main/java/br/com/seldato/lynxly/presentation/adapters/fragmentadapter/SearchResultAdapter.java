/*
 * Backs a three-tab search pager of users, broadcasts and hashtags, with titles resolved from
 * string resources through the application context. The query is held in the static filter field
 * set by setSearchQuery. clearListSearch empties the shared result lists and resets each tab's
 * page counter, and setUpdateLists asks each fragment to refresh.
 */
package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.fragments.HashtagSearchFragment;
import br.com.seldato.lynxly.presentation.fragments.SearchBroadcastFragment;
import br.com.seldato.lynxly.presentation.fragments.UserSearchFragment;

public class SearchResultAdapter extends FragmentPagerAdapter {

    private static final String TAG = "PersonInfoAdapter";

    public static boolean update;

    private Integer[] titles = {R.string.users, R.string.broadcasts, R.string.hashtags};

    public static final String SEARCH_TYPE_ALL = "all";
    public static final String SEARCH_TYPE_USER = "usuario";
    public static final String SEARCH_TYPE_BROADCAST = "transmissao";

    /**
     * Static, so the last accepted query is shared across all instances.
     */
    public static String filter;

    private Fragment[] fragments;

    public SearchResultAdapter(FragmentManager fm) {
        super(fm);
        fragments = new Fragment[]{new UserSearchFragment(), new SearchBroadcastFragment(), new HashtagSearchFragment()};

    }


    @Override
    public CharSequence getPageTitle(int position) {
        return Application.getContext().getString(titles[position]);
    }

    public void clearListSearch(){
        // The lists held by the current activity are cleared in place, so any adapter holding the
        // same list objects sees them empty.
        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().clear();
        ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().clear();
        if(HashtagSearchFragment.listHashtagModels != null) {
            HashtagSearchFragment.listHashtagModels.clear();
        }
        UserSearchFragment.pagePerson = 1;
        SearchBroadcastFragment.pageStream = 1;
        HashtagSearchFragment.pageHashtag = 1;
    }

    /**
     * The casts assume the constructor's order of users, broadcasts, hashtags. instantiateItem may
     * replace an entry with the fragment the pager actually shows, so the refresh reaches that
     * fragment.
     */
    public void setUpdateLists(){
        ((UserSearchFragment) fragments[0]).onRefresh();
        ((SearchBroadcastFragment) fragments[1]).onRefresh();
        ((HashtagSearchFragment) fragments[2]).onRefresh();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * Keeps the fragment the pager shows, also one the fragment manager restored without getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }


    @Override
    public int getCount() {
        // Three titles, matching the three fragments.
        return titles.length;
    }

    public void setSearchQuery(final String query) {
        // A null or empty query returns early, so the previous filter stays in place.
        if (query == null || query.equals("")) {
            return;
        }
        try {
            filter = query;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
