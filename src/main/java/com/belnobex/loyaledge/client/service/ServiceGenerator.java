/*
 * Builds a new Retrofit client on every call. It uses the api_base_url resource and the Gson
 * instance from LocalPersistence, so request and response JSON follow the same conversion rules as
 * the stored data.
 */
package com.belnobex.loyaledge.client.service;

import android.content.Context;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Service for the backend named by the api_base_url setting.
 */
public final class ServiceGenerator {

    public static Service createDefaultService(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create(LocalPersistence.gson()))
                .build();

        return new Service(retrofit.create(Service.Api.class), context);
    }
}
