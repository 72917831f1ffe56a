package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.SavePurchaseResponseModel;

/**
 * The response for saving a purchase.
 */
public class SavePurchaseResponse extends Response<SavePurchaseResponseModel> {
}
