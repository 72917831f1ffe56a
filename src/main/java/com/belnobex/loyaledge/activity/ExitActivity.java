/*
 * Admin screen with kiosk mode off, offering three actions: exit the app, switch program, or
 * update the app. Switching program clears the stored program and reopens the login screen. An
 * update first needs external-write permission; if it is missing, update() requests it and
 * returns, and onRequestPermissionsResult calls update() again once it is granted. DownloadAppTask
 * then reports back through the two listener callbacks, which clear the task guard and post UI
 * work to the main thread. A successful download launches the system package installer for a
 * result, and onActivityResult turns that result into navigation, an alert or a log line.
 */
package com.belnobex.loyaledge.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.task.DownloadAppTask;

import java.io.File;

public class ExitActivity extends BaseActivity implements DownloadAppTask.UpdateAppTaskListener {

    private static final String TAG = ExitActivity.class.getSimpleName();

    /**
     * Non-null while a download is in flight, so a second update tap is ignored; each callback and
     * onStop reset it to null.
     */
    private DownloadAppTask downloadAppTask = null;

    /**
     * Keeps the last grant outcome for the write-permission request across callbacks.
     */
    private boolean writePermissionGranted = false;
    private static final int EXTERNAL_WRITE_PERMISSION_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        setKioskModeActive(false);

        ((TextView) findViewById(R.id.version)).setText(String.format("Version %s", "1.65"));
        setProgressView(findViewById(R.id.progress_login), false);
        setWindowVisibilityAsImmersive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the reference after the screen stops lets a later tap start a fresh download
        // instead of being blocked by the guard in update().
        downloadAppTask = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes come from the installer launched in onAppUpdateDownloadSuccess: RESULT_OK
        // returns to login, RESULT_FIRST_USER shows a failure alert, and anything else, including
        // RESULT_CANCELED, is logged as a user cancel.
        if (resultCode == RESULT_OK) {
            Log.i(TAG, "App update completed");
            startActivity(new Intent(ExitActivity.this, LoginActivity.class));
        }
        else if (resultCode == RESULT_FIRST_USER) {
            showAlert(getString(R.string.update_failed_title), getString(R.string.update_failed_message));
            Log.i(TAG, "App update failed");
        }
        else {
            Log.i(TAG, "App update cancelled by user");
        }
    }

    public void exitClicked(View view) {
        exitApp();
    }

    public void updateClicked(View view) {
        update();
    }

    public void changeProgramClicked(View view) {
        LocalPersistence.clearProgram(getApplicationContext());
        startActivity(new Intent(ExitActivity.this, LoginActivity.class));
    }

    private void update() {
        // When permission is missing the request is fired and nothing else happens here; the
        // permission callback re-enters this method.
        if (loadPermissionsForUpdate()) {
            if (downloadAppTask != null) {
                return;
            }
            showProgress(true);
            downloadAppTask = new DownloadAppTask(this, ExitActivity.this);
            downloadAppTask.execute((Void) null);
        }
    }

    /**
     * Returns true only if the permission is already held; otherwise it shows the system prompt
     * and returns false.
     */
    private boolean loadPermissionsForUpdate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    EXTERNAL_WRITE_PERMISSION_CODE);

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == EXTERNAL_WRITE_PERMISSION_CODE) {
            // An empty grantResults array, which Android delivers when the prompt is interrupted,
            // counts as denied.
            writePermissionGranted = grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        if (writePermissionGranted) {
            update();
        }
    }

    @Override
    public void onAppUpdateDownloadSuccess(final File apkFile) {
        // Cleared before posting the UI work so that a failed or cancelled install can be followed
        // by a new update tap.
        downloadAppTask = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(
                            ExitActivity.this,
                            ExitActivity.this.getApplicationContext().getPackageName() + ".provider",
                            apkFile);
                }
                else {
                    apkUri = Uri.fromFile(apkFile);
                }
                installIntent.setDataAndType(
                        apkUri,
                        "application/vnd.android.package-archive");
                // Asks the installer to return a result code, which onActivityResult depends on.
                installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                installIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "com.belnobex.tapengage");
                // Without this grant the installer could not read the content URI built above.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 1 is not checked later; onActivityResult branches on the result
                // code only.
                ExitActivity.this.startActivityForResult(installIntent, 1);
            }
        });
    }

    @Override
    public void appUpdateError(final String errorMessage) {
        // Clears the guard so the admin can retry after the error alert.
        downloadAppTask = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showAlert(getString(R.string.app_update_error_title), errorMessage);
            }
        });
    }
}
