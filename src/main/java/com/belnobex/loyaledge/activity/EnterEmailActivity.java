/*
 * Collects a customer's email address and, once the service accepts it, redeems the reward that
 * was passed in as JSON. Both the redeem button and the keyboard's done action go through
 * redeem(), which either asks for confirmation when the field is empty or starts
 * SetCustomerEmailTask. A successful email response starts a RedeemRewardTask whose listener
 * callbacks, onSuccess and updateProgress, end the busy state; onSuccess also opens the
 * redeemed-reward screen. The two task fields act as busy flags, so repeated taps start nothing
 * while either request is pending.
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
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.task.RedeemRewardTask;
import com.belnobex.loyaledge.util.DialogUtils;

import java.util.concurrent.TimeUnit;

public class EnterEmailActivity
        extends BaseActivity
        implements RedeemRewardTask.RedeemRewardTaskListener {
    //region Static Member Variables
    public static final String REWARD_SERIALIZATION_BUNDLE_KEY = "rewardSerialized";
    //endregion

    //region Member Variables
    private static final String TAG = "EnterEmailActivity";

    // UI references
    private EditText emailTextView;

    /**
     * Rebuilt in onCreate from the JSON string extra under REWARD_SERIALIZATION_BUNDLE_KEY, then
     * handed to RedeemRewardTask once the email has been accepted.
     */
    private EarnedReward reward;

    // Tasks
    private SetCustomerEmailTask    emailTask    = null;
    /**
     * Set when the email task succeeds and cleared by onSuccess, updateProgress or onStop;
     * redeem() checks it together with emailTask to block duplicate submissions.
     */
    private RedeemRewardTask redeemRewardTask = null;
    //endregion

    //region Life Cycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_email);

        setAutoExitTimer(45L, TimeUnit.SECONDS);

        // Set up the email entry form
        emailTextView = findViewById(R.id.email_address_edit_text);
        emailTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the soft keyboard and IME_NULL, which a hardware Enter key sends, both
                // submit; returning true marks the event as handled.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    redeem();
                    return true;
                }
                return false;
            }
        });

        setWindowVisibilityAsImmersive();

        this.setProgressView(findViewById(R.id.progress_enter_email));
        this.setPrimaryBrandingColor((TextView)findViewById(R.id.enter_email));

        // Parsed with the shared Gson instance, so the caller must put a JSON-serialized
        // EarnedReward under this key.
        reward = LocalPersistence.gson()
                .fromJson(getIntent().getStringExtra(REWARD_SERIALIZATION_BUNDLE_KEY), EarnedReward.class);
    }

    //region BaseActivity Overrides
    @Override
    protected void onStop() {
        super.onStop();
        // Only the redemption reference is dropped here; emailTask stays set until that task's own
        // onPostExecute or onCancelled runs.
        redeemRewardTask = null;
    }
    //endregion
    //endregion

    //region Callback Methods
    public void redeemClicked(View view) {
        redeem();
    }

    @Override
    public void onSuccess(EarnedReward reward) {
        // Clearing the field lets redeem() start a new attempt if the customer returns to this
        // screen.
        redeemRewardTask = null;
        showProgress(false);

        Intent intent = new Intent(this, RewardsRedeemedActivity.class);
        // The name comes from the reward the task hands back, not from the field.
        intent.putExtra(RewardsRedeemedActivity.REWARD_NAME_BUNDLE_KEY, reward.getRewardName());
        startActivity(intent);
    }

    @Override
    public void updateProgress() {
        // Ends the busy state the same way as onSuccess, but leaves this screen open.
        redeemRewardTask = null;
        showProgress(false);
    }
    //endregion

    //region Helper Methods

    private void redeem() {
        // If we have no email let's confirm that the user knows what they're doing.
        if(emailTextView.getText().length() == 0) {
            // An empty field starts no request. Continue only restores immersive mode so the
            // customer can type, and Don't redeem returns to check-in without redeeming.
            DialogUtils.showAlertDialog(DialogUtils.alertDialogBuilder(EnterEmailActivity.this)
                    .setTitle(R.string.email_required_title)
                    .setMessage(R.string.email_required)
                    .setPositiveButton(getString(R.string.continue_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWindowVisibilityAsImmersive();
                        }
                    })
                    .setNegativeButton(getString(R.string.dont_redeem), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWindowVisibilityAsImmersive();
                            goToCheckInActivity();
                        }
                    })
                    .create(), EnterEmailActivity.this);

        } else {
            // If we're currently doing a verification task
            // Ignore additional clicks of this button
            if (emailTask != null || redeemRewardTask != null) {
                // An email submission or the redemption after it is still running.
                return;
            }

            showProgress(true);
            // Run a task to set the email
            emailTask = new SetCustomerEmailTask(emailTextView.getText().toString());
            emailTask.execute((Void)null);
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

            Service service = ServiceGenerator.createDefaultService(EnterEmailActivity.this);

            try {
                return service.submitCustomerEmail(email).execute().body();
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when setting the customer email " + email, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final NoDataResponse response) {
            // Cleared before the outcome branches so a failed submission can be retried at once.
            // On success, redeemRewardTask is set below, which keeps redeem() blocked until the
            // redemption reports back.
            emailTask = null;
            showProgress(false);

            // A null response comes from the catch in doInBackground, where the error is logged,
            // or from an empty response body, so only a generic message can be shown.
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

            // Email has been entered, now we can redeem the reward
            redeemRewardTask = new RedeemRewardTask(EnterEmailActivity.this, reward, EnterEmailActivity.this);
            // Redemption starts only after the server has accepted the email; this activity serves
            // as both the context and the listener.
            redeemRewardTask.execute((Void) null);
        }

        @Override
        protected void onCancelled() {
            emailTask = null;
            showProgress(false);
        }
    }
    //endregion
}
