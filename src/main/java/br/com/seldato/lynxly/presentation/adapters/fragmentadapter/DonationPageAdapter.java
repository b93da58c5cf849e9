/*
 * Serves a two-page donation pager: page 0 shows received donations and page 1 those made. Both
 * fragments are built once in the constructor from the same DonationModel, and getItem returns
 * them as they are.
 */
package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.presentation.fragments.RealizeFragment;
import br.com.seldato.lynxly.presentation.fragments.ReceivedFragment;

public class DonationPageAdapter extends FragmentPagerAdapter {

    /**
     * Titles are matched to fragments by index, so the two arrays must keep the same order.
     */
    private String[] _titles = {"Recebidas", "Realizadas"};
    private DonationModel donationModel;
    private Fragment[] _fragments;

    public DonationPageAdapter(FragmentManager fm, DonationModel donationModel) {
        super(fm);
        _fragments = new Fragment[]{
                new ReceivedFragment(donationModel),
                new RealizeFragment(donationModel)
        };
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
        return _fragments.length;
    }
}
