/*
 * Gson maps a sign-in or OTP-check reply onto these fields by their @SerializedName keys. Callers
 * can only read the values back through the getters, since nothing sets them after parsing. Any
 * key missing from the JSON leaves its field null, or leaves success false.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

public class SignInResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;
    @SerializedName("otp")
    private String otp;
    /**
     * AppTest keeps this value as the user id and sends it as "user_id" in later calls.
     */
    @SerializedName("login_id")
    private String login_id;
    @SerializedName("login_name")
    private String login_name;
    @SerializedName("login_email")
    private String login_email;
    @SerializedName("login_mobile")
    private String login_mobile;
    @SerializedName("login_password")
    private String login_password;
    @SerializedName("login_image")
    private String login_image;
    @SerializedName("login_code")
    private String login_code;
    /**
     * This is kept apart from login_code: AppTest stores login_code under "REFERRAL" and this one
     * under "LOGIN_REFERRAL".
     */
    @SerializedName("login_ref_code")
    private String login_ref_code;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getOtp() {
        return otp;
    }

    public String getLogin_id() {
        return login_id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public String getLogin_email() {
        return login_email;
    }

    public String getLogin_mobile() {
        return login_mobile;
    }

    public String getLogin_password() {
        return login_password;
    }

    public String getLogin_image() {
        return login_image;
    }

    public String getLogin_code() {
        return login_code;
    }

    public String getLogin_ref_code() {
        return login_ref_code;
    }
}
