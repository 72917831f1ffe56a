package com.belnobex.loyaledge.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Phone numbers whose check-in could not reach the server and must be sent again. Stored as JSON
 * by LocalPersistence.
 */
public class CustomerCheckInsToProcess {

    private Set<String> phoneNumbers = new HashSet<>();

    public Set<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(Set<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
