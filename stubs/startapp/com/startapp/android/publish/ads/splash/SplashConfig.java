package com.startapp.android.publish.ads.splash;

/**
 * Stand-in for the ad SDK's splash settings, which are not served: it only keeps what is set.
 */
public class SplashConfig {
    public enum Theme {
        USER_DEFINED
    }

    public Theme theme;
    public int customScreen;

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SplashConfig setCustomScreen(int layout) {
        customScreen = layout;
        return this;
    }
}
