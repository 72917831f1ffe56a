/*
 * Request to load a program, carrying only the program code.
 */
package com.belnobex.loyaledge.client.request;

public class LoadProgramRequest extends ProgramCodedRequest {

    public LoadProgramRequest(String code) {
        super(code);
    }
}
