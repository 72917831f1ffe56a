/*
 * Drives the check-in screen through phone entry on the dial pad and the consent fragment for new
 * numbers. It also covers legal links, server prompts, repeat check-ins and queueing while the
 * server is down. Further tests cover program reloads after a sync older than twelve hours and
 * what the main image shows. The helpers dial and submit a number, wait for the consent fragment
 * in the right-hand frame and click its views, read the link handed to the web view screen, and
 * read the pending check-in queue from local persistence. Image checks compare the top-left pixel
 * of the loaded bitmap with two colors, and they step the clock because image results are handed
 * over after a delay.
 */
package com.belnobex.loyaledge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomerCheckInActivityTest extends KioskTest {

    /**
     * Expected top-left pixel colors of the logo and banner images, which color() results are
     * compared with to tell which one is showing.
     */
    private static final int LOGO = 0xFF1E88E5, BANNER = 0xFFF4511E;

    private static TextView checkIn(Activity screen, String phone) {
        dial(screen, phone);
        click(screen, R.id.check_in_button);
        // Returns the number display so callers can check whether it was cleared.
        return screen.findViewById(R.id.enter_phone_number);
    }

    private static Object consent(FragmentActivity screen) {
        // The consent fragment is whatever occupies the right-hand frame; null means it is closed.
        return screen.getSupportFragmentManager().findFragmentById(R.id.frame_right);
    }

    /** Waits for the consent fragment and clicks one of its views. */
    private static void answer(FragmentActivity screen, int id) throws Exception {
        until(() -> consent(screen) != null);
        click(screen, id);
    }

    private static CustomerCheckInActivity screen() {
        return Robolectric.buildActivity(CustomerCheckInActivity.class).setup().get();
    }

    private static String link(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next launch.
        return shadowOf(from).getNextStartedActivity().getStringExtra(SimpleWebViewActivity.WEB_LINK_KEY);
    }

    private static Set<String> queue() {
        return LocalPersistence.getCustomerCheckInsToProcess(RuntimeEnvironment.getApplication()).getPhoneNumbers();
    }

    private static int color(ImageView image) {
        // Returns 0 while the drawable is not a bitmap, so an image that has not loaded matches
        // neither color.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /** Like until, but moves the clock on: Picasso hands results over after a delay. */
    private static void loaded(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 200 rounds of 200 ms, 40 s of looper time, before the final assertion
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A check-in screen, not yet started, whose program was last synced the given hours ago. */
    private static ActivityController<CustomerCheckInActivity> syncedHoursAgo(int hours) {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the name lets a test detect a reload, because the reloaded program carries its
        // name again.
        LocalPersistence.getProgram(app).setName(null);
        // The long literal widens the product, so 13 hours gives 46,800,000 ms before now without
        // int overflow.
        LocalPersistence.setLastProgramSync(System.currentTimeMillis() - hours * 3600_000L, app);
        // Returned unbuilt so the caller can keep the first instance and notice when the screen is
        // recreated.
        return Robolectric.buildActivity(CustomerCheckInActivity.class);
    }

    @Test
    public void dialPadMasksTheNumberAndANewCustomerWhoConsentsGoesOnToRewards() throws Exception {
        CustomerCheckInActivity screen = (CustomerCheckInActivity) signIn("POINTS");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.admin_button).getVisibility());
        dial(screen, "55512");
        TextView number = screen.findViewById(R.id.enter_phone_number);
        // Five digits fill the (XXX)XXX-XXXX mask from the left, with underscores for the rest.
        assertEquals("(555)12_-____", number.getText().toString());
        click(screen, R.id.clear_button);
        assertEquals(screen.getString(R.string.enter_mobile_number_display), number.getText().toString());
        // Three digits are not a full number, so check-in is refused and the display resets.
        checkIn(screen, "555");
        assertEquals("Please enter a valid 10 digit phone number.", message(alert()));
        assertEquals(screen.getString(R.string.enter_mobile_number_display), number.getText().toString());

        String phone = newPhoneNumber();
        // The extra eleventh digit is dropped, so the display shows exactly the ten-digit number.
        dial(screen, phone + "9");
        assertEquals("(555)" + phone.substring(3, 6) + "-" + phone.substring(6), number.getText().toString());
        click(screen, R.id.check_in_button);
        answer(screen, R.id.compliance_yes_button);
        next(screen, SelectRewardsActivity.class);
        // Saying yes closes the consent fragment, and the new customer starts with 10 points.
        assertNull(consent(screen));
        assertEquals(10, CustomerManager.getInstance().getCurrentCustomer().getCurrentPoints());
    }

    @Test
    public void legalLinksOpenTheProgramsPagesAndCancellingConsentClearsTheNumber() throws Exception {
        CustomerCheckInActivity screen = (CustomerCheckInActivity) signIn("POINTS");
        Program program = LocalPersistence.getProgram(screen);
        click(screen, R.id.sms_terms_link);
        SimpleWebViewActivity web = next(screen, SimpleWebViewActivity.class);
        // The web view loads the program's SMS terms URL, and its close button finishes it.
        assertEquals(program.getSmsTermsUrl(), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        click(web, R.id.webview_close);
        assertTrue(web.isFinishing());
        click(screen, R.id.privacy_policy_link);
        assertEquals(program.getPrivacyPolicyUrl(), link(screen));

        TextView number = checkIn(screen, newPhoneNumber());
        // The consent fragment links to the same two pages, and its cancel button closes it and
        // clears the number.
        answer(screen, R.id.compliance_privacy_policy);
        assertEquals(program.getPrivacyPolicyUrl(), link(screen));
        click(screen, R.id.compliance_sms_terms);
        assertEquals(program.getSmsTermsUrl(), link(screen));
        click(screen, R.id.compliance_cancel_button);
        assertNull(consent(screen));
        assertEquals(screen.getString(R.string.enter_mobile_number_display), number.getText().toString());
    }

    @Test
    public void aPromptFromTheServerIsShownBeforeGoingOn() throws Exception {
        CustomerCheckInActivity screen = (CustomerCheckInActivity) signIn("CHECKINS");
        // Under CHECKINS the admin button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.admin_button).getVisibility());
        String phone = newPhoneNumber();
        checkIn(screen, phone);
        answer(screen, R.id.compliance_yes_button);
        next(screen, SelectRewardsActivity.class);
        checkIn(screen = screen(), phone);
        next(screen, SelectRewardsActivity.class);

        // The third check-in of this number, each on a fresh screen, brings a server prompt. No
        // screen starts until it is accepted, and afterwards the customer holds one reward.
        checkIn(screen = screen(), phone);
        AlertDialog prompt = alert();
        assertEquals("You earned a reward: Free Bagel!", message(prompt));
        assertNull(shadowOf(screen).getNextStartedActivity());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(screen, SelectRewardsActivity.class);
        assertEquals(1, CustomerManager.getInstance().getCurrentCustomer().getRewards().size());
    }

    @Test
    public void aSecondCheckInWithinTheLimitOffersToRedeem() throws Exception {
        CustomerCheckInActivity screen = (CustomerCheckInActivity) signIn("POINTS");
        String phone = newPhoneNumber();
        checkIn(screen, phone);
        // Declining consent still goes on to rewards.
        answer(screen, R.id.compliance_no_button);
        next(screen, SelectRewardsActivity.class);

        // A repeat check-in within the program's interval clears the number and offers to go on.
        // Accepting leads to rewards with the points unchanged at 10.
        TextView number = checkIn(screen = screen(), phone);
        AlertDialog offer = alert();
        assertTrue(message(offer).startsWith("You are only able to check-in once every"));
        assertEquals(screen.getString(R.string.enter_mobile_number_display), number.getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(screen, SelectRewardsActivity.class);
        assertEquals(10, CustomerManager.getInstance().getCurrentCustomer().getCurrentPoints());
    }

    @Test
    public void anUnreachableServerQueuesTheNumberForALaterScreen() throws Exception {
        CustomerCheckInActivity screen = (CustomerCheckInActivity) signIn("POINTS");
        String phone = newPhoneNumber();
        // With the server stopped, the failed check-in shows an error, clears the number and keeps
        // the phone in the local queue.
        stopBackend();
        TextView number = checkIn(screen, phone);
        assertEquals(screen.getString(R.string.checkin_error_message), message(alert()));
        assertEquals(screen.getString(R.string.enter_mobile_number_display), number.getText().toString());
        assertEquals(Set.of(phone), queue());

        // A later screen keeps it while the server is still unreachable (tasks run one at a time).
        String other = newPhoneNumber();
        checkIn(screen(), other);
        until(() -> queue().equals(Set.of(phone, other)));

        // Once the server is back, a newly created screen leads to the queue emptying.
        startBackend();
        screen();
        until(() -> queue().isEmpty());
    }

    @Test
    public void theClickSpanAndTheTwelveHourCheckReloadTheProgram() throws Exception {
        signIn("POINTS");
        // Eleven hours is inside the twelve-hour limit, so setup shows no progress and keeps the
        // same instance.
        ActivityController<CustomerCheckInActivity> recent = syncedHoursAgo(11);
        CustomerCheckInActivity screen = recent.get();
        recent.setup();
        assertEquals(View.GONE, screen.findViewById(R.id.progress_customer_check_in).getVisibility());
        assertSame(screen, recent.get());

        TextView start = screen.findViewById(R.id.legal_links_start);
        Spanned text = (Spanned) start.getText();
        // The first clickable span covers the word Click. Tapping it reloads the program, seen as
        // a recreated screen and a restored name.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Click", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        span.onClick(start);
        until(() -> recent.get() != screen);
        assertEquals("Corner Cafe Points", LocalPersistence.getProgram(screen).getName());

        // A screen that comes back from another (admin, web view) checks again.
        CustomerCheckInActivity back = recent.get();
        // Stopping, ageing the sync past twelve hours and then restarting makes the returning
        // screen check again.
        recent.pause().stop();
        syncedHoursAgo(13);
        recent.restart().resume();
        until(() -> recent.get() != back);
        assertEquals("Corner Cafe Points", LocalPersistence.getProgram(back).getName());

        // A screen first set up thirteen hours after the sync reloads straight away.
        ActivityController<CustomerCheckInActivity> stale = syncedHoursAgo(13);
        CustomerCheckInActivity old = stale.get();
        stale.setup();
        until(() -> stale.get() != old);
        assertEquals("Corner Cafe Points", LocalPersistence.getProgram(old).getName());
    }

    @Test
    public void theMainImageShowsTheProgramsImagesOrElseItsNames() throws Exception {
        // Under ASKALL the business name shows as text.
        TextView names = signIn("ASKALL").findViewById(R.id.business_name);
        assertEquals(View.VISIBLE, names.getVisibility());
        assertEquals("Vine Wine Bar", names.getText().toString());

        // Signed in without opening check-in, which opens with the server gone: the names show
        // until a slide loads.
        LocalPersistence.clearProgram(names.getContext());
        // Signing in on the login screen stores the program; the started intent is only awaited
        // and never launched.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.password)).setText("POINTS");
        click(login, R.id.sign_in_button);
        until(() -> shadowOf(login).getNextStartedActivity() != null);
        // With the server gone no slide loads, so the business and location names stay visible.
        stopBackend();
        CustomerCheckInActivity screen = screen();
        ImageView image = screen.findViewById(R.id.main_image_view);
        View name = screen.findViewById(R.id.business_name);
        loaded(() -> name.getVisibility() == View.VISIBLE && screen.findViewById(R.id.location_name).getVisibility() == View.VISIBLE);
        startBackend();
        // Once the server is back, the banner appears and hides the name, and later the logo
        // shows.
        loaded(() -> color(image) == BANNER && name.getVisibility() == View.INVISIBLE);
        loaded(() -> color(image) == LOGO);

        // The CHECKINS program's main image shows the logo.
        LocalPersistence.clearProgram(screen);
        ImageView single = signIn("CHECKINS").findViewById(R.id.main_image_view);
        loaded(() -> color(single) == LOGO);
    }
}
