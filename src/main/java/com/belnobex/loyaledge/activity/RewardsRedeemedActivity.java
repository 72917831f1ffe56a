/*
 * Confirmation shown after a reward is redeemed, with kiosk mode on and a 60-second auto-exit
 * timer. The reward name arrives in the launching intent under REWARD_NAME_BUNDLE_KEY. The done
 * button clears the current customer and returns to the check-in screen.
 */
package com.belnobex.loyaledge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.CustomerManager;

import java.util.concurrent.TimeUnit;

public class RewardsRedeemedActivity extends BaseActivity {

    /**
     * Extra key read here for the reward name; callers must put a String under it.
     */
    public static final String REWARD_NAME_BUNDLE_KEY = "rewardName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_redeemed);

        setKioskModeActive(true);
        setAutoExitTimer(60, TimeUnit.SECONDS);

        findViewById(R.id.main_image_view).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                promptToExit();
                return true;
            }
        });

        String rewardName = getIntent().getStringExtra(REWARD_NAME_BUNDLE_KEY);

        final TextView redeemedRewardText = findViewById(R.id.redeemed_reward_text);
        redeemedRewardText.setText(rewardName);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                redeemedRewardText.setSelected(true);
            }
        }, 1000);



        setWindowVisibilityAsImmersive();

        processIncompleteCustomerCheckIns();

        setPrimaryBrandingColor((Button) findViewById(R.id.finish_redeeming_reward));
    }

    public void doneRedeemingButtonOnClick(View view) {
        // Clearing the shared current customer keeps the next check-in from seeing this customer's
        // data.
        CustomerManager.getInstance().setCurrentCustomer(null);
        Intent intent = new Intent(RewardsRedeemedActivity.this, CustomerCheckInActivity.class);
        // CLEAR_TOP removes the activities stacked above an existing check-in screen instead of
        // adding another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
