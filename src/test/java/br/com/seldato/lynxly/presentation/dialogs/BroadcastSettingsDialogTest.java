/*
 * Robolectric tests, using native graphics, of the options popup on home's broadcast cards and of
 * the BroadcastSettingsDialog it opens, run against a local API server. homeWithOwnVideo signs up
 * a user, registers a recorded video and uploads its bytes over a raw HTTP request, then opens
 * home and waits until the AsyncTask pool is idle. The helpers build on one another: list() waits
 * for cards, options() taps the first card's options icon and returns the popup, and settings()
 * picks settings from that popup and returns the dialog tagged "SettingsDialog". Results are
 * checked against the server through streamsValidation, using the video id kept in id.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.VideoUploadModel;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.utils.DownloadsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastSettingsDialogTest {

    private LynxApiServer api;
    private final ApiServices service = Application.getInstance().getService();
    private HomeActivity home;
    /**
     * Server id of the uploaded video, set by homeWithOwnVideo and used by privateOnServer and the
     * assertions.
     */
    private long id;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * Ann's recorded video "Beach day" (uploaded in one part, as the app's upload sends it), then
     * the home screen showing it.
     */
    private void homeWithOwnVideo() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        // The size declared in the JSON argument, 3, matches the three bytes posted below.
        VideoUploadModel upload = service.uploadVideo("Beach day", "", 1, "0", "", "1,", "", "{\"size\":\"3\"}").execute().body();
        id = upload.id;
        // Upload address built from the app's API base URL and the video id; last=1 sends the body
        // as the only part.
        HttpURLConnection post = (HttpURLConnection) new URL(Application.getInstance().getString(R.string.lynxly_api_url)
                + "streams/" + id + "/upload?last=1").openConnection();
        post.setDoOutput(true);
        // The request is authorized with an access token that is fetched from the API just for
        // this upload.
        post.setRequestProperty("Authorization", service.getTokenAccess("app", "secret").execute().body().accessToken);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        // A 200 response confirms the upload was accepted before home is opened.
        assertEquals(200, post.getResponseCode());
        home = TestSupport.home();
        // the list loads on create and again on resume, each time with new cards: both have landed
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both counts are checked because a task can sit in the queue while none is active.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    private RecyclerView list() throws Exception {
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        // Waits for at least one card to be laid out before callers use getChildAt(0).
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the first card's options icon; returns the popup it shows. */
    private View options() throws Exception {
        list().getChildAt(0).findViewById(R.id.btn_open_options).performClick();
        // Taken from the application's latest popup; the assertion below fails if the tap showed
        // none.
        PopupWindow popup = shadowOf(Application.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private BroadcastSettingsDialog settings() throws Exception {
        options().findViewById(R.id.btn_settings).performClick();
        // The dialog is added asynchronously, so the test polls for its tag before returning it.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SettingsDialog") != null);
        return (BroadcastSettingsDialog) home.getSupportFragmentManager().findFragmentByTag("SettingsDialog");
    }

    private boolean privateOnServer() throws Exception {
        // The privada flag of the first record the server returns for the video id.
        return service.streamsValidation(String.valueOf(id)).execute().body().get(0).privada;
    }

    /**
     * Clicks a button on the most recent dialog, which is the delete confirmation when called
     * right after the trash icon is tapped; pass DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void answerDeletePrompt(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void theOwnerMakesTheVideoPrivateThenPublicAndDeletesItAfterConfirming() throws Exception {
        homeWithOwnVideo();
        BroadcastSettingsDialog dialog = settings();
        // The card's model object, which the dialog must update in place to match the server.
        BroadcastModel card = ((BroadcastAdapter) list().getAdapter()).getItems().get(0);

        dialog._dialogLayout.findViewById(R.id.lbl_private).performClick();
        waitUntil(() -> card.privada && privateOnServer());
        dialog._dialogLayout.findViewById(R.id.lbl_public).performClick();
        waitUntil(() -> !card.privada && !privateOnServer());

        dialog._dialogLayout.findViewById(R.id.btn_trash).performClick();
        // Declining keeps the video, so the trash icon is tapped again and the delete is confirmed
        // this time.
        answerDeletePrompt(DialogInterface.BUTTON_NEGATIVE);
        dialog._dialogLayout.findViewById(R.id.btn_trash).performClick();
        answerDeletePrompt(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = home.findViewById(R.id.lst_broadcasts);
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // After deleting, the server returns an empty list for the id.
        assertTrue(service.streamsValidation(String.valueOf(id)).execute().body().isEmpty());
    }

    @Test
    public void theSettingsOutliveARotationAndKeepWorking() throws Exception {
        homeWithOwnVideo();
        settings();

        // Recreating the activity plays the part of a rotation; idling the main looper lets the
        // new instance finish starting.
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The old home reference belongs to the destroyed instance, so the new one is fetched from
        // ApplicationModel.
        home = (HomeActivity) ApplicationModel.getInstance().getCurrentActivity();
        BroadcastSettingsDialog dialog = (BroadcastSettingsDialog) home.getSupportFragmentManager().findFragmentByTag("SettingsDialog");
        assertEquals("Beach day", ((TextView) dialog._dialogLayout.findViewById(R.id.txt_title)).getText().toString());
        dialog._dialogLayout.findViewById(R.id.lbl_private).performClick();
        waitUntil(this::privateOnServer);
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheVideoIntoDownloadsAndShareSendsItsLink() throws Exception {
        homeWithOwnVideo();
        // downloadMap is static and can hold entries from earlier runs, so its keys are copied
        // first to spot the one download this test adds.
        Set<Long> queued = new HashSet<>(DownloadsUtils.downloadMap.keySet());

        options().findViewById(R.id.btn_download).performClick();
        // Without storage permission the first tap only asks for it and queues nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(queued, DownloadsUtils.downloadMap.keySet());

        // The permission is granted in the shadow and then the result is delivered to the activity
        // by hand, so the next tap can download.
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        options().findViewById(R.id.btn_download).performClick();
        Set<Long> added = new HashSet<>(DownloadsUtils.downloadMap.keySet());
        added.removeAll(queued);
        ShadowDownloadManager manager = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        // The single new id picks the request from the shadow DownloadManager; its URI must equal
        // the server's downloadStream, and it is saved as the video id with .mp4 under Download.
        DownloadManager.Request request = manager.getRequest(added.iterator().next());
        assertEquals(service.streamsValidation(String.valueOf(id)).execute().body().get(0).downloadStream,
                shadowOf(request).getUri().toString());
        assertEquals("Beach day", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + id + ".mp4"));

        options().findViewById(R.id.btn_share).performClick();
        // Share starts a chooser, and the actual send intent is carried in its EXTRA_INTENT.
        Intent send = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(home.getString(R.string.web_path_broadcast) + id));
    }

    @Test
    public void theOwnerGivesTheVideoANewCover() throws Exception {
        homeWithOwnVideo();
        // The thumbnail before the change, so the poll below can see it change.
        String before = service.streamsValidation(String.valueOf(id)).execute().body().get(0).streamThumb;

        settings()._dialogLayout.findViewById(R.id.img_broadcast_cover).performClick();
        TestSupport.pickAndCropImage(home);
        waitUntil(() -> {
            String thumb = service.streamsValidation(String.valueOf(id)).execute().body().get(0).streamThumb;
            // Done once the server holds a thumbnail that is set and differs from the one before.
            return thumb != null && !thumb.equals(before);
        });
    }

    @Test
    public void someoneElsesCardOnlyShares() throws Exception {
        // The broadcast belongs to another account, and the user signed up afterwards does not own
        // it.
        BroadcastModel other = TestSupport.broadcastOf("bobray", "Bob live", false);
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        home = TestSupport.home();

        list().getChildAt(0).findViewById(R.id.btn_open_options).performClick();
        // For someone else's card the options icon shows no popup and goes straight to sharing.
        assertNull(shadowOf(Application.getInstance()).getLatestPopupWindow());
        Intent send = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(home.getString(R.string.web_path_broadcast) + other.id));
    }
}
