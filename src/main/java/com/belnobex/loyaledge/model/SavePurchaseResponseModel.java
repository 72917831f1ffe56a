package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to saving a purchase: the customer's point balance and the points the
 * purchase earned, both 0 if their keys are missing.
 */
public class SavePurchaseResponseModel {

    @SerializedName("current_points")
    public int currentPoints;

    @SerializedName("purchase_points")
    public int purchasePoints;
}
