/*
 * Pages through broadcasts with one HighlightFragment per BroadcastModel. getCount follows the
 * list size. The broadcast is set both when a fragment is first made and whenever the pager
 * attaches it again.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.fragments.HighlightFragment;

import java.util.ArrayList;
import java.util.List;

public class HighlightsAdapter extends FragmentPagerAdapter {
    private static final String TAG = "HighlightsAdapter";

    private List<BroadcastModel> _broadcasts = new ArrayList<>();

    public HighlightsAdapter(FragmentManager fm) {
        super(fm);
    }

    public HighlightsAdapter(FragmentManager fm, List<BroadcastModel> broadcasts) {
        super(fm);
        setBroadcasts(broadcasts);
    }

    @Override
    public Fragment getItem(int position) {
        HighlightFragment frg = new HighlightFragment();

        // Called only when the FragmentManager has no fragment for this position yet.
        frg.setBroadcast(_broadcasts.get(position));

        return frg;
    }

    @Override
    public int getCount() {
        return _broadcasts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment it already holds without calling getItem, so
        // setting the broadcast again keeps it current after setBroadcasts.
        HighlightFragment frg = (HighlightFragment) super.instantiateItem(container, position);

        frg.setBroadcast(_broadcasts.get(position));

        return frg;
    }

    /**
     * The list must be non-null, because getCount and getItem read it directly.
     */
    public void setBroadcasts(List<BroadcastModel> broadcasts) {
        _broadcasts = broadcasts;
        notifyDataSetChanged();
    }
}
