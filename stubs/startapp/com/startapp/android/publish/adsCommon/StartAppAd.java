package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

/**
 * Stand-in for the ad SDK, which is not served: it shows no splash and no interstitial, and keeps
 * the splash config and the count of interstitials asked for, so that a run or a test can read them.
 */
public class StartAppAd {
    public static SplashConfig splashConfig;
    public static int interstitialsAsked;

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        splashConfig = config;
    }

    public static void showAd(Context context) {
        interstitialsAsked++;
    }
}
