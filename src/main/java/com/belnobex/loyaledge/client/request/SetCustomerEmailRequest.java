/*
 * Request that adds an email address to the customer id and program code; the email has no
 * explicit JSON name.
 */
package com.belnobex.loyaledge.client.request;

public class SetCustomerEmailRequest extends CustomerProgramCodedRequest {
    private String email;

    public SetCustomerEmailRequest(String email, int customerId, String programCode) {
        super(customerId, programCode);

        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
