/*
 * Serves as the base for screens with a toolbar, a side drawer and a search action. onCreate sets
 * the shared layout, and initLayout then looks up the toolbar, drawer and navigation view in it,
 * so initLayout has to run after onCreate. The toolbar's home button opens the drawer. A drawer
 * selection closes the drawer and posts the navigation to _handler, which starts a new activity
 * unless the current one already is the target screen, and handles logout by clearing the user and
 * returning to LoginActivity.
 */
package br.com.seldato.lynxly.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;

public class NavigationActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {
    private static final String TAG = "NavigationActivity";

    protected ActionBar _actionBar;
    protected DrawerLayout _drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_navigation_layout);
    }

    @Override
    protected void onPause() {
        // The drawer is closed on pause so the screen does not reappear with it still open.
        if(_drawerLayout != null)
            _drawerLayout.closeDrawers();
        super.onPause();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        _actionBar = getSupportActionBar();
        // The up indicator is replaced by a menu icon; its android.R.id.home click opens the
        // drawer in onOptionsItemSelected.
        _actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setTitle("");

        _drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView)findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        _containerLayout = (ViewGroup)findViewById(R.id.container_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // Get item
        MenuItem item = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // The search item may have no action view; in that case search setup is skipped.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        if (searchView != null) {
            // The SearchView is configured with this activity's searchable configuration from the
            // SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);

            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                _drawerLayout.openDrawer(GravityCompat.START);
                // The keyboard is hidden so it does not cover the opened drawer.
                Application.hideSoftKeyBoard(_drawerLayout);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /*****************************
     * 	LISTENERS
     ****************************/
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer is closed first, and the navigation itself runs later on _handler; the item
        // id is copied to a final local so the runnable can read it.
        _drawerLayout.closeDrawers();

        final int itemId = item.getItemId();

        _handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;

                switch (itemId){
                    case R.id.item_nav_home:
                        // Picking home while already on HomeActivity refreshes it instead of
                        // stacking another copy.
                        if(! (NavigationActivity.this instanceof HomeActivity)){
                            intent = new Intent(NavigationActivity.this, HomeActivity.class);
                        }
                        else
                            ((HomeActivity)NavigationActivity.this).onRefresh();
                        break;
                    case R.id.item_nav_profile:
                    case R.id.item_nav_followers:
                    case R.id.item_nav_following:
                        // These three items all open the signed-in user's profile; followers and
                        // following also preselect a tab, while the plain profile item passes no
                        // tab.
                        if(! (NavigationActivity.this instanceof ProfileActivity)){
                            intent = new Intent(NavigationActivity.this, ProfileActivity.class);
                            intent.putExtra("person_id", ApplicationModel.getInstance().getUser().getIdString());
                            if(itemId == R.id.item_nav_followers)
                                intent.putExtra(ProfileActivity.SELECTED_TAB, ProfileActivity.FOLLOWERS_TAB);
                            else if(itemId == R.id.item_nav_following)
                                intent.putExtra(ProfileActivity.SELECTED_TAB, ProfileActivity.FOLLOWING_TAB);
                        }
                        else{
                            // On a ProfileActivity for another person, a new profile for the
                            // signed-in user is opened. On the user's own profile, nothing
                            // happens, even if a different tab was picked.
                            if(! ((ProfileActivity)NavigationActivity.this).getPersonId().equals(_appModel.getUser().getIdString())){
                                intent = new Intent(NavigationActivity.this, ProfileActivity.class);
                                intent.putExtra("person_id", ApplicationModel.getInstance().getUser().getIdString());
                                if(itemId == R.id.item_nav_followers)
                                    intent.putExtra(ProfileActivity.SELECTED_TAB, ProfileActivity.FOLLOWERS_TAB);
                                else if(itemId == R.id.item_nav_following)
                                    intent.putExtra(ProfileActivity.SELECTED_TAB, ProfileActivity.FOLLOWING_TAB);
                            }
                        }
                        break;
                    case R.id.item_nav_ranking:
                        if(! (NavigationActivity.this instanceof RankingActivity)){
                            intent = new Intent(NavigationActivity.this, RankingActivity.class);
                        }
                        break;
                    case R.id.item_nav_logout:

                        // The user is cleared before this activity finishes and LoginActivity
                        // starts, so the login screen begins its check with the cleared user.
                        ApplicationModel.getInstance().getUser().clear();

                        finish();
                        intent = new Intent(NavigationActivity.this, LoginActivity.class);

                        break;
                }

                if(intent != null)
                    startActivity(intent);
            }
        });

        // Returning false tells NavigationView not to show the item as selected.
        return false;
    }
}
