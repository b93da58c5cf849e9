package br.com.seldato.lynxly.presentation.activities;

import android.view.View;

import br.com.seldato.lynxly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void withNoApiAnsweringTheScreenOffersToTryAgain() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitUntil(() -> activity._btnTryAgain.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity._loadIcon.getVisibility());
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
