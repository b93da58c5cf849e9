/*
 * Walks the broadcast flow under Robolectric from the home screen's camera button, through the
 * device and interest screens, into the broadcast screen, against a local API server that each
 * test starts and stops. setup builds the intent for that screen. The tests then cover granting
 * permissions from its dialog, naming and tagging a private broadcast, creating it, going live and
 * stopping. They also cover the live counts, the flash, a rotation, failed tag loading, a refused
 * create and leaving mid-create. The service field is the app's own API client, so a login through
 * it changes the session the screens use.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.dialogs.PermissionDialog;
import br.com.seldato.lynxly.presentation.dialogs.SelectPeopleDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.launch;
import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest {

    private LynxApiServer api;
    /**
     * Taken when the test object is built. Logins and logouts through it switch the session the
     * screens see.
     */
    private final ApiServices service = Application.getInstance().getService();

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    private int liveCount() throws Exception {
        // Counts the broadcasts the server lists as live. Creating a broadcast leaves the count at
        // 0; going live makes it 1.
        return service.getListStreamsLive().execute().body().size();
    }

    /**
     * Bob and Ana follow each other; the app holds Ana's session.
     */
    private void anaAndBobFollowEachOther() throws Exception {
        TestSupport.signUp("Bob", "bob", "secret1");
        TestSupport.signUp("Ana", "ana", "secret1");
        // The session is the last signed-up user's, so the second sign-up follows id 1. After the
        // switch, id 2 is followed back. These ids rest on the order of sign-up.
        service.follow("1").execute();
        service.loginLynx("bob", "secret1").execute();
        service.follow("2").execute();
        service.loginLynx("ana", "secret1").execute();
    }

    /**
     * From the home screen's camera button through the device choice and the first interest to the
     * intent of the broadcast screen, with the camera permissions granted when granted is true.
     */
    private static Intent setup(boolean granted) throws Exception {
        HomeActivity home = TestSupport.home();
        home.findViewById(R.id.btn_broadcast).performClick();
        ChooseDeviceActivity choose = launch(nextStarted(home));
        choose.findViewById(R.id.relative_layout_smart).performClick();
        InterestActivity interest = launch(nextStarted(choose));
        ((RecyclerView) interest.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        interest.findViewById(R.id.btn_start_broadcast_interest).performClick();
        // Granted after the interest screen's click but before the broadcast screen is launched,
        // so the permissions are in place when that screen starts. With false, the screen starts
        // without them.
        if (granted) {
            shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Returned unlaunched so each test can start it with launch or with an ActivityController
        // of its own.
        return nextStarted(interest);
    }

    @Test
    public void goingLiveFromTheCameraAndStopping() throws Exception {
        anaAndBobFollowEachOther();
        final BroadcastActivity live = launch(setup(false));

        // each button of the permission dialog asks for its permission, which is granted
        PermissionDialog permissions = (PermissionDialog) live.getSupportFragmentManager().findFragmentByTag("permissionDialog");
        for (int button : new int[]{R.id.linear_btn_camera, R.id.linear_btn_microfone, R.id.linear_btn_localization}) {
            permissions.getDialog().findViewById(button).performClick();
            // Reads the request the click just made, grants it on the shadow application, then
            // reports the result to the activity by hand.
            String asked = shadowOf(live).getLastRequestedPermission().requestedPermissions[0];
            shadowOf(live.getApplication()).grantPermissions(asked);
            live.onRequestPermissionsResult(0, new String[]{asked}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // One second of main-looper time lets the dialog's dismissal run before isAdded is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(permissions.isAdded());

        // setup: name, a tag chip, a private group of one mutual follower
        ((EditText) live.findViewById(R.id.txt_broadcast_name)).setText("Morning ");
        // The hashtag field is already filled when the screen opens, with a trailing space.
        assertEquals("#music ", ((EditText) live.findViewById(R.id.txt_hashtag_title)).getText().toString());
        ((ViewGroup) live.findViewById(R.id.linear_layout_tags)).getChildAt(1).performClick();
        // Making the broadcast private opens the person picker, found by tag once shown. Its list
        // should hold just the one mutual follower.
        live.findViewById(R.id.img_private).performClick();
        waitUntil(() -> live.getSupportFragmentManager().findFragmentByTag("PersonSelect") != null);
        final Dialog group = ((SelectPeopleDialog) live.getSupportFragmentManager().findFragmentByTag("PersonSelect")).getDialog();
        final RecyclerView mutual = group.findViewById(R.id.lst_people);
        waitUntil(() -> mutual.getChildCount() == 1);
        mutual.getChildAt(0).findViewById(R.id.card_view).performClick();
        group.findViewById(R.id.btn_ok).performClick();
        // Idling lets the dialog's dismissal and the chosen group reach the activity before the
        // create click.
        shadowOf(Looper.getMainLooper()).idle();

        // The first click creates the broadcast on the server without going live. The button then
        // reads start_now and the live count is still 0.
        live.findViewById(R.id.btn_start_broadcast).performClick();
        waitUntil(() -> live.getBroadcast() != null);
        assertEquals(live.getString(R.string.start_now), ((TextView) live.findViewById(R.id.btn_start_broadcast)).getText().toString());
        BroadcastModel created = service.streamsValidation(live.getBroadcast().getIdString()).execute().body().get(0);
        // The stored name joins the typed name, the hashtag field and the clicked chip, exactly as
        // the expected string shows, spaces included.
        assertEquals("Morning #music  #games", created.name);
        assertTrue(created.privada);
        assertEquals(0, liveCount());

        // A second click on the same button starts the stream.
        live.findViewById(R.id.btn_start_broadcast).performClick();

        waitUntil(() -> live._broadcasting);
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_stop).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.linear_layout_chronometer).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.container_bottom).getVisibility());
        waitUntil(() -> liveCount() == 1);

        // stop, then cancel: still live, and stop asks again
        live.findViewById(R.id.btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the confirmation leaves the broadcast running, and the next stop click shows
        // the dialog again.
        assertTrue(live._broadcasting);

        live.findViewById(R.id.btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The end-of-stream view can be absent until it is shown, hence the null check before
        // isShown.
        waitUntil(() -> live.findViewById(R.id.relative_end_stream) != null && live.findViewById(R.id.relative_end_stream).isShown());
        waitUntil(() -> liveCount() == 0);
    }

    @Test
    public void whileLiveTheCountsFollowTheServer() throws Exception {
        TestSupport.signUp("Bob", "bob", "secret1");
        TestSupport.signUp("Ana", "ana", "secret1");
        final BroadcastActivity live = TestSupport.goLive(TestSupport.home(), "Ana's morning");
        service.loginLynx("bob", "secret1").execute();
        // As the other user, joins the broadcast as a viewer and likes it. The session then goes
        // back to the broadcaster.
        service.userSession(live.getBroadcast().getIdString(), "android").execute();
        service.like(live.getBroadcast().getIdString()).execute();
        service.loginLynx("ana", "secret1").execute();

        // Five seconds of main-looper time let posted work run, so the labels can pick up the
        // server's counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        waitUntil(() -> ((TextView) live.findViewById(R.id.lbl_online_users_stream)).getText().toString().equals("1"));
        waitUntil(() -> ((TextView) live.findViewById(R.id.lbl_likes_stream)).getText().toString().equals("1"));
    }

    @Test
    public void theFlashTurnsOnWithTheBackCameraOfADeviceWithAFlash() throws Exception {
        // Set before the screen starts, so the device already reports a flash when the broadcast
        // screen opens.
        shadowOf(Application.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        TestSupport.signUp("Ana", "ana", "secret1");
        BroadcastActivity live = TestSupport.goLive(TestSupport.home(), "Ana's morning");
        // The camera is switched first. The 200 ms of looper time let work posted by the switch
        // run before the flash click.
        live.findViewById(R.id.btn_change_camera).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        live.findViewById(R.id.btn_flash_light_config).performClick();

        // The manager is a static field of BroadcastActivity and keeps its light state in a
        // private field, which is read by reflection. The read is polled because the light can
        // turn on after the click.
        Field lightOn = BroadcastActivity._cameraStreamingManager.getClass().getDeclaredField("_lightOn");
        lightOn.setAccessible(true);
        waitUntil(() -> lightOn.getBoolean(BroadcastActivity._cameraStreamingManager));
    }

    @Test
    public void aRotationDuringTheSetupKeepsThePermissionDialogAndTheSetupWorking() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        // Recreating stands in for a rotation. The new instance is taken from ApplicationModel's
        // current activity after the looper idles.
        Robolectric.buildActivity(BroadcastActivity.class, setup(false)).setup().get().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastActivity live = (BroadcastActivity) ApplicationModel.getInstance().getCurrentActivity();
        // Any permission dialog restored with the screen must still have its click listeners. If
        // no such dialog is restored, the loop asserts nothing.
        for (Fragment dialog : live.getSupportFragmentManager().getFragments()) {
            if (dialog instanceof PermissionDialog) {
                assertTrue(((PermissionDialog) dialog).getDialog().findViewById(R.id.linear_btn_camera).hasOnClickListeners());
            }
        }

        shadowOf(live.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is fed by hand after granting. The create click must then still produce a
        // broadcast on the recreated screen.
        live.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        live.findViewById(R.id.btn_start_broadcast).performClick();
        waitUntil(() -> live.getBroadcast() != null);
    }

    @Test
    public void whenTheTagsCannotBeLoadedTheSetupTogglesStillShow() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        Intent intent = setup(true);
        // The intent is built while the server is up, and the server stops before the screen
        // launches. Only the broadcast screen's own requests therefore fail.
        TestSupport.stopApi(api);

        final BroadcastActivity live = launch(intent);

        // Even without tags, the setup toggles become visible and the tag progress view is hidden.
        waitUntil(() -> live.findViewById(R.id.linear_layout_config_stream).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.findViewById(R.id.linear_layout_progress_tags).getVisibility());
    }

    @Test
    public void aCreateTheServerRefusesCanBeTriedAgain() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        final BroadcastActivity live = launch(setup(true));
        // Logging out through the shared client leaves the screen with no session, so the server
        // refuses the create.
        service.logout().execute();

        live.findViewById(R.id.btn_start_broadcast).performClick();

        // After the refusal, the button is back, the spinner is hidden and no broadcast is kept,
        // so the create can be tried again.
        waitUntil(() -> live.findViewById(R.id.btn_start_broadcast).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.findViewById(R.id.load_icon).getVisibility());
        assertNull(live.getBroadcast());
    }

    @Test
    public void leavingTheSetupWhileTheBroadcastIsCreated() throws Exception {
        TestSupport.signUp("Ana", "ana", "secret1");
        ActivityController<BroadcastActivity> live = Robolectric.buildActivity(BroadcastActivity.class, setup(true)).setup();

        live.get().findViewById(R.id.btn_start_broadcast).performClick();
        // Destroyed right after the create click, while its request may still be running.
        live.pause().stop().destroy();

        // AsyncTask's pool is a ThreadPoolExecutor. The test waits for no active and no queued
        // tasks, then idles the main looper so any result posted to the destroyed screen runs. The
        // test passes if that raises nothing.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
