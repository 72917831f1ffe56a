/*
 * Redemption request that adds a reward token, sent under "token", to the customer id and program
 * code.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class RedemptionRequest extends CustomerProgramCodedRequest {

    @SerializedName("token")
    private String rewardToken;

    public RedemptionRequest(String rewardToken, int customerId, String programCode) {
        super(customerId, programCode);

        this.rewardToken = rewardToken;
    }

    public String getRewardToken() {
        return rewardToken;
    }
}
