/*
 * Lets the customer confirm their age on a kiosk screen. Confirming posts a verification for the
 * current customer in the background, with at most one running at a time, tracked by
 * ageVerificationTask. Success hands control to WorkflowUtils.advanceAfterAgeCheck. A null or
 * unsuccessful answer shows an alert and leaves the screen open. Declining clears the current
 * customer and returns to check-in. The screen also returns to check-in by itself after 60
 * seconds, a long press on the main image opens the exit prompt, and creation resends any queued
 * offline check-ins.
 */
package com.belnobex.loyaledge.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.response.NoDataResponse;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.util.WorkflowUtils;

import java.util.concurrent.TimeUnit;

/**
 * Asks the customer to confirm their age. The server records the confirmation before the workflow
 * advances; declining returns to check-in.
 */
public class AgeCheckActivity extends BaseActivity {

    private static final String TAG = AgeCheckActivity.class.getSimpleName();

    /**
     * Non-null while a verification runs. It is cleared when the task finishes or is cancelled,
     * and in onStop.
     */
    private AgeVerificationTask ageVerificationTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_check);

        setKioskModeActive(true);
        // BaseActivity posts goToCheckInActivity after 60,000 ms, and onStop removes it. It is set
        // once here, and nothing on this screen restarts it.
        setAutoExitTimer(60, TimeUnit.SECONDS);

        findViewById(R.id.main_image_view).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                promptToExit();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        setProgressView(findViewById(R.id.progress_age_check));
        setPrimaryBrandingColor((Button) findViewById(R.id.age_confirm_button));
        setWindowVisibilityAsImmersive();

        // Runs separately from the age check and does not wait for it.
        processIncompleteCustomerCheckIns();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, a new tap can start another verification. An earlier task that is still
        // running still delivers its result.
        ageVerificationTask = null;
    }

    public void confirmAgeClicked(View view) {
        // Repeated taps are ignored while a verification is running.
        if (ageVerificationTask != null) {
            return;
        }

        showProgress(true);
        ageVerificationTask = new AgeVerificationTask();
        // The (Void) cast passes one null element instead of a null varargs array.
        ageVerificationTask.execute((Void) null);
    }

    public void declineAgeClicked(View view) {
        // Clearing the customer before leaving means nothing carries over to the next check-in.
        CustomerManager.getInstance().setCurrentCustomer(null);
        goToCheckInActivity();
    }

    private class AgeVerificationTask extends AsyncTask<Void, Void, NoDataResponse> {

        @Override
        protected NoDataResponse doInBackground(Void... params) {
            try {
                // verifyAge reads the current customer's id while it builds the request. With no
                // customer set, that throws, and the catch below turns it into null.
                return ServiceGenerator.createDefaultService(AgeCheckActivity.this).verifyAge().execute().body();
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when verifying the customer's age", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(NoDataResponse response) {
            // Cleared before any branch, so every outcome allows another tap.
            ageVerificationTask = null;
            showProgress(false);

            // null covers exceptions and non-success HTTP statuses, which get the app's generic
            // error strings.
            if (response == null) {
                showAlert(getString(R.string.age_verification_error_title),
                        getString(R.string.age_verification_error_message));
                return;
            }

            // The server answered but refused, so its own message and error text are shown.
            if (!response.wasSuccessful()) {
                showAlert(response.getMessage(), response.getErrorMessage());
                return;
            }

            WorkflowUtils.advanceAfterAgeCheck(AgeCheckActivity.this);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancellation, so the guard and spinner are reset
            // here.
            ageVerificationTask = null;
            showProgress(false);
        }
    }
}
