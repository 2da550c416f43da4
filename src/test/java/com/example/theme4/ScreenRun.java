package com.example.theme4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

/**
 * Starts the app as the launcher does, with the catalog stand-in on the port of the http proxy
 * setting, so that every request of the app reaches the stand-in.
 */
class ScreenRun {
    private static boolean catalogStarted;

    static Activity launch() throws Exception {
        if (!catalogStarted) {
            CatalogServer.start(Integer.getInteger("http.proxyPort"));
            catalogStarted = true;
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done or about 15 s have passed. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
