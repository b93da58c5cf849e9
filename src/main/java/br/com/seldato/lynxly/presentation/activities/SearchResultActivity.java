/*
 * Hosts a tabbed pager of search results for the query delivered by the search intent, and lets
 * the user submit new queries from the toolbar's search view. onCreate builds the
 * SearchResultAdapter first, because initLayout attaches it to the pager; handleIntent then passes
 * the intent's query to it. Submitting a new query writes the adapter's static filter and clears
 * and reloads its lists, while fragments asking for an update get the original intent query again.
 * While resumed, the activity listens on the event bus and opens ViewerActivity when a
 * currentChanged event arrives.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BroadcastEvent;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.SearchResultAdapter;
import br.com.seldato.lynxly.presentation.fragments.BaseListFragment;

import com.squareup.otto.Subscribe;

public class SearchResultActivity extends BaseActivity
                                  implements BaseListFragment.OnUpdateRequestListener,
                                             SearchView.OnQueryTextListener {

    public static final String SELECTED_TAB = "selectedTab";
    public static final String SEARCH_QUERY = "searchQuery";
    private static final String TAG = "Search result";

    private ActionBar _actionBar;
    private String _query;
    private TabLayout _tabs;
    public ViewPager _pages;
    public SearchResultAdapter _searchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        _searchAdapter = new SearchResultAdapter(getSupportFragmentManager());
        initLayout();
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // Ties the search view to this activity's searchable configuration and reports submits to
        // onQueryTextSubmit. The null check skips all of this when the menu item has no action
        // view.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause limit bus events to the time the
        // activity is in the foreground.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void initLayout() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _actionBar = getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setTitle("");

        _tabs = (TabLayout) findViewById(R.id.tab_search_result);

        _pages = (ViewPager) findViewById(R.id.pages_search_result);
        _pages.setAdapter(_searchAdapter);
        // Every tab is created at once, so a new submit (setUpdateLists) finds all three lists.
        _pages.setOffscreenPageLimit(2);

        _tabs.setupWithViewPager(_pages);

        // Only tab index 2 from the extra is applied. Any other value, including the default 0,
        // leaves the pager on its first page; for example, SELECTED_TAB 1 still shows page 0.
        if (getIntent().getIntExtra(SELECTED_TAB, 0) == 2) {
            _pages.setCurrentItem(getIntent().getIntExtra(SELECTED_TAB, 0));
        }

    }

    @Override
    public void onUpdateRequest(BaseListFragment fragment) {
        // _query is set only from the intent, so this reapplies the launch query, not a query
        // submitted later.
        _searchAdapter.setSearchQuery(_query);
    }

    /**
     * Evento de comunicacao do broadcast
     *
     * @param evt
     */
    @Subscribe
    public void onBroadcastEvent(BroadcastEvent evt) {
        switch (evt.type) {
            case "currentChanged":
                // Starting the viewer is posted to _handler rather than done directly inside the
                // subscriber.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SearchResultActivity.this, ViewerActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void handleIntent(Intent intent) {

        _query = intent.getStringExtra(SearchManager.QUERY);
        _searchAdapter.setSearchQuery(_query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty submits are ignored. Returning false leaves the SearchView's default submit
        // handling in place.
        if (!query.equals("")) {
            SearchResultAdapter.filter = query;
            _searchAdapter.clearListSearch();
            _searchAdapter.setUpdateLists();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone triggers no search; only a submit does.
        return false;
    }
}
