/*
 * Customer request holding only the inherited customer id and program code.
 */
package com.belnobex.loyaledge.client.request;

public class CustomerRequest extends CustomerProgramCodedRequest {

    public CustomerRequest(int customerId, String programCode) {
        super(customerId, programCode);
    }
}
