/*
 * Robolectric tests that drive the ranking screen against a local API server, which is started
 * before each test and stopped after it. Each test seeds accounts through the app's own service
 * (sign-ups, a live broadcast, a follow), opens the ranking from the home screen's drawer and then
 * reads the tab pages and the session user's score and positions. The helpers select a tab and
 * wait until its fragment, found by the pager adapter's tag, shows rows before anything reads
 * them. The tests that tap a row check the intent it starts, or the follow state the server
 * reports afterwards.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static br.com.seldato.lynxly.presentation.activities.ProfileActivityTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

    /**
     * Assigned in setUp and stopped in tearDown, so every test talks to the server instance it
     * started.
     */
    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    @Test
    public void theRankingShowsATabPerTypeWithItsPeopleAndYourPositions() throws Exception {
        // Seeding happens before the screen opens, so the screen's first load already sees Bob's
        // 30 points and Ana's 5.
        bobLiveAndAnaFollowedByCid();

        RankingActivity ranking = ranking();

        TabLayout tabs = ranking.findViewById(R.id.tab_user_info);
        // Tab order matters: rows(ranking, 0) reads the monthly page and rows(ranking, 1) the
        // weekly one.
        assertEquals(2, tabs.getTabCount());
        assertEquals(ranking.getString(R.string.monthly), tabs.getTabAt(0).getText());
        assertEquals(ranking.getString(R.string.weekly), tabs.getTabAt(1).getText());
        // Both periods are expected to rank the same way: Bob with 30 points first, then Ana with
        // position 2 on her row.
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView rows = rows(ranking, tab);
            assertEquals("Bob Ana", names(rows));
            assertEquals("30", text(rows.getChildAt(0), R.id.txt_user_score));
            assertEquals("2", text(rows.getChildAt(1), R.id.txt_position_ranking));
        }
        // The header describes the session user, Ana: 5 points from Cid's follow, second behind
        // Bob in both periods.
        assertEquals("5", text(ranking.findViewById(R.id.txt_user_score)));
        assertEquals("2", text(ranking.findViewById(R.id.txt_user_weekly_position)));
        assertEquals("2", text(ranking.findViewById(R.id.txt_user_monthly_position)));
    }

    @Test
    public void withoutPointsYourPositionsAreHidden() throws Exception {
        // Ana is the only account and has no points, so the position views must be GONE rather
        // than show an empty position.
        TestSupport.signUp("Ana", "ana", "secret1");

        RankingActivity ranking = ranking();

        assertEquals(View.GONE, ranking.findViewById(R.id.view_weekly_position).getVisibility());
        assertEquals(View.GONE, ranking.findViewById(R.id.view_monthly_position).getVisibility());
    }

    @Test
    public void aRankingRowOpensThatPersonsProfile() throws Exception {
        bobLiveAndAnaFollowedByCid();
        RankingActivity ranking = ranking();

        // Child 0 is Bob, the top scorer; the click only records an intent, which the test
        // launches itself.
        rows(ranking, 0).getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent next = TestSupport.nextStarted(ranking);
        ProfileActivity bob = TestSupport.launch(next);
        // The profile adapter being set is the sign that the profile has loaded; reading the
        // username before that would find no text.
        waitUntil(() -> bob.profilePersonAdapter != null);

        assertEquals("1", next.getStringExtra("person_id"));
        assertEquals("@bob", text(bob.findViewById(R.id.txt_username)));
    }

    @Test
    public void thePawOfARankingRowFollowsThatPerson() throws Exception {
        bobLiveAndAnaFollowedByCid();
        RankingActivity ranking = ranking();
        View paw = rows(ranking, 0).getChildAt(0).findViewById(R.id.following_indicator);

        paw.performClick();
        // The paw becoming enabled again is taken as the end of the follow request.
        waitUntil(paw::isEnabled);

        // Asks the server, under Ana's session, whether she now follows id 1.
        assertTrue(service().requestById("1").execute().body().isFollowing);
    }

    // ------------------------------------------------------------------ helpers

    private static ApiServices service() {
        // Every seeding call goes through this service, so whichever account signed up or logged
        // in last owns the calls that follow.
        return Application.getInstance().getService();
    }

    /** Bob (id 1) goes live (30 points with his first badge); Ana (id 2) is followed by Cid (5); the app holds Ana's session. */
    private static void bobLiveAndAnaFollowedByCid() throws Exception {
        TestSupport.signUp("Bob", "bob", "secret1");
        // The broadcast must be created first, because startStreaming needs the id string from the
        // creation response.
        service().startStreaming(service().createBrodcast("Bob live", "", 1, "0", "", "1,").execute().body().getIdString()).execute();
        TestSupport.signUp("Ana", "ana", "secret1");
        // Cid signs up last, so the follow of "2" below is made by Cid and Ana becomes the
        // followed one.
        TestSupport.signUp("Cid", "cid", "secret1");
        service().follow("2").execute();
        // Switches the session back to Ana, so the screen shows her own score and positions.
        service().loginLynx("ana", "secret1").execute();
    }

    private static RankingActivity ranking() throws Exception {
        // Opens the ranking the way a user does: the home screen, then its drawer item, then
        // launching the intent this starts.
        return TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_ranking));
    }

    /** The rows of a tab, once shown. */
    private static RecyclerView rows(RankingActivity ranking, int tab) throws Exception {
        ((TabLayout) ranking.findViewById(R.id.tab_user_info)).getTabAt(tab).select();
        // Selecting a tab is not enough: the pager must be on that page and its fragment attached
        // before its view can be read.
        waitShown(() -> ranking._pagerRanking.getCurrentItem() == tab
                && ranking.getSupportFragmentManager().findFragmentByTag(tag(ranking, tab)) != null);
        RecyclerView rows = ranking.getSupportFragmentManager().findFragmentByTag(tag(ranking, tab)).getView().findViewById(R.id.recycler_view);
        // Rows are laid out after the data arrives, so the wait ends only once at least one child
        // exists.
        waitShown(() -> rows.getChildCount() > 0);
        return rows;
    }

    /** The tag FragmentPagerAdapter gives a page's fragment. */
    private static String tag(RankingActivity ranking, int tab) {
        // For example, a pager with id 42 on tab 1 gives "android:switcher:42:1".
        return "android:switcher:" + ranking._pagerRanking.getId() + ":" + tab;
    }

    private static String names(RecyclerView rows) {
        List<String> names = new ArrayList<>();
        // Reads the full name of each laid-out row in display order, so Bob above Ana gives "Bob
        // Ana".
        for (int i = 0; i < rows.getChildCount(); i++) names.add(text(rows.getChildAt(i), R.id.txt_user_full_name));
        return String.join(" ", names);
    }

    private static String text(View view) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) view).getText().toString();
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    @Test
    public void aFollowTheServerRefusesLeavesThePawAsItWas() throws Exception {
        bobLiveAndAnaFollowedByCid();
        RankingActivity ranking = ranking();
        ImageView paw = rows(ranking, 0).getChildAt(0).findViewById(R.id.following_indicator);
        // The session ends after the row has loaded, so the paw tap below is refused by the
        // server.
        service().logout().execute();

        paw.performClick();
        waitUntil(paw::isEnabled);

        // The refused follow must leave the black paw drawable in place and show the connection
        // error toast.
        assertEquals(R.drawable.ic_paw_black, shadowOf(paw.getDrawable()).getCreatedFromResId());
        assertEquals(ranking.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
