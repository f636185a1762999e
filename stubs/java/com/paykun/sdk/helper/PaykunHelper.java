// Stand-in for the PayKun payment SDK's result names (the SDK is not served): only what PaykunActivity reads.
package com.paykun.sdk.helper;

public class PaykunHelper {

    public static final String MESSAGE_SUCCESS = "success";
    public static final String MESSAGE_FAILED = "failed";
    public static final String MESSAGE_SERVER_ISSUE = "Server issue, please try again later";
    public static final String MESSAGE_ACCESS_TOKEN_MISSING = "access token missing";
    public static final String MESSAGE_MERCHANT_ID_MISSING = "merchant id missing";
    public static final String MESSAGE_INVALID_REQUEST = "invalid request";
    public static final String MESSAGE_NETWORK_NOT_AVAILABLE = "network not available";
}
