package com.belnobex.loyaledge.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.response.NoDataResponse;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.util.DialogUtils;
import com.belnobex.loyaledge.util.WorkflowUtils;
import com.belnobex.loyaledge.view.HeaderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keypad screen for a four-digit month and day, used for either a birthdate or an anniversary
 * depending on EXTRA_IS_BIRTHDATE. The date is verified by the server before the workflow
 * advances.
 */
public class EnterBirthdateActivity extends BaseActivity {
    //region Static Member Variables
    public static final String  EXTRA_IS_BIRTHDATE      = "ExtraIsBirthdate";

    //endregion

    //region Member Variables

    private static final String TAG               = EnterBirthdateActivity.class.getSimpleName();
    /**
     * The typed month and day are parsed with BIRTHDATE_YEAR, a leap year, so that February 29
     * is a valid date. Only month and day carry meaning.
     */
    private static final String BIRTHDATE_FORMAT  = "MMddyyyy";
    private static final String BIRTHDATE_YEAR    = "2000";
    /**
     * Exactly two month digits followed by two day digits. updateBirthdate caps input at this
     * length, and finishButtonOnClick rejects anything shorter.
     */
    private static final int    BIRTHDATE_LENGTH  = 4;
    /**
     * Template that typed digits are written over. Digit indexes 0 and 1 go to positions 0 and 1,
     * and indexes 2 and 3 go to positions 3 and 4, so "122" shows as "12/2_" and "1225" as
     * "12/25".
     */
    private static final String BIRTHDATE_DISPLAY = "__/__";

    // UI references
    private TextView enterBirthdateHelpTextView;
    private TextView enterBirthdateLabelTextView;
    private TextView skipTextView;

    // Instance Variables
    private boolean                 isBirthdate               = true;
    private TextView                birthDateTextView;
    private String                  birthdateString           = "";
    private BirthdateVerificationTask birthdateVerificationTask = null;

    //endregion

    //region Life Cycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_birthdate);

        // Birthday or anniversary?
        isBirthdate = getIntent().getBooleanExtra(EXTRA_IS_BIRTHDATE, true);

        // Pin kiosk mode on this screen
        setKioskModeActive(true);
        // The screen exits on its own after 60 seconds.
        setAutoExitTimer(60L, TimeUnit.SECONDS);

        // Get references to the views
        birthDateTextView = findViewById(R.id.enter_birthdate);
        skipTextView = findViewById(R.id.text_view_skip);

        // Get references to the views
        enterBirthdateHelpTextView = findViewById(R.id.enter_birthdate_help_text);
        enterBirthdateLabelTextView = findViewById(R.id.enter_birthdate_label);

        // Make it so when the loyalty logo is long pressed, it exits the kiosk
        ImageView logoImageView = findViewById(R.id.main_image_view);
        logoImageView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        promptToExit();
                        return true;
                    }
                }
        );

        // Skip button
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a verification is running are ignored.
                if (birthdateVerificationTask != null) {
                    return;
                }
                // Skip sends a null date. The button is hidden in birthdate mode, so a null is
                // only ever sent to verifyAnniversary.
                birthdateVerificationTask = new BirthdateVerificationTask(null);
                birthdateVerificationTask.execute((Void) null);
            }
        });

        if (isBirthdate) {
            // If it is entering a birthdate, hide the skip button.
            skipTextView.setVisibility(View.GONE);
        }

        // Show instructions appropriately
        enterBirthdateHelpTextView.setText(isBirthdate ?
            R.string.enter_your_birthdate :
            R.string.enter_your_anniversary);
        birthDateTextView.setText(isBirthdate ?
                R.string.enter_your_birthdate :
                R.string.enter_your_anniversary);
        enterBirthdateLabelTextView.setText(isBirthdate ?
                R.string.birthdate :
                R.string.anniversary);

        // Set the progress bar for this screen
        setProgressView(findViewById(R.id.progress_birthdate));

        // Set the next button color
        Button button = findViewById(R.id.finish_birthdate_button);
        setPrimaryBrandingColor(button);

        // Set our branding color
        setPrimaryBrandingColor(skipTextView);

        // Put us in immersive mode
        setWindowVisibilityAsImmersive();

        // Process incomplete customer check-ins
        processIncompleteCustomerCheckIns();

        // The header bar contains a white rectangle with a white triangle in it. Once the layout
        // is done, their heights are scaled from the on-screen Y position of the birthdate text view.
        final View mainLayout = getWindow().getDecorView().getRootView();
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove the listener first so the header is sized only once, after the first
                // layout pass.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // y[1] is the text view's top edge in screen pixels. At y = 500 the rectangle gets
                // 300 and the triangle 200, so together they fill the space above the view (less
                // truncation).
                int y[]  = new int[2];
                birthDateTextView.getLocationOnScreen(y);

                HeaderView view = findViewById(R.id.header);
                view.setRectHeight((int) (.6d * y[1]));
                view.setTriangleHeight((int) (.4d * y[1]));
                view.invalidate();
            }
        });
    }

    //endregion

    //region BaseActivity Overrides

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the reference lets the finish button work again after the screen returns. A
        // task that is already running still delivers onPostExecute.
        birthdateVerificationTask = null;
    }

    //endregion

    //region Callback Methods

    public void dialerButtonOnClick(View view) {
        // Any id without a case leaves number null and clear false, so the call below only redraws
        // the display.
        Character number = null;
        boolean backspace = false;
        boolean clear     = false;

        switch (view.getId()) {
            case R.id.zero_button:  number = '0'; break;
            case R.id.one_button:   number = '1'; break;
            case R.id.two_button:   number = '2'; break;
            case R.id.three_button: number = '3'; break;
            case R.id.four_button:  number = '4'; break;
            case R.id.five_button:  number = '5'; break;
            case R.id.six_button:   number = '6'; break;
            case R.id.seven_button: number = '7'; break;
            case R.id.eight_button: number = '8'; break;
            case R.id.nine_button:  number = '9'; break;
            case R.id.clear_button: clear = true; break;
        }

        // backspace is always false when called from here.
        updateBirthdate(number, backspace, clear);
    }

    public void finishButtonOnClick(View view) {
        // If we're currently doing a verification task
        // Ignore additional clicks of this button
        if (birthdateVerificationTask != null) {
            return;
        }

        // See if the birthdate is valid
        if (birthdateString.length() != BIRTHDATE_LENGTH) {
            // Show an error dialog
            DialogUtils.showAlertDialog(DialogUtils.alertDialogBuilder(this)
                    .setTitle(R.string.invalid_birthdate_title)
                    .setMessage(R.string.invalid_birthdate_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create(), this);
        } else {
            // The following algorithm relies on Date.setLenient(false) to verify the birthdate
            // Syntax is OK
            // Make sure it is a valid date
            Date birthdate = null;

            // Strict parsing rejects out-of-range values such as "1301" or "0431" with a
            // ParseException. Locale.US keeps digit handling independent of the device locale.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(BIRTHDATE_FORMAT, Locale.US);
                formatter.setLenient(false);
                birthdate = formatter.parse(birthdateString + BIRTHDATE_YEAR);
            } catch (ParseException e) {
                // Bad date, show an error
                showAlert(getString(R.string.invalid_birthdate_title),
                        getString(R.string.invalid_birthdate_message));

                // Get out of here
                return;
            }

            // Show progress spinner
            showProgress(true);

            // Run a task to set the birthdate
            birthdateVerificationTask = new BirthdateVerificationTask(birthdate);
            // The task is stored before it runs so the guard at the top of this method blocks
            // repeat taps.
            birthdateVerificationTask.execute((Void)null);
        }
    }

    //endregion

    //region Helper Methods

    // Helper function to handle the working numeric portion of this screen
    // called from the dialerButtonOnClick
    private void updateBirthdate(Character number, boolean backspace, boolean clear) {
        // Digits past the fourth are ignored rather than replacing earlier ones.
        if (number != null) {
            // Limit the number of digits the user can input
            if (birthdateString.length() < BIRTHDATE_LENGTH) {
                birthdateString += number;
            }
        }

        if (backspace) {
            if (birthdateString.length() > 0) {
                birthdateString = birthdateString.substring(0, birthdateString.length() - 1);
            }
        }

        // Clear is applied last, so it wins over any digit or backspace in the same call.
        if (clear) {
            birthdateString = "";
        }

        // Update the view
        updateBirthdateDisplay(birthdateString);
    }

    // Update the display for the birthdate
    private void updateBirthdateDisplay(String displayString) {
        // Are we blank?
        if (displayString.length() == 0) {
            // With no digits entered, the prompt text is shown instead of an empty "__/__"
            // template.
            birthDateTextView.setText(isBirthdate ?
                    R.string.enter_your_birthdate :
                    R.string.enter_your_anniversary, TextView.BufferType.SPANNABLE);
        }
        else {
            // Convert the display string into a char array.
            final char[] newDisplayString = BIRTHDATE_DISPLAY.toCharArray();

            // Iterate through each digit in the display number
            for (int i = 0; i < displayString.length(); i++) {
                // Indexes beyond the template's length map to -1 and are skipped.
                int offset = -1;

                // Figure out where in the array we need to shove this number
                switch(i) {
                    case 0: offset = 0; break;
                    case 1: offset = 1; break;
                    case 2: offset = 3; break;
                    case 3: offset = 4; break;
                    case 4: offset = 6; break;
                    case 5: offset = 7; break;
                    case 6: offset = 8; break;
                    case 7: offset = 9; break;
                }

                if (offset != -1) {
                    newDisplayString[offset] = displayString.charAt(i);
                }
            }

            // Update the display with the new birthdate
            birthDateTextView.setText(String.valueOf(newDisplayString), TextView.BufferType.SPANNABLE);
        }
    }

    //endregion

    //region AsyncTasks

    private class BirthdateVerificationTask extends AsyncTask<Void, Void, NoDataResponse> {

        private final Date birthdate;

        BirthdateVerificationTask(Date birthdate) {
            this.birthdate = birthdate;
        }

        @Override
        protected NoDataResponse doInBackground(Void... params) {
            Service service = ServiceGenerator.createDefaultService(EnterBirthdateActivity.this);

            try {
                // The mode picks the endpoint. A null body is handled the same way as an exception
                // in onPostExecute.
                return isBirthdate
                        ? service.verifyBirthdate(birthdate).execute().body()
                        : service.verifyAnniversary(birthdate).execute().body();
            } catch (Exception e) {
                // "Unknown" is logged when no customer is currently loaded.
                String customerId = CustomerManager.getInstance().getCurrentCustomer() != null
                        ? String.valueOf(CustomerManager.getInstance().getCurrentCustomer().getCustomerId()) : "Unknown";

                Log.e(TAG, "An error occurred when validating birthdate " + birthdate + " for customer id " +
                            customerId, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final NoDataResponse response) {
            // Cleared before any alert so the user can retry from the keypad.
            birthdateVerificationTask = null;
            showProgress(false);

            // Null means the call threw or returned no body. A generic, mode-specific error is
            // shown.
            if (response == null) {
                showAlert(
                        getString(
                                isBirthdate
                                ? R.string.age_verification_error_title
                                : R.string.anniversary_verification_error_title),
                        getString(
                                isBirthdate
                                ? R.string.age_verification_error_message:
                                R.string.anniversary_verification_error_message
                        ));
                return;
            }

            // The server answered but rejected the date, so its own title and message are shown.
            if (!response.wasSuccessful()) {
                showAlert(response.getMessage(), response.getErrorMessage());
                return;
            }

            WorkflowUtils.advanceAfterBirthdate(EnterBirthdateActivity.this, isBirthdate);
        }

        @Override
        protected void onCancelled() {
            birthdateVerificationTask = null;
            showProgress(false);
        }
    }

    //endregion
}
