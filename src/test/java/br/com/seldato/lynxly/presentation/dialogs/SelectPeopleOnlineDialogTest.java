package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelectPeopleOnlineDialogTest {

    private LynxApiServer api;
    private final ApiServices service = Application.getInstance().getService();
    private Person carl;
    private ViewerActivity viewer;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        BroadcastModel live = TestSupport.broadcastOf("bob", "Bob at the beach", false);
        carl = service.createLynxAccount("Carl", "carl@example.com", "carl", "secret1").execute().body();
        service.userSession(live.getIdString(), "android").execute();
        TestSupport.signUp("Ana", "ana", "secret1");
        viewer = TestSupport.watch(TestSupport.home());
        waitUntil(() -> StreamActivity.registered);
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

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
        waitUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("selectPeopleOnlineDialog") != null);
        return ((SelectPeopleOnlineDialog) viewer.getSupportFragmentManager().findFragmentByTag("selectPeopleOnlineDialog")).getDialog();
    }

    @Test
    public void thePeopleButtonListsWhoIsWatchingAndFollowsOne() throws Exception {
        viewer.findViewById(R.id.btn_open_people_list).performClick();

        final Dialog dialog = openedList();
        final RecyclerView people = dialog.findViewById(R.id.lst_people);
        waitUntil(() -> row(people, "Carl") != null && row(people, "Ana") != null);
        assertEquals("2", ((TextView) dialog.findViewById(R.id.txt_count_people_online)).getText().toString());
        assertEquals(View.GONE, row(people, "Ana").findViewById(R.id.following_indicator).getVisibility());

        row(people, "Carl").findViewById(R.id.following_indicator).performClick();

        waitUntil(() -> service.requestById(String.valueOf(carl.id)).execute().body().isFollowing);
    }

    @Test
    public void aSwipeToTheLeftOverThePictureOpensTheList() throws Exception {
        long t = SystemClock.uptimeMillis();
        View video = ViewerActivity._videoView;
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 350, 400, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));

        openedList();
    }
}
