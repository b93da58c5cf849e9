/*
 * Checks the upload screen against a local LynxApiServer, which is started before each test and
 * stopped after it. The test signs up a user and reaches the home screen. It then opens the upload
 * screen from the navigation drawer header and checks that choosing a video sends a GET_CONTENT
 * request for video types. Finally it checks that a picked video which cannot be opened only shows
 * a toast and leaves the screen open.
 */
package br.com.seldato.lynxly.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.launch;
import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets its own server, and tearDown needs this reference to stop it.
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
    public void theDrawersUploadButtonOpensTheVideoPickerAndAnUnreadablePickStaysThere() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        HomeActivity home = TestSupport.home();
        View header = ((NavigationView) home.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
        // get(0) fails the test with an exception if the header shows no such button.
        header.findViewsWithText(buttons, "Upload video", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        MainActivity picker = launch(nextStarted(home));
        picker.findViewById(R.id.btn_select_video).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // startActivityForResult is recorded in both Robolectric queues, so this also consumes the
        // plain started entry; otherwise the assertNull below would see the picker intent.
        assertEquals(pick.intent, shadowOf(picker).getNextStartedActivity());

        // Robolectric matches the result to the pending request by this intent and delivers it to
        // onActivityResult with the picked content URI.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/404")));
        waitUntil(() -> "Could not open this video".equals(ShadowToast.getTextOfLatestToast()));
        // No activity is started and the screen does not finish, so a failed read leaves the user
        // on the picker with the toast.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertFalse(picker.isFinishing());
    }
}
