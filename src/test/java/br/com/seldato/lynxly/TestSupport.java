package br.com.seldato.lynxly;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;
import br.com.seldato.lynxly.presentation.activities.NavigationActivity;
import br.com.seldato.lynxly.presentation.activities.TutorialActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;

import com.squareup.otto.Bus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import lynxapi.LynxApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that run the app from its start against the API stand-in.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the API stand-in at the app's lynxly_api_url; stop it after the test. The event bus
     * is static, so the screens earlier tests left open are dropped from it first: on a device
     * they would be long gone.
     */
    public static LynxApiServer startApi() {
        try {
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return LynxApiServer.start(Application.getInstance().getString(R.string.lynxly_api_url));
    }

    /**
     * Lets the app's background work of the ending test finish, as it would before a device moves
     * on (at most ten seconds), then stops the API stand-in.
     */
    public static void stopApi(LynxApiServer api) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int idleRounds = 0;
        while (idleRounds < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            idleRounds = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idleRounds + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        api.stop();
    }

    /**
     * Creates an account through the app's own API client, so the app holds its session.
     */
    public static void signUp(String name, String login, String password) throws Exception {
        Application.getInstance().getService().createLynxAccount(name, login + "@example.com", login, password).execute();
    }

    /**
     * Launches the app at its launcher screen and waits until it has started the next screen
     * (the session is reopened); returns that screen's intent. The launcher screen is then covered
     * (paused and stopped) as on a device, so it leaves the event bus and no later test's events reach it.
     */
    public static Intent startApp() throws Exception {
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        login.pause().stop();
        return next[0];
    }

    /**
     * Gives the signed-in account an interest (so the home screen does not send it to the interest
     * screen), starts the app, passes the first-run tutorial if it shows and shows the home screen.
     */
    public static HomeActivity home() throws Exception {
        Application.getInstance().getService().sendListIdsInterest("1,").execute();
        Intent next = startApp();
        if (next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            TutorialActivity tutorial = launch(next);
            tutorial.findViewById(R.id.btn_tutorial_start).performClick();
            next = shadowOf(tutorial).getNextStartedActivity();
        }
        return launch(next);
    }

    /**
     * Picks an item of a screen's navigation drawer; returns the intent it started.
     */
    public static Intent drawer(NavigationActivity screen, int itemId) throws Exception {
        NavigationView navigation = screen.findViewById(R.id.navigation_drawer);
        screen.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Launches the launcher screen with no session held and waits until it shows the login forms;
     * pause the returned controller after the test so the screen leaves the event bus.
     */
    public static ActivityController<LoginActivity> openLogin() throws Exception {
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().getSupportFragmentManager().findFragmentById(R.id.bottom_container) != null);
        return login;
    }

    /**
     * Waits until the activity has started another screen; returns that screen's intent.
     */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * On the direct-message screen: starts a new conversation with the first person the filter
     * leaves among those followed, writing text; returns once the opened chat shows a message.
     */
    public static void startConversation(final DirectChatActivity chats, String filter, String text) throws Exception {
        chats.findViewById(R.id.txt_new_conversation).performClick();
        waitUntil(() -> chats.findViewById(R.id.lst_people_direct_chat) != null);
        ((EditText) chats.findViewById(R.id.input_filter_people_direct_chat)).setText(filter);
        final RecyclerView people = chats.findViewById(R.id.lst_people_direct_chat);
        waitUntil(() -> people.getChildCount() > 0);
        people.getChildAt(0).findViewById(R.id.card_view).performClick();
        ((EditText) chats.findViewById(R.id._input_direct_chat)).setText(text);
        chats.findViewById(R.id.btn_send_select_people_direct_chat).performClick();
        waitUntil(() -> chats.findViewById(R.id.btn_send_direct_chat) != null
                && ((RecyclerView) chats.findViewById(R.id.recycler_view_chat)).getChildCount() > 0);
    }

    /**
     * Another account (password "secret1") goes live through the app's API client with a broadcast
     * of that name, saved; when ended, it is ended too (then a recorded video). Returns it; sign up
     * the app's own account afterwards.
     */
    public static BroadcastModel broadcastOf(String login, String name, boolean ended) throws Exception {
        ApiServices service = Application.getInstance().getService();
        signUp(login, login, "secret1");
        BroadcastModel broadcast = service.createBrodcast(name, "", 1, "0", "", "1,").execute().body();
        service.startStreaming(broadcast.getIdString()).execute();
        if (ended) {
            service.endStreaming(broadcast.getIdString()).execute();
        }
        return broadcast;
    }

    /**
     * Taps the cover of the first broadcast of the home list; returns the viewer screen it opens.
     */
    public static ViewerActivity watch(HomeActivity home) throws Exception {
        final RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.img_broadcast_cover).performClick();
        return launch(nextStarted(home));
    }

    /**
     * From the home screen's camera button through the device choice, the first interest and the
     * granted camera permissions to the broadcast setup; names, creates and starts the broadcast.
     * Returns the broadcast screen once it is live.
     */
    public static BroadcastActivity goLive(HomeActivity home, String name) throws Exception {
        home.findViewById(R.id.btn_broadcast).performClick();
        Activity choose = launch(nextStarted(home));
        choose.findViewById(R.id.relative_layout_smart).performClick();
        Activity interest = launch(nextStarted(choose));
        ((RecyclerView) interest.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        interest.findViewById(R.id.btn_start_broadcast_interest).performClick();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        final BroadcastActivity live = launch(nextStarted(interest));
        ((EditText) live.findViewById(R.id.txt_broadcast_name)).setText(name);
        live.findViewById(R.id.btn_start_broadcast).performClick();
        waitUntil(() -> live.getBroadcast() != null);
        live.findViewById(R.id.btn_start_broadcast).performClick();
        waitUntil(() -> live._broadcasting);
        return live;
    }

    /**
     * Answers the image pick the activity has just started (android-crop's pickImage) with a small
     * PNG, then the crop screen that follows with that image as the crop.
     */
    public static void pickAndCropImage(Activity activity) throws Exception {
        ShadowActivity screen = shadowOf(activity);
        File image = new File(activity.getCacheDir(), "picked.png");
        Files.write(image.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC"));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(image.toPath(), new File(output.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /**
     * Creates and shows the activity an intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; fails after thirty seconds (the build machine may be slow).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }
}
