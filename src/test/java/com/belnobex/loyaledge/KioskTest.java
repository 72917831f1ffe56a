package com.belnobex.loyaledge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnobex.loyaledge.activity.LoginActivity;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens against the backend stand-in (stubs/), started once in its own JVM on
 * the port that the app's api_base_url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTest {

    private static final int[] KEYS = {R.id.zero_button, R.id.one_button, R.id.two_button, R.id.three_button,
            R.id.four_button, R.id.five_button, R.id.six_button, R.id.seven_button, R.id.eight_button, R.id.nine_button};

    private static Process backend;
    private static final Random RANDOM = new Random();

    @Before
    public void resetAppState() throws Exception {
        // Static state of the app outlives each test in Robolectric's shared class loader.
        for (String name : new String[] {"program", "customerCheckIns"}) {
            Field field = LocalPersistence.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        CustomerManager.getInstance().setCurrentCustomer(null);
        startBackend();
    }

    private static int port() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
    }

    public static void startBackend() throws Exception {
        if (backend != null && backend.isAlive()) {
            return;
        }
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "backend.BackendStub", String.valueOf(port()), "stubs")
                .redirectOutput(new File("target/backend.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("localhost", port())) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        fail("the backend stand-in did not start");
    }

    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A phone number that the backend does not know yet. */
    public static String newPhoneNumber() {
        return "555" + (1000000 + RANDOM.nextInt(9000000));
    }

    /** Signs in on the launcher screen with a program code and returns the screen it opens. */
    public static Activity signIn(String code) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.password)).setText(code);
        login.findViewById(R.id.sign_in_button).performClick();
        return next(login);
    }

    /** Waits for the screen that the given one starts, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(started[0].getComponent().getClassName()), started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        T activity = next(from);
        assertEquals(expected, activity.getClass());
        return activity;
    }

    /** Waits for an alert and returns it. */
    public static AlertDialog alert() throws InterruptedException {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the digits on the screen's dial pad. */
    public static void dial(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            click(screen, KEYS[digit - '0']);
        }
    }

    /** Dials the number and checks in; for a new number, answers the consent question yes. */
    public static Activity checkIn(Activity screen, String phone, boolean isNew) throws Exception {
        dial(screen, phone);
        click(screen, R.id.check_in_button);
        if (isNew) {
            until(() -> screen.findViewById(R.id.compliance_yes_button) != null);
            click(screen, R.id.compliance_yes_button);
        }
        return screen;
    }

    /** Clicks the view showing the text, as buttons without ids are reached. */
    public static void press(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
