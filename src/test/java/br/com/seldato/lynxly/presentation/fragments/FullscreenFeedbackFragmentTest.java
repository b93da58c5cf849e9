/*
 * Tests the end-of-broadcast screen that appears after a live stream stops. Setup starts the API,
 * signs a person up, goes live with a titled broadcast, taps stop, confirms the dialog and waits
 * for the end-stream layout. onServer re-reads the broadcast from the server by its id so tests
 * can poll its likes and cover. Image pick and crop results are injected through the Robolectric
 * activity shadow, with picture writing the PNG files that those results point to.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullscreenFeedbackFragmentTest {

    private LynxApiServer api;
    /**
     * Taken from the application when the test object is built, before setUp starts the server;
     * onServer uses it on every poll.
     */
    private final ApiServices service = Application.getInstance().getService();
    private BroadcastActivity live;
    private BroadcastModel broadcast;

    /**
     * Ana goes live and stops: the end screen shows.
     */
    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana", "ana", "secret1");
        live = TestSupport.goLive(TestSupport.home(), "Ana's morning");
        broadcast = live.getBroadcast();
        live.findViewById(R.id.btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // findViewById returns null until the end-stream layout exists, so the null check must
        // come before isShown.
        waitUntil(() -> live.findViewById(R.id.relative_end_stream) != null && live.findViewById(R.id.relative_end_stream).isShown());
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    private BroadcastModel onServer() throws Exception {
        // Takes the first element of the validation list as this broadcast; throws if the list is
        // empty, which the polling waits through.
        return service.streamsValidation(broadcast.getIdString()).execute().body().get(0);
    }

    @Test
    public void theEndScreenLikesSharesAndReplays() throws Exception {
        live.findViewById(R.id.btn_like_feedback).performClick();
        // One tap must bring the server's like count to exactly 1.
        waitUntil(() -> onServer().countLike == 1);

        live.findViewById(R.id.btn_share_feedback).performClick();
        // The share button starts a chooser, so the share text is read from the intent wrapped in
        // its EXTRA_INTENT; it is the share message string, the public web address and the
        // broadcast id.
        Intent sheet = shadowOf(live).getNextStartedActivity();
        assertEquals(live.getString(R.string.on_demand_share_msg) + "https://web.h.app.example/live/" + broadcast.getIdString(),
                ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        live.findViewById(R.id.btn_replay_feedback).performClick();
        // Replay opens ViewerActivity as the next started activity.
        assertEquals(ViewerActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes a blank 64 by 36 ARGB bitmap to the file as a full-quality PNG and returns its file
     * URI; try-with-resources closes the stream even when compression throws.
     */
    private static Uri picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Native graphics: the screen decodes the cropped file to show it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedAndCroppedPictureBecomesTheCoverOnTheServer() throws Exception {
        live.findViewById(R.id.img_edit_capa).performClick();
        // The cover tap starts a picker for result; answering it with the written file moves the
        // screen on to the crop step.
        Intent pick = shadowOf(live).getNextStartedActivityForResult().intent;
        shadowOf(live).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(live.getCacheDir(), "picked.png"))));

        // the crop screen writes its result where it was told to
        Intent crop = shadowOf(live).getNextStartedActivityForResult().intent;
        // The crop request names its output location in EXTRA_OUTPUT, and the test writes a PNG
        // there itself before returning RESULT_OK.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(cropped.getPath()));
        shadowOf(live).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload runs after the crop result, so the thumbnail is polled until set, then
        // checked to be the file named after the broadcast id.
        waitUntil(() -> onServer().streamThumb != null);
        assertTrue(onServer().streamThumb.contains("/files/thumb-" + broadcast.getIdString()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whenTheCoverCannotBeSentThePictureComesBack() throws Exception {
        // The server is down before the pick, so the cover upload fails.
        TestSupport.stopApi(api);

        live.findViewById(R.id.img_edit_capa).performClick();
        TestSupport.pickAndCropImage(live);

        // After the failed upload the progress bar must hide and the image view show again, along
        // with the connection-error toast.
        waitUntil(() -> live.findViewById(R.id.progressBar_feebback_image).getVisibility() == View.GONE
                && live.findViewById(R.id.edt_imageView).getVisibility() == View.VISIBLE);
        assertEquals(live.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
