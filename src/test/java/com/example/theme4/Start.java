/*
 * Opens the launcher's screen and waits until it shows an alert or themes in its grid. It then
 * prints the header's parts and each theme title, waits for the thumbnails, and draws the window,
 * plus any showing alert, into a PNG. The main looper runs on Robolectric's paused clock, so each
 * wait moves that clock forward by hand.
 */
package com.example.theme4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start, not a test: opens ThemeScreen under Robolectric as the launcher does, with the
 * catalog stand-in behind the proxy setting, runs the main looper until the screen settles, prints
 * what it shows and saves a picture of it as target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = ScreenRun.launch();
        RecyclerView grid = screen.findViewById(R.id.rv_themes);
        // Either ending counts: with no network the screen shows its error alert instead of
        // filling the grid, and the picture then records that alert.
        ScreenRun.settle(() -> alert() != null || grid.getAdapter().getItemCount() > 1 && grid.getChildCount() > 1);

        View header = grid.getChildAt(0);
        System.out.println("Header: pager of " + ThemeFactory.getScreenShots(screen).size() + " screenshots; buttons "
                + ((Button) header.findViewById(R.id.btn_apply)).getText() + ", "
                + screen.getResources().getResourceEntryName(R.id.btn_rate) + ", "
                + screen.getResources().getResourceEntryName(R.id.btn_more));
        for (String title : ScreenRun.titles(grid)) {
            System.out.println("Theme: " + title);
        }
        // ScreenRun.titles scrolls to each cell and then back to the top, so the thumbnails
        // awaited here are those of the cells laid out at the top.
        ScreenRun.settle(() -> thumbnailsShown(grid));
        // Picasso fades each picture in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        if (alert() != null) {
            System.out.println("Alert: " + shadowOf(alert()).getTitle());
            View dialog = alert().getWindow().getDecorView();
            // The alert draws in its own window, so it is painted onto the same canvas, centred by
            // shifting half the size difference: a 300 px wide dialog over a 360 px wide window
            // moves 30 px right.
            canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    /**
     * Null unless the latest alert is still showing, so a dismissed one counts as none.
     */
    private static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? alert : null;
    }

    private static boolean thumbnailsShown(RecyclerView grid) {
        // Child 0 is the preview header, which has no thumbnail, so the check starts at 1; with no
        // theme cells it returns true.
        for (int i = 1; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.im_thumb)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
