/*
 * Checks the home screen's navigation drawer against a local API server, which setUp starts and
 * tearDown stops for each test. One test fills the header from the signed-in person's profile
 * images and from an unread direct-message count held in Firebase. Other tests check which intent
 * each menu item starts, that the home item reloads the list in place, that logout clears the
 * session, and what the header's two buttons start. The helpers read the drawer's menu and the
 * text of views through the NavigationActivity base type.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.upload.MainActivity;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /** An 8x8 PNG, base64. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC";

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
    public void theDrawerHeaderShowsThePersonAndTheUnreadCount() throws Exception {
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        // Reads the new person's id from the server, because the profile and Firebase calls below
        // are keyed by it.
        long id = service().logged().execute().body().id;
        // Sets both the avatar and the cover to the same image, so that the header has two
        // drawables to load.
        service().updateUserProfile(String.valueOf(id), null, PNG, PNG, null).execute();
        Map<String, Object> summary = new HashMap<>();
        summary.put("read", false);
        summary.put("last_message", "hi");
        // Clears any channels left under this id first, so the one written next is the only unread
        // one and the title reads 1.
        FirebaseDatabase.getInstance().getReference("dev/directmessage/users/id-" + id + "/channels").removeValue();
        // A channel whose read flag is false counts as unread in the drawer's chat title.
        FirebaseDatabase.getInstance().getReference("dev/directmessage/users/id-" + id + "/channels/c1").setValue(summary);

        HomeActivity home = TestSupport.home();
        View header = ((NavigationView) home.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        assertEquals("@ana", text(header, R.id.txt_username));
        assertEquals("Ana Lima", text(header, R.id.txt_name));
        assertEquals("0 points", text(header, R.id.txt_user_score));
        ImageView avatar = header.findViewById(R.id.img_user_avatar);
        ImageView cover = header.findViewById(R.id.img_user_cover);
        // The images arrive asynchronously, so the test waits for both to be set instead of
        // asserting once.
        waitUntil(() -> avatar.getDrawable() != null && cover.getDrawable() != null);
        assertEquals("1 Messages", menu(home).findItem(R.id.item_nav_chat).getTitle().toString());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        long id = service().logged().execute().body().id;
        HomeActivity home = TestSupport.home();

        Intent profile = TestSupport.drawer(home, R.id.item_nav_profile);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile item passes the signed-in person's id as a string extra, which makes it the
        // person's own profile.
        assertEquals(String.valueOf(id), profile.getStringExtra("person_id"));
        assertEquals(RankingActivity.class.getName(), TestSupport.drawer(home, R.id.item_nav_ranking).getComponent().getClassName());
        Intent box = TestSupport.drawer(home, R.id.item_nav_box);
        // This item leaves the app and opens a web page through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, box.getAction());
        assertEquals("http://box.app.example/", box.getDataString());
        assertEquals(SettingActivity.class.getName(), TestSupport.drawer(home, R.id.item_nav_settings).getComponent().getClassName());
        assertEquals(DirectChatActivity.class.getName(), TestSupport.drawer(home, R.id.item_nav_chat).getComponent().getClassName());
    }

    @Test
    public void theHomeItemReloadsHomeInPlace() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        HomeActivity home = TestSupport.home();
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        // Waits for the first load to finish with an empty list, so the broadcast created below
        // can only show up through a reload.
        waitUntil(() -> list.getAdapter().getItemCount() == 0 && !home.isFinishing());
        service().createBrodcast("Fresh", "", 0, "0", "", "").execute();

        // Calls the listener directly instead of tapping, because the home screen is already in
        // front.
        home.onNavigationItemSelected(menu(home).findItem(R.id.item_nav_home));
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Nothing was started, so the reload happened in the same activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        HomeActivity home = TestSupport.home();

        Intent login = TestSupport.drawer(home, R.id.item_nav_logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The session is gone on the server as well as in the app.
        assertEquals(204, service().logged().execute().code());
        assertNull(Application.getInstance().getLoggedUser());
    }

    @Test
    public void theHeaderButtonsUploadAVideoOrGoLive() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        HomeActivity home = TestSupport.home();
        ViewGroup header = (ViewGroup) ((NavigationView) home.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        // The buttons are found by position: the last child of the header holds them, and their
        // order matters to the clicks below.
        ViewGroup buttons = (ViewGroup) header.getChildAt(header.getChildCount() - 1);

        // The first button starts the device chooser and the second starts the upload screen.
        buttons.getChildAt(0).performClick();
        assertEquals(ChooseDeviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        buttons.getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static ApiServices service() {
        return Application.getInstance().getService();
    }

    private static Menu menu(NavigationActivity screen) {
        return ((NavigationView) screen.findViewById(R.id.navigation_drawer)).getMenu();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
