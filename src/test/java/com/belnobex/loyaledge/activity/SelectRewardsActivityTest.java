package com.belnobex.loyaledge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.persistence.CustomerManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectRewardsActivityTest extends KioskTest {

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(Activity rewards, int position) {
        ListView list = rewards.findViewById(R.id.rewards_listview);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pointsCoverATakenRewardThatCanThenBeRedeemed() throws Exception {
        Activity rewards = next(checkIn(signIn("POINTS"), newPhoneNumber(), true), SelectRewardsActivity.class);
        View root = rewards.getWindow().getDecorView();
        assertEquals("10\nPOINTS", text(root, R.id.check_in_count_text_view));
        assertEquals(View.GONE, root.findViewById(R.id.next_reward_value).getVisibility());
        assertEquals(1, ((ListView) root.findViewById(R.id.rewards_listview)).getCount());
        assertEquals("Free Coffee", text(row(rewards, 0), R.id.reward_text));
        assertEquals("Take", text(row(rewards, 0), R.id.redeem_button));
        View takeRow = row(rewards, 0);

        takeRow.findViewById(R.id.redeem_button).performClick();
        assertEquals("A reward successfully taken. Now you can redeem it.", message(alert()));
        assertEquals("0\nPOINTS", text(root, R.id.check_in_count_text_view));
        ListView list = root.findViewById(R.id.rewards_listview);
        assertEquals(1, list.getCount());
        assertEquals("Redeem", text(row(rewards, 0), R.id.redeem_button));
        // The earned reward bound to the recycled row of the taken one shows no points.
        assertEquals("", text(list.getAdapter().getView(0, takeRow, list), R.id.reward_text_points));
    }

    @Test
    public void withNoStoredProgramTheNoRewardsTextShows() {
        CustomerManager.getInstance().setCurrentCustomer(new Customer());
        Activity rewards = Robolectric.buildActivity(SelectRewardsActivity.class).setup().get();
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.no_rewards_earned).getVisibility());
    }

    @Test
    public void everyThirdCheckInEarnsABagelThatIsRedeemed() throws Exception {
        String phone = newPhoneNumber();
        Activity rewards = next(checkIn(signIn("CHECKINS"), phone, true), SelectRewardsActivity.class);
        View root = rewards.getWindow().getDecorView();
        assertEquals("1 of 3 \nCHECKINS", text(root, R.id.check_in_count_text_view));
        assertEquals("Free Bagel", text(root, R.id.next_reward_value));
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_rewards_earned).getVisibility());
        assertEquals("Check in 3 times for a free bagel!", text(root, R.id.no_rewards_earned));

        click(rewards, R.id.admin_date_button);
        rewards = next(checkIn(next(rewards, CustomerCheckInActivity.class), phone, false));
        click(rewards, R.id.admin_date_button);
        Activity checkIn = checkIn(next(rewards, CustomerCheckInActivity.class), phone, false);
        AlertDialog prompt = alert();
        assertEquals("You earned a reward: Free Bagel!", message(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rewards = next(checkIn, SelectRewardsActivity.class);
        assertEquals("0 of 3 \nCHECKINS", text(rewards.getWindow().getDecorView(), R.id.check_in_count_text_view));
        assertEquals("Free Bagel", text(row(rewards, 0), R.id.reward_text));

        row(rewards, 0).findViewById(R.id.redeem_button).performClick();
        Activity redeemed = next(rewards, RewardsRedeemedActivity.class);
        assertEquals("Free Bagel", text(redeemed.getWindow().getDecorView(), R.id.redeemed_reward_text));
        click(redeemed, R.id.finish_redeeming_reward);
        Intent done = shadowOf(redeemed).getNextStartedActivity();
        assertEquals(CustomerCheckInActivity.class.getName(), done.getComponent().getClassName());
        assertTrue((done.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aCustomerWhoMustGiveAnEmailRedeemsThroughIt() throws Exception {
        Activity email = next(checkIn(signIn("ASKALL"), newPhoneNumber(), true), EnterEmailAfterCheckinActivity.class);
        press(email, R.string.skip);
        Activity age = next(email, AgeCheckActivity.class);
        click(age, R.id.age_confirm_button);
        Activity birthdate = next(age, EnterBirthdateActivity.class);
        for (int id : new int[] {R.id.zero_button, R.id.one_button, R.id.zero_button, R.id.one_button, R.id.finish_birthdate_button}) {
            click(birthdate, id);
        }
        Activity anniversary = next(birthdate, EnterBirthdateActivity.class);
        click(anniversary, R.id.text_view_skip);
        Activity rewards = next(anniversary, SelectRewardsActivity.class);
        row(rewards, 0).findViewById(R.id.redeem_button).performClick();
        alert();

        // An empty email asks; "don't redeem" returns to check-in.
        row(rewards, 0).findViewById(R.id.redeem_button).performClick();
        Activity enter = next(rewards, EnterEmailActivity.class);
        press(enter, R.string.redeem);
        AlertDialog ask = alert();
        assertEquals(enter.getString(R.string.email_required), message(ask));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(enter::isFinishing);
        assertEquals(CustomerCheckInActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());

        row(rewards, 0).findViewById(R.id.redeem_button).performClick();
        enter = next(rewards, EnterEmailActivity.class);
        ((TextView) enter.findViewById(R.id.email_address_edit_text)).setText("guest@example.com");
        ArrayList<View> redeem = new ArrayList<>();
        enter.getWindow().getDecorView().findViewsWithText(redeem, enter.getString(R.string.redeem), View.FIND_VIEWS_WITH_TEXT);
        redeem.get(0).performClick();
        // Once the email is accepted, a tap while the redemption runs is ignored.
        View progress = enter.findViewById(R.id.progress_enter_email);
        while (progress.getVisibility() == View.VISIBLE) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        redeem.get(0).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        Activity redeemed = next(enter, RewardsRedeemedActivity.class);
        assertEquals("Free Glass", text(redeemed.getWindow().getDecorView(), R.id.redeemed_reward_text));
    }
}
