/*
 * Gson model of a customer's loyalty status: point totals, earned rewards and flags saying which
 * extra details to ask for. All fields are read-only after parsing. Unannotated fields map to JSON
 * keys equal to their names, and any key absent from the response leaves its field at 0, false or
 * null.
 */
package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Customer {

    /**
     * Has no SerializedName, so it is read from a "customerId" key; a missing key leaves it at 0.
     */
    private int customerId;

    @SerializedName("current_points")
    private int currentPoints;

    @SerializedName("next_reward_points")
    private int nextRewardPoints;

    @SerializedName("points_needed_for_next_reward")
    private int pointsForNextReward;

    @SerializedName("request_email")
    private boolean mustRequestEmail;

    @SerializedName("request_dob")
    private boolean mustRequestDateOfBirth;

    @SerializedName("request_anniversary")
    private boolean mustRequestAnniversary;

    /**
     * Null when the response has no "rewards" key, so callers must handle null as well as an empty
     * list.
     */
    @SerializedName("rewards")
    private List<EarnedReward> rewards;

    @SerializedName("use_points")
    private int usePoints;

    private String nextReward;
    private boolean verifyAge;

    public int getPointsForNextReward() {
        return pointsForNextReward;
    }

    public boolean isVerifyAge() {
        return verifyAge;
    }

    public boolean isMustRequestDateOfBirth() {
        return mustRequestDateOfBirth;
    }

    public boolean isMustRequestAnniversary() {
        return mustRequestAnniversary;
    }

    public int getCustomerId() {
        return customerId;
    }

    public List<EarnedReward> getRewards() {
        return rewards;
    }

    public String getNextReward() {
        return nextReward;
    }

    public boolean isMustRequestEmail() {
        return mustRequestEmail;
    }

    public int getNextRewardPoints() {
        return nextRewardPoints;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public int getUsePoints() {
        return usePoints;
    }

    @Override
    public String toString() {
        // Only the id is printed, so log output leaves out points and rewards.
        return "customerId = " + customerId;
    }
}
