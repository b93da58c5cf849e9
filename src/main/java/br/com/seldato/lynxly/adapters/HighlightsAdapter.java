package br.com.seldato.lynxly.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.fragments.HighlightFragment;
import br.com.seldato.lynxly.models.BroadcastModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One pager page per broadcast, in list order.
 */
public class HighlightsAdapter extends FragmentPagerAdapter {

    private final static String TAG = "HighlightsAdapter";

    private List<BroadcastModel> _broadcasts;

    public HighlightsAdapter(FragmentManager fm) {
        super(fm);

        _broadcasts = new ArrayList<BroadcastModel>();
    }

    public HighlightsAdapter(FragmentManager fm, List<BroadcastModel> broadcasts) {
        super(fm);

        setBroadcasts(broadcasts);
    }

    @Override
    public Fragment getItem(int position) {

        HighlightFragment frg = new HighlightFragment();
        frg.setBroadcast(_broadcasts.get(position));

        return frg;
    }

    @Override
    public int getCount() {
        return _broadcasts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When the fragment for a position already exists, the base class returns it without
        // calling getItem. Rebinding here keeps old pages in step after setBroadcasts.
        HighlightFragment frg = (HighlightFragment) super.instantiateItem(container, position);
        frg.setBroadcast(_broadcasts.get(position));

        return frg;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so after setBroadcasts the pager instantiates them again
        // and instantiateItem rebinds each one.
        return POSITION_NONE;
    }

    public void setBroadcasts(List<BroadcastModel> broadcasts) {
        // The list is held by reference, so getCount follows later changes made to the caller's
        // list.
        _broadcasts = broadcasts;
        notifyDataSetChanged();
    }
}
