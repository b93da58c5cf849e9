/*
 * Exercises the profile screen against a local API server: the own profile opened from the drawer,
 * another person's profile opened from a followers row or a ranking row, and the four tabs
 * (library, conquests, followers, following). Following from the button or a row's paw, the edit
 * dialog, blocking and the library's paging, pull-to-refresh and sharing are covered, including
 * failures. Because the tabs keep their page counters in static fields, setUp and tearDown reset
 * them so one test's paging cannot move another test's first page. The helpers chain: ownProfile
 * opens the screen through the drawer, fromFollowerRow opens a follower from its tab, and tab and
 * waitShown poll while running the main looper's clock, because the rows show after a delay.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.ProfilePersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.EditUserInfoDialog;
import br.com.seldato.lynxly.presentation.fragments.FollowersFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowingFragment;
import br.com.seldato.lynxly.presentation.fragments.LibraryUserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private LynxApiServer api;

    /**
     * Starts the server first and then resets the page counters, so the test begins on page 1.
     */
    @Before
    public void setUp() {
        api = TestSupport.startApi();
        firstPages();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
        firstPages();
    }

    /** The tabs' page counters are static, so they outlive a test. */
    private static void firstPages() {
        // The counters start at 1, which is the first page each tab asks for.
        LibraryUserFragment.pageStream = 1;
        FollowersFragment.pagePerson = 1;
        FollowingFragment.pagePerson = 1;
    }

    @Test
    public void theOwnProfileFromTheDrawerShowsTheHeaderAndTheFourTabs() throws Exception {
        anaFollowedByBob();
        // Ids come from sign-up order, so "1" is the first person, who is signed in again by now.
        service().updateUserProfile("1", null, null, null, "carpe diem").execute();
        // The broadcast belongs to the signed-in person, and startStreaming turns it live.
        BroadcastModel live = service().createBrodcast("Ana live", "", 1, "0", "", "1,").execute().body();
        service().startStreaming(live.getIdString()).execute();

        ProfileActivity profile = ownProfile();

        assertEquals("@ana", text(profile, R.id.txt_username));
        assertEquals("Ana", text(profile, R.id.txt_user_full_name));
        assertEquals("\"carpe diem\"", text(profile, R.id.txt_user_quote));
        // Level and ranking position are read for a profile whose score is still under the 100
        // shown beside it.
        assertEquals("1", text(profile, R.id.txt_level));
        assertEquals("1", text(profile, R.id.txt_ranking_position));
        // 10 for the broadcast, 20 for its badge, 5 for the follower
        assertEquals("35 / 100", text(profile, R.id.txt_user_score));
        assertEquals("1", text(profile, R.id.txt_followers_count));
        assertEquals("0", text(profile, R.id.txt_following_count));
        TabLayout tabs = profile.findViewById(R.id.tab_user_info);
        assertEquals(4, tabs.getTabCount());
        assertEquals(profile.getString(R.string.library), tabs.getTabAt(0).getText());
        assertEquals(profile.getString(R.string.conquest), tabs.getTabAt(1).getText());
        assertEquals(profile.getString(R.string.nav_followers), tabs.getTabAt(2).getText());
        assertEquals(profile.getString(R.string.nav_following), tabs.getTabAt(3).getText());
        // Tab 1 lists conquests, and four items are expected after this setup.
        assertEquals(4, tab(profile, 1).getAdapter().getItemCount());
        assertEquals("Bob", text(tab(profile, 2).getChildAt(0), R.id.txt_user_full_name));

        // Tapping the cover of the first library row opens the viewer and records that broadcast
        // as the current one.
        tab(profile, 0).getChildAt(0).findViewById(R.id.img_broadcast_cover).performClick();
        assertEquals(ViewerActivity.class.getName(), TestSupport.nextStarted(profile).getComponent().getClassName());
        assertEquals(live.id, ApplicationModel.getInstance().getCurrentBroadcast().id);
    }

    @Test
    public void anothersProfileOpensFromAFollowerRowWithTheFollowButtonAndTheBlockMenu() throws Exception {
        anaFollowedByBob();

        // Bob is the second sign-up, hence id 2 in the intent extra.
        ProfileActivity bob = bobsProfile();

        assertEquals("2", bob.getIntent().getStringExtra("person_id"));
        assertEquals("@bob", text(bob, R.id.txt_username));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(bob.getString(R.string.follow), text(bob, R.id.btn_follow));
        // The edit action only appears on the own profile; on someone else's profile the block
        // action takes its place.
        assertNull(bob.toolbar.getMenu().findItem(R.id.action_edit));
        assertNotNull(bob.toolbar.getMenu().findItem(R.id.action_blocke));
    }

    @Test
    public void theLibraryTabLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        // 26 videos are one more than the first page's 25, so one video is left for page 2.
        for (int i = 1; i <= 26; i++) {
            service().createBrodcast("Video " + i, "", 1, "0", "", "1,").execute();
        }
        ProfileActivity profile = ownProfile();
        RecyclerView library = tab(profile, 0);
        // Page 1 holds the 25 newest videos, from Video 26 down to Video 2.
        assertEquals(25, library.getAdapter().getItemCount());

        // scrolled down a bit at a time, as by a finger, until the next page is asked for
        waitShown(() -> {
            // Scrolls only while still on page 1, so the list stops moving once the next page has
            // been asked for.
            if (LibraryUserFragment.pageStream == 1) library.scrollBy(0, 100);
            // Done once the counter reads 2, the list has 26 entries and the entry at index 25 is
            // filled in, not null.
            return LibraryUserFragment.pageStream == 2 && profile.getListProfileBrodcastModels().size() == 26
                    && profile.getListProfileBrodcastModels().get(25) != null;
        });

        assertEquals("Video 1", profile.getListProfileBrodcastModels().get(25).name);
        assertEquals(26, library.getAdapter().getItemCount());
    }

    @Test
    public void theFollowButtonFollowsAndUnfollows() throws Exception {
        anaFollowedByBob();
        ProfileActivity bob = bobsProfile();
        Button follow = bob.findViewById(R.id.btn_follow);

        follow.performClick();
        // The button is disabled while the request runs, so its being enabled again marks the end
        // of the request.
        waitUntil(follow::isEnabled);

        // The person is read back in the signed-in person's session, so isFollowing describes the
        // signed-in person's view.
        Person shown = service().requestById("2").execute().body();
        assertTrue(shown.isFollowing);
        assertEquals(1, shown.followersCount);
        assertEquals("Seguindo", follow.getText().toString());
        // The signed-in person held in the app updates its following count along with the server.
        assertEquals(1, Application.getInstance().getLoggedUser().getPerson().followingCount);

        follow.performClick();
        waitUntil(follow::isEnabled);

        assertEquals(0, service().requestById("2").execute().body().followersCount);
        assertEquals(bob.getString(R.string.follow), follow.getText().toString());
    }

    @Test
    public void thePawOfAFollowerRowFollowsBackAndTheFollowingCountFollows() throws Exception {
        anaFollowedByBob();
        ProfileActivity profile = ownProfile();
        View row = tab(profile, 2).getChildAt(0);

        row.findViewById(R.id.following_indicator).performClick();
        waitUntil(() -> row.findViewById(R.id.following_indicator).isEnabled());

        assertTrue(service().requestById("2").execute().body().isFollowing);
        assertEquals("1", text(profile, R.id.txt_following_count));
        assertEquals("Bob", text(tab(profile, 3).getChildAt(0), R.id.txt_user_full_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editingTheProfileSavesNameQuoteAndAvatarAndTheHeaderShowsThem() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        ProfileActivity profile = ownProfile();

        // Triggers the toolbar's edit item as a tap on it would.
        profile.toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        View dialog = editor(profile);
        ((TextView) dialog.findViewById(R.id.input_full_name)).setText("Ana Maria");
        ((TextView) dialog.findViewById(R.id.input_quote)).setText("hello");
        dialog.findViewById(R.id.btn_edit_avatar).performClick();
        // The avatar comes from TestSupport's pick-and-crop step, which runs while the dialog
        // stays open.
        TestSupport.pickAndCropImage(profile);
        dialog.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> dialog.findViewById(R.id.txt_success_message).getVisibility() == View.VISIBLE);

        Person saved = service().requestById("1").execute().body();
        assertEquals("Ana Maria", saved.name);
        assertEquals("hello", saved.quote);
        // The stored avatar file name contains the owner's id, 1 here.
        assertTrue(saved.avatarUrl.contains("/files/avatar-1-"));
        assertEquals("Ana Maria", text(profile, R.id.txt_user_full_name));
        assertEquals("\"hello\"", text(profile, R.id.txt_user_quote));
    }

    @Test
    public void theAvatarOpensTheEditorOnTheOwnProfileOnly() throws Exception {
        anaFollowedByBob();
        ProfileActivity own = ownProfile();

        // Tapping the avatar on the own profile opens the editor, filled with the current name.
        own.findViewById(R.id.img_user_avatar).performClick();
        assertEquals("Ana", text(editor(own), R.id.input_full_name));
        ((EditUserInfoDialog) own.getSupportFragmentManager().findFragmentByTag("EditInfoDialog")).dismiss();

        // The editor was dismissed first, so the next check sees only what Bob's profile opens.
        ProfileActivity bob = fromFollowerRow(own);
        bob.findViewById(R.id.img_user_avatar).performClick();
        waitUntil(() -> true);
        // Nothing is registered under the editor's tag, so tapping the avatar on another person's
        // profile opened no editor.
        assertNull(bob.getSupportFragmentManager().findFragmentByTag("EditInfoDialog"));
    }

    @Test
    public void aFailedSaveReportsTheConnectionErrorAndKeepsTheHeader() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        ProfileActivity profile = ownProfile();
        profile.toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        View dialog = editor(profile);
        ((TextView) dialog.findViewById(R.id.input_full_name)).setText("Ana Maria");

        // With the server stopped, the save request fails.
        TestSupport.stopApi(api);
        dialog.findViewById(R.id.btn_save).performClick();
        // The save button shows again once the failed request has been handled.
        waitUntil(() -> dialog.findViewById(R.id.btn_save).getVisibility() == View.VISIBLE);

        assertEquals(profile.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_success_message).getVisibility());
        // The header keeps the name from before the edit, because the new name was never saved.
        assertEquals("Ana", text(profile, R.id.txt_user_full_name));
    }

    @Test
    public void blockingFromTheMenuAsksThenTheServerListsThePersonAsBlocked() throws Exception {
        anaFollowedByBob();
        ProfileActivity bob = bobsProfile();

        // Blocking first asks for confirmation; the message names the person as @username.
        bob.toolbar.getMenu().performIdentifierAction(R.id.action_blocke, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView(), android.R.id.message).contains("@bob"));
        // Confirming sends the block request, and its answer is shown as a toast.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The user was blocked.", ShadowToast.getTextOfLatestToast());
        // The blocked list of person 1 (the signed-in person) now starts with person 2.
        assertEquals(2, service().getListblocked("1").execute().body().get(0).id);
    }

    @Test
    public void blockingSomeoneAlreadyBlockedOnlySaysSo() throws Exception {
        // Here Bob signs up first and so gets id 1, and his broadcast is started live.
        TestSupport.signUp("Bob", "bob", "secret2");
        service().startStreaming(service().createBrodcast("Bob live", "", 1, "0", "", "1,").execute().body().getIdString()).execute();
        TestSupport.signUp("Ana", "ana", "secret1");
        // Signed in as Ana, this blocks id 1, which is Bob, before his profile is opened.
        service().blockeUser("1").execute();
        RankingActivity ranking = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_ranking));
        // The ranking list lives in the fragment held by the ranking adapter.
        RecyclerView rows = ranking.rankingAdapter.fragment.getView().findViewById(R.id.recycler_view);
        waitShown(() -> rows.getChildCount() > 0);
        // The first ranking row opens a profile that is checked below as already blocked.
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        ProfileActivity bob = TestSupport.launch(TestSupport.nextStarted(ranking));
        waitUntil(() -> bob.profilePersonAdapter != null);

        bob.toolbar.getMenu().performIdentifierAction(R.id.action_blocke, 0);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // For someone already blocked, the dialog only gives notice instead of asking.
        assertEquals(bob.getString(R.string.user_alredy_blocked), text(notice.getWindow().getDecorView(), android.R.id.message));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);

        // The dialog's positive button reads OK, and no toast follows, because no block request is
        // sent.
        assertEquals(bob.getString(R.string.ok), notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    private static ApiServices service() {
        return Application.getInstance().getService();
    }

    /** Ana (id 1) and Bob (id 2), who follows her; the app holds Ana's session. */
    private static void anaFollowedByBob() throws Exception {
        // signUp leaves the newest user signed in, so the follow below is made by Bob.
        TestSupport.signUp("Ana", "ana", "secret1");
        TestSupport.signUp("Bob", "bob", "secret2");
        // Bob follows id 1, Ana.
        service().follow("1").execute();
        // Signs Ana in again, so the screens open with her session.
        service().loginLynx("ana", "secret1").execute();
    }

    /** The own profile, opened from the home screen's drawer, once it shows the person. */
    static ProfileActivity ownProfile() throws Exception {
        ProfileActivity profile = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_profile));
        // The pager's adapter is set once the person has loaded, which makes it the readiness
        // signal.
        waitUntil(() -> profile.profilePersonAdapter != null);
        return profile;
    }

    /** Bob's profile, opened from his row in the followers tab of Ana's profile. */
    private static ProfileActivity bobsProfile() throws Exception {
        return fromFollowerRow(ownProfile());
    }

    /** The profile of the first follower, opened from the row in the followers tab. */
    private static ProfileActivity fromFollowerRow(ProfileActivity own) throws Exception {
        // Row 0 of the followers tab is the first follower; tapping its card opens that person's
        // profile.
        tab(own, 2).getChildAt(0).findViewById(R.id.card_view).performClick();
        ProfileActivity bob = TestSupport.launch(TestSupport.nextStarted(own));
        waitUntil(() -> bob.profilePersonAdapter != null);
        return bob;
    }

    /** Selects a tab of the profile; answers its list once it shows rows. */
    static RecyclerView tab(ProfileActivity profile, int index) throws Exception {
        ((TabLayout) profile.findViewById(R.id.tab_user_info)).getTabAt(index).select();
        // Waits for the fragment's view, because the pager creates it after the tab is selected.
        waitShown(() -> profile.profilePersonAdapter._fragments[index].getView() != null);
        RecyclerView list = profile.profilePersonAdapter._fragments[index].getView().findViewById(R.id.recycler_view);
        // Waits again for rows, which appear only after the list's data has loaded.
        waitShown(() -> list.getChildCount() > 0);
        return list;
    }

    /** The layout of the profile editor once it shows. */
    private static View editor(ProfileActivity profile) throws Exception {
        // The editor is a dialog fragment registered under this tag; the test waits until it has
        // been added.
        waitUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("EditInfoDialog") != null);
        return ((EditUserInfoDialog) profile.getSupportFragmentManager().findFragmentByTag("EditInfoDialog"))
                .getDialog().findViewById(R.id.top_container).getRootView();
    }

    /** waitUntil, letting the main looper's clock run on: the lists show their rows after a delay. */
    static void waitShown(Callable<Boolean> condition) throws Exception {
        // Each poll advances the main looper's clock by 100 ms before checking, so delayed posts
        // can run.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ follows that fail, paging, a rebuilt pager

    @Test
    public void aFollowTheServerRefusesIsUndoneOnTheButtonAndTheCounts() throws Exception {
        anaFollowedByBob();
        ProfileActivity own = ownProfile();
        View paw = tab(own, 2).getChildAt(0).findViewById(R.id.following_indicator);
        ProfileActivity bob = fromFollowerRow(own);
        Button follow = bob.findViewById(R.id.btn_follow);
        // Ends the session on the server, so the follow requests below are refused.
        service().logout().execute();

        follow.performClick();
        waitUntil(follow::isEnabled);
        assertEquals(bob.getString(R.string.follow), follow.getText().toString());
        // The refused follow leaves the button label and the app's following count as they were.
        assertEquals(0, Application.getInstance().getLoggedUser().getPerson().followingCount);

        // The paw belongs to the own profile's followers row that was read before Bob's profile
        // opened.
        paw.performClick();
        waitUntil(paw::isEnabled);
        assertEquals("0", text(own, R.id.txt_following_count));
        assertEquals(0, Application.getInstance().getLoggedUser().getPerson().followingCount);
    }

    @Test
    public void aProfileThatFailsToLoadDoesNotShowThePreviousOne() throws Exception {
        anaFollowedByBob();
        ProfileActivity own = ownProfile();

        // No person has id 99, so the load fails.
        ProfileActivity missing = TestSupport.launch(new Intent(own, ProfileActivity.class).putExtra("person_id", "99"));
        waitUntil(() -> missing.findViewById(R.id.progress_profile).getVisibility() == View.GONE);

        assertEquals(own.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The header must not fall back to the profile that was open before.
        assertTrue(!"@ana".equals(text(missing, R.id.txt_username)));
    }

    @Test
    public void aProfileOpenedAfterPagingAnotherStartsAtItsFirstPages() throws Exception {
        anaFollowedByBob();
        // As Bob again, after anaFollowedByBob, this follow makes Bob appear in Ana's following
        // tab too.
        service().follow("2").execute();
        // as left by paging the tabs of a profile opened earlier
        FollowersFragment.pagePerson = 2;
        // With the counters left at 2, a new profile that did not reset them would ask for page 2
        // and show no Bob.
        FollowingFragment.pagePerson = 2;

        ProfileActivity profile = ownProfile();

        assertEquals("Bob", text(tab(profile, 2).getChildAt(0), R.id.txt_user_full_name));
        assertEquals("Bob", text(tab(profile, 3).getChildAt(0), R.id.txt_user_full_name));
    }

    @Test
    public void afterAnEditAFollowerRowsPawStillFollows() throws Exception {
        anaFollowedByBob();
        ProfileActivity profile = ownProfile();
        // Builds the followers tab before the edit, so the same tab is used again afterwards.
        tab(profile, 2);
        profile.toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        View dialog = editor(profile);
        ((TextView) dialog.findViewById(R.id.input_full_name)).setText("Ana Maria");
        dialog.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> dialog.findViewById(R.id.txt_success_message).getVisibility() == View.VISIBLE);
        // Reads the row again after the save, because the edit refreshes the screen.
        View paw = tab(profile, 2).getChildAt(0).findViewById(R.id.following_indicator);

        paw.performClick();
        waitUntil(paw::isEnabled);

        assertTrue(service().requestById("2").execute().body().isFollowing);
        assertEquals("1", text(profile, R.id.txt_following_count));
    }

    @Test
    public void aProfileTurnedOnItsFollowingTabIsUpdatedWhenLeft() throws Exception {
        anaFollowedByBob();
        ProfileActivity bob = fromFollowerRow(ownProfile());
        tab(bob, 3);

        // Recreating stands in for a configuration change; the new instance is read from
        // ApplicationModel after idling.
        bob.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ProfileActivity turned = (ProfileActivity) ApplicationModel.getInstance().getCurrentActivity();
        waitUntil(() -> turned.profilePersonAdapter != null);
        ProfilePersonAdapter tabs = turned.profilePersonAdapter;
        // Waits until the rebuilt library tab has its adapter.
        waitShown(() -> ((LibraryUserFragment) tabs._fragments[0]).broadcastAdapter != null);

        turned.onBackPressed();
        // Leaving the screen must replace the pager's adapter captured above.
        waitUntil(() -> turned.profilePersonAdapter != tabs);
    }

    // ------------------------------------------------------------------ library tab: load-more, refresh, share

    @Test
    public void theLibraryTabAsksForTheNextPageFiveRowsBeforeItsEndAndDrawsIt() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        for (int i = 1; i <= 26; i++) {
            service().createBrodcast("Video " + i, "", 1, "0", "", "1,").execute();
        }
        // 26 videos again: 25 on page 1 and Video 1 on page 2.
        RecyclerView library = tab(ownProfile(), 0);

        waitShown(() -> {
            // Scrolls only while 25 rows are loaded and stops once more have arrived.
            if (library.getAdapter().getItemCount() == 25) library.scrollBy(0, 100);
            return library.getAdapter().getItemCount() > 25;
        });
        // The next page arrived while the last visible row was still at index 21 or earlier,
        // before the end of the list came into view.
        assertTrue(((LinearLayoutManager) library.getLayoutManager()).findLastVisibleItemPosition() <= 21);
        waitShown(() -> {
            library.scrollBy(0, 100);
            // Index 25 is the one row on page 2; the loop scrolls until it has been bound and
            // shows Video 1.
            RecyclerView.ViewHolder row = library.findViewHolderForAdapterPosition(25);
            return row != null && "Video 1".equals(text(row.itemView, R.id.txt_title));
        });
    }

    @Test
    public void pullingTheLibraryTabDownShowsANewVideo() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        service().createBrodcast("Old", "", 1, "0", "", "1,").execute();
        ProfileActivity profile = ownProfile();
        RecyclerView library = tab(profile, 0);
        // Created after the tab loaded, so only a refresh can show it.
        service().createBrodcast("New", "", 1, "0", "", "1,").execute();

        pullDown(profile);
        // The newer video is at the top, because the list runs from newest to oldest.
        waitShown(() -> library.getAdapter().getItemCount() == 2 && library.getChildCount() > 0
                && "New".equals(text(library.getChildAt(0), R.id.txt_title)));
    }

    @Test
    public void aRowOfAnothersLibrarySharesTheVideosLink() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        TestSupport.signUp("Bob", "bob", "secret2");
        BroadcastModel video = service().createBrodcast("Bob video", "", 1, "0", "", "1,").execute().body();
        service().startStreaming(video.getIdString()).execute();
        service().endStreaming(video.getIdString()).execute();
        service().follow("1").execute();
        service().loginLynx("ana", "secret1").execute();
        ProfileActivity bob = bobsProfile();

        // The options button on a row of someone else's library starts a share chooser.
        tab(bob, 0).getChildAt(0).findViewById(R.id.btn_open_options).performClick();
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = TestSupport.nextStarted(bob).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the web path, the broadcast path and the video's id, joined in
        // that order.
        assertTrue(text, text.contains(bob.getString(R.string.web_path) + bob.getString(R.string.web_path_broadcast) + video.id));
    }

    /** Pulls the library tab down as a finger does: the spinner turns and the tab refreshes. */
    private static void pullDown(ProfileActivity profile) {
        // Fragment 0 of the pager is the library tab.
        LibraryUserFragment library = (LibraryUserFragment) profile.profilePersonAdapter._fragments[0];
        ((SwipeRefreshLayout) library.getView().findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        // Calls the refresh listener directly, after setting the spinner as a pull gesture would.
        library.onRefresh();
    }
}
