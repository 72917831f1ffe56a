/*
 * Wraps the Retrofit interface Api. Each public method builds a request and returns an unexecuted
 * Call, so the caller chooses the thread and calls execute. code() and customerId() read the
 * stored program and the current customer while the request is built, before anything is sent.
 * Every method except loadProgram therefore needs a stored program, and verifyAge,
 * verifyBirthdate, verifyAnniversary, submitCustomerEmail and redeemReward also need a current
 * customer, or they throw NullPointerException. Paths are relative to the base URL chosen in
 * ServiceGenerator.
 */
package com.belnobex.loyaledge.client.service;

import android.content.Context;

import com.belnobex.loyaledge.client.request.AgeVerificationRequest;
import com.belnobex.loyaledge.client.request.AnniversaryVerificationRequest;
import com.belnobex.loyaledge.client.request.BirthdateVerificationRequest;
import com.belnobex.loyaledge.client.request.CustomerCheckInRequest;
import com.belnobex.loyaledge.client.request.CustomerCheckInWithSubscriptionRequest;
import com.belnobex.loyaledge.client.request.CustomerRequest;
import com.belnobex.loyaledge.client.request.GetCheckInHistoryRequest;
import com.belnobex.loyaledge.client.request.LoadProgramRequest;
import com.belnobex.loyaledge.client.request.RedemptionRequest;
import com.belnobex.loyaledge.client.request.SavePurchaseRequest;
import com.belnobex.loyaledge.client.request.SetCustomerEmailRequest;
import com.belnobex.loyaledge.client.request.TakeRewardRequest;
import com.belnobex.loyaledge.client.response.CheckInHistoryResponse;
import com.belnobex.loyaledge.client.response.CustomerCheckinResponse;
import com.belnobex.loyaledge.client.response.CustomerResponse;
import com.belnobex.loyaledge.client.response.NoDataResponse;
import com.belnobex.loyaledge.client.response.ProgramResponse;
import com.belnobex.loyaledge.client.response.SavePurchaseResponse;
import com.belnobex.loyaledge.client.response.TakeRewardResponse;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The calls to the loyalty backend. Each builds its request, filling in the stored program's code
 * and the current customer's id where the caller does not pass them, and posts it as JSON.
 */
public class Service {

    /**
     * Package-private. ServiceGenerator creates its implementation through Retrofit.
     */
    interface Api {
        /**
         * The path has no leading slash, so Retrofit appends it to the base URL's path.
         */
        @POST("program")
        Call<ProgramResponse> loadProgram(@Body LoadProgramRequest request);

        @POST("checkin")
        Call<CustomerCheckinResponse> customerCheckIn(@Body CustomerCheckInRequest request);

        // Its own method: Gson writes a body by the declared type, so "subscribe" needs this one.
        @POST("checkin")
        Call<CustomerCheckinResponse> customerCheckInWithSubscription(@Body CustomerCheckInWithSubscriptionRequest request);

        @POST("customer")
        Call<CustomerResponse> getCustomer(@Body CustomerRequest request);

        @POST("verify_age")
        Call<NoDataResponse> verifyAge(@Body AgeVerificationRequest request);

        @POST("verify_birthdate")
        Call<NoDataResponse> verifyBirthdate(@Body BirthdateVerificationRequest request);

        @POST("verify_anniversary")
        Call<NoDataResponse> verifyAnniversary(@Body AnniversaryVerificationRequest request);

        @POST("email")
        Call<NoDataResponse> submitCustomerEmail(@Body SetCustomerEmailRequest request);

        @POST("redeem")
        Call<NoDataResponse> redeemReward(@Body RedemptionRequest request);

        @POST("take_reward")
        Call<TakeRewardResponse> takeReward(@Body TakeRewardRequest request);

        @POST("checkin_history")
        Call<CheckInHistoryResponse> getCheckInHistory(@Body GetCheckInHistoryRequest request);

        @POST("save_purchase")
        Call<SavePurchaseResponse> savePurchase(@Body SavePurchaseRequest request);
    }

    private final Api api;
    /**
     * Used only to read the stored program.
     */
    private final Context context;

    /**
     * Package-private, so instances come from ServiceGenerator.
     */
    Service(Api api, Context context) {
        this.api = api;
        this.context = context;
    }

    private String code() {
        // Read again for each request, so a newly stored program applies from the next call on.
        // With no program stored, this throws before anything is sent.
        return LocalPersistence.getProgram(context).getCode();
    }

    private int customerId() {
        // Likewise read per request. It throws when no customer is current.
        return CustomerManager.getInstance().getCurrentCustomer().getCustomerId();
    }

    public Call<ProgramResponse> loadProgram(String code) {
        // Takes the code from the caller and, unlike the other methods, does not read the stored
        // program.
        return api.loadProgram(new LoadProgramRequest(code));
    }

    public Call<CustomerCheckinResponse> customerCheckIn(String phone) {
        return api.customerCheckIn(new CustomerCheckInRequest(phone, code()));
    }

    public Call<CustomerCheckinResponse> customerCheckIn(String phone, boolean subscribe) {
        // The boolean goes to the server as 1 or 0.
        return api.customerCheckInWithSubscription(new CustomerCheckInWithSubscriptionRequest(phone, code(), subscribe ? 1 : 0));
    }

    /**
     * Uses the id passed in, not the current customer's.
     */
    public Call<CustomerResponse> getCustomer(int customerId) {
        return api.getCustomer(new CustomerRequest(customerId, code()));
    }

    public Call<NoDataResponse> verifyAge() {
        return api.verifyAge(new AgeVerificationRequest(customerId(), code()));
    }

    public Call<NoDataResponse> verifyBirthdate(Date birthdate) {
        return api.verifyBirthdate(new BirthdateVerificationRequest(birthdate, customerId(), code()));
    }

    public Call<NoDataResponse> verifyAnniversary(Date anniversary) {
        return api.verifyAnniversary(new AnniversaryVerificationRequest(anniversary, customerId(), code()));
    }

    public Call<NoDataResponse> submitCustomerEmail(String email) {
        return api.submitCustomerEmail(new SetCustomerEmailRequest(email, customerId(), code()));
    }

    public Call<NoDataResponse> redeemReward(String token) {
        return api.redeemReward(new RedemptionRequest(token, customerId(), code()));
    }

    public Call<TakeRewardResponse> takeReward(int customerId, String rewardId) {
        // Also takes the customer id from the caller. The request's constructor takes the code
        // first.
        return api.takeReward(new TakeRewardRequest(code(), customerId, rewardId));
    }

    public Call<CheckInHistoryResponse> getCheckInHistory(String date) {
        // The date is sent as the caller formats it. AdminActivity sends yyyy-MM-dd.
        return api.getCheckInHistory(new GetCheckInHistoryRequest(code(), date));
    }

    public Call<SavePurchaseResponse> savePurchase(String checkInId, String amount) {
        // The amount is passed through as text, unparsed.
        return api.savePurchase(new SavePurchaseRequest(code(), checkInId, amount));
    }
}
