package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.Program;

/**
 * Program response.
 */
public class ProgramResponse extends Response<Program> {
}
