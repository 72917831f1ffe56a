/*
 * Gson model for a reward the customer has earned, with its name, an unannotated token read from a
 * "token" key, and an expiry that Gson converts into a Date.
 */
package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EarnedReward {

    @SerializedName("reward")
    private String rewardName;

    private String token;

    @SerializedName("expires")
    private Date expirationDate;

    public String getRewardName() {
        return rewardName;
    }

    public String getToken() {
        return token;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
