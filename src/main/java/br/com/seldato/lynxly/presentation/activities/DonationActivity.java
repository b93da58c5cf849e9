/*
 * Builds the donation screen inside NavigationActivity's frame. onCreate registers it as the
 * current activity, and initLayout inflates the pager layout into the inherited container, sets
 * the page adapter and links the tabs to the pager.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.DonationPageAdapter;

/**
 * Received and made donations as two tabs over a pager, both showing the static
 * ProfileActivity.donationModel as it was last loaded.
 */
public class DonationActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base setup already sees this screen as current.
        ApplicationModel.getInstance().setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // Inflated after super.initLayout, since _containerLayout and _actionBar come from the
        // base layout.
        getLayoutInflater().inflate(R.layout.activity_donation, _containerLayout, true);

        _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        _actionBar.setTitle(BACK_WINDOW);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_donation);
        // The model is read once here; a later change to the static field is not seen until the
        // layout is built again.
        viewPager.setAdapter(new DonationPageAdapter(getSupportFragmentManager(), ProfileActivity.donationModel));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_donation);
        tabLayout.setupWithViewPager(viewPager);
    }
}
