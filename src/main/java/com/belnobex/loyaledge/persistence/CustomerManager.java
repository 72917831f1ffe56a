/*
 * A single process-wide holder for the current customer. The field is volatile, so a customer set
 * on the main thread is seen by background tasks, such as Service building a request. null means
 * no customer.
 */
package com.belnobex.loyaledge.persistence;

import com.belnobex.loyaledge.model.Customer;

/**
 * Holds the one customer going through the screens after a check-in.
 */
public final class CustomerManager {

    private static final CustomerManager instance = new CustomerManager();

    private volatile Customer currentCustomer;

    private CustomerManager() {
    }

    public static CustomerManager getInstance() {
        return instance;
    }

    public Customer getCurrentCustomer() {
        return currentCustomer;
    }

    public void setCurrentCustomer(Customer currentCustomer) {
        this.currentCustomer = currentCustomer;
    }
}
