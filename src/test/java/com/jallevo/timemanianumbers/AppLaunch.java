/*
 * Starts the app under Robolectric on a 360x640 dp mdpi screen and reports what it shows. launch
 * optionally opens the drawer position named by the "screen" system property. It then prints the
 * toolbar title, the visible texts of the content frame, any dialog still showing and the latest
 * toast. Last, it draws the whole window into a PNG and stops the test server. printTexts walks
 * the view tree depth-first for the text output.
 */
package com.jallevo.timemanianumbers;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: {@code mvn -q test -Dtest=AppLaunch [-Dscreen=N]}. Robolectric is the host; this
 * starts the server stand-in, the activity, and drawer position N, then prints what is shown and
 * saves target/screenshots/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        MainActivityFragment activity = TestApp.start();
        // An empty value leaves the start screen and names the file "start".
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // A non-numeric property makes parseInt throw, which fails the test.
            TestApp.open(activity, Integer.parseInt(screen));
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The subtitle is appended after " | " only when one is set.
        System.out.println("Title: " + toolbar.getTitle() + (toolbar.getSubtitle() != null ? " | " + toolbar.getSubtitle() : ""));
        printTexts(activity.findViewById(R.id.frame_container));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the bitmap size follows the configured 360x640 dp
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/screen-" + (screen.isEmpty() ? "start" : screen) + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        TestApp.server.stop();
    }

    static void printTexts(View view) {
        // A view that is not shown is skipped together with all of its children.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become " / " so each text prints on one line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
