/*
 * Gson model for a single check-in entry. Every field is a String, so numeric JSON values such as
 * points or purchase amounts are kept as text and must be parsed before any arithmetic.
 */
package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

public class CheckInHistoryItem {

    @SerializedName("purchase_amount")
    public String purchase;

    @SerializedName("date")
    public String date;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("id")
    public String id;

    @SerializedName("checkin_points")
    public String checkInPoints;
    @SerializedName("points_current")
    public String totalPoints;

    @SerializedName("location")
    public String location;
}
