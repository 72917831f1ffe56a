/*
 * Base request for calls about one customer; it adds "customer_id" to the program code.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

public class CustomerProgramCodedRequest extends ProgramCodedRequest {

    @SerializedName("customer_id")
    private int customerId;

    public CustomerProgramCodedRequest(int customerId, String programCode) {
        super(programCode);

        this.customerId = customerId;
    }

    public int getCustomerId() {
        return customerId;
    }
}
