package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.CheckInHistory;

/**
 * The response for a check in history request.
 */
public class CheckInHistoryResponse extends Response<CheckInHistory> {
}
