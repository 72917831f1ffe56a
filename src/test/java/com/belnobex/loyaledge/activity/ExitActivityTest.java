/*
 * Covers the exit screen, opened by a long press on the check-in main image followed by a code: a
 * wrong code shows an error and the accepted one opens ExitActivity. Its update button requests
 * the write permission, then downloads the program's update file and hands it to the package
 * installer through a content URI. The installer's result decides between an error message and a
 * return to login. Change program clears the stored program, and exit turns kiosk mode off and
 * finishes.
 */
package com.belnobex.loyaledge.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitActivityTest extends KioskTest {

    private static void enterExitCode(Activity screen, String code) throws Exception {
        // A long press on the main image opens the exit code dialog.
        screen.findViewById(R.id.main_image_view).performLongClick();
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.code_text)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for either a new dialog or a started screen, because a wrong code and the accepted
        // code end differently.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    public void exitCodeOpensTheExitScreenWhichUpdatesChangesProgramAndExits() throws Exception {
        Activity checkIn = signIn("POINTS");
        enterExitCode(checkIn, "4321");
        assertEquals(checkIn.getString(R.string.exit_invalid_code), message(alert()));
        enterExitCode(checkIn, "1234");
        ExitActivity exit = next(checkIn, ExitActivity.class);

        // Update asks for the write permission first, and goes on once it is granted.
        press(exit, R.string.update_app);
        // Pressing update only requests the permission. The test then grants it and calls
        // onRequestPermissionsResult directly, which lets the update go on.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(exit).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(exit).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        exit.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The install intent is polled for, since it follows the download.
        until(() -> Intent.ACTION_INSTALL_PACKAGE.equals(shadowOf(exit).peekNextStartedActivityForResult().intent.getAction()));
        ShadowActivity.IntentForResult install = shadowOf(exit).getNextStartedActivityForResult();
        // The installer gets a content URI from the app's provider rather than a file path.
        assertEquals("content://com.belnobex.loyaledge.provider/downloads/kiosk_perks_update.apk", install.intent.getDataString());
        // The file downloaded from the program's update_url, kept in the app's private files, is what the installer gets.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/update.apk")), Files.readAllBytes(
                exit.getFilesDir().toPath().resolve("kioskperks/kiosk_perks_update.apk")));

        // A RESULT_FIRST_USER result shows the update-failed message, while RESULT_OK starts
        // login.
        shadowOf(exit).receiveResult(install.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals(exit.getString(R.string.update_failed_message), message(alert()));
        shadowOf(exit).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());

        press(exit, R.string.change_program);
        // Change program removes the stored program before starting login.
        assertNull(LocalPersistence.getProgram(exit));
        assertEquals(LoginActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());

        // Kiosk mode is switched on first so the test can see the exit button turn it off.
        LocalPersistence.setKioskModeActive(true, exit);
        press(exit, R.string.exit_title);
        assertTrue(exit.isFinishing());
        assertFalse(LocalPersistence.isKioskModeActive(exit));
    }
}
