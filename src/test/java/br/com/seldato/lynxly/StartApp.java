/*
 * Sets up LoginActivity, then runs the main looper until the loading icon is no longer visible. It
 * then walks the decor view depth-first, printing one line per visible text, input or labelled
 * button, and draws that same view into a bitmap written as a PNG.
 */
package br.com.seldato.lynxly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


import static br.com.seldato.lynxly.TestSupport.waitUntil;

/**
 * The start command (README): starts the API stand-in, creates the Application from the manifest,
 * launches LoginActivity in Robolectric, prints what the screen shows and saves a screenshot.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startApi();
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Done once the icon is GONE or INVISIBLE, so the printout shows the settled screen.
        waitUntil(() -> activity._loadIcon.getVisibility() != View.VISIBLE);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);

        // The bitmap takes the decor view's laid-out size. With NATIVE graphics mode, draw renders
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/login-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is hidden, so the whole hidden subtree is
        // skipped, children included.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button both extend TextView, so they are tested first. An input prints its
        // hint, not its typed text.
        if (view instanceof EditText) {
            System.out.println("[input] " + ((EditText) view).getHint());
        } else if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
