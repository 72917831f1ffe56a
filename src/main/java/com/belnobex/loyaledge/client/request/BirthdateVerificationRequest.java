/*
 * Request that adds a birth date to the customer id and program code. It keeps the Date and sends
 * a yyyy-MM-dd copy under "dob".
 */
package com.belnobex.loyaledge.client.request;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BirthdateVerificationRequest extends CustomerProgramCodedRequest {

    private static final String DATE_FORMAT_TEMPLATE = "yyyy-MM-dd";

    private Date birthdate;

    @SerializedName("dob")
    private String birthdateFormatted;

    public BirthdateVerificationRequest(Date birthdate, int customerId, String code) {
        super(customerId, code);

        this.birthdate = birthdate;
        // No null check here, so birthdate must be non-null or format throws; for example, 9 July
        // 1990 becomes "1990-07-09".
        this.birthdateFormatted = new SimpleDateFormat(DATE_FORMAT_TEMPLATE, Locale.US).format(birthdate);
    }

    public String getBirthdateFormatted() {
        return birthdateFormatted;
    }
}
