/*
 * Root request holding the program code, which its subclasses here pass up through super.
 */
package com.belnobex.loyaledge.client.request;

public class ProgramCodedRequest {

    private String code;

    public ProgramCodedRequest(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
