/*
 * Holds the behaviour shared by the screens. One main-thread Handler drives two timers. The
 * auto-exit timer returns to check-in and is removed in onStop. The garbage-collection timer calls
 * System.gc every five minutes and reposts itself until onDestroy. The progress tint and the
 * branding colours read the stored Program on each call and do nothing when none is stored.
 * Activating kiosk mode persists the flag and starts KioskService. Other helpers show alerts and
 * the exit-code prompt, and resend queued offline check-ins.
 */
package com.belnobex.loyaledge.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.kiosk.KioskService;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.util.DialogUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Shared behaviour of every screen: kiosk and immersive mode, progress, alerts, branding colours,
 * timers, the exit prompt and the offline check-in queue.
 */
public class BaseActivity extends FragmentActivity {

    private static final String TAG = "BaseActivity";
    /**
     * 5 minutes, which is 300,000 ms.
     */
    private static final long GARBAGE_COLLECTION_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Created while the activity is constructed on the main thread, so both runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks can find exactly this pending run.
     */
    private final Runnable autoExitRunnable = this::goToCheckInActivity;
    private final Runnable garbageCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            System.gc();
            // Reposts itself. Only setGarbageCollectionTimer starts it, and only onDestroy stops
            // it.
            handler.postDelayed(this, GARBAGE_COLLECTION_INTERVAL);
        }
    };

    /**
     * Null until setProgressView is called. Until then showProgress does nothing.
     */
    private ProgressBar progressView;

    @Override
    protected void onStop() {
        super.onStop();
        // Only the auto-exit timer is removed here. The garbage-collection timer keeps running
        // until onDestroy.
        handler.removeCallbacks(autoExitRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(garbageCollectionRunnable);
    }

    /**
     * The flag is stored before the service starts because KioskService reads it on every check.
     * Setting it false makes the service stop itself on its next check. Starting the service again
     * while its loop runs does not add a second loop.
     */
    public void setKioskModeActive(boolean active) {
        LocalPersistence.setKioskModeActive(active, this);
        if (active) {
            startService(new Intent(this, KioskService.class));
        }
    }

    public void setProgressView(ProgressBar progressView) {
        setProgressView(progressView, true);
    }

    /**
     * tint paints the spinner in the program's colour; it needs a stored program.
     */
    public void setProgressView(ProgressBar progressView, boolean tint) {
        this.progressView = progressView;
        Program program = LocalPersistence.getProgram(this);
        // When tint is false or no program is stored, the spinner keeps its default colour, but it
        // is still kept as the progress view.
        if (tint && program != null) {
            progressView.setIndeterminateTintList(ColorStateList.valueOf(program.getPrimaryColor()));
        }
    }

    public void showProgress(boolean show) {
        if (progressView != null) {
            // GONE, not INVISIBLE, so the hidden spinner takes no layout space.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showAlert(String title, String message) {
        // Non-modal, so Back or a touch outside dismisses the alert.
        showAlert(title, message, false);
    }

    public void showAlert(String title, String message, boolean modal) {
        // A null listener on OK means the button only dismisses the dialog.
        AlertDialog dialog = DialogUtils.alertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        DialogUtils.showAlertDialog(dialog, this, modal);
    }

    /**
     * The branding colours need a stored program too; without one the views keep their own.
     */
    public void setPrimaryBrandingColor(Button button) {
        Program program = LocalPersistence.getProgram(this);
        if (program != null) {
            button.setBackgroundColor(program.getPrimaryColor());
        }
    }

    public void setPrimaryBrandingColor(TextView textView) {
        Program program = LocalPersistence.getProgram(this);
        if (program != null) {
            textView.setTextColor(program.getPrimaryColor());
        }
    }

    public void setPrimaryBrandingColor(RelativeLayout layout) {
        Program program = LocalPersistence.getProgram(this);
        if (program != null) {
            layout.setBackgroundColor(program.getPrimaryColor());
        }
    }

    public void setPrimaryBrandingColor(GradientDrawable drawable) {
        Program program = LocalPersistence.getProgram(this);
        if (program != null) {
            drawable.setColor(program.getPrimaryColor());
        }
    }

    public void setWindowVisibilityAsImmersive() {
        // With sticky immersive mode, a swipe from the edge shows the bars briefly and they hide
        // again. The layout flags keep the content laid out as if the bars were always hidden, so
        // it does not jump.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Sends the queued offline check-ins again in the background. The numbers the server answered
     * are dropped from the queue on the main thread afterwards.
     */
    public void processIncompleteCustomerCheckIns() {
        final Context context = getApplicationContext();
        // Copied into a new list, so the background loop works on a snapshot while the stored set
        // changes on the main thread.
        final List<String> phoneNumbers = new ArrayList<>(LocalPersistence.getCustomerCheckInsToProcess(context).getPhoneNumbers());
        // When nothing is queued, no task is started.
        if (phoneNumbers.isEmpty()) {
            return;
        }

        // Sends each number in turn. A failure for one number does not stop the rest.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... voids) {
                Service service = ServiceGenerator.createDefaultService(context);
                List<String> accepted = new ArrayList<>();
                for (String phoneNumber : phoneNumbers) {
                    try {
                        // Any parsed body counts as accepted, even one that reports failure. An
                        // exception or a non-success HTTP status leaves the number queued for the
                        // next call.
                        if (service.customerCheckIn(phoneNumber).execute().body() != null) {
                            accepted.add(phoneNumber);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "An error occurred when processing the check-in for phone number " + phoneNumber, e);
                    }
                }
                return accepted;
            }

            @Override
            protected void onPostExecute(List<String> accepted) {
                for (String phoneNumber : accepted) {
                    // Removal runs on the main thread, and only the accepted numbers are removed.
                    // Numbers queued while the task ran stay in the queue.
                    LocalPersistence.removeCustomerCheckInToProcess(phoneNumber, context);
                }
            }
        }.execute();
    }

    public void setGarbageCollectionTimer() {
        // Removing first keeps a single pending run, however often this is called.
        handler.removeCallbacks(garbageCollectionRunnable);
        handler.postDelayed(garbageCollectionRunnable, GARBAGE_COLLECTION_INTERVAL);
    }

    /**
     * Returns to check-in after the given time, unless the screen stops first.
     */
    public void setAutoExitTimer(long time, TimeUnit unit) {
        // Replaces any earlier countdown. For example, (60, SECONDS) posts the return to check-in
        // after 60,000 ms.
        handler.removeCallbacks(autoExitRunnable);
        handler.postDelayed(autoExitRunnable, unit.toMillis(time));
    }

    public void promptToExit() {
        // A null root is used because the view goes into the dialog, not into a parent layout.
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.view_exit_alert, null);

        AlertDialog dialog = DialogUtils.alertDialogBuilder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_enter_code)
                .setView(view)
                .setPositiveButton(R.string.go, (dialogInterface, i) -> {
                    EditText codeText = view.findViewById(R.id.code_text);
                    Program program = LocalPersistence.getProgram(this);
                    // An empty entry compares as "".
                    String enteredCode = (codeText.getText() != null) ? codeText.getText().toString() : "";
                    // Without a stored program, the code is compared with the default_exit_code
                    // resource.
                    String correctCode = (program != null) ? program.getExitCode() : getString(R.string.default_exit_code);
                    // Objects.equals tolerates a null exit code, which then never matches, because
                    // the entered text is never null.
                    if (Objects.equals(enteredCode, correctCode)) {
                        startActivity(new Intent(this, ExitActivity.class));
                    } else {
                        showAlert(getString(R.string.exit_title), getString(R.string.exit_invalid_code));
                        // Re-applies the hidden system bars after the failed attempt.
                        setWindowVisibilityAsImmersive();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogUtils.showAlertDialog(dialog, this);
    }

    public void goToCheckInActivity() {
        Intent intent = new Intent(this, CustomerCheckInActivity.class);
        // If check-in is already in the back stack, the activities above it are closed and it is
        // brought forward. finish() then closes this screen in either case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void exitApp() {
        // The flag is turned off first so KioskService stops itself rather than bringing the app
        // back after finishAffinity.
        setKioskModeActive(false);
        finishAffinity();
    }

    public void loadImage(ImageView imageView, String url, Callback callback) {
        // Picasso calls the callback's onSuccess or onError once the load ends.
        Picasso.with(this).load(url).into(imageView, callback);
    }
}
