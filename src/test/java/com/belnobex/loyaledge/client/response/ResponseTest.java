package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules by which the screens read the backend's answers. */
public class ResponseTest {

    private static NoDataResponse parse(String json) {
        return LocalPersistence.gson().fromJson(json, NoDataResponse.class);
    }

    @Test
    public void errorMessagesComeFromErrorsThenMessageThenData() {
        assertEquals("a" + System.lineSeparator() + "b", parse("{\"status\":0,\"message\":\"m\",\"errors\":[\"a\",\"b\"]}").getErrorMessage());
        assertEquals("m", parse("{\"status\":0,\"message\":\"m\",\"errors\":[]}").getErrorMessage());
        assertEquals("", parse("{\"status\":0}").getErrorMessage());
        assertEquals("x", parse("{\"status\":0,\"message\":\"m\",\"data\":[\"x\"]}").getErrorMessage());
        assertEquals("override", new CustomerResponse(false, "m", "override").getErrorMessage());
    }

    @Test
    public void onlyStatusOneSucceedsAndTheCheckInLimitIsStatusTwo() {
        assertTrue(parse("{\"status\":1}").wasSuccessful());
        assertFalse(parse("{\"status\":2}").wasSuccessful());
        CustomerResponse limited = LocalPersistence.gson().fromJson("{\"status\":1,\"errors\":[\"e\"]}", CustomerResponse.class);
        limited.setCheckInLimit("You are only able to check-in once every 60 minutes.");
        assertFalse(limited.wasSuccessful());
        assertEquals(2, limited.getStatusRaw());
        assertEquals("You are only able to check-in once every 60 minutes.", limited.getErrorMessage());
    }
}
