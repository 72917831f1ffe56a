/*
 * Stand-alone request to take a reward, sending the program code, numeric "customer_id" and string
 * "business_reward_id".
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class TakeRewardRequest {
    @SerializedName("code")
    public String code;

    @SerializedName("customer_id")
    public int customerId;

    @SerializedName("business_reward_id")
    public String rewardId;

    public TakeRewardRequest(String code, int customerId, String rewardId) {
        this.code = code;
        this.customerId = customerId;
        this.rewardId = rewardId;
    }
}
