package com.startapp.android.publish.adsCommon;

import android.app.Activity;

/**
 * Stand-in for the ad SDK, which is not served: it shows no ads and keeps the app id that it was
 * handed, so that a run or a test can read it.
 */
public class StartAppSDK {
    public static String appId;

    public static void init(Activity activity, String id, boolean enableAds) {
        appId = id;
    }
}
