/*
 * Renders the app's first screen under Robolectric at a 1280x800 landscape size with native
 * graphics, then saves it as an image and lists its texts. The test starts the backend first. It
 * then builds the launcher login screen, or, when the code system property is non-empty, signs in
 * with that code through the shared test base and keeps the screen it reaches. Next it advances
 * the main looper in short steps so delayed work can finish. Finally it draws the window's decor
 * view into a bitmap, writes it to target/screen.png and walks the view tree, printing each
 * visible non-empty text.
 */
package com.belnobex.loyaledge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnobex.loyaledge.activity.LoginActivity;
import com.belnobex.loyaledge.kiosk.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): the backend stand-in, AppContext and the launcher LoginActivity,
 * as Android starts them. With -Dcode=... it signs in and shows the screen reached instead.
 * Writes target/screen.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        KioskTest.startBackend();
        // An absent property reads as empty, which selects the plain login screen.
        String code = System.getProperty("code", "");
        Activity screen = code.isEmpty()
                ? Robolectric.buildActivity(LoginActivity.class).setup().get()
                : KioskTest.signIn(code);
        // Fifty rounds of 20 ms move the looper clock on by one second in total. The real sleep
        // gives work outside the looper time to post its results.
        for (int i = 0; i < 50; i++) {
            // Lets the clock run too, so images fade in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image covers the whole window at
        // the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so the walk stops here and
        // never prints texts the screen does not show.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recursion goes depth first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
