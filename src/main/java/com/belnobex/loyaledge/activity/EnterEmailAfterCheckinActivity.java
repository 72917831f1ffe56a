/*
 * Lets a customer add an email address after check-in, submits it to the service, and advances the
 * workflow through WorkflowUtils.advanceAfterEmail once the server accepts it or as soon as the
 * customer skips. The submit button and the keyboard's done action both go through submit(), which
 * either confirms an empty field in a dialog or starts SetCustomerEmailTask. emailTask also serves
 * as the busy flag that drops repeat taps. The RedeemRewardTask listener callbacks hide the
 * progress view, and on success they open the redeemed-reward screen.
 */
package com.belnobex.loyaledge.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.response.NoDataResponse;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.EarnedReward;
import com.belnobex.loyaledge.task.RedeemRewardTask;
import com.belnobex.loyaledge.util.DialogUtils;
import com.belnobex.loyaledge.util.WorkflowUtils;

import java.util.concurrent.TimeUnit;

public class EnterEmailAfterCheckinActivity
        extends BaseActivity
        implements RedeemRewardTask.RedeemRewardTaskListener {

    //region Static Member Variables
    private static final String TAG = "EnterEmailAfterCheckinActivity";

    //endregion

    //region Member Variables

    // UI References
    private EditText emailTextView;

    // Tasks
    private SetCustomerEmailTask emailTask = null;

    //endregion

    //region Life Cycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_email_after_check_in);

        setAutoExitTimer(45L, TimeUnit.SECONDS);

        // Set up the email entry form
        emailTextView = findViewById(R.id.email_address_edit_text);
        emailTextView.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Done on the soft keyboard and Enter, sent as IME_NULL, both submit;
                        // returning true marks the event as handled.
                        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                            submit();
                            return true;
                        }
                        return false;
                    }
                });

        setWindowVisibilityAsImmersive();

        this.setProgressView(findViewById(R.id.progress_enter_email));
        this.setPrimaryBrandingColor((TextView) findViewById(R.id.enter_email));
    }

    //endregion

    //region BaseActivity Overrides

    @Override
    protected void onStop() {
        // No task reference is released here, so emailTask is cleared only by the task's own
        // callbacks.
        super.onStop();
    }

    //endregion

    //region Callback Methods

    public void submitClicked(View view) {
        submit();
    }

    public void skipClicked(View view) {
        // Skipping makes no service call and advances the workflow exactly as an accepted email
        // would.
        WorkflowUtils.advanceAfterEmail(this);
    }

    @Override
    public void onSuccess(EarnedReward reward) {
        // No redemption task field is kept in this class, so hiding progress is the only state to
        // reset before the next screen opens.
        showProgress(false);

        Intent intent = new Intent(this, RewardsRedeemedActivity.class);
        intent.putExtra(RewardsRedeemedActivity.REWARD_NAME_BUNDLE_KEY, reward.getRewardName());
        startActivity(intent);
    }

    //endregion

    //region Helper Methods

    // Hide the progress indicator
    @Override
    public void updateProgress() {
        // This listener hook only hides the progress indicator.
        showProgress(false);
    }

    private void submit() {
        // If we have no email let's confirm that the user knows what they're doing.
        if (emailTextView.getText().length() == 0) {
            // This dialog sets a title but no message. Continue restores immersive mode and stays
            // here, while Skip advances the same way skipClicked does.
            DialogUtils.showAlertDialog(DialogUtils.alertDialogBuilder(EnterEmailAfterCheckinActivity.this)
                    .setTitle(R.string.email_required_title)
                    .setPositiveButton(getString(R.string.continue_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWindowVisibilityAsImmersive();
                        }
                    })
                    .setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWindowVisibilityAsImmersive();
                            WorkflowUtils.advanceAfterEmail(EnterEmailAfterCheckinActivity.this);
                        }
                    })
                    .create(), EnterEmailAfterCheckinActivity.this);

        } else {
            // If we're currently doing a verification task
            // Ignore additional clicks of this button
            if (emailTask != null) {
                // A submission is already in flight, so this tap is dropped.
                return;
            }

            // The indicator shown here is hidden again in onPostExecute or onCancelled.
            showProgress(true);
            // Run a task to set the email
            emailTask = new SetCustomerEmailTask(emailTextView.getText().toString());
            emailTask.execute((Void) null);
        }
    }

    //endregion

    //region AsyncTasks

    private class SetCustomerEmailTask extends AsyncTask<Void, Void, NoDataResponse> {

        private final String email;

        SetCustomerEmailTask(String email) {
            this.email = email;
        }

        @Override
        protected NoDataResponse doInBackground(Void... params) {

            Service service = ServiceGenerator.createDefaultService(EnterEmailAfterCheckinActivity.this);

            try {
                return service.submitCustomerEmail(email).execute().body();
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when setting the customer email " + email, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final NoDataResponse response) {
            // Cleared before the outcome branches so a failed submission can be retried right
            // away.
            emailTask = null;
            showProgress(false);

            // A null response comes from the catch in doInBackground or from an empty body; the
            // customer stays on this screen to retry or skip.
            if (response == null) {
                showAlert(getString(R.string.email_submit_error_title),
                        getString(R.string.email_submit_error_message));

                return;
            }

            if (!response.wasSuccessful()) {
                // When the server rejects the email, its own message and error text are shown
                // instead.
                showAlert(response.getMessage(), response.getErrorMessage());
                return;
            }

            // Only an accepted email reaches this point, and it makes the same call as Skip.
            WorkflowUtils.advanceAfterEmail(EnterEmailAfterCheckinActivity.this);
        }

        @Override
        protected void onCancelled() {
            emailTask = null;
            showProgress(false);
        }
    }

    //endregion
}
