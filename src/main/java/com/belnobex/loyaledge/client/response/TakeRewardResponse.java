/*
 * API response for taking a reward, with data typed as TakeRewardResponseModel.
 */
package com.belnobex.loyaledge.client.response;

import com.belnobex.loyaledge.model.TakeRewardResponseModel;

public class TakeRewardResponse extends Response<TakeRewardResponseModel> {}
