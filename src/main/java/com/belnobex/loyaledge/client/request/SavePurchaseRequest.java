/*
 * Stand-alone purchase request whose code, "checkin_id" and "amount" are all sent as strings, so
 * the amount keeps the text as typed.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class SavePurchaseRequest {
    @SerializedName("code")
    public String code;

    @SerializedName("checkin_id")
    public String checkInId;

    @SerializedName("amount")
    public String amount;

    public SavePurchaseRequest(String code, String checkInId, String amount) {
        this.code = code;
        this.checkInId = checkInId;
        this.amount = amount;
    }
}
