/*
 * Gson model for one day of check-ins: the day's date string and the check-in entries recorded
 * under "history".
 */
package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckInHistory {

    @SerializedName("date")
    public String date;

    @SerializedName("history")
    public List<CheckInHistoryItem> items;
}
