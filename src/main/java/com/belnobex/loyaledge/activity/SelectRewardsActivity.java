/*
 * Reward picker for the customer held by CustomerManager. refreshData builds one list from the
 * customer's earned rewards followed by every program reward whose point cost is within the
 * customer's current points, and fills the header with either a point total or check-in progress.
 * Tapping an earned reward redeems it through RedeemRewardTask, or sends it to EnterEmailActivity
 * for customers who must give an email first; tapping a program reward starts TakeRewardTask. A
 * successful redemption opens RewardsRedeemedActivity. If no customer is set, an alert sends the
 * user back to check-in and refreshData is skipped.
 */
package com.belnobex.loyaledge.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.model.EarnedReward;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.model.Reward;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.task.RedeemRewardTask;
import com.belnobex.loyaledge.task.TakeRewardTask;
import com.belnobex.loyaledge.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SelectRewardsActivity extends BaseActivity implements RedeemRewardTask.RedeemRewardTaskListener {

    /**
     * Non-null while a redemption is running; guards against a second redeem tap.
     */
    private RedeemRewardTask redeemRewardTask;
    /**
     * Non-null while a take is running; guards only the take path.
     */
    private TakeRewardTask takeRewardTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_rewards);

        setKioskModeActive(true);
        setAutoExitTimer(60, TimeUnit.SECONDS);

        // refreshData dereferences the customer without a null check, so it runs only in the else
        // branch.
        if (CustomerManager.getInstance().getCurrentCustomer() == null) {
            DialogUtils.showAlertDialog(
                    DialogUtils.alertDialogBuilder(SelectRewardsActivity.this)
                            .setTitle(R.string.rewards_not_found)
                            .setMessage(R.string.checkin_again)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goToCheckInActivity();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create(),
                    SelectRewardsActivity.this, true);
        } else {
            refreshData();
        }
    }

    public void refreshData() {

        // Holds two types, EarnedReward first and then Reward; the adapter tells them apart by
        // instanceof.
        List<Object> earnedAndPurchasableRewards = new ArrayList<>();
        Customer customer = CustomerManager.getInstance().getCurrentCustomer();
        if (customer.getRewards() != null) {
            earnedAndPurchasableRewards.addAll(customer.getRewards());
        }

        Program program = LocalPersistence.getProgram(this);
        if (program != null && program.getRewards() != null) {
            for (Reward reward : program.getRewards()) {
                // Points equal to the cost count as affordable: with 120 points a 100-point and a
                // 120-point reward are listed, a 150-point reward is not.
                if (customer.getCurrentPoints() >= reward.getPoints()) {
                    earnedAndPurchasableRewards.add(reward);
                }
            }
        }

        TextView noRewards = findViewById(R.id.no_rewards_earned);
        ListView rewardsListView = findViewById(R.id.rewards_listview);
        if (earnedAndPurchasableRewards.size() > 0) {
            ArrayAdapter rewardArrayAdapter = new RewardArrayAdapter(this, R.layout.view_reward, earnedAndPurchasableRewards);
            rewardsListView.setAdapter(rewardArrayAdapter);
            noRewards.setVisibility(View.INVISIBLE);
            rewardsListView.setVisibility(View.VISIBLE);
        } else {
            // A missing program leaves the layout's own placeholder text.
            if (program != null) {
                noRewards.setText(program.getNoRewardsText());
            }
            noRewards.setVisibility(View.VISIBLE);
            rewardsListView.setVisibility(View.INVISIBLE);
        }

        TextView nextRewardValue = findViewById(R.id.next_reward_value);
        // In points mode (getUsePoints() == 1) the next-reward value is hidden, and its label
        // copies the same visibility.
        nextRewardValue.setVisibility(customer.getUsePoints() == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.next_reward_label).setVisibility(nextRewardValue.getVisibility());
        nextRewardValue.setText(CustomerManager.getInstance().getCurrentCustomer().getNextReward());

        TextView checkInCountTextView = findViewById(R.id.check_in_count_text_view);
        SpannableString checkInCountText;
        if (customer.getUsePoints() == 1) {
            // With 120 points this reads "120\nPOINTS", and the span doubles the size of the first
            // three characters, the number.
            checkInCountText = new SpannableString(String.format(Locale.getDefault(), "%d\nPOINTS", customer.getCurrentPoints()));
            checkInCountText.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(customer.getCurrentPoints()).length(), 0);
        } else {
            // With 3 of 10 check-ins and R.string.of as "of", the text is "3 of 10 \nCHECKINS..."
            // and the spans triple characters 0 to 1 ("3") and 5 to 7 ("10").
            checkInCountText = new SpannableString(String.format(Locale.getDefault(), "%d %s %d \n%s", customer.getCurrentPoints(), getString(R.string.of), customer.getNextRewardPoints(), getString(R.string.checkins_all_caps)));

            checkInCountText.setSpan(new RelativeSizeSpan(3f), 0, String.valueOf(customer.getCurrentPoints()).length(), 0);
            // The +4 offset skips the space, R.string.of and the next space, so the second span
            // lands on the target number only when that string is two characters long.
            checkInCountText.setSpan(new RelativeSizeSpan(3f), String.valueOf(customer.getCurrentPoints()).length() + 4, String.valueOf(customer.getCurrentPoints()).length() + 4 + String.valueOf(customer.getNextRewardPoints()).length(), 0);
        }
        checkInCountTextView.setText(checkInCountText);
        // The cast requires the view's background to be a GradientDrawable, as from a shape
        // drawable.
        setPrimaryBrandingColor((GradientDrawable) checkInCountTextView.getBackground());

        setPrimaryBrandingColor((Button) findViewById(R.id.admin_date_button));
        findViewById(R.id.main_image_view).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                promptToExit();
                return true;
            }
        });

        setProgressView(findViewById(R.id.progress_select_reward));
        setWindowVisibilityAsImmersive();

        // Runs on every refresh, not only on first creation.
        processIncompleteCustomerCheckIns();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing both guards after the screen stops lets new taps start tasks when it returns.
        redeemRewardTask = null;
        takeRewardTask = null;
    }

    public void doneSelectingRewardsClicked(View view) {
        // Clears the shared customer before leaving so the next check-in starts empty.
        CustomerManager.getInstance().setCurrentCustomer(null);
        goToCheckInActivity();
    }

    @Override
    public void onSuccess(EarnedReward redeemedReward) {
        Intent intent = new Intent(SelectRewardsActivity.this, RewardsRedeemedActivity.class);
        // Passes only the reward name, read under the key RewardsRedeemedActivity expects.
        intent.putExtra(RewardsRedeemedActivity.REWARD_NAME_BUNDLE_KEY, redeemedReward.getRewardName());
        startActivity(intent);
    }

    @Override
    public void updateProgress() {
        haltTaskProgress();
    }

    /**
     * Resets both guards at once, whichever task was running.
     */
    private void haltTaskProgress() {
        redeemRewardTask = null;
        takeRewardTask = null;
        showProgress(false);
    }

    private void rewardSelected(final EarnedReward reward) {

        // Only redeemRewardTask is checked, so a take still running does not block a redemption.
        if (redeemRewardTask != null) {
            return;
        }
        Customer customer = CustomerManager.getInstance().getCurrentCustomer();
        // Customers flagged to give an email redeem through EnterEmailActivity instead. The reward
        // travels as JSON under EnterEmailActivity's key.
        if (customer != null && customer.isMustRequestEmail()) {
            enterEmailBeforeRedeeming(reward);
            return;
        }
        showProgress(true);
        redeemRewardTask = new RedeemRewardTask(SelectRewardsActivity.this, reward, SelectRewardsActivity.this);
        redeemRewardTask.execute((Void) null);
    }

    private void rewardSelected(final Reward reward) {
        if (takeRewardTask != null) {
            return;
        }

        // Unlike redemption, no progress view is shown and no listener is passed; this guard is
        // cleared only by updateProgress or onStop.
        takeRewardTask = new TakeRewardTask(this, reward, CustomerManager.getInstance().getCurrentCustomer());
        takeRewardTask.execute();
    }

    private void enterEmailBeforeRedeeming(EarnedReward reward) {
        Intent enterEmailIntent = new Intent(this, EnterEmailActivity.class);
        // The reward is serialised to JSON with the shared Gson instance, since EarnedReward is
        // passed as a String extra.
        enterEmailIntent.putExtra(EnterEmailActivity.REWARD_SERIALIZATION_BUNDLE_KEY, LocalPersistence.gson().toJson(reward));
        startActivity(enterEmailIntent);
    }

    /**
     * Adapter over the mixed list; each row branches on whether its item is an earned or a
     * purchasable reward.
     */
    private class RewardArrayAdapter extends ArrayAdapter<Object> {

        RewardArrayAdapter(Context context, int resource, List<Object> rewards) {
            super(context, resource, rewards);
        }

        /**
         * Both item types inflate the same layout, so a recycled row may previously have shown
         * either type. Each bind therefore sets the name, points, button label and click listener
         * again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Anything that is not an EarnedReward is cast to Reward, so the list must hold only
            // these two types.
            if (getItem(position) instanceof EarnedReward) {
                final EarnedReward reward = (EarnedReward) getItem(position);

                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectRewardsActivity.this).inflate(R.layout.view_reward, parent, false);
                }

                final TextView rewardTextView = convertView.findViewById(R.id.reward_text);
                rewardTextView.setText(reward.getRewardName());
                ((TextView) convertView.findViewById(R.id.reward_text_points)).setText("");
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rewardTextView.setSelected(true);
                    }
                }, 1000);
                Button redeemButton = convertView.findViewById(R.id.redeem_button);
                redeemButton.setText("Redeem");
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rewardSelected(reward);
                    }
                });

                RelativeLayout rewardLinearLayout = convertView.findViewById(R.id.reward_linear_layout);
                setPrimaryBrandingColor(rewardLinearLayout);
            } else {
                final Reward purchasableReward = (Reward) getItem(position);
                
                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectRewardsActivity.this).inflate(R.layout.view_reward, parent, false);
                }
                
                final TextView rewardTextView = convertView.findViewById(R.id.reward_text);
                rewardTextView.setText(purchasableReward.getRewardName());
                ((TextView) convertView.findViewById(R.id.reward_text_points)).setText(purchasableReward.getPoints() + " Points");
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rewardTextView.setSelected(true);
                    }
                }, 1000);
                Button redeemButton = convertView.findViewById(R.id.redeem_button);
                redeemButton.setText("Take");
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resolves to the Reward overload, which starts TakeRewardTask.
                        rewardSelected(purchasableReward);
                    }
                });

                RelativeLayout rewardLinearLayout = convertView.findViewById(R.id.reward_linear_layout);
                setPrimaryBrandingColor(rewardLinearLayout);
            }

            return convertView;
        }
    }
}
