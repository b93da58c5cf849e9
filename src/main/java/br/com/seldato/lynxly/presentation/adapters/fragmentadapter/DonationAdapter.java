/*
 * Backs a two-page pager where each position selects a title and a fragment, received donations at
 * 0 and made ones at 1, both built from the static donation model that ProfileActivity holds.
 */
package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.fragments.RealizeFragment;
import br.com.seldato.lynxly.presentation.fragments.ReceivedFragment;

public class DonationAdapter extends FragmentPagerAdapter {

    private String[] _titles = {"Recebidas", "Realizadas"};
    /**
     * Both fragments are created once per adapter and read donationModel at that moment; their
     * order must match _titles.
     */
    private Fragment[] _fragments = new Fragment[]{new ReceivedFragment(ProfileActivity.donationModel), new RealizeFragment(ProfileActivity.donationModel)};

    public DonationAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments[position];
    }

    @Override
    public int getCount() {
        // The page count follows _fragments, so _titles must be at least as long or getPageTitle
        // will go out of bounds.
        return _fragments.length;
    }
}
