package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to taking a reward. A missing "reward_earned" key leaves rewardEarned
 * false.
 */
public class TakeRewardResponseModel {

    @SerializedName("reward_earned")
    public boolean rewardEarned;
}
