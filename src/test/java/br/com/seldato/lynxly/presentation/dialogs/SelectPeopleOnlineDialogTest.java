/*
 * Robolectric tests drive the viewer screen's list of people online against an API server that is
 * started before each test and stopped after it. setUp creates a broadcast and a second account,
 * calls userSession for the broadcast, signs up the watching account and opens the viewer. It then
 * waits on StreamActivity.registered before any test runs. Each test opens the dialog, finds it by
 * its fragment tag, and checks the rows, the follow actions, the swipe that opens it, that its
 * refresh stops once closed, and that it survives a recreate after the server is gone.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPeopleOnlineDialogTest {

    private LynxApiServer api;
    /**
     * Calls through this service reach the server started in setUp; tests use it both to build
     * server state and to read that state back for their assertions.
     */
    private final ApiServices service = Application.getInstance().getService();
    private Person carl;
    private BroadcastModel live;
    private ViewerActivity viewer;

    @Before
    public void setUp() throws Exception {
        // The server must be up before any of the service calls below.
        api = TestSupport.startApi();
        live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        // The created Person's id is kept so the first test can ask the server whether it is
        // followed.
        carl = service.createLynxAccount("Carl", "carl@example.com", "carl", "secret1").execute().body();
        // The first test expects this account among the two listed, so this session call right
        // after creating it is what puts it online.
        service.userSession(live.getIdString(), "android").execute();
        TestSupport.signUp("Ana", "ana", "secret1");
        viewer = TestSupport.watch(TestSupport.home());
        // Tests touch the viewer only after this static flag turns true.
        waitUntil(() -> StreamActivity.registered);
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Scans only the rows currently attached to the RecyclerView and compares the full-name text
     * exactly; it returns null while no row shows that name, so callers poll until it is non-null.
     */
    private static View row(RecyclerView people, String name) {
        for (int i = 0; i < people.getChildCount(); i++) {
            View row = people.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_user_full_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private Dialog openedList() throws Exception {
        return openedList(viewer);
    }

    private static Dialog openedList(final ViewerActivity viewer) throws Exception {
        // The dialog fragment is added after the click returns, so its tag is polled before it is
        // read.
        waitUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("selectPeopleOnlineDialog") != null);
        // Returns the fragment's Dialog, whose findViewById reaches the list, the count and the
        // follow button.
        return ((SelectPeopleOnlineDialog) viewer.getSupportFragmentManager().findFragmentByTag("selectPeopleOnlineDialog")).getDialog();
    }

    /**
     * Ana opens Bob's broadcast from its link, as the home screen does for a notification.
     */
    private ViewerActivity watchFromLink() throws Exception {
        // The broadcast is named only by the "transmissao_id" extra; the title check below proves
        // the viewer loaded it from the server.
        final ViewerActivity linked = TestSupport.launch(new Intent(Application.getContext(), ViewerActivity.class)
                .putExtra("transmissao_id", live.getIdString()));
        waitUntil(() -> ((TextView) linked.findViewById(R.id.txt_broadcast_title)).getText().toString().equals("Bob at the beach"));
        return linked;
    }

    @Test
    public void thePeopleButtonListsWhoIsWatchingAndFollowsOne() throws Exception {
        viewer.findViewById(R.id.btn_open_people_list).performClick();

        final Dialog dialog = openedList();
        final RecyclerView people = dialog.findViewById(R.id.lst_people);
        // Rows arrive asynchronously, so both names must be present before the count and the
        // indicators are checked.
        waitUntil(() -> row(people, "Carl") != null && row(people, "Ana") != null);
        // Two people online: the account given a session in setUp and the signed-in viewer.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.txt_count_people_online)).getText().toString());
        // The viewer's own row hides its follow indicator.
        assertEquals(View.GONE, row(people, "Ana").findViewById(R.id.following_indicator).getVisibility());

        row(people, "Carl").findViewById(R.id.following_indicator).performClick();

        // Follow state is read from the server and polled until the follow request has landed.
        waitUntil(() -> service.requestById(String.valueOf(carl.id)).execute().body().isFollowing);
    }

    @Test
    public void aSwipeToTheLeftOverThePictureOpensTheList() throws Exception {
        long t = SystemClock.uptimeMillis();
        View video = ViewerActivity._videoView;
        // The gesture runs along y=400 from x=600 through 350 to 100: a 500-pixel move to the left
        // within 100 ms.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 350, 400, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));

        // There is no assertion; the test passes only if the dialog fragment shows up.
        openedList();
    }

    @Test
    public void closingTheListByItsTitleStopsItsRefresh() throws Exception {
        viewer.findViewById(R.id.btn_open_people_list).performClick();
        Dialog dialog = openedList();
        final TextView count = dialog.findViewById(R.id.txt_count_people_online);
        // Waits for the first fetch, so the later comparison starts from a known count.
        waitUntil(() -> count.getText().toString().equals("2"));

        // Tapping the title closes the list.
        dialog.findViewById(R.id.lbl_title_user_online).performClick();
        // With one more account given a session on the broadcast and the login back on ana, any
        // further refresh would report three.
        service.createLynxAccount("Dave", "dave@example.com", "dave", "secret1").execute();
        service.userSession(live.getIdString(), "android").execute();
        service.loginLynx("ana", "secret1").execute();
        // Advancing the main looper five seconds lets any scheduled refresh fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until every AsyncTask has finished and none is queued, so a late fetch cannot land
        // after the assertion.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs the main-thread callbacks those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", count.getText().toString());
    }

    @Test
    public void aFollowedBroadcasterIsUnfollowedFromTheList() throws Exception {
        // Following the broadcaster first makes the paw start in its followed state.
        service.follow(String.valueOf(live.user.id)).execute();
        ViewerActivity linked = watchFromLink();
        linked.findViewById(R.id.btn_open_people_list).performClick();
        ImageView paw = openedList(linked).findViewById(R.id.img_follow);

        // Here the paw acts as an unfollow.
        paw.performClick();

        waitUntil(() -> !service.requestById(String.valueOf(live.user.id)).execute().body().isFollowing);
        // After unfollowing, the paw goes back to the black drawable.
        assertEquals(R.drawable.ic_paw_black, shadowOf(paw.getDrawable()).getCreatedFromResId());
    }

    /**
     * The connection drops, then the screen rotates: the link's broadcast cannot be loaded again.
     */
    @Test
    public void theListOutlivesARotationAndItsFollowButtonWaitsForTheBroadcast() throws Exception {
        ViewerActivity linked = watchFromLink();
        linked.findViewById(R.id.btn_open_people_list).performClick();
        openedList(linked);
        // The server goes down while the dialog is open, so the recreated viewer cannot load its
        // broadcast.
        TestSupport.stopApi(api);

        // recreate() stands in for a rotation, and idle() runs the recreation.
        linked.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The recreated viewer is a new instance, taken from the activity ApplicationModel tracks
        // as current.
        ViewerActivity rotated = (ViewerActivity) ApplicationModel.getInstance().getCurrentActivity();
        // There is no assertion; the test passes if the list reappears and the click throws
        // nothing without a loaded broadcast.
        openedList(rotated).findViewById(R.id.img_follow).performClick();
    }
}
