/*
 * Serves a three-tab settings pager with ConfigLynx, notification and blocked pages. The fragments
 * are created once in the constructor, and getItem hands back the same instances.
 */
package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.SettingActivity;
import br.com.seldato.lynxly.presentation.fragments.BlockedFragment;
import br.com.seldato.lynxly.presentation.fragments.ConfigLynxFragment;
import br.com.seldato.lynxly.presentation.fragments.ConfigNotificationFragment;

public class SettingAdapter extends FragmentPagerAdapter {

    SettingActivity settingActivity;
    private Fragment[] _fragments;
    private Integer[] _titles;

    public SettingAdapter(FragmentManager fm, SettingActivity settingActivity) {
        super(fm);
        this.settingActivity = settingActivity;
        // Titles are string resource ids that the activity resolves in getPageTitle. They are
        // matched to _fragments by index, so both arrays need the same order and length.
        _titles = new Integer[]{R.string.title, R.string.notifications, R.string.blockeds};
        _fragments = new Fragment[]{
                new ConfigLynxFragment(),
                new ConfigNotificationFragment(),
                new BlockedFragment()
        };
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return settingActivity.getString(_titles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments[position];
    }

    @Override
    public int getCount() {
        // The count comes from the titles, so a fragment added without a title would never be
        // shown.
        return _titles.length;
    }
}
