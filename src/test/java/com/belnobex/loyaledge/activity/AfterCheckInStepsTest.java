/*
 * Walks through the screens that follow a check-in: email entry, the age check, birthdate and
 * anniversary entry, and the registration-only message. checkInNew signs in only when no program
 * is stored yet, otherwise it starts again from the login screen; either way it checks in a fresh
 * number with consent. The ASKALL code leads into every step, and REGONLY leads to the message
 * screen. stored fetches the current customer from the server, so each test can check which
 * request flags the steps cleared. toAgeCheck chains these helpers, skipping the email step to
 * land on the age check.
 */
package com.belnobex.loyaledge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10: the steps WorkflowUtils opens after a check-in (ASKALL asks them all). */
public class AfterCheckInStepsTest extends KioskTest {

    /** Signs in (once) and checks a new number in through the consent fragment; returns the next screen. */
    private static <T extends Activity> T checkInNew(String code) throws Exception {
        // The stored program shows whether an earlier call in the same test already signed in. In
        // that case the launcher is built and its next screen taken instead of signing in again.
        Activity checkIn = LocalPersistence.getProgram(RuntimeEnvironment.getApplication()) == null
                ? signIn(code) : next(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // The generic return lets callers assign the next screen to the activity type they expect.
        return next(checkIn(checkIn, newPhoneNumber(), true));
    }

    private static void type(Activity activity, String email) {
        ((TextView) activity.findViewById(R.id.email_address_edit_text)).setText(email);
        press(activity, R.string.submit);
    }

    /** The current customer as the server now holds them. */
    private static Customer stored(Activity activity) throws Exception {
        // Reads through the default service rather than the local customer, so the assertions see
        // what the steps sent to the server.
        return ServiceGenerator.createDefaultService(activity)
                .getCustomer(CustomerManager.getInstance().getCurrentCustomer().getCustomerId()).execute().body().getData();
    }

    private static AgeCheckActivity toAgeCheck() throws Exception {
        Activity email = checkInNew("ASKALL");
        press(email, R.string.skip);
        return next(email, AgeCheckActivity.class);
    }

    @Test
    public void emailIsSubmittedRefusedOrSkipped() throws Exception {
        EnterEmailAfterCheckinActivity email = checkInNew("ASKALL");
        // An empty address brings up a dialog titled as required, and its positive button returns
        // to the entry.
        type(email, "");
        AlertDialog asked = alert();
        assertEquals(email.getString(R.string.email_required_title), String.valueOf(shadowOf(asked).getTitle()));
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        type(email, "nobody.example.com");
        // The invalid-address message arrives in a new dialog, so the test waits for the latest
        // dialog to differ from the first.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        assertEquals("Please enter a valid email address.", message(alert()));
        // No screen starts while the address is invalid.
        assertNull(shadowOf(email).getNextStartedActivity());
        type(email, "ann@example.com");
        next(email, AgeCheckActivity.class);
        // A submitted address clears the server's must-request-email flag.
        assertFalse(stored(email).isMustRequestEmail());

        EnterEmailAfterCheckinActivity skipped = checkInNew("ASKALL");
        type(skipped, "");
        // The negative button of the empty-address dialog goes on to the age check instead.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        next(skipped, AgeCheckActivity.class);

        assertTrue(stored(toAgeCheck()).isMustRequestEmail()); // the Skip button goes on, sending nothing
    }

    @Test
    public void ageCheckIsRecordedOrDeclined() throws Exception {
        AgeCheckActivity age = toAgeCheck();
        click(age, R.id.age_confirm_button);
        EnterBirthdateActivity birthdate = next(age, EnterBirthdateActivity.class);
        // Confirming age opens birthdate entry flagged as a birthdate, and the server's verify-age
        // flag is then false.
        assertTrue(birthdate.getIntent().getBooleanExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, false));
        assertFalse(stored(age).isVerifyAge());

        AgeCheckActivity declined = toAgeCheck();
        click(declined, R.id.age_decline_button);
        // Declining returns to check-in and leaves no current customer.
        next(declined, CustomerCheckInActivity.class);
        assertNull(CustomerManager.getInstance().getCurrentCustomer());
    }

    @Test
    public void birthdateIsCheckedAndVerifiedAndAnniversarySkipped() throws Exception {
        AgeCheckActivity age = toAgeCheck();
        click(age, R.id.age_confirm_button);
        EnterBirthdateActivity birthdate = next(age, EnterBirthdateActivity.class);
        assertEquals(View.GONE, birthdate.findViewById(R.id.text_view_skip).getVisibility());
        // Three digits fill the month and the first day digit, leaving one underscore in the mask.
        dial(birthdate, "122");
        assertEquals("12/2_", ((TextView) birthdate.findViewById(R.id.enter_birthdate)).getText().toString());
        // Both entries are refused with the invalid-birthdate dialog: 122 lacks a fourth digit and
        // 1301 has month 13.
        for (String digits : new String[] {"122", "1301"}) {
            click(birthdate, R.id.clear_button);
            dial(birthdate, digits);
            click(birthdate, R.id.finish_birthdate_button);
            AlertDialog invalid = alert();
            assertEquals(birthdate.getString(R.string.invalid_birthdate_message), message(invalid));
            invalid.dismiss();
        }
        click(birthdate, R.id.clear_button);
        // 0229 is accepted with no year entered.
        dial(birthdate, "0229");
        click(birthdate, R.id.finish_birthdate_button);
        // The anniversary step is the same activity opened with the birthdate extra false, and
        // unlike the birthdate step it shows skip.
        EnterBirthdateActivity anniversary = next(birthdate, EnterBirthdateActivity.class);
        assertFalse(stored(birthdate).isMustRequestDateOfBirth());
        assertFalse(anniversary.getIntent().getBooleanExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, true));
        assertEquals(View.VISIBLE, anniversary.findViewById(R.id.text_view_skip).getVisibility());
        // A second quick tap on skip is ignored while the first is verified.
        anniversary.findViewById(R.id.text_view_skip).performClick();
        click(anniversary, R.id.text_view_skip);
        next(anniversary, SelectRewardsActivity.class);
        assertFalse(stored(anniversary).isMustRequestAnniversary());
        // The wait and the idle give the ignored second tap time to act; nothing further may have
        // started from the anniversary screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(anniversary).getNextStartedActivity());
    }

    @Test
    public void registrationOnlyShowsItsMessageThenReturnsAfterThreeSeconds() throws Exception {
        RegistrationOnlyActivity done = checkInNew("REGONLY");
        assertEquals("Thanks for registering! We'll text you our specials.",
                ((TextView) done.findViewById(R.id.registration_only_message)).getText().toString());
        // At 2.9 s nothing has started. The extra 100 ms reaches 3 s, when check-in opens and this
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(done).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(CustomerCheckInActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());

        // A screen that stops drops its pending return.
        ActivityController<RegistrationOnlyActivity> stopped = Robolectric.buildActivity(RegistrationOnlyActivity.class).setup();
        // Pausing and stopping before the 3 s pass must leave nothing started once the clock has
        // gone past that point.
        stopped.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(stopped.get()).getNextStartedActivity());
    }
}
