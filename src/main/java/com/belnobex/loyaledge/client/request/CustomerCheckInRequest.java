/*
 * Check-in request that sends the customer's phone number under "phone" along with the program
 * code.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class CustomerCheckInRequest extends ProgramCodedRequest {

    @SerializedName("phone")
    private String phoneNumber;

    public CustomerCheckInRequest(String phoneNumber, String code) {
        super(code);

        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
