/*
 * Takes a reward for a customer through the service in the background, then reloads that customer
 * and stores the result as the current customer in CustomerManager. The activity shows progress
 * before the run; afterwards it gets an alert, then updateProgress, then refreshData, in that
 * order.
 */
package com.belnobex.loyaledge.task;

import android.os.AsyncTask;
import android.util.Log;

import com.belnobex.loyaledge.activity.SelectRewardsActivity;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.model.Reward;
import com.belnobex.loyaledge.model.TakeRewardResponseModel;
import com.belnobex.loyaledge.persistence.CustomerManager;

public class TakeRewardTask extends AsyncTask<Void, Void, TakeRewardResponseModel> {

    private static final String TAG = "TakeRewardTask";
    private Reward reward;
    private Customer customer;
    private SelectRewardsActivity activity;

    public TakeRewardTask(SelectRewardsActivity activity, Reward reward, Customer customer) {
        this.activity = activity;
        this.reward = reward;
        this.customer = customer;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress(true);
    }

    @Override
    protected TakeRewardResponseModel doInBackground(Void... voids) {
        Service service = ServiceGenerator.createDefaultService(activity);
        try {
            TakeRewardResponseModel takeRewardResponseModel =
                    service.takeReward(customer.getCustomerId(), reward.getId()).execute().body().getData();
            try {
                Customer updatedCustomer =
                        service.getCustomer(customer.getCustomerId()).execute().body().getData();
                // Runs only after the take call returned data, so a failed take never replaces the
                // current customer.
                CustomerManager.getInstance().setCurrentCustomer(updatedCustomer);
            } catch (Exception e) {
                // The reward is taken even when the customer can't be reloaded.
                Log.e(TAG, "An error occurred when reloading customer id " + customer.getCustomerId(), e);
            }
            return takeRewardResponseModel;
        } catch (Exception e) {
            Log.e(TAG, "An error occurred when taking the reward " + reward.getRewardName(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TakeRewardResponseModel responseModel) {
        // activity is assigned only in the constructor, so this check matters only when null was
        // passed in.
        if (activity == null) {
            return;
        }

        // Success needs both a response and rewardEarned set to true; a response with rewardEarned
        // false gets the same error alert as a failed call.
        if (responseModel != null && responseModel.rewardEarned) {
            activity.showAlert("Success", "A reward successfully taken. Now you can redeem it.");
        } else {
            activity.showAlert("Error", "An error occurred while attempting to take a reward");
        }
        // Progress is cleared and data refreshed after either alert, so the screen shows the
        // customer stored in doInBackground whenever the reload succeeded.
        activity.updateProgress();
        activity.refreshData();
    }
}
