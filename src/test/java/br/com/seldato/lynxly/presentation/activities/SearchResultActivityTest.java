/*
 * Robolectric tests for the search results screen, opened as a user opens it: a query submitted in
 * the home toolbar's SearchView starts an ACTION_SEARCH intent, which the test then launches.
 * setUp seeds three accounts on a local API server, two of them owning a broadcast tagged #music
 * or #games, and leaves Ana logged in. The screen's three pager tabs (users, broadcasts, hashtags)
 * are read through the activity's two lists and the hashtag fragment's static list. The tests
 * cover filling the tabs, reloading them on a new submit, loading the next page at the end of a
 * list, and the follow button. A SearchManager shadow resolves each screen's searchable
 * configuration from the manifest.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.fragments.HashtagSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchResultActivityTest.SearchService.class)
public class SearchResultActivityTest {

    private LynxApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        // Each broadcast is created right after its owner signs up, so it belongs to that account.
        TestSupport.signUp("Music Lover", "musiclover", "secret1");
        Application.getInstance().getService().createBrodcast("Live #music", "", 0, "0", "", "").execute();
        TestSupport.signUp("Gamer Joe", "gamer", "secret1");
        Application.getInstance().getService().createBrodcast("Chess #games", "", 0, "0", "", "").execute();
        // Ana signs up last and owns nothing, so the session the tests start with matches none of
        // the seeded queries.
        TestSupport.signUp("Ana", "ana", "secret1");
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    @Test
    public void theToolbarSearchShowsUsersBroadcastsAndHashtags() throws Exception {
        HomeActivity home = TestSupport.home();
        submit(home, "music");
        // The home screen only records the intent it started; the test launches it itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("music", intent.getStringExtra(SearchManager.QUERY));
        SearchResultActivity search = TestSupport.launch(intent);

        waitUntil(() -> "[Music Lover]".equals(users(search)) && "[Live #music]".equals(broadcasts(search)));
        // Index 2 is the hashtags tab; "#music 1" means the tag's name followed by its size, here
        // one broadcast.
        search._pages.setCurrentItem(2);
        waitUntil(() -> "[#music 1]".equals(hashtags()));
    }

    @Test
    public void aNewSubmitReloadsEveryTab() throws Exception {
        // Runs the music-then-gam check on a freshly opened screen; the last test runs the same
        // check on a recreated one.
        showsMusicThenGamesOnSubmit(searchFor("music"));
    }

    @Test
    public void aHashtagRowShowsItsBroadcasts() throws Exception {
        // "e" matches the titles of both seeded broadcasts, so tapping a hashtag below has a list
        // of two to narrow to one.
        SearchResultActivity search = searchFor("e");
        search._pages.setCurrentItem(2);
        waitUntil(() -> broadcasts(search).equals("[Chess #games, Live #music]") && hashtags().startsWith("[#games 1, "));
        // The hashtags tab's fragment comes from the pager adapter, at index 2.
        RecyclerView rows = search._searchAdapter.getItem(2).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);

        // The first hashtag row is #games; tapping it moves the pager to the broadcasts tab (index
        // 1) and keeps only that tag's broadcast.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relative_layout_hashtag).performClick();
        assertEquals(1, search._pages.getCurrentItem());
        waitUntil(() -> broadcasts(search).equals("[Chess #games]"));
    }

    @Test
    public void theUsersTabLoadsTheNextPageAtItsEnd() throws Exception {
        // Eleven matching fans: one more than a first page of 10. The login is needed because Fan
        // 11 signed up last.
        for (int i = 1; i <= 11; i++) TestSupport.signUp("Fan " + i, "fan" + i, "secret1");
        Application.getInstance().getService().loginLynx("ana", "secret1").execute();
        SearchResultActivity search = searchFor("fan");
        // Only Fan 1 to Fan 10 arrive at first, so Fan 11 proves that a second page was loaded.
        waitUntil(() -> users(search).startsWith("[Fan 1, ") && users(search).endsWith(", Fan 10]"));
        RecyclerView rows = search._searchAdapter.getItem(0).getView().findViewById(R.id.recycler_view);

        waitUntil(() -> rows.getChildCount() > 0);
        // The large scroll reaches the end of the list, and idling the main looper lets the
        // end-of-list handling run.
        rows.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> users(search).endsWith(", Fan 10, Fan 11]"));
        // 11 = 10 from the first page + 1 from the second.
        assertEquals(11, rows.getAdapter().getItemCount());
    }

    @Test
    public void aNewSearchScreenStartsEveryTabAtItsFirstPage() throws Exception {
        // Each fan also gets a broadcast with its own tag, so each of the three tabs has 11
        // matches, one more than a page.
        for (int i = 1; i <= 11; i++) {
            TestSupport.signUp("Fan " + i, "fan" + i, "secret1");
            Application.getInstance().getService().createBrodcast("Fan show #fan" + i, "", 0, "0", "", "").execute();
        }
        Application.getInstance().getService().loginLynx("ana", "secret1").execute();
        SearchResultActivity first = searchFor("fan");
        // Loads the second page in every tab of the first screen, so that all three lists hold 11
        // before that screen closes.
        for (int tab = 0; tab < 3; tab++) {
            first._pages.setCurrentItem(tab);
            RecyclerView rows = first._searchAdapter.getItem(tab).getView().findViewById(R.id.recycler_view);
            waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 10 && rows.getChildCount() > 0);
            rows.scrollBy(0, 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitUntil(() -> rows.getAdapter().getItemCount() == 11);
        }
        // The first screen is closed before the second search, whose tabs must then start again at
        // 10 items each, the static hashtag list included.
        first.finish();

        SearchResultActivity again = searchFor("fan");
        waitUntil(() -> users(again).startsWith("[Fan 1, ") && again.getListSeguindoPersonModels().size() == 10
                && broadcasts(again).startsWith("[Fan show #fan11, ") && again.getListProfileBrodcastModels().size() == 10
                && HashtagSearchFragment.listHashtagModels.size() == 10);
    }

    @Test
    public void theHashtagsTabAsksForTheNextPageOnlyOnceThePreviousArrived() throws Exception {
        // 25 tags give pages of 10, 10 and 5, so a third page would exist if a second end-of-list
        // event fetched one.
        for (int i = 1; i <= 25; i++) {
            Application.getInstance().getService().createBrodcast("Tag #tag" + i, "", 0, "0", "", "").execute();
        }
        SearchResultActivity search = searchFor("tag");
        search._pages.setCurrentItem(2);
        RecyclerView rows = search._searchAdapter.getItem(2).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> HashtagSearchFragment.listHashtagModels.size() == 10 && rows.getChildCount() > 0);

        // The page requests wait until the user has scrolled at the end again.
        PausedExecutorService requests = new PausedExecutorService();
        // Queued AsyncTask work is held in this executor until runAll, so both scrolls to the end
        // below happen while the first page request is still pending.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        rows.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling up one pixel and back down reaches the end of the list a second time during
        // the same pending request.
        rows.scrollBy(0, -1);
        rows.scrollBy(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The default executor is restored before the held requests run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.runAll();
        waitUntil(() -> HashtagSearchFragment.listHashtagModels.size() >= 20);
        // The extra idle gives any second page request time to arrive before the size is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Exactly 20 means only one more page was fetched for both end events, and no slot of the
        // list may be null.
        assertEquals(20, HashtagSearchFragment.listHashtagModels.size());
        assertFalse(hashtags().contains("null"));
    }

    @Test
    public void aRecreatedSearchScreenReloadsItsTabsOnANewSubmit() throws Exception {
        HomeActivity home = TestSupport.home();
        submit(home, "music");
        // Built through a controller so that the same screen can be recreated below.
        ActivityController<SearchResultActivity> controller =
                Robolectric.buildActivity(SearchResultActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        waitUntil(() -> "[Music Lover]".equals(users(controller.get())) && "[#music 1]".equals(hashtags()));

        // recreate destroys the screen and builds a new one from its saved state; controller.get()
        // then returns the new instance.
        controller.recreate();
        showsMusicThenGamesOnSubmit(controller.get());
    }

    /**
     * Waits until every tab, the hashtags tab last, shows the "music" results, then submits "gam"
     * and waits until every tab shows those.
     */
    private static void showsMusicThenGamesOnSubmit(SearchResultActivity search) throws Exception {
        waitUntil(() -> "[Music Lover]".equals(users(search)) && "[Live #music]".equals(broadcasts(search))
                && "[#music 1]".equals(hashtags()));
        submit(search, "gam");
        waitUntil(() -> "[Gamer Joe]".equals(users(search)) && "[Chess #games]".equals(broadcasts(search))
                && "[#games 1]".equals(hashtags()));
    }

    @Test
    public void aRefusedFollowShowsThePersonUnfollowedAgain() throws Exception {
        // Ana's id is read while the session is still hers.
        long ana = Application.getInstance().getService().logged().execute().body().id;
        TestSupport.signUp("Bia", "bia", "secret1");
        // Bia, now the session user, blocks Ana, so Ana's later follow of Bia is refused.
        Application.getInstance().getService().blockeUser(String.valueOf(ana)).execute();
        Application.getInstance().getService().loginLynx("ana", "secret1").execute();
        SearchResultActivity search = searchFor("bia");
        View paw = paw(search);

        paw.performClick();
        waitUntil(paw::isEnabled);
        // After the refusal the person's model must be back to not following.
        assertFalse(search.getListSeguindoPersonModels().get(0).isFollowing);
    }

    @Test
    public void aFollowedPersonCanBeUnfollowedAtOnce() throws Exception {
        SearchResultActivity search = searchFor("gamer");
        View paw = paw(search);

        paw.performClick();
        // The second click waits for the first follow to finish and be recorded, so it acts as an
        // unfollow.
        waitUntil(() -> paw.isEnabled() && search.getListSeguindoPersonModels().get(0).isFollowing);
        paw.performClick();
        waitUntil(() -> paw.isEnabled() && !search.getListSeguindoPersonModels().get(0).isFollowing);
    }

    /** The follow button of the first person in the users tab. */
    private static View paw(SearchResultActivity search) throws Exception {
        // The query must match exactly one person.
        waitUntil(() -> search.getListSeguindoPersonModels().size() == 1);
        RecyclerView rows = search._searchAdapter.getItem(0).getView().findViewById(R.id.recycler_view);
        // A view holder exists only once the row has been laid out.
        waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        return rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.following_indicator);
    }

    /** Opens the results of a toolbar search made on the home screen. */
    private static SearchResultActivity searchFor(String query) throws Exception {
        HomeActivity home = TestSupport.home();
        submit(home, query);
        return TestSupport.launch(shadowOf(home).getNextStartedActivity());
    }

    /** Types a query in a screen's toolbar search and submits it. */
    private static void submit(BaseActivity screen, String query) throws Exception {
        // The toolbar menu can appear after the screen starts, so the wait covers both the toolbar
        // and its search item.
        waitUntil(() -> screen.findViewById(R.id.toolbar) != null
                && ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search) != null);
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view is expanded first; setQuery with true then both fills the field and
        // submits it.
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
    }

    private static String users(SearchResultActivity search) {
        List<String> names = new ArrayList<>();
        // A null entry is kept as "null" in the string, so comparisons and the "null" check can
        // see it.
        for (Person p : search.getListSeguindoPersonModels()) names.add(p == null ? null : p.name);
        return names.toString();
    }

    private static String broadcasts(SearchResultActivity search) {
        List<String> names = new ArrayList<>();
        for (BroadcastModel b : search.getListProfileBrodcastModels()) names.add(b == null ? null : b.name);
        return names.toString();
    }

    private static String hashtags() {
        List<String> names = new ArrayList<>();
        // A null static list reads as "[]".
        if (HashtagSearchFragment.listHashtagModels != null) {
            // Each entry reads as "#" + name + " " + size, for example "#music 1".
            for (HashtagModel h : HashtagSearchFragment.listHashtagModels) names.add(h == null ? null : "#" + h.name + " " + h.size);
        }
        return names.toString();
    }

    /**
     * The system search service, which Robolectric leaves out: resolves a screen's searchable
     * configuration from the manifest (its own android.app.searchable, else the application's
     * android.app.default_searchable activity) as the device does.
     */
    @Implements(SearchManager.class)
    public static class SearchService extends ShadowSearchManager {
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            // Any failure below becomes an AssertionError, so a missing configuration fails the
            // test instead of leaving search without one.
            try {
                Context context = RuntimeEnvironment.getApplication();
                PackageManager pm = context.getPackageManager();
                ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
                // A missing or zero android.app.searchable entry means the activity has no
                // searchable configuration of its own, so the application's default_searchable
                // activity is used.
                if (info.metaData == null || info.metaData.getInt("android.app.searchable") == 0) {
                    String name = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString("android.app.default_searchable");
                    // A name with a leading dot is relative to the package:
                    // ".SearchResultActivity" becomes the package name followed by
                    // ".SearchResultActivity".
                    name = name.startsWith(".") ? context.getPackageName() + name : name;
                    info = pm.getActivityInfo(new ComponentName(context.getPackageName(), name), PackageManager.GET_META_DATA);
                }
                // SearchableInfo's own static parser is not public, so it is found and called by
                // reflection, with a null receiver because it is static.
                Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
                parse.setAccessible(true);
                return (SearchableInfo) parse.invoke(null, context,
                        context.getResources().getXml(info.metaData.getInt("android.app.searchable")),
                        new ComponentName(info.packageName, info.name));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
