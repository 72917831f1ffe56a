package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.Customer;

import java.util.ArrayList;

/**
 * Customer response.
 */
public class CustomerResponse extends Response<Customer> {
    /**
     * Create a new instance.
     * @param status the status of the response
     * @param message the message
     * @param errorMessage the error message
     */
    public CustomerResponse(boolean status, String message, String errorMessage) {
        super(status, message, errorMessage);
    }

    /**
     * Create a new instance.
     * @param status the status of the response
     * @param message the message
     */
    public CustomerResponse(boolean status, String message) {
        super(status, message);
    }

    /**
     * Set the check in limit with the specified message.
     * @param message the message
     */
    public void setCheckInLimit(String message) {
        // Status 2 marks a check-in limit. It is neither success (1) nor the 0 the boolean
        // constructors produce, so wasSuccessful returns false.
        this.statusRaw = 2;
        // Replacing the errors makes getErrorMessage return only this message, unless an override
        // error message was set.
        this.errors = new ArrayList<>();
        this.errors.add(message);
    }
}
