package com.belnobex.loyaledge.client.response;

/**
 * Response whose data is not typed.
 */
public class NoDataResponse extends Response<Object> {
}
