/*
 * Request that adds an anniversary date to the customer id and program code. The date is sent
 * under "anniversary" as a yyyy-MM-dd string.
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnniversaryVerificationRequest extends CustomerProgramCodedRequest {

    private static final String DATE_FORMAT_TEMPLATE = "yyyy-MM-dd";

    @SerializedName("anniversary")
    private String anniversaryFormatted;

    public AnniversaryVerificationRequest(Date anniversary, int customerId, String code) {
        super(customerId, code);

        // A null date leaves the field null instead of failing to format.
        if (anniversary == null) {
            this.anniversaryFormatted = null;
        } else {
            // Locale.US keeps the digits ASCII, and the default time zone applies; for example, 5
            // March 2015 becomes "2015-03-05".
            this.anniversaryFormatted = new SimpleDateFormat(DATE_FORMAT_TEMPLATE, Locale.US).format(anniversary);
        }
    }
}
