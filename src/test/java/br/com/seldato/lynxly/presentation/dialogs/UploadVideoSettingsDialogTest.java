/*
 * Robolectric tests drive the on-demand video upload from end to end against an API server started
 * for each test. openUploadDialog goes from home's broadcast button through the upload tile and
 * the video picker to the interest screen and its upload settings dialog. The picker is answered
 * with a content uri backed by the test's own bytes. Tests then check what the server stored
 * (bytes, part count, name, tag, cover, privacy), or that a missing file, a server failure or a
 * cancel never reaches home. wentHome consumes the interest screen's started-activity queue, so
 * each call sees only the screens started since the one before.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.presentation.activities.NavigationActivity;
import br.com.seldato.lynxly.upload.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.launch;
import static br.com.seldato.lynxly.TestSupport.nextStarted;
import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadVideoSettingsDialogTest {

    private LynxApiServer api;
    private final ApiServices service = Application.getInstance().getService();
    /**
     * Set by openUploadDialog; upload and wentHome read it, so they work only after a dialog has
     * been opened.
     */
    private InterestActivity interest;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    /**
     * From home's broadcast button through the upload tile, the picker (answered with the video as
     * a gallery's content uri) and the first interest to the upload dialog.
     */
    private UploadVideoSettingsDialog openUploadDialog(byte[] video) throws Exception {
        HomeActivity home = TestSupport.home();
        // The interest grid is built from this static list, so it must be loaded before the
        // screens are walked.
        waitUntil(() -> !NavigationActivity.listInterestModelFull.isEmpty());
        home.findViewById(R.id.btn_create_broadcast).performClick();
        // Each screen is launched by hand from the intent its predecessor started, so the whole
        // path runs in order.
        Activity choose = launch(nextStarted(home));
        choose.findViewById(R.id.linear_layout_upload_video).performClick();
        Activity picker = launch(nextStarted(choose));
        picker.findViewById(R.id.btn_select_video).performClick();
        // The picker's request is captured so the reply can be sent as the result of that same
        // intent.
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://media/external/video/media/41");
        // The shadow content resolver serves exactly the test's byte array for this uri, which is
        // what the app reads as the video.
        shadowOf(picker.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(video));
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        interest = launch(nextStarted(picker));
        ((RecyclerView) interest.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        // The first interest is selected before starting, and its hashtag prefills the dialog's
        // name.
        interest.findViewById(R.id.btn_start_broadcast_interest).performClick();
        waitUntil(() -> interest.getSupportFragmentManager().findFragmentByTag("dialogUploadVideo") != null);
        return (UploadVideoSettingsDialog) interest.getSupportFragmentManager().findFragmentByTag("dialogUploadVideo");
    }

    /**
     * Uploads, waits for home to open, and returns the new video as its owner sees it.
     */
    private BroadcastModel upload(UploadVideoSettingsDialog dialog) throws Exception {
        dialog.getDialog().findViewById(R.id.btn_upload_video).performClick();
        waitUntil(this::wentHome);
        // Takes the first entry of the first page of up to ten streams; each test uploads one
        // video, so that entry is the new one.
        return service.getListStreams(1, null, 10).execute().body().get(0);
    }

    /**
     * Whether home was among the screens started since the last look.
     */
    private boolean wentHome() {
        boolean home = false;
        // Drains every started intent, not just the first, and intents without a component are
        // skipped.
        for (Intent next; (next = shadowOf(interest).getNextStartedActivity()) != null; ) {
            // The flag becomes true if any drained intent names HomeActivity.
            home |= next.getComponent() != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return home;
    }

    @Test
    public void aPickedVideoIsUploadedInPartsWithItsNameTagAndCover() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        // 2500 × 1024 bytes filled from a fixed seed: the content repeats from run to run but is
        // not uniform, so the byte comparison would catch parts joined in the wrong order.
        byte[] video = new byte[2500 * 1024];
        new Random(7).nextBytes(video);
        UploadVideoSettingsDialog dialog = openUploadDialog(video);
        TextView name = dialog.getDialog().findViewById(R.id.txt_broadcast_name);
        // The first interest's hashtag comes prefilled with a trailing space.
        assertEquals("#music ", name.getText().toString());
        name.setText("Beach day");
        LinearLayout tags = dialog.getDialog().findViewById(R.id.linear_layout_tags);
        // Tags load asynchronously; the one at index 1 is the tag that ends up on the video.
        waitUntil(() -> tags.getChildCount() > 1);
        tags.getChildAt(1).performClick();
        dialog.getDialog().findViewById(R.id.img_broadcast_cover).performClick();
        // Gives the dialog a cover, which the streamThumb check relies on.
        TestSupport.pickAndCropImage(interest);

        BroadcastModel uploaded = upload(dialog);
        // The typed name is stored with the picked tag's hashtag appended.
        assertEquals("Beach day #games", uploaded.name);
        assertEquals("games", uploaded.listTags.get(0).name);
        assertNotNull(uploaded.streamThumb);
        // An upload is on demand and public unless the private option is chosen.
        assertTrue(uploaded.ondemand);
        assertFalse(uploaded.privada);
        // The server holds exactly the bytes the content uri served.
        assertArrayEquals(video, api.videoFor(uploaded.id));
        // as many parts as the server announced for 2,560,000 bytes, and the length as a duration
        assertEquals(3, api.partsFor(uploaded.id));
        assertEquals("00:00:00", uploaded.duration);
    }

    @Test
    public void pressingTheButtonAgainAfterClosingTheDialogNamesEachInterestOnce() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        UploadVideoSettingsDialog first = openUploadDialog(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // Tapping the title closes the first dialog while staying on the interest screen.
        first.getDialog().findViewById(R.id.lbl_title).performClick();

        interest.findViewById(R.id.btn_start_broadcast_interest).performClick();
        // A one-slot array lets the lambda below keep the fragment it found.
        UploadVideoSettingsDialog[] second = new UploadVideoSettingsDialog[1];
        // Waits for a fragment under the tag that is a new instance, not the one already closed.
        waitUntil(() -> (second[0] = (UploadVideoSettingsDialog) interest.getSupportFragmentManager()
                .findFragmentByTag("dialogUploadVideo")) != null && second[0] != first);
        // Reopening must not add the hashtag a second time.
        assertEquals("#music ", ((TextView) second[0].getDialog().findViewById(R.id.txt_broadcast_name)).getText().toString());
        // One selected interest is written once, with its trailing comma.
        assertEquals("1,", InterestActivity.idsInterest);
    }

    @Test
    public void aVideoGoneBeforeTheUploadIsNotAnnounced() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        UploadVideoSettingsDialog dialog = openUploadDialog(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // Deleting succeeds only if the picked video exists at selectedPath, which also proves the
        // app staged it there.
        assertTrue(new File(MainActivity.selectedPath).delete());

        dialog.getDialog().findViewById(R.id.btn_upload_video).performClick();
        waitUntil(() -> "Could not open this video".equals(ShadowToast.getTextOfLatestToast()));
        // The server is stopped before its records are read.
        TestSupport.stopApi(api);
        assertNull(api.videoFor(1));
        // Nothing was stored and home was never started.
        assertFalse(wentHome());
    }

    @Test
    public void aPartTheServerCannotTakeEndsTheUploadWithTheConnectionError() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        // 3 × 1024 × 1024 = 3,145,728 bytes, large enough to need several parts.
        UploadVideoSettingsDialog dialog = openUploadDialog(new byte[3 * 1024 * 1024]);
        dialog.getDialog().findViewById(R.id.btn_upload_video).performClick();
        // the server goes away once it has announced the parts and the app has the answer
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop waits up to thirty seconds, sleeping 20 ms between checks, for a record of the
        // video and for no AsyncTask to be running.
        long end = System.currentTimeMillis() + 30000;
        while ((api.videoFor(1) == null || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Fails here if the deadline passed before the server recorded the video.
        assertNotNull(api.videoFor(1));
        // Stopping the server now makes the part uploads that follow fail.
        api.stop();

        waitUntil(() -> interest.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.stopApi(api);
        // Home is not opened after the error.
        assertFalse(wentHome());
    }

    @Test
    public void cancellingTheUploadSendsNoPartAndStaysOnTheDialog() throws Exception {
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        UploadVideoSettingsDialog dialog = openUploadDialog(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        dialog.getDialog().findViewById(R.id.btn_upload_video).performClick();
        // Cancel is tapped right after upload, before any part is sent.
        dialog.getDialog().findViewById(R.id.txt_cancelar).performClick();

        TestSupport.stopApi(api);
        assertEquals(0, api.partsFor(1));
        assertFalse(wentHome());
        // The dialog stays on its settings view.
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.linear_layout_main).getVisibility());
    }

    @Test
    public void aPrivateVideoIsSeenByThePickedMutualFollower() throws Exception {
        // Each account follows the other, so the private picker has a mutual follower to offer;
        // the login ends back on annlee, who uploads.
        TestSupport.signUp("Bob Ray", "bobray", "secret12");
        String bob = String.valueOf(service.logged().execute().body().id);
        TestSupport.signUp("Ann Lee", "annlee", "secret12");
        String ann = String.valueOf(service.logged().execute().body().id);
        service.follow(bob).execute();
        service.loginLynx("bobray", "secret12").execute();
        service.follow(ann).execute();
        service.loginLynx("annlee", "secret12").execute();
        UploadVideoSettingsDialog dialog = openUploadDialog(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

        // The private option opens the person picker under the "PersonSelect" tag.
        dialog.getDialog().findViewById(R.id.lbl_private).performClick();
        waitUntil(() -> interest.getSupportFragmentManager().findFragmentByTag("PersonSelect") != null);
        SelectPeopleDialog people = (SelectPeopleDialog) interest.getSupportFragmentManager().findFragmentByTag("PersonSelect");
        RecyclerView list = people.getDialog().findViewById(R.id.lst_people);
        waitUntil(() -> list.getChildCount() > 0);
        // The only row is the other account; tapping its card selects it.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        people.getDialog().findViewById(R.id.btn_ok).performClick();
        // Waits for the picker to be gone before uploading, so the choice is in place.
        waitUntil(() -> !people.isAdded());
        BroadcastModel video = upload(dialog);

        assertTrue(video.privada);
        service.loginLynx("bobray", "secret12").execute();
        // Logged in as the picked account, streamsValidation returns one entry for the video.
        assertEquals(1, service.streamsValidation(video.getIdString()).execute().body().size());
    }
}
