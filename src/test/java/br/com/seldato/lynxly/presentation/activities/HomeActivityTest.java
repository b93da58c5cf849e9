/*
 * Robolectric tests of the home screen, each against its own API server. Helpers create accounts
 * and broadcasts through the service under the current session. Other helpers start home through
 * TestSupport or an ActivityController and read the list from the BroadcastAdapter's items rather
 * than its views. They also capture the next activity home starts through its shadow, which
 * removes that intent from the queue. Tests cover 30-item paging on scroll, pull-to-refresh,
 * navigation from cards and highlights, the 15-second live poll, hashtag chips across restarts,
 * the one-time promo dialog, and launch intents from notifications or links routed through
 * LoginActivity.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.adapters.BroadcastAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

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
    public void broadcastListPagesOnScrollAndACoverOpensTheViewer() throws Exception {
        signUp("ana");
        // Creates 35 broadcasts in order. Newest comes first, so "Show 35" sits at index 0 and,
        // once the second page arrives, "Show 1" at index 34.
        for (int i = 1; i <= 35; i++) broadcast("Show " + i);
        HomeActivity home = TestSupport.home();
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        // The first load yields 30 items. Scrolling to position 29, the last of that page, fetches
        // the remaining 5.
        waitUntil(() -> names(list).size() == 30);
        assertEquals("Show 35", names(list).get(0));

        list.scrollToPosition(29);
        waitUntil(() -> names(list).size() == 35);
        assertEquals("Show 1", names(list).get(34));

        list.scrollToPosition(0);
        // Scrolls back to 0 so the first card has a view holder. Clicking its cover starts the
        // viewer and sets ApplicationModel's current broadcast.
        Intent viewer = click(home, card(list, 0, R.id.img_broadcast_cover));
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Show 35", ApplicationModel.getInstance().getCurrentBroadcast().name);
    }

    @Test
    public void pullToRefreshReplacesTheListWithTheFirstPage() throws Exception {
        signUp("ana");
        for (int i = 1; i <= 35; i++) broadcast("Show " + i);
        HomeActivity home = TestSupport.home();
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> names(list).size() == 30);
        list.scrollToPosition(29);
        waitUntil(() -> names(list).size() == 35);

        broadcast("Fresh");
        // Calls onRefresh directly in place of a swipe. With 36 broadcasts the first page holds
        // "Fresh" then Show 35 down to Show 7, which is 1 + 29 = 30 items, so index 29 is "Show
        // 7".
        home.onRefresh();
        waitUntil(() -> names(list).size() == 30 && names(list).get(0).equals("Fresh"));
        assertEquals("Show 7", names(list).get(29));
    }

    @Test
    public void aCardsNameOpensItsOwnersProfile() throws Exception {
        // The first account creates the broadcast under its own session before the second signs up
        // and becomes the viewer, so the card shows the owner's login after "@".
        long bia = signUp("bia");
        broadcast("Bia live");
        signUp("ana");
        HomeActivity home = TestSupport.home();
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> names(list).size() == 1);

        TextView name = card(list, 0, R.id.txt_name);
        assertEquals("@bia", name.getText().toString());
        Intent profile = click(home, name);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The owner's id reaches the profile as a string extra, not a long.
        assertEquals(String.valueOf(bia), profile.getStringExtra("person_id"));
    }

    @Test
    public void liveHighlightsArePolledEveryFifteenSeconds() throws Exception {
        signUp("ana");
        HomeActivity home = TestSupport.home();
        View create = home.findViewById(R.id.view_create_broadcast);
        ViewPager pager = home.findViewById(R.id.highlight_view);
        waitUntil(() -> create.getVisibility() == View.VISIBLE);
        // No broadcast is live at the start, so the highlight pager is empty and the create view
        // shows.
        assertEquals(0, pager.getAdapter().getCount());

        long id = broadcast("Live now");
        service().startStreaming(String.valueOf(id)).execute();
        // The paused main looper does not run delayed work on its own. Advancing its clock 15
        // seconds lets the scheduled poll fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil(() -> pager.getAdapter().getCount() == 1 && create.getVisibility() == View.GONE);
        // Waits for the page view separately, since the pager can report a count before it
        // inflates the page.
        waitUntil(() -> pager.findViewById(R.id.txt_name) != null);
        assertEquals("Live now", ((TextView) pager.findViewById(R.id.txt_name)).getText().toString());

        Intent viewer = click(home, pager.getChildAt(0));
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(id, ApplicationModel.getInstance().getCurrentBroadcast().id);
    }

    @Test
    public void withNobodyLiveTheCreateBroadcastViewStartsGoingLive() throws Exception {
        // With no live broadcast, the create button leads to the device choice screen.
        signUp("ana");
        HomeActivity home = TestSupport.home();
        waitUntil(() -> home.findViewById(R.id.view_create_broadcast).getVisibility() == View.VISIBLE);

        Intent next = click(home, home.findViewById(R.id.btn_create_broadcast));
        assertEquals(ChooseDeviceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void trendingHashtagChipsFilterTheList() throws Exception {
        signUp("ana");
        // Two #music broadcasts and one #games broadcast give two chips, with #music first. Chip
        // text keeps a trailing space.
        broadcast("Guitar #music");
        broadcast("Piano #music");
        broadcast("Chess #games");
        HomeActivity home = TestSupport.home();
        LinearLayout chips = home.findViewById(R.id.linear_layout_home_tags);
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> chips.getChildCount() == 2 && names(list).size() == 3);
        assertEquals("#music ", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("#games ", ((TextView) chips.getChildAt(1)).getText().toString());

        // Tapping a chip filters the list to its tag, and tapping the same chip again at the next
        // step clears the filter back to all three.
        chips.getChildAt(1).performClick();
        waitUntil(() -> names(list).size() == 1);
        assertEquals("Chess #games", names(list).get(0));

        chips.getChildAt(1).performClick();
        waitUntil(() -> names(list).size() == 3);
    }

    @Test
    public void afterReturningHomeTheChipsKeepTheirSelectionAndMatchTheNewTrends() throws Exception {
        signUp("ana");
        broadcast("Guitar #music");
        broadcast("Chess #games");
        // Uses a controller instead of TestSupport.home so the test can drive the lifecycle
        // itself.
        ActivityController<HomeActivity> controller = homeController();
        LinearLayout chips = controller.get().findViewById(R.id.linear_layout_home_tags);
        RecyclerView list = controller.get().findViewById(R.id.lst_broadcasts);
        waitUntil(() -> chips.getChildCount() == 2);
        chips.getChildAt(1).performClick();
        waitUntil(() -> names(list).size() == 1);

        // Leaving and returning without recreation. The wait also checks that the list is the same
        // view instance, so the chip views read next are the ones still on screen.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> names(list).size() == 1 && controller.get().findViewById(R.id.lst_broadcasts) == list);
        assertTrue(chips.getChildAt(1).isSelected());
        // Clears the selection before new trends arrive, so the next restart starts unfiltered.
        chips.getChildAt(1).performClick();

        // Two #art broadcasts tie #music and lead the list here, so after the restart #art takes
        // chip 0, giving three chips and four broadcasts.
        broadcast("Sketch #art");
        broadcast("Paint #art");
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> chips.getChildCount() == 3 && names(list).size() == 4);
        assertEquals("#art ", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        // The #art filter leaves two broadcasts, with the newer "Paint #art" first.
        waitUntil(() -> names(list).size() == 2);
        assertEquals("Paint #art", names(list).get(0));
    }

    @Test
    public void thePromoBoxShowsOnce() throws Exception {
        signUp("ana");
        HomeActivity home = TestSupport.home();
        // The dialog appears after a delay. Advancing the looper 1.5 s shows it under the tag
        // "dialogbox" and sets the preference of the same name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(home.getFragmentManager().findFragmentByTag("dialogbox"));
        assertTrue(Application.getInstance().sp.getBoolean("dialogbox", false));

        // A second home launch reads that flag and shows no dialog.
        HomeActivity again = TestSupport.launch(new Intent(home, HomeActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(again.getFragmentManager().findFragmentByTag("dialogbox"));
    }

    @Test
    public void thePromoBoxButtonOpensThePromoPage() throws Exception {
        signUp("ana");
        HomeActivity home = TestSupport.home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        DialogFragment box = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialogbox");

        // The learn-more button starts an ACTION_VIEW intent for a fixed page. The final wait
        // accepts both a removed dialog (null) and a hidden one.
        box.getDialog().findViewById(R.id.btn_saiba_mais).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://promo.example/", page.getDataString());
        waitUntil(() -> box.getDialog() == null || !box.getDialog().isShowing());
    }

    @Test
    public void aNotifiedBroadcastOpensInTheViewer() throws Exception {
        signUp("ana");
        long id = broadcast("Live now");
        // A notification carrying "transmissao_id" opens the viewer with that same extra.
        Intent viewer = openedFromNotification(new Intent().putExtra("transmissao_id", String.valueOf(id))).get(0);
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(String.valueOf(id), viewer.getStringExtra("transmissao_id"));
    }

    @Test
    public void aLinkOpensTheBroadcastOfItsLastSegment() throws Exception {
        signUp("ana");
        long id = broadcast("Live now");
        // Only the last path segment of the link, the broadcast id, has to match.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.h.app.example/live/" + id));
        Intent viewer = openedFromNotification(link).get(0);
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(String.valueOf(id), viewer.getStringExtra("transmissao_id"));
    }

    @Test
    public void aNotifiedPersonOpensTheProfileAndAConversationTheChat() throws Exception {
        long bia = signUp("bia");
        signUp("ana");
        // With both extras set, only the profile opens, so the person id takes precedence over the
        // conversation.
        List<Intent> both = openedFromNotification(new Intent()
                .putExtra("person_id", String.valueOf(bia)).putExtra("directConverstation", "x"));
        assertEquals(1, both.size());
        assertEquals(ProfileActivity.class.getName(), both.get(0).getComponent().getClassName());
        assertEquals(String.valueOf(bia), both.get(0).getStringExtra("person_id"));

        // The conversation extra alone opens the direct chat screen.
        List<Intent> chat = openedFromNotification(new Intent().putExtra("directConverstation", "x"));
        assertEquals(DirectChatActivity.class.getName(), chat.get(0).getComponent().getClassName());
    }

    @Test
    public void aCardOfABroadcastThatEndedShowsTheRecordedLabel() throws Exception {
        signUp("ana");
        // Unlike broadcast(), this passes 1 as the third argument and then starts streaming, so
        // the first card shows no on-demand label.
        long id = service().createBrodcast("Concert", "", 1, "0", "", "").execute().body().id;
        service().startStreaming(String.valueOf(id)).execute();
        HomeActivity home = TestSupport.home();
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> names(list).size() == 1);
        assertEquals(View.GONE, card(list, 0, R.id.lbl_on_demand).getVisibility());

        service().endStreaming(String.valueOf(id)).execute();
        home.onRefresh();
        // Waits on the model's ondemand flag, because the refresh reloads asynchronously, and only
        // then reads the card's labels.
        waitUntil(() -> names(list).size() == 1 && ((BroadcastAdapter) list.getAdapter()).getItems().get(0).ondemand);
        assertEquals(View.VISIBLE, card(list, 0, R.id.lbl_on_demand).getVisibility());
        assertEquals(View.GONE, card(list, 0, R.id.lbl_live).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static ApiServices service() {
        return Application.getInstance().getService();
    }

    /** Signs up (the app keeps this person's session); answers the id. */
    private static long signUp(String login) throws Exception {
        // Builds the display name by upper-casing the first letter, so "ana" becomes "Ana". An
        // empty login throws on substring. The id comes from logged(), the session sign-up leaves.
        TestSupport.signUp(login.substring(0, 1).toUpperCase() + login.substring(1), login, "secret1");
        return service().logged().execute().body().id;
    }

    private static long broadcast(String name) throws Exception {
        // The broadcast belongs to whoever is signed in when it is called, and the returned id is
        // the server's.
        return service().createBrodcast(name, "", 0, "0", "", "").execute().body().id;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while no adapter is set, so waitUntil predicates can poll before
        // the list is bound.
        if (list.getAdapter() != null) {
            for (BroadcastModel b : ((BroadcastAdapter) list.getAdapter()).getItems()) names.add(b.name);
        }
        return names;
    }

    /** A view of the card at a position, once the list shows it. */
    private static <T extends View> T card(RecyclerView list, int position, int viewId) throws Exception {
        // A view holder exists only once its position is laid out, so the lookup is repeated after
        // the wait. The result is null if the card lacks viewId.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** Clicks a view and answers the screen the home screen then starts. */
    private static Intent click(HomeActivity home, View view) throws Exception {
        view.performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes each intent it returns.
        waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Gives the person an interest and passes the tutorial, then starts the app at home. */
    private static ActivityController<HomeActivity> homeController() throws Exception {
        // Saving an interest ("1," with a trailing comma) and the tutorial flag keeps home from
        // redirecting a new account, as InterestActivityTest shows for one with none.
        service().sendListIdsInterest("1,").execute();
        Application.getInstance().sp.edit().putBoolean("sawTutorial_2.1", true).apply();
        return Robolectric.buildActivity(HomeActivity.class, TestSupport.startApp()).setup();
    }

    /** Starts the app with the launch intent of a notification or link; answers the screens home then opens. */
    private static List<Intent> openedFromNotification(Intent launch) throws Exception {
        service().sendListIdsInterest("1,").execute();
        Application.getInstance().sp.edit().putBoolean("sawTutorial_2.1", true).apply();
        // The launch intent keeps its extras and data but is aimed at LoginActivity, which
        // forwards to home.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                launch.setClass(Application.getInstance(), LoginActivity.class)).setup();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        HomeActivity home = TestSupport.launch(next[0]);
        login.pause().stop();
        // Stopping the login screen and advancing the looper one second lets home's delayed
        // routing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Intent> opened = new ArrayList<>();
        // Drains every started intent, inserting each at the front, so index 0 is the last one
        // started.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) opened.add(0, i);
        return opened;
    }
}
