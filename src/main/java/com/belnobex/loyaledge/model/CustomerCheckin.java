package com.belnobex.loyaledge.model;

import com.google.gson.annotations.SerializedName;

/**
 * The data of a check-in answer. A number the server does not know yet comes back with
 * customer_id 0 and compliance_prompt set.
 */
public class CustomerCheckin {

    @SerializedName("customer_id")
    private int customerId;

    @SerializedName("compliance_prompt")
    private boolean compliancePrompt;

    public int getCustomerId() {
        return customerId;
    }

    public boolean isCompliancePrompt() {
        return compliancePrompt;
    }
}
