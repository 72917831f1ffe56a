/*
 * Gson model for a reward a program offers. The id is kept as a string from "reward_id", the name
 * comes from "reward", and points is read from a "points" key.
 */
package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

public class Reward {

    @SerializedName("reward_id")
    private String id;

    private int points;

    @SerializedName("reward")
    private String rewardName;

    public int getPoints() {
        return points;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getId() {
        return id;
    }
}
