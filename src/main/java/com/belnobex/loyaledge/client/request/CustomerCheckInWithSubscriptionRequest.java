/*
 * Check-in request that also sends a subscription value as an integer under "subscribe".
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class CustomerCheckInWithSubscriptionRequest extends CustomerCheckInRequest {
    /**
     * The initial 0 is always replaced by the constructor argument.
     */
    @SerializedName("subscribe")
    private int subscribe = 0;

    public CustomerCheckInWithSubscriptionRequest(String phoneNumber, String code, int subscribe) {
        super(phoneNumber, code);

        this.subscribe = subscribe;
    }

    public int getSubscribe() {
        return subscribe;
    }
}
