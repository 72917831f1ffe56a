/*
 * Stand-alone request for check-in history with program code and date, each sent as a string under
 * its own key.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class GetCheckInHistoryRequest {
    @SerializedName("code")
    public String code;

    @SerializedName("date")
    public String date;

    public GetCheckInHistoryRequest(String code, String date) {
        this.code = code;
        this.date = date;
    }
}
