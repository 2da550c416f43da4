/*
 * Hosts the theme screen: a three-column grid whose first row is a large preview and whose later
 * cells are other themes loaded by ThemeFactory, plus the ad SDK and several dialogs. onCreate
 * sets up the ad SDK, the grid and the adapter, then starts load(), which fills the adapter and
 * may show the rate prompt. The preview row's buttons call back into onApply, showMoreOption and
 * showRateAlert. The "_theme" preferences ("applied", "_apply_time", "_rate_count") link onApply
 * and showRateAlert: applying records a time, and a later visit at least five minutes after it
 * shows the rate prompt.
 */
package com.example.theme4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.List;
import java.util.Random;

public class BaseThemeScreen extends Activity {

    /**
     * Gives the id passed to StartAppSDK.init. A subclass may override it to supply another id. It
     * runs before super.onCreate, so an override must not rely on views or the content layout.
     */
    protected String initId() {
        return getString(R.string.startapp_id);
    }

    /**
     * Created in onCreate before any use. The span lookup and the load callback both read it to
     * decide cell widths and to receive the theme list.
     */
    private PreviewAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The SDK is initialised first, ahead of super.onCreate and the splash call below, which
        // relies on it.
        StartAppSDK.init(this, initId(), true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_screen);

        // The splash uses the USER_DEFINED theme with layout_loadingview as its screen. The saved
        // state is passed along, presumably so the splash is not shown again when the activity is
        // recreated.
        StartAppAd.showSplash(this, savedInstanceState,
                SplashConfig.getDefaultSplashConfig().setTheme(SplashConfig.Theme.USER_DEFINED).setCustomScreen(R.layout.layout_loadingview));

        RecyclerView recyclerView = findViewById(R.id.rv_themes);
        mAdapter = new PreviewAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Theme cells take 1 of the 3 columns. Any other view type, including the preview at
        // position 0, spans all 3 and so fills a whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (mAdapter.getItemViewType(position) == PreviewAdapter.TYPE_ITEMS) ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // The rate prompt is due only after a theme was applied, more than 5 minutes (300000 ms)
        // have passed since then, and the user has rated fewer than 5 times. For example, an apply
        // 6 minutes ago with _rate_count 2 makes it due.
        boolean rateDue = false;
        final SharedPreferences prefs = getSharedPreferences("_theme", MODE_PRIVATE);
        boolean applied = prefs.getBoolean("applied", false);
        if (applied) {
            long applyTime = prefs.getLong("_apply_time", 0);
            int rateCount = prefs.getInt("_rate_count", 0);
            rateDue = System.currentTimeMillis() - applyTime > 5 * 60 * 1000;
            rateDue = applied && rateDue && rateCount < 5;
        }
        // Themes load, and the rate prompt can appear, only on a fresh start and not when the
        // activity is restored from saved state.
        if (savedInstanceState == null) {
            load(rateDue);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any theme load that load() may still have running before the screen goes away.
        ThemeFactory.cancelLoading();
        super.onDestroy();
    }

    /**
     * Offers to go to the launcher through ThemeFactory.gotolauncher. The negative button only
     * closes the dialog.
     */
    void showInstallAlert() {
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_launcher)
                .setMessage(R.string.alert_message_launcher)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeFactory.gotolauncher(BaseThemeScreen.this);
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        // Showing through runOnUiThread runs at once when already on the UI thread and posts
        // otherwise, so callers on any thread can use this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result coming back to this activity shows an interstitial ad with a 50% chance.
        Random rd = new Random();
        if (rd.nextBoolean()) {
            StartAppAd.showAd(this);
        }
    }

    /**
     * Applies the theme by sending ThemeFactory._THEMEACTION, addressed to the launcher package,
     * with this app's package as the "package" extra. A null launcher package leads to the network
     * alert. A launcher that is not installed, or a startActivity that throws, leads to the
     * install alert instead.
     */
    void onApply() {
        if (ThemeFactory._PACKAGENAME != null) {
            if (ThemeFactory.isInsalled(this, ThemeFactory._PACKAGENAME)) {
                try {
                    final SharedPreferences prefs = getSharedPreferences("_theme", MODE_PRIVATE);
                    startActivity(new Intent(ThemeFactory._THEMEACTION)
                            .putExtra("package", getPackageName())
                            .setPackage(ThemeFactory._PACKAGENAME));
                    // Written only after startActivity returns, so a failed launch does not start
                    // the five-minute rate timer. The screen then closes.
                    prefs.edit().putBoolean("applied", true).putLong("_apply_time", System.currentTimeMillis()).apply();
                    finish();
                } catch (Exception e) {
                    // This launcher can't apply the theme; offer the launcher from the store.
                    showInstallAlert();
                }
            } else {
                showInstallAlert();
            }
        } else {
            showNetworkAlert();
        }
    }

    /**
     * Asks ThemeFactory for the other themes. rateDue is fixed when the load starts, so a retry
     * from the network alert passes false and never shows the rate prompt.
     */
    private void load(final boolean rateDue) {
        ThemeFactory.loadOtherTheme(this, new ThemeFactory.ThemeLoadListener() {
            @Override
            public void onSuccess(List<ThemeFactory.ThemeItem> themes) {
                // An empty list leaves the grid as it was, with only the preview row, and skips
                // the rate prompt.
                if (themes.size() > 0) {
                    mAdapter.setItems(themes);
                    if (rateDue) {
                        showRateAlert();
                    }
                }
            }

            @Override
            public void onError() {
                showNetworkAlert();
            }
        });
    }

    /**
     * Opens the overflow menu anchored on the tapped view. Share, uninstall and privacy policy
     * each go to a ThemeFactory helper.
     */
    void showMoreOption(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_share) {
                    ThemeFactory.shareTheme(BaseThemeScreen.this);
                    return true;
                } else if (item.getItemId() == R.id.action_uninstall) {
                    ThemeFactory.uninstall(BaseThemeScreen.this);
                    return true;
                } else if (item.getItemId() == R.id.action_policy) {
                    ThemeFactory.privacyPolicy(BaseThemeScreen.this);
                    return true;
                }
                // Returning false for an unknown item lets the menu's other handlers deal with it.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Shown when loading fails or when no launcher package is known. Retry reloads without the
     * rate prompt, and Later only closes the dialog.
     */
    void showNetworkAlert() {
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_error)
                .setMessage(R.string.alert_message_error)
                .setPositiveButton(R.string.alert_btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load(false);
                    }
                })
                .setNegativeButton(R.string.alert_btn_later, null)
                .create();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });

    }

    /**
     * Clears "applied" and restarts the timer as soon as the prompt is built. The automatic prompt
     * therefore stays off until the next successful apply. The preview's rate button also calls
     * this method directly.
     */
    void showRateAlert() {
        final SharedPreferences prefs = getSharedPreferences("_theme", MODE_PRIVATE);
        prefs.edit().putBoolean("applied", false).putLong("_apply_time", System.currentTimeMillis()).apply();
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_rate)
                .setMessage(R.string.alert_message_rate)
                .setPositiveButton(R.string.alert_btn_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeFactory.gotoTheme(BaseThemeScreen.this, getPackageName());
                        // Only the positive button counts as a rating. Once the count reaches 5,
                        // onCreate no longer marks the prompt as due.
                        int rateCount = prefs.getInt("_rate_count", 0);
                        prefs.edit().putInt("_rate_count", rateCount + 1).apply();
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, null)
                .create();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

}
