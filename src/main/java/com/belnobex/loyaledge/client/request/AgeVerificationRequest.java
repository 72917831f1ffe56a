/*
 * Age verification request carrying only the inherited customer id and program code.
 */
package com.belnobex.loyaledge.client.request;

public class AgeVerificationRequest extends CustomerProgramCodedRequest {

    public AgeVerificationRequest(int customerId, String code) {
        super(customerId, code);
    }
}
