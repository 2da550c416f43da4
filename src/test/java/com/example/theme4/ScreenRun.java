package com.example.theme4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

/**
 * Starts the app as the launcher does, with the catalog stand-in on the port of the http and https
 * proxy settings, so that every request of the app reaches the stand-in.
 */
class ScreenRun {
    /** The last screen launched, to take it through its lifecycle. */
    static ActivityController<? extends Activity> controller;

    static Activity launch() throws Exception {
        // Robolectric loads this class again for each of its sandboxes; the stand-in starts once.
        if (System.getProperty("catalog.started") == null) {
            CatalogServer.start(Integer.getInteger("http.proxyPort"));
            System.setProperty("catalog.started", "true");
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done or about 15 s have passed. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The title of each theme cell of the grid, scrolled to in turn. */
    static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int position = 1; position < grid.getAdapter().getItemCount(); position++) {
            grid.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View cell = grid.getLayoutManager().findViewByPosition(position);
            titles.add(((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
        }
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return titles;
    }
}
