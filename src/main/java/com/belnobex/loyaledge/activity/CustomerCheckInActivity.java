/*
 * Runs the kiosk check-in screen: a customer types a mobile number on an on-screen keypad, and a
 * background task sends it to the check-in service, fetches the customer record and moves on to
 * the next workflow step. The screen also rotates program images on a main-thread Handler. Every
 * five minutes it checks whether the stored program is more than twelve hours old and reloads it
 * through LoadProgramTask. It sizes the header once the phone field has been laid out. Check-in
 * results come back on the main thread and lead to an error alert, a redeem dialog, a consent
 * fragment, a prompt dialog or advancing, and both Handlers are stopped in onStop and started
 * again in onRestart.
 */
package com.belnobex.loyaledge.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.response.CustomerCheckinResponse;
import com.belnobex.loyaledge.client.response.CustomerResponse;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.fragment.ComplianceFragment;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.model.ProgramImage;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.task.LoadProgramTask;
import com.belnobex.loyaledge.util.DialogUtils;
import com.belnobex.loyaledge.util.WorkflowUtils;
import com.belnobex.loyaledge.view.HeaderView;
import com.squareup.picasso.Callback;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implements LoadProgramTask.LoadProgramTaskListener so a program reload reports back here:
 * onSuccess rebuilds the screen with the new program, while onFailure and updateProgress release
 * the task and hide progress.
 */
public class CustomerCheckInActivity extends BaseActivity  implements LoadProgramTask.LoadProgramTaskListener {

    private static String TAG = "CustomerCheckInActivity";

    /**
     * Maximum number of digits kept in phoneNumber; updatePhoneNumber ignores further digits once
     * this many are held.
     */
    private static final int PHONE_NUMBER_LENGTH = 10;
    /**
     * Template whose underscores are filled digit by digit in updatePhoneNumberDisplay; its slot
     * positions must stay in step with the switch there.
     */
    private static final String PHONE_NUMBER_DISPLAY = "(___)___-____";
    private static final long PROGRAM_UPDATE_DIFF_INTERVAL = TimeUnit.HOURS.toMillis(12); // where difference is ms since last program sync
    private static final long PROGRAM_UPDATE_HANDLER_RUN_INTERVAL = TimeUnit.MINUTES.toMillis(5); // check interval in ms

    /**
     * Digits entered so far, never more than PHONE_NUMBER_LENGTH. It is not cleared when the
     * consent fragment opens, so a later checkIn from onEnrolled sends the same number.
     */
    private String phoneNumber = "";

    /**
     * Non-null while a check-in request runs; onPostExecute and onCancelled set it back to null.
     */
    private CheckinTask checkinTask;
    /**
     * Guard for updateProgram: while it is non-null, further sync requests are dropped, so only
     * one reload runs at a time.
     */
    private LoadProgramTask loadProgramTask;

    private TextView phoneNumberTextView;
    private TextView businessNameTextView;
    private TextView locationTextView;

    private ImageView mainImageView;

    /**
     * Both Handlers are set to null in onStop; setupMainImage and setupProgramUpdateCheck create
     * new ones.
     */
    private Handler imageSwitcherHandler;
    private Runnable imageSwitcherRunnable;

    /**
     * Index of the next image to show. It is kept across onStop and onRestart, so rotation resumes
     * at the following image instead of going back to the first.
     */
    private int currentImageIndex = 0;

    private List<ProgramImage> programImages;

    private Handler programUpdateCheckHandler;
    private Runnable programUpdateCheckRunnable;

    /**
     * Callbacks from ComplianceFragment. Enrolling or declining runs checkIn again with 1 or 0,
     * which CheckinTask sends as the consent flag; cancelling empties the entered number.
     */
    private ComplianceFragment.ComplianceFragmentListener complianceFragmentListener = new ComplianceFragment.ComplianceFragmentListener() {
        @Override
        public void onEnrolled(boolean enrolled) {
            checkIn(enrolled ? 1 : 0);
        }

        @Override
        public void onPolicyClicked() {
            Intent intent = new Intent(CustomerCheckInActivity.this, SimpleWebViewActivity.class);
            // The stored program is read at click time, so the link comes from whatever program is
            // stored when the user taps.
            intent.putExtra(SimpleWebViewActivity.WEB_LINK_KEY, LocalPersistence.getProgram(CustomerCheckInActivity.this).getPrivacyPolicyUrl());
            startActivity(intent);
        }

        @Override
        public void onSMSClicked() {
            Intent intent = new Intent(CustomerCheckInActivity.this, SimpleWebViewActivity.class);
            intent.putExtra(SimpleWebViewActivity.WEB_LINK_KEY, LocalPersistence.getProgram(CustomerCheckInActivity.this).getSmsTermsUrl());
            startActivity(intent);
        }

        @Override
        public void onCanceled() {
            // The clearAll argument empties phoneNumber and shows the empty-state text again.
            updatePhoneNumber(null, false, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_check_in);

        setKioskModeActive(true);

        // Clear out current customer
        CustomerManager.getInstance().setCurrentCustomer(null);

        // The stored program supplies the images, names and links. It is read once here, and
        // recreate() after a sync runs onCreate again with the new one.
        Program program = LocalPersistence.getProgram(this);
        programImages = program.getImages();

        phoneNumberTextView = findViewById(R.id.enter_phone_number);
        businessNameTextView = findViewById(R.id.business_name);
        businessNameTextView.setVisibility(View.INVISIBLE); // Initially hidden and set in OnLoad of Picasso
        businessNameTextView.setText(program.getBusinessName());

        locationTextView = findViewById(R.id.location_name);
        locationTextView.setVisibility(View.INVISIBLE); // Initially hidden and set in OnLoad of Picasso
        locationTextView.setText(program.getLocation());

        TextView legalLinkStartTextView = findViewById(R.id.legal_links_start);
        SpannableString legalLinkStartSpannable = new SpannableString(this.getResources().getString(R.string.legal_links_start_text));
        // Only the leading characters, as many as R.string.click has, are clickable; tapping them
        // starts a program sync at once instead of waiting for the twelve-hour check.
        ClickableSpan legalLinkStartClickable = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.i(TAG, "'Click' was clicked - syncing program");
                updateProgram();
                textView.invalidate();
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Turning off the underline keeps the clickable part looking like the rest of the
                // text.
                textPaint.setUnderlineText(false);
            }
        };
        legalLinkStartSpannable.setSpan(legalLinkStartClickable, 0, this.getResources().getString(R.string.click).length(), 0);
        legalLinkStartTextView.setText(legalLinkStartSpannable, TextView.BufferType.SPANNABLE);
        legalLinkStartTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the selection colour that LinkMovementMethod would
        // otherwise show on tap.
        legalLinkStartTextView.setHighlightColor(Color.TRANSPARENT);

        TextView smsTermsLinkTextView = findViewById(R.id.sms_terms_link);
        SpannableString smsTermsSpannable = new SpannableString(this.getResources().getString(R.string.sms_terms));
        // These two views only get a full-length underline here; legalLinkOnClick picks the URL
        // for each by its view id.
        smsTermsSpannable.setSpan(new UnderlineSpan(), 0, smsTermsSpannable.length(), 0);
        smsTermsLinkTextView.setText(smsTermsSpannable, TextView.BufferType.SPANNABLE);

        TextView privacyPolicyLinkTextView = findViewById(R.id.privacy_policy_link);
        SpannableString privacyPolicySpannable = new SpannableString(this.getResources().getString(R.string.privacy_policy));
        privacyPolicySpannable.setSpan(new UnderlineSpan(), 0, privacyPolicySpannable.length(), 0);
        privacyPolicyLinkTextView.setText(privacyPolicySpannable, TextView.BufferType.SPANNABLE);

        mainImageView = findViewById(R.id.main_image_view);
        // A long press on the main image calls promptToExit; returning true consumes the press so
        // no normal click follows.
        mainImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                promptToExit();
                return true;
            }
        });

        setProgressView(findViewById(R.id.progress_customer_check_in));
        setPrimaryBrandingColor((Button) findViewById(R.id.check_in_button));
        setWindowVisibilityAsImmersive();

        processIncompleteCustomerCheckIns();
        setupMainImage();
        setupProgramUpdateCheck();
        setGarbageCollectionTimer();

        final View mainLayout = getWindow().getDecorView().getRootView();
        // The listener removes itself on its first call, so the header is sized once, after layout
        // has given the phone number view its screen position.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int[] location = new int[2];
                        phoneNumberTextView.getLocationOnScreen(location);

                        HeaderView headerView = findViewById(R.id.header);
                        // The space above the phone field is split 60% rectangle and 40% triangle;
                        // with the field at y = 500 px that gives heights of 300 and 200.
                        headerView.setRectHeight((int) (location[1] * 0.6));
                        headerView.setTriangleHeight((int) (location[1] * 0.4));
                        headerView.invalidate();
                    }
                });

        setupAdminButton();
    }

    private void setupAdminButton() {
        Program program = LocalPersistence.getProgram(this);
        // The admin button is shown only when getUsePoints() returns 1; otherwise it is GONE and
        // takes no space.
        int vis = (program.getUsePoints() == 1) ? View.VISIBLE : View.GONE;
        findViewById(R.id.admin_button).setVisibility(vis);
        findViewById(R.id.admin_button).setOnClickListener(v -> {
            @SuppressLint("InflateParams")
            View view = getLayoutInflater().inflate(R.layout.view_exit_alert, null);

            AlertDialog dialog = DialogUtils.alertDialogBuilder(this)
                    .setTitle(R.string.admin_title)
                    .setMessage(R.string.admin_enter_code)
                    .setView(view)
                    .setPositiveButton(R.string.go, (dialogInterface, i) -> {
                        EditText codeText = view.findViewById(R.id.code_text);
                        Program currentProgram = LocalPersistence.getProgram(this);
                        String enteredCode = (codeText.getText() != null) ? codeText.getText().toString() : "";
                        // With no stored program, the entered text is compared against the default
                        // exit code resource; an empty field compares as an empty string.
                        String correctCode = (currentProgram != null) ? currentProgram.getExitCode() : getString(R.string.default_exit_code);
                        if (Objects.equals(enteredCode, correctCode)) {
                            Intent intent = new Intent(this, AdminActivity.class);
                            startActivity(intent);
                        } else {
                            AlertDialog invalidCodeDialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.admin_title)
                                    .setMessage(R.string.admin_invalid_program_code)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            DialogUtils.showAlertDialog(invalidCodeDialog, this);

                            // Immersive mode is set again after the error dialog is shown.
                            setWindowVisibilityAsImmersive();
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            DialogUtils.showAlertDialog(dialog, this);
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Start again what onStop removed, when the screen comes back
        setupMainImage();
        setupProgramUpdateCheck();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Remove pending task when activity is closed
        if (imageSwitcherHandler != null) {
            // Removing callbacks and nulling each handler stops rotation and sync checks while the
            // screen is hidden; on restart, setupMainImage skips its own removeCallbacks because
            // the handler is null.
            imageSwitcherHandler.removeCallbacks(imageSwitcherRunnable);
            imageSwitcherHandler = null;
        }
        if (programUpdateCheckHandler != null) {
            programUpdateCheckHandler.removeCallbacks(programUpdateCheckRunnable);
            programUpdateCheckHandler = null;
        }
    }

    /**
     * Maps each keypad button id to its digit. clear_button sets the third argument of
     * updatePhoneNumber, which empties the whole number; an unknown id passes null and false, so
     * only the display is refreshed.
     */
    public void dialerButtonOnClick(View view) {

        Character number = null;
        boolean deleteLast = false;

        switch (view.getId()) {

            case R.id.one_button:
                number = '1';
                break;
            case R.id.two_button:
                number = '2';
                break;
            case R.id.three_button:
                number = '3';
                break;
            case R.id.four_button:
                number = '4';
                break;
            case R.id.five_button:
                number = '5';
                break;
            case R.id.six_button:
                number = '6';
                break;
            case R.id.seven_button:
                number = '7';
                break;
            case R.id.eight_button:
                number = '8';
                break;
            case R.id.nine_button:
                number = '9';
                break;
            case R.id.zero_button:
                number = '0';
                break;
            case R.id.clear_button:
                deleteLast = true;
                break;
        }

        updatePhoneNumber(number, false, deleteLast);
    }

    public void checkInButtonOnClick(View view) {
        // -1 means the customer has not answered the consent question, so the task sends the
        // request without the text-message flag.
        checkIn(-1);
    }

    /**
     * Any other view id leaves link null, and nothing opens.
     */
    public void legalLinkOnClick(View view) {
        Program program = LocalPersistence.getProgram(this);

        String link = null;

        if (view.getId() == R.id.sms_terms_link) {
            link = program.getSmsTermsUrl();
        } else if (view.getId() == R.id.privacy_policy_link) {
            link = program.getPrivacyPolicyUrl();
        }

        if (link != null) {
            Intent intent = new Intent(this, SimpleWebViewActivity.class);
            intent.putExtra(SimpleWebViewActivity.WEB_LINK_KEY, link);
            startActivity(intent);
        }
    }

    /**
     * Callbacks already queued are removed first, so a repeat call does not leave an earlier
     * rotation running alongside the new one.
     */
    private void setupMainImage() {

        if (imageSwitcherHandler != null) {
            imageSwitcherHandler.removeCallbacks(imageSwitcherRunnable);
        }

        // The business name and location act as a fallback: hidden when an image loads, shown when
        // loading fails or the program has no images.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                businessNameTextView.setVisibility(View.INVISIBLE);
                locationTextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {
                businessNameTextView.setVisibility(View.VISIBLE);
                locationTextView.setVisibility(View.VISIBLE);
            }
        };

        // A single image is loaded once with no handler; two or more rotate; an empty list leaves
        // the text fallback visible.
        if (programImages.size() == 1) {
            loadImage(mainImageView, programImages.get(0).getUrl(), callback);
        } else if (programImages.size() > 1) {
            imageSwitcherHandler = new Handler();

            imageSwitcherRunnable = new Runnable() {
                @Override
                public void run() {

                    // The delay comes from the image just shown, in seconds: with delays 5 and 10,
                    // image 0 stays 5 s, image 1 stays 10 s, then the index wraps back to 0.
                    final long delay = TimeUnit.SECONDS.toMillis(programImages.get(currentImageIndex).getDelay());

                    loadImage(mainImageView, programImages.get(currentImageIndex).getUrl(), callback);

                    if (currentImageIndex == programImages.size() - 1) {
                        currentImageIndex = 0;
                    } else {
                        currentImageIndex++;
                    }

                    imageSwitcherHandler.postDelayed(this, delay);
                }
            };

            // post shows the first image at once instead of after a delay.
            imageSwitcherHandler.post(imageSwitcherRunnable);
        } else {
            businessNameTextView.setVisibility(View.VISIBLE);
            locationTextView.setVisibility(View.VISIBLE);
        }
    }

    private void setupProgramUpdateCheck() {
        programUpdateCheckHandler = new Handler();
        // The check runs once right away and then every five minutes. It reloads only when the
        // last sync is more than twelve hours old, so a last sync 13 hours ago starts
        // updateProgram on the first run.
        programUpdateCheckRunnable = new Runnable() {
            @Override
            public void run() {
                final long timeDelta = System.currentTimeMillis() - LocalPersistence.getLastProgramSync(CustomerCheckInActivity.this); // in ms
                Log.i(TAG, "Time since last program sync (ms): " + timeDelta);

                if (timeDelta > PROGRAM_UPDATE_DIFF_INTERVAL) {
                    Log.i(TAG, "Begin background program sync");
                    updateProgram();
                }

                // The check is posted again whether or not a sync started; updateProgram itself
                // drops the call while a load is running.
                programUpdateCheckHandler.postDelayed(this, PROGRAM_UPDATE_HANDLER_RUN_INTERVAL);
            }
        };

        programUpdateCheckHandler.post(programUpdateCheckRunnable);
    }

    private void updateProgram() {
        if (loadProgramTask != null) {
            return;
        }

        // Progress stays visible until onSuccess, onFailure or updateProgress ends the load.
        showProgress(true);

        // The code of the stored program tells LoadProgramTask which program to fetch; the
        // application context is passed in, not the activity.
        loadProgramTask = new LoadProgramTask(getApplicationContext(), LocalPersistence.getProgram(this).getCode(), this);
        loadProgramTask.execute((Void) null);
    }

    /**
     * Steps run in order: append the digit if fewer than PHONE_NUMBER_LENGTH are held, then drop
     * the last digit, then clear everything. With ten digits held, an eleventh digit is ignored.
     */
    private void updatePhoneNumber(Character number, boolean deleteLast, boolean clearAll) {

        if (number != null && this.phoneNumber.length() < PHONE_NUMBER_LENGTH) {
            this.phoneNumber += number;
        }

        if (deleteLast && this.phoneNumber.length() > 0) {
            this.phoneNumber = this.phoneNumber.substring(0, this.phoneNumber.length() - 1);
        }

        if (clearAll) {
            this.phoneNumber = "";
        }

        updatePhoneNumberDisplay(this.phoneNumber);
    }

    private void updatePhoneNumberDisplay(String phoneNumber) {
        // An empty number shows the prompt text resource instead of an all-underscore template.
        if (phoneNumber.length() == 0) {
            phoneNumberTextView.setText(R.string.enter_mobile_number_display, TextView.BufferType.SPANNABLE);
            return;
        }

        char[] phoneNumberDisplay = PHONE_NUMBER_DISPLAY.toCharArray();

        // position is the 1-based digit position, mapped to the free slots of "(___)___-____":
        // digits 1-3 go to slots 1-3, 4-6 to slots 5-7, and 7-10 to slots 9-12. For example
        // "55512" shows as "(555)12_-____". Digits past the tenth get -1 and are skipped.
        for (int index = 0, position = 1; index < phoneNumber.length(); index++, position++) {
            int displayIndex = -1;
            switch (position) {
                case 1:
                    displayIndex = 1;
                    break;
                case 2:
                    displayIndex = 2;
                    break;
                case 3:
                    displayIndex = 3;
                    break;
                case 4:
                    displayIndex = 5;
                    break;
                case 5:
                    displayIndex = 6;
                    break;
                case 6:
                    displayIndex = 7;
                    break;
                case 7:
                    displayIndex = 9;
                    break;
                case 8:
                    displayIndex = 10;
                    break;
                case 9:
                    displayIndex = 11;
                    break;
                case 10:
                    displayIndex = 12;
                    break;
            }

            if (displayIndex != -1) {
                phoneNumberDisplay[displayIndex] = phoneNumber.charAt(index);
            }
        }

        phoneNumberTextView.setText(String.valueOf(phoneNumberDisplay), TextView.BufferType.SPANNABLE);
    }

    private void checkIn(int acceptedTextMessage) {
        showProgress(true);
        // The task copies phoneNumber when it is created, so keypad input during the request does
        // not change what is sent.
        checkinTask = new CheckinTask(phoneNumber, acceptedTextMessage);
        checkinTask.execute((Void) null);
    }

    @Override
    public void onSuccess(Program program) {
        // recreate() rebuilds the activity, so onCreate reads the newly stored program, images and
        // links and restarts both Handlers.
        recreate();
    }

    @Override
    public void onFailure(String message) {
        Log.e(TAG, message);
        loadProgramTask = null;
        showProgress(false);
    }

    @Override
    public void updateProgress() {
        loadProgramTask = null;
        showProgress(false);
    }

    /**
     * Runs the check-in off the main thread and returns one CustomerResponse for onPostExecute to
     * route. null covers a missing response body, a missing customer and any exception.
     */
    private class CheckinTask extends AsyncTask<Void, Void, CustomerResponse> {

        /**
         * Prefix of the server error text for a check-in made too soon. Such a result is not
         * returned as a failure: the customer is still loaded and the text is attached to the
         * result.
         */
        private static final String CHECK_IN_LIMIT_RESPONSE = "You are only able to check-in once every";
        /**
         * Marker placed in the message of a successful response, telling onPostExecute to show the
         * consent fragment.
         */
        private static final String COMPLIANCE_PROMPT_RESPONSE = "needToShowComplianceFragment";

        private final String phoneNumber;
        private int acceptedTextMessage;

        CheckinTask(String phoneNumber, int acceptedTextMessage) {
            this.phoneNumber = phoneNumber;
            this.acceptedTextMessage = acceptedTextMessage;
        }

        @Override
        protected CustomerResponse doInBackground(Void... params) {

            CustomerCheckinResponse checkinResponse = null;

            try {
                // With -1 the number is sent alone; with 0 or 1 the consent answer is sent as a
                // boolean.
                if (acceptedTextMessage == -1) {
                    checkinResponse = ServiceGenerator.createDefaultService(CustomerCheckInActivity.this)
                            .customerCheckIn(phoneNumber)
                            .execute()
                            .body();
                } else {
                    checkinResponse = ServiceGenerator.createDefaultService(CustomerCheckInActivity.this)
                            .customerCheckIn(phoneNumber, acceptedTextMessage == 1)
                            .execute()
                            .body();
                }

                // A failed check-in returns at once with the server's messages, unless its error
                // starts with the check-in limit text.
                if (checkinResponse == null) {
                    return null;
                } else if (!checkinResponse.wasSuccessful()
                        && !checkinResponse.getErrorMessage().startsWith(CHECK_IN_LIMIT_RESPONSE)) {
                    return new CustomerResponse(checkinResponse.wasSuccessful(),
                            checkinResponse.getMessage(),
                            checkinResponse.getErrorMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when checking in for customer with phone number " + phoneNumber, e);
                return null;
            }

            // A consent prompt stops here without fetching the customer.
            if (checkinResponse.getCheckin().isCompliancePrompt()) {
                return new CustomerResponse(true, COMPLIANCE_PROMPT_RESPONSE);
            }

            int customerId = checkinResponse.getCheckin().getCustomerId();

            try {
                CustomerResponse customerResponse = ServiceGenerator.createDefaultService(CustomerCheckInActivity.this)
                        .getCustomer(customerId)
                        .execute()
                        .body();

                if (customerResponse != null) {
                    // The limit text is set instead of the server prompt; otherwise the prompt is
                    // attached for onPostExecute to show before advancing.
                    if (checkinResponse.getErrorMessage().startsWith(CHECK_IN_LIMIT_RESPONSE)) {
                        customerResponse.setCheckInLimit(checkinResponse.getErrorMessage());
                    } else {
                        customerResponse.setPrompt(checkinResponse.getPrompt());
                    }
                }
                return customerResponse;
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when loading customer info for customer id " + customerId, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(CustomerResponse response) {
            // Clearing the task and hiding progress first leaves the screen ready, whatever branch
            // follows.
            checkinTask = null;
            showProgress(false);

            if (response == null) {
                // Persist customer check-in just in case
                LocalPersistence.addCustomerCheckInToProcess(phoneNumber, CustomerCheckInActivity.this);

                // A check-in that could not be completed is stored locally before the number is
                // cleared and the error alert appears.
                updatePhoneNumber(null, false, true);

                showAlert(getString(R.string.checkin_error_title), getString(R.string.checkin_error_message), true);
            } else if (!response.wasSuccessful()) {
                updatePhoneNumber(null, false, true);
                // A failed response with raw status 2 gets the redeem dialog; any other failure
                // gets a plain alert with the message and error texts.
                if (response.getStatusRaw() == 2) {
                    showRedeemAlert(response.getErrorMessage(), response.getData());
                } else {
                    showAlert(response.getMessage(), response.getErrorMessage(), true);
                }
            } else if (response.getMessage().equals(COMPLIANCE_PROMPT_RESPONSE)) {
                // The number is not cleared here, so the fragment's onEnrolled can send it again
                // with the consent answer.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_right, ComplianceFragment.newInstance(complianceFragmentListener))
                        .commit();
            } else if (response.getPrompt() != null && response.getPrompt().trim().length() > 0) {
                // A non-blank prompt must be acknowledged before advancing; a prompt of only
                // whitespace skips the dialog.
                updatePhoneNumber(null, false, true);
                showPromptDialog(response);
            } else {
                customerCheckedIn(response.getData());
            }
        }

        @Override
        protected void onCancelled() {
            checkinTask = null;
            showProgress(false);
        }
    }

    private void customerCheckedIn(Customer customer) {
        // Stores the customer for the screens that follow, then lets WorkflowUtils choose the next
        // step.
        CustomerManager.getInstance().setCurrentCustomer(customer);
        WorkflowUtils.advanceAfterCheckIn(this);
    }

    private void showPromptDialog(CustomerResponse response) {
        AlertDialog dialog = DialogUtils.alertDialogBuilder(this)
                .setTitle(getString(R.string.prompt_title))
                .setMessage(response.getPrompt())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK is the only button offered, and it advances with the customer from
                        // the response.
                        customerCheckedIn(response.getData());
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        DialogUtils.showAlertDialog(dialog, this);
    }

    private void showRedeemAlert(String message, Customer customer) {
        AlertDialog dialog = DialogUtils.alertDialogBuilder(this)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.redeem_reward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the dialog without setting a customer; only Redeem
                        // proceeds with the returned customer.
                        customerCheckedIn(customer);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        DialogUtils.showAlertDialog(dialog, this, true);
    }
}
