package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.CoquestAdapter;
import br.com.seldato.lynxly.presentation.fragments.ConquestFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowersFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowingFragment;
import br.com.seldato.lynxly.presentation.fragments.LibraryUserFragment;

/**
 * Four profile tabs: library, conquests, followers and following. The casts in updateFragmentType
 * rely on this exact fragment order.
 */
public class ProfilePersonAdapter extends FragmentPagerAdapter {

    ProfileActivity profileActivity;
    FragmentManager fm;
    public Fragment[] _fragments;
    private Integer[] _titles;


    public ProfilePersonAdapter(FragmentManager fm, ProfileActivity profileActivity) {
        super(fm);
        this.fm = fm;
        this.profileActivity = profileActivity;
        // These are string resource ids, resolved through the activity when a title is asked for.
        // Title i labels fragment i.
        _titles = new Integer[]{R.string.library, R.string.conquest, R.string.nav_followers, R.string.nav_following};
        _fragments = new Fragment[]{
                new LibraryUserFragment(),
                new ConquestFragment(),
                new FollowersFragment(),
                new FollowingFragment()
        };
        // A screen rebuilt after rotation gets back the fragments the fragment manager kept, under
        // the pager's tag for each position, also for the pages the pager has not asked for yet.
        for (int i = 0; i < _fragments.length; i++) {
            Fragment kept = fm.findFragmentByTag("android:switcher:" + R.id.pagers_user_info + ":" + i);
            if (kept != null)
                _fragments[i] = kept;
        }
    }


    /**
     * Only a NullPointerException from the base finishUpdate is caught and printed. Any other
     * exception still propagates.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        /*
         * Catch the NullPointerException in FragmentPagerAdapter.finishUpdate.
         */
        try{
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException){
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return profileActivity.getString(_titles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments[position];
    }

    /**
     * A screen rebuilt after rotation, or a pager given a new adapter, gets back the fragments the
     * fragment manager already holds, not the ones made here, so those are the ones kept.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        _fragments[position] = (Fragment) super.instantiateItem(container, position);
        return _fragments[position];
    }

    @Override
    public int getCount() {
        // The count comes from the titles array, so _titles must stay the same length as
        // _fragments.
        return _titles.length;
    }

    /**
     * Method to load the user's profile by clicking somewhere.
     *
     * @param idPerson {long}
     */
    public static void loadProfileUser(long idPerson) {
        // A profile screen whose _isUser is false is finished before the new profile starts. A
        // screen with _isUser true stays on the back stack.
        if (ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity) {
            if (!((ProfileActivity) ApplicationModel.getInstance().getCurrentActivity())._isUser) {
                ApplicationModel.getInstance().getCurrentActivity().finish();
            }
        }
        Intent intent = new Intent(Application.getContext(), ProfileActivity.class);
        // NEW_TASK is set because the intent is built from the application context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id travels as a String, so the receiving activity must read "person_id" as a string
        // extra.
        intent.putExtra("person_id", String.valueOf(idPerson));
        ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
    }

    /**
     * Method for updating fragments by Tab type.
     */
    public void updateFragmentType() {
        // Each shared list is cleared before its fragment reloads, so every reload starts from an
        // empty list.
        ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels().clear();
        ((LibraryUserFragment) _fragments[0]).loadListBroadcast(false);
        ((LibraryUserFragment) _fragments[0]).broadcastAdapter.updateListBroadcast(ApplicationModel.getInstance().getCurrentActivity().getListProfileBrodcastModels());
        ((ConquestFragment) _fragments[1]).coquestAdapter.updateListPerson(profileActivity._person.achievementsModels);
        ApplicationModel.getInstance().getCurrentActivity().getListSeguidoresPersonModels().clear();
        ((FollowersFragment) _fragments[2]).loadListPerson(true);
        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().clear();
        ((FollowingFragment) _fragments[3]).loadListPerson(true);
    }

}
