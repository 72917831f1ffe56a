/*
 * Gson model for a loyalty program's configuration: rewards, display text, image slideshow
 * entries, links and a brand colour. Apart from the name and code setters, its values come only
 * from parsing. The colour arrives as a hex string and is turned into an ARGB int the first time
 * it is requested.
 */
package com.belnobex.loyaledge.model;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Program {

    private String name;

    private List<Reward> rewards;

    private String code;

    @SerializedName("no_rewards_text")
    private String noRewardsText;

    @SerializedName("registration_only")
    private boolean registrationOnly;

    @SerializedName("registration_only_success_message")
    private String registrationOnlyMessage;

    @SerializedName("color")
    private String primaryColorHex;

    // Programmatic, converted value, in ARGB
    private int primaryColor = Color.WHITE;

    private List<ProgramImage> images;

    @SerializedName("business_name")
    private String businessName;

    @SerializedName("location_name")
    private String location;

    @SerializedName("exit_code")
    private String exitCode;

    @SerializedName("privacy_policy_url")
    private String privacyPolicyUrl;

    @SerializedName("sms_terms_url")
    private String smsTermsUrl;

    @SerializedName("update_url")
    private String updateUrl;

    @SerializedName("use_points")
    private int usePoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNoRewardsText() {
        return noRewardsText;
    }

    public boolean isRegistrationOnly() {
        return registrationOnly;
    }

    public String getRegistrationOnlyMessage() {
        return registrationOnlyMessage;
    }

    public int getPrimaryColor() {
        // Parsing is retried while the cached value is white. For example, "#FF0000" is parsed
        // once into 0xFFFF0000 and cached. A real white colour such as "#FFFFFF" is re-parsed on
        // every call. Null, empty or malformed hex returns white without caching, and malformed
        // hex is also logged.
        if (primaryColor == Color.WHITE) {
            if (primaryColorHex == null || primaryColorHex.isEmpty()) {
                return Color.WHITE;
            }

            try {
                primaryColor = Color.parseColor(primaryColorHex);
            } catch (IllegalArgumentException e) {
                Log.e("Program", "Could not parse color hex " + primaryColorHex, e);
                return Color.WHITE;
            }
        }
        return primaryColor;
    }

    public List<ProgramImage> getImages() {
        return images;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getLocation() {
        return location;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getSmsTermsUrl() {
        return smsTermsUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public int getUsePoints() {
        return usePoints;
    }
}
