/*
 * Gson fills this object from a JSON reply by the @SerializedName keys. A key missing from the
 * reply leaves success false and the strings null.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

public class CommonResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;
    @SerializedName("login_image")
    private String login_image;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getLogin_image() {
        return login_image;
    }
}
