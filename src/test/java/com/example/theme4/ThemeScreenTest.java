package com.example.theme4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {

    @Before
    public void reset() {
        StartAppSDK.appId = null;
        StartAppAd.splashConfig = null;
        StartAppAd.interstitialsAsked = 0;
        ThemeFactory._PACKAGENAME = null;
        ThemeFactory._THEMEACTION = null;
    }

    private static RecyclerView loadedGrid(Activity screen) throws InterruptedException {
        RecyclerView grid = screen.findViewById(R.id.rv_themes);
        ScreenRun.settle(() -> grid.getAdapter().getItemCount() > 1 && grid.getChildCount() > 1);
        return grid;
    }

    @Test
    public void launcherOpensThemeScreenWithAdsSetUpAndThePreviewHeaderAboveTheGrid() throws Exception {
        Activity screen = ScreenRun.launch();

        assertTrue(screen instanceof ThemeScreen);
        assertEquals("000000000", StartAppSDK.appId);
        assertEquals(SplashConfig.Theme.USER_DEFINED, StartAppAd.splashConfig.theme);
        assertEquals(R.layout.layout_loadingview, StartAppAd.splashConfig.customScreen);
        RecyclerView grid = loadedGrid(screen);
        View header = grid.getChildAt(0);
        assertEquals(R.id.fl_priview, header.getId());
        for (int id : new int[]{R.id.pr_priview, R.id.btn_apply, R.id.btn_rate, R.id.btn_more}) {
            assertTrue(header.findViewById(id).isShown());
        }
        assertEquals(R.id.im_thumb, grid.getChildAt(1).findViewById(R.id.im_thumb).getId());
        assertTrue(grid.getChildAt(1).getTop() >= header.getBottom());
    }

    @Test
    public void previewPagesThroughTheScreenshotsInPhoneFramesBackAndForthEvery2500ms() throws Exception {
        Activity screen = ScreenRun.launch();
        loadedGrid(screen);
        ViewPager pager = screen.findViewById(R.id.pr_priview);

        assertEquals(screen.getAssets().list("screen").length, pager.getAdapter().getCount());
        View first = pager.findViewWithTag(0);
        View second = pager.findViewWithTag(1);
        assertTrue(first instanceof PriviewScreen);
        ScreenRun.settle(() -> ((ImageView) first.findViewById(R.id.im_screen)).getDrawable() != null);
        assertNotNull(((ImageView) first.findViewById(R.id.im_mobile)).getDrawable());
        assertNotNull(((ImageView) first.findViewById(R.id.im_screen)).getDrawable());
        assertEquals(1f, first.findViewById(R.id.layer).getAlpha(), 0.01f);
        assertEquals(0.4f, second.findViewById(R.id.layer).getAlpha(), 0.01f);
        assertTrue(second.getTranslationX() < 0);

        int start = pager.getCurrentItem();
        assertEquals(0, start);
        for (int page : new int[]{1, 2, 1, 0, 1}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(page, pager.getCurrentItem());
        }
    }
}
