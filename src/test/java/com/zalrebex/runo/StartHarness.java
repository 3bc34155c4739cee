package com.zalrebex.runo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric from its launcher activity against a running server stand-in,
 * as README's start command says: -Dserver=127.0.0.1:8080 (the backend address; signalling on the
 * next port), optionally -Duser=15550001001 -Dpassword=alice-pw to sign in on the registration screen,
 * and -Dshot=target/start.png for the picture of the resting screen. It prints the screen's texts.
 * The device's address book holds two contacts, the server's users bob and carol.
 * Not part of the plain test run (its name does not end in Test).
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
        driver.waitFor(() -> false, 2000);
        String user = System.getProperty("user");
        if (user != null && driver.top().findViewById(R.id.registration_user_id) != null) {
            Activity registration = driver.top();
            ((EditText) registration.findViewById(R.id.registration_user_id)).setText(user);
            ((EditText) registration.findViewById(R.id.registration_password)).setText(System.getProperty("password", ""));
            registration.findViewById(R.id.registration_sign_in).performClick();
            driver.waitFor(() -> false, 4000);
        }
        Activity top = driver.top();
        System.out.println("Screen: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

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
