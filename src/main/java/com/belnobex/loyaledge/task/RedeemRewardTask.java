/*
 * Sends a reward's token to the redeem endpoint in the background, then on the UI thread shows an
 * alert on the activity for any failure and tells the listener only about success. The listener is
 * optional, and its updateProgress runs on every completion and on cancellation.
 */
package com.belnobex.loyaledge.task;

import android.os.AsyncTask;
import android.util.Log;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.activity.BaseActivity;
import com.belnobex.loyaledge.client.response.NoDataResponse;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.EarnedReward;

/**
 * Asynchronously attempts to redeem the selected reward.
 */
public class RedeemRewardTask extends AsyncTask<Void, Void, NoDataResponse> {

    public interface RedeemRewardTaskListener {
        void onSuccess(EarnedReward reward);
        void updateProgress();
    }

    private static final String TAG = "RedeemRewardTask";
    private final EarnedReward reward;
    private final BaseActivity activity;
    private final RedeemRewardTaskListener taskListener;

    public RedeemRewardTask(BaseActivity activity, EarnedReward reward, RedeemRewardTaskListener taskListener) {
        this.activity = activity;
        this.reward = reward;
        this.taskListener = taskListener;
    }

    @Override
    protected NoDataResponse doInBackground(Void... voids) {
        Service service = ServiceGenerator.createDefaultService(activity);
        try {
            // An exception and an empty body both give null here.
            return service.redeemReward(reward.getToken()).execute().body();
        } catch (Exception ex) {
            Log.e(TAG, "An error occurred when selecting the reward " + reward.getRewardName() + " with token " + reward.getToken(), ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(NoDataResponse response) {
        if (taskListener != null) {
            taskListener.updateProgress();
        }

        if (response == null) {
            // No response at all, so a generic title and message come from resources because there
            // is no server text to show.
            activity.showAlert(activity.getString(R.string.earned_reward_error_title),
                    activity.getString(R.string.earned_reward_error_message));
            return;
        }

        if (!response.wasSuccessful()) {
            // Server rejection: the response's message becomes the alert title and its error
            // message the body.
            activity.showAlert(response.getMessage(), response.getErrorMessage());
            return;
        }

        // Reaching here means the server reported success; the same reward object that was passed
        // in is handed back.
        if (taskListener != null) {
            taskListener.onSuccess(reward);
        }
    }

    @Override
    protected void onCancelled() {
        if (taskListener != null) {
            taskListener.updateProgress();
        }
    }
}
