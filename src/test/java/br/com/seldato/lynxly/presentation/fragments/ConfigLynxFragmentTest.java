/*
 * Robolectric tests check the settings screen against a local API server: the light-theme switch,
 * the toolbar, changing interests, and the share, contact and help options. setUp signs up and
 * opens settings from home's drawer; tap clicks a view and returns the next activity settings
 * started. The theme preference and ConfigLynxFragment.changeStyle are reset in tearDown, so every
 * test begins in the dark theme.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.presentation.activities.NavigationActivity;
import br.com.seldato.lynxly.presentation.activities.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigLynxFragmentTest {

    private LynxApiServer api;
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
        TestSupport.signUp("Ana", "ana", "secret1");
        settings = TestSupport.launch(TestSupport.drawer(TestSupport.home(), R.id.item_nav_settings));
    }

    @After
    public void tearDown() {
        // the preferences and the flag outlive the test: the next ones start dark again
        Application.getInstance().sp.edit().remove(Application.LAST_TEMA).commit();
        ConfigLynxFragment.changeStyle = false;
        TestSupport.stopApi(api);
    }

    /**
     * Resolves colorPrimary from the activity's own theme, following references, so value.data
     * holds the final color.
     */
    private static int primaryColor(NavigationActivity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private Intent tap(int id) {
        settings.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theLightThemeSwitchBringsTheScreensBackLight() throws Exception {
        int dark = settings.getResources().getColor(R.color.super_black);
        // Settings opens with the dark theme.
        assertEquals(dark, primaryColor(settings));

        settings.findViewById(R.id.img_checkbox_light).performClick();

        // The default is true, so a key left unwritten would fail here.
        assertFalse(Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true));
        // The switch recreates settings; the new instance becomes the current activity.
        waitUntil(() -> ApplicationModel.getInstance().getCurrentActivity() != settings);
        SettingActivity recreated = (SettingActivity) ApplicationModel.getInstance().getCurrentActivity();
        assertEquals(settings.getResources().getColor(R.color.colorPrimary), primaryColor(recreated));
        NavigationActivity profile = TestSupport.launch(TestSupport.drawer(recreated, R.id.item_nav_profile));
        // A screen opened afterwards is light as well.
        assertEquals(settings.getResources().getColor(R.color.colorPrimary), primaryColor(profile));
    }

    @Test
    public void theToolbarShowsNoTitleAndItsArrowLeavesSettings() throws Exception {
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // No TextView may be both shown and non-transparent while reading BACK_WINDOW; a title
            // with alpha 0 counts as hidden.
            assertFalse(child.isShown() && child instanceof TextView
                    && ((TextView) child).getText().toString().equals(NavigationActivity.BACK_WINDOW)
                    && Color.alpha(((TextView) child).getCurrentTextColor()) > 0);
        }

        // The toolbar's home arrow arrives as android.R.id.home.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(settings.isFinishing());
    }

    @Test
    public void changingInterestsSendsTheNewChoice() throws Exception {
        Intent intent = tap(R.id.txt_change_interest);
        // The "changeInterest" extra opens the interest screen in change mode.
        assertEquals("changeInterest", intent.getStringExtra("interest"));
        InterestActivity interests = TestSupport.launch(intent);

        RecyclerView grid = interests.findViewById(R.id.card_recycler_view);
        // Index 1 is the second tile, tapped while the first choice stays selected.
        grid.getChildAt(1).performClick();
        interests.findViewById(R.id.btn_start_broadcast_interest).performClick();

        List<Long> ids = new ArrayList<>();
        for (InterestModel interest : Application.getInstance().getService().getInterestUser().execute().body()) {
            ids.add(interest.id);
        }
        // The server ends up with ids 1 and 2: the earlier choice kept and the tapped one added.
        assertEquals(Arrays.asList(1L, 2L), ids);
    }

    @Test
    public void interestsCannotAllBeLeftOut() throws Exception {
        // Tapping tile 0 removes the only chosen interest.
        final InterestActivity interests = TestSupport.launch(tap(R.id.txt_change_interest));
        ((RecyclerView) interests.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        interests.findViewById(R.id.btn_start_broadcast_interest).performClick();

        // Saving with none selected shows the report_interest toast.
        waitUntil(() -> interests.getString(R.string.report_interest).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(interests.isFinishing());
        // The screen stays open and the server still holds one interest.
        assertEquals(1, Application.getInstance().getService().getInterestUser().execute().body().size());
    }

    @Test
    public void shareContactAndHelpHandOnToOtherApps() throws Exception {
        Intent share = tap(R.id.txt_share_friends);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the text intent, which carries the share message.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Enjoy Lynxly with me! Download it and join me.", text.getStringExtra(Intent.EXTRA_TEXT));

        // Contact opens a mailto uri.
        assertEquals("mailto:contact@app.example", tap(R.id.txt_contactus).getDataString());

        settings.findViewById(R.id.txt_help).performClick();
        // The help dialog is a framework DialogFragment, so it is looked up through
        // getFragmentManager, not the support manager.
        waitUntil(() -> settings.getFragmentManager().findFragmentByTag("chooseYoutubeDialog") != null);
        Dialog help = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("chooseYoutubeDialog")).getDialog();
        help.findViewById(R.id.btn_chrome).performClick();
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        // The web button views the FAQ address from resources.
        assertEquals(settings.getString(R.string.web_faq), faq.getDataString());
    }

    @Test
    public void theHelpVideoWithoutAnAppToPlayItLeavesSettingsOpen() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // being recorded.
        shadowOf(settings.getApplication()).checkActivities(true);
        settings.findViewById(R.id.txt_help).performClick();
        waitUntil(() -> settings.getFragmentManager().findFragmentByTag("chooseYoutubeDialog") != null);
        ((DialogFragment) settings.getFragmentManager().findFragmentByTag("chooseYoutubeDialog")).getDialog()
                .findViewById(R.id.btn_youtube).performClick();

        // Settings stays open when no app can play the help video.
        assertFalse(settings.isFinishing());
    }
}
