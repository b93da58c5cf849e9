/*
 * Shows settings as tabs. After NavigationActivity's base layout is set up, the settings layout is
 * inflated into its container, and a pager backed by SettingAdapter is bound to a tab strip that
 * is made visible. Back finishes the activity.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.SettingAdapter;

public class SettingActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    @Override
    protected void initLayout() {
        // Runs before _containerLayout and _actionBar are used below.
        super.initLayout();
        getLayoutInflater().inflate(R.layout.activity_setting, _containerLayout, true);

        _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        _actionBar.setTitle(BACK_WINDOW);

        // Get the ViewPager and TabLayout and set them
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_doctor_profile);
        viewPager.setAdapter(new SettingAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
