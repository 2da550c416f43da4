/*
 * Checks the theme screen end to end under Robolectric: each test starts it through ScreenRun as
 * the launcher would, with the catalog reached through the proxy port, and waits on the main
 * looper with ScreenRun.settle. The app keeps its state in three places: the _theme shared
 * preferences ("applied", "_apply_time", "_rate_count"), ThemeFactory's static launcher fields and
 * the ad classes' static fields. Tests seed or read that state to drive the rate prompt, the apply
 * flow and the interstitials. Network state is switched by swapping the shadow connectivity
 * manager's active network, which sends the screen to its cached catalog or to its error alert.
 */
package com.example.theme4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * The active network the test started with, kept so that network(true) can put it back after
     * network(false) has cleared it.
     */
    private final NetworkInfo connected = connectivity.getActiveNetworkInfo();

    /**
     * ThemeFactory and the ad classes keep their values in static fields; clearing them before
     * each test means the asserts on them read only what this test's launch set.
     */
    @Before
    public void reset() {
        StartAppSDK.appId = null;
        StartAppAd.splashConfig = null;
        StartAppAd.interstitialsAsked = 0;
        ThemeFactory._PACKAGENAME = null;
        ThemeFactory._THEMEACTION = null;
    }

    private void network(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? connected : null);
    }

    /**
     * Waits up to about 15 s of looper time for a showing alert, then requires its title to be the
     * given string resource, so a missing or different alert fails here.
     */
    private AlertDialog shownAlert(int title) throws InterruptedException {
        ScreenRun.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(title), shadowOf(alert).getTitle().toString());
        return alert;
    }

    /**
     * A click handler may post work, such as a retried load or a started activity; idling the
     * looper runs that work before the caller asserts.
     */
    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("_theme", Context.MODE_PRIVATE);
    }

    /**
     * More than one item and more than one child means at least one theme cell, besides the header
     * at position 0, is in the adapter and laid out.
     */
    private static RecyclerView loadedGrid(Activity screen) throws InterruptedException {
        RecyclerView grid = screen.findViewById(R.id.rv_themes);
        ScreenRun.settle(() -> grid.getAdapter().getItemCount() > 1 && grid.getChildCount() > 1);
        return grid;
    }

    @Test
    public void launcherOpensThemeScreenWithAdsSetUpAndThePreviewHeaderAboveTheGrid() throws Exception {
        Activity screen = ScreenRun.launch();

        assertTrue(screen instanceof ThemeScreen);
        // The launch sets up the ads before anything loads, and the ad classes record the app id
        // and the splash config that the screen handed them.
        assertEquals("000000000", StartAppSDK.appId);
        assertEquals(SplashConfig.Theme.USER_DEFINED, StartAppAd.splashConfig.theme);
        assertEquals(R.layout.layout_loadingview, StartAppAd.splashConfig.customScreen);
        RecyclerView grid = loadedGrid(screen);
        View header = grid.getChildAt(0);
        assertEquals(R.id.fl_priview, header.getId());
        for (int id : new int[]{R.id.pr_priview, R.id.btn_apply, R.id.btn_rate, R.id.btn_more}) {
            assertTrue(header.findViewById(id).isShown());
        }
        assertNotNull(grid.getChildAt(1).findViewById(R.id.im_thumb));
        // The first theme cell sits below the header, so the header scrolls with the grid as its
        // first item.
        assertTrue(grid.getChildAt(1).getTop() >= header.getBottom());
    }

    @Test
    public void previewPagesThroughTheScreenshotsInPhoneFramesBackAndForthEvery2500ms() throws Exception {
        Activity screen = ScreenRun.launch();
        loadedGrid(screen);
        ViewPager pager = screen.findViewById(R.id.pr_priview);

        // There is one page per file in the app's screen assets, and pages are found by their
        // position tag.
        assertEquals(screen.getAssets().list("screen").length, pager.getAdapter().getCount());
        View first = pager.findViewWithTag(0);
        View second = pager.findViewWithTag(1);
        assertTrue(first instanceof PriviewScreen);
        // The current page's layer is opaque, while the next page is dimmed to 0.4 and shifted
        // left to overlap its neighbour.
        assertEquals(1f, first.findViewById(R.id.layer).getAlpha(), 0.01f);
        assertEquals(0.4f, second.findViewById(R.id.layer).getAlpha(), 0.01f);
        assertTrue(second.getTranslationX() < 0);
        assertEquals(0, pager.getCurrentItem());
        // Each 2500 ms of looper clock moves one page, turning back at the last page and again at
        // page 0.
        for (int page : new int[]{1, 2, 1, 0, 1}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(page, pager.getCurrentItem());
        }
        // Once the screen is destroyed, a further 2500 ms leaves the pager on page 1, so the
        // paging stops with the screen.
        ScreenRun.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, pager.getCurrentItem());
        // The phone frame and the screenshot inside it load in the background, so the test waits
        // for the screenshot image first.
        ScreenRun.settle(() -> ((ImageView) first.findViewById(R.id.im_screen)).getDrawable() != null);
        assertNotNull(((ImageView) first.findViewById(R.id.im_mobile)).getDrawable());
        assertNotNull(((ImageView) first.findViewById(R.id.im_screen)).getDrawable());
    }

    /**
     * Native graphics mode gives the thumbnail bitmap real pixels, so the rounded corner and the
     * centre colour can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridShowsTheCatalogsThemesNotInstalledInReverseWithRoundedThumbnailsAndCachesThem() throws Exception {
        RecyclerView grid = loadedGrid(ScreenRun.launch());

        // The catalog's "This theme" is this app's package, installed, so it is left out.
        assertEquals(Arrays.asList("Night", "Sunset", "Forest", "Ocean"), ScreenRun.titles(grid));
        // The catalog's main entry sets the launcher package and the apply action that later
        // intents use.
        assertEquals("com.example.launcher", ThemeFactory._PACKAGENAME);
        assertEquals("com.example.launcher.action.APPLY_THEME", ThemeFactory._THEMEACTION);
        ImageView thumb = grid.getChildAt(1).findViewById(R.id.im_thumb);
        ScreenRun.settle(() -> thumb.getDrawable() != null);
        Bitmap picture = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // A transparent corner pixel shows the thumbnail was rounded, and the centre pixel keeps
        // the thumbnail's own colour.
        assertEquals(0, Color.alpha(picture.getPixel(0, 0)));
        assertEquals(Color.parseColor("#3949AB"), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        // With the network off, a new screen still lists the same four themes, which it can only
        // have from the cache the first load wrote.
        network(false);
        assertEquals(Arrays.asList("Night", "Sunset", "Forest", "Ocean"), ScreenRun.titles(loadedGrid(ScreenRun.launch())));
    }

    @Test
    public void withoutNetworkOrCacheTheErrorAlertClosesOnLaterAndRetriesWithoutRatePrompt() throws Exception {
        // An apply 6 minutes old (360000 ms) with no rates would qualify for the rate prompt. The
        // later check that the retry alert is still the latest one therefore shows that no prompt
        // comes with the error alert or the retry.
        prefs().edit().putBoolean("applied", true).putLong("_apply_time", System.currentTimeMillis() - 6 * 60 * 1000).apply();
        network(false);
        ScreenRun.launch();
        AlertDialog later = shownAlert(R.string.alert_title_error);
        // The negative button only closes the alert, so a fresh launch is needed to see it again.
        click(later, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());

        Activity screen = ScreenRun.launch();
        AlertDialog retry = shownAlert(R.string.alert_title_error);
        network(true);
        click(retry, AlertDialog.BUTTON_POSITIVE);
        // Retry with the network back loads the grid: the 5 items are the header plus the four
        // themes Night, Sunset, Forest and Ocean.
        assertEquals(5, loadedGrid(screen).getAdapter().getItemCount());
        assertSame(retry, ShadowAlertDialog.getLatestAlertDialog());

        // Closed while it loads, the screen gets no themes, also once a new screen loads: a proxy held
        // here keeps the load waiting, then refuses it, so that it ends on the cache after the screen
        // is gone.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The https proxy now points at a socket that accepts but does not answer, so the new
            // screen's catalog load blocks there; the 15 s timeout keeps accept from hanging the
            // test if no load comes.
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            proxy.setSoTimeout(15000);
            // Cleared so that the wait below ends only when a load after this point has set it
            // again.
            ThemeFactory._PACKAGENAME = null;
            screen = ScreenRun.launch();
            try (Socket load = proxy.accept()) {
                // The first screen is destroyed while its load still waits, and the proxy setting
                // is put back so the next screen loads normally. Only then is the held load
                // refused with a 502.
                ScreenRun.controller.pause().stop().destroy();
                System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
                ScreenRun.launch();
                load.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
            }
        } finally {
            // The proxy port is restored even if accept times out, so later tests reach the
            // catalog again.
            System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
        }
        // After the refused load ends, the sleep and the idle let any result it posts to the main
        // looper run before the check.
        ScreenRun.settle(() -> ThemeFactory._PACKAGENAME != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen's grid holds only its header, because a load that ends after the
        // screen is gone adds no themes.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_themes)).getAdapter().getItemCount());
    }

    @Test
    public void aCellOpensItsThemesStorePageForResultOrTheWebPageWhereNoStoreAnswers() throws Exception {
        Activity screen = ScreenRun.launch();
        View night = loadedGrid(screen).getChildAt(1);

        // A cell click starts the theme's store page for a result, with request code 12.
        night.performClick();
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(12, store.requestCode);
        assertEquals("market://details?id=com.example.theme.night", store.intent.getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.example.theme.night";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // A browser now resolves the web address and activity checks are on. Starting the store
        // intent, which nothing resolves, fails, and the screen falls back to the web page of the
        // same theme.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf((Application) app).checkActivities(true);
        night.performClick();
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void applyWithTheLauncherInstalledSendsItTheThemeSavesTheApplyAndCloses() throws Exception {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.example.launcher";
        // Installing the launcher package in the shadow package manager makes the screen treat the
        // launcher as present.
        shadowOf(app.getPackageManager()).installPackage(launcher);
        Activity screen = ScreenRun.launch();
        loadedGrid(screen);

        screen.findViewById(R.id.btn_apply).performClick();
        Intent apply = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.launcher.action.APPLY_THEME", apply.getAction());
        assertEquals("com.example.launcher", apply.getPackage());
        // The intent carries this app's package as the theme to apply. The screen saves the apply
        // and its time, checked to within 1 s, and then finishes.
        assertEquals(app.getPackageName(), apply.getStringExtra("package"));
        assertTrue(prefs().getBoolean("applied", false));
        assertEquals(System.currentTimeMillis(), prefs().getLong("_apply_time", 0), 1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void applyWithoutTheLauncherOffersItsStorePageAndBeforeAnyCatalogGivesTheNetworkAlert() throws Exception {
        network(false);
        Activity screen = ScreenRun.launch();
        // The opening error alert is dismissed, so apply runs with no catalog loaded and raises
        // the same error alert instead of the launcher check.
        click(shownAlert(R.string.alert_title_error), AlertDialog.BUTTON_NEGATIVE);
        View apply = screen.findViewById(R.id.btn_apply);
        apply.performClick();
        AlertDialog noCatalog = shownAlert(R.string.alert_title_error);
        network(true);
        click(noCatalog, AlertDialog.BUTTON_POSITIVE);
        loadedGrid(screen);

        apply.performClick();
        // Without the launcher installed, apply asks about it, and the negative button starts
        // nothing.
        click(shownAlert(R.string.alert_title_launcher), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        apply.performClick();
        click(shownAlert(R.string.alert_title_launcher), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the launcher's store page and copies this app's package name
        // to the clipboard, and the screen stays open.
        assertEquals("market://details?id=com.example.launcher", shadowOf(screen).getNextStartedActivity().getDataString());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(app.getPackageName(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void rateAlertClearsTheApplyAndItsRateOpensThisAppsStorePageAndCounts() throws Exception {
        // An apply made just now is too recent for the opening prompt, so no alert shows until
        // rate is pressed.
        prefs().edit().putBoolean("applied", true).putLong("_apply_time", System.currentTimeMillis()).apply();
        Activity screen = ScreenRun.launch();
        loadedGrid(screen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen.findViewById(R.id.btn_rate).performClick();
        AlertDialog rate = shownAlert(R.string.alert_title_rate);
        // Showing the rate alert already clears the saved apply, before any button is pressed.
        assertFalse(prefs().getBoolean("applied", true));
        click(rate, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        // The rate button starts this app's store page for a result with request code 11 and adds
        // one to _rate_count.
        assertEquals(11, store.requestCode);
        assertEquals("market://details?id=" + app.getPackageName(), store.intent.getDataString());
        assertEquals(1, prefs().getInt("_rate_count", 0));
    }

    @Test
    public void openingPromptsToRateOnlyAfterAnApplyOlderThan5MinutesAndFewerThan5Rates() throws Exception {
        // Six minutes with four rates prompts; four minutes is too recent; five rates reach the
        // limit.
        assertTrue(promptsToRateOnOpen(6, 4));
        assertFalse(promptsToRateOnOpen(4, 0));
        assertFalse(promptsToRateOnOpen(6, 5));
    }

    /**
     * Seeds an apply the given minutes ago (6 gives 360000 ms) and the rate count, opens a screen,
     * and reports whether the showing alert is the rate prompt. Dismissing the alert keeps the
     * next call from seeing this one still showing.
     */
    private boolean promptsToRateOnOpen(int minutesSinceApply, int rates) throws Exception {
        prefs().edit().putBoolean("applied", true).putInt("_rate_count", rates)
                .putLong("_apply_time", System.currentTimeMillis() - minutesSinceApply * 60 * 1000).apply();
        loadedGrid(ScreenRun.launch());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        boolean prompted = alert != null && alert.isShowing()
                && app.getString(R.string.alert_title_rate).equals(shadowOf(alert).getTitle().toString());
        if (alert != null) {
            alert.dismiss();
        }
        return prompted;
    }

    /**
     * Opens a fresh screen, picks the given item of the More popup menu and returns the activity
     * that the choice started.
     */
    private Intent chooseMore(int item) throws Exception {
        Activity screen = ScreenRun.launch();
        screen.findViewById(R.id.btn_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(more).isShowing());
        more.getMenu().performIdentifierAction(item, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void moreShareOffersAChooserViaWithTextNamingThisApp() throws Exception {
        Intent chooser = chooseMore(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.sns_share_theme, app.getPackageName()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreUninstallAsksToDeleteThisApp() throws Exception {
        Intent delete = chooseMore(R.id.action_uninstall);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void morePrivacyPolicyOpensTheCatalogServersPolicyPage() throws Exception {
        Intent policy = chooseMore(R.id.action_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the path is checked.
        assertEquals("/privacypolicy.html", policy.getData().getPath());
    }

    @Test
    public void returningFromAnOpenedActivityAsksForAnInterstitialOnSomeReturnsOnly() throws Exception {
        Activity screen = ScreenRun.launch();
        View night = loadedGrid(screen).getChildAt(1);
        // Each round opens the cell's store page and hands back an OK result, 40 returns in all.
        // The interstitial count must lie between 1 and 39, so some returns ask for one and some
        // do not.
        for (int i = 0; i < 40; i++) {
            night.performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        assertTrue(StartAppAd.interstitialsAsked > 0);
        assertTrue(StartAppAd.interstitialsAsked < 40);
    }
}
