/*
 * Launches the app from its launcher activity against an already running server given by system
 * properties, and signs in when a user is given. It then prints the class and the visible texts of
 * the resting screen and saves a PNG of it. Fixed waits are used throughout, since waitFor is
 * given a condition that never holds.
 */
package com.zalrebex.runo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start of README: the app from its launcher activity against a running server stand-in
 * (-Dserver, -Duser, -Dpassword, -Dshot as README says), printing the resting screen's texts.
 * The address book holds bob and carol. Not part of the plain test run (no "Test" at its end).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHarness {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("zangi_settings", 0).edit()
                .putString(AppDriver.RTMP_HOST, System.getProperty("server", "127.0.0.1:8080")).commit();
        AddressBook.install();
        AddressBook.add(1, "Bob Stone", "15550001002");
        AddressBook.add(2, "Carol Reed", "447700900123");
        AppDriver driver = new AppDriver();
        driver.launch();
        // The condition never holds, so this only lets two seconds pass; its result is ignored.
        driver.waitFor(() -> false, 2000);
        String user = System.getProperty("user");
        // Signs in only when -Duser is given and a registration screen is showing; otherwise the
        // screen reached after launch is reported.
        if (user != null && driver.top().findViewById(R.id.registration_user_id) != null) {
            AppDriver.typeSignIn(driver.top(), user, System.getProperty("password", ""));
            driver.waitFor(() -> false, 4000);
        }
        Activity top = driver.top();
        System.out.println("Screen: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // Native graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, with all its children; a
     * TextView with no text prints its hint in brackets, and one with neither prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
