package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.CustomerCheckin;
import com.belnobex.loyaledge.persistence.LocalPersistence;

/**
 * The response from checking a customer in.
 */
public class CustomerCheckinResponse extends Response<Object> {

    /**
     * Get the customer check in if it is available.
     * @return the checkin
     */
    public CustomerCheckin getCheckin() {
        // The data is typed as Object, so it is usually parsed as a generic structure. Writing it
        // to JSON and reading it back rebuilds a CustomerCheckin from it.
        if (getData() instanceof CustomerCheckin) {
            return (CustomerCheckin) getData();
        } else {
            // Convert the data to a JSON string, then back again as a CustomerCheckin.
            String dataJson = LocalPersistence.gson().toJson(getData());
            return LocalPersistence.gson().fromJson(dataJson, CustomerCheckin.class);
        }
    }
}
