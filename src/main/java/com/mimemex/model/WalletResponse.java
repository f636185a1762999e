/*
 * Gson model for the wallet reply, where both balances stay as strings and the
 * "is_pending_request" boolean is exposed as request.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

public class WalletResponse {

    @SerializedName("wallet_amount")
    private String walletAmount;
    /**
     * A missing key leaves false, so absence reads as no pending request.
     */
    @SerializedName("is_pending_request")
    private boolean request;
    @SerializedName("remain_wallet_amount")
    private String remain_wallet_amount;

    public String getRemain_wallet_amount() {
        return remain_wallet_amount;
    }

    public void setRemain_wallet_amount(String remain_wallet_amount) {
        this.remain_wallet_amount = remain_wallet_amount;
    }

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public String getWalletAmount() {
        return walletAmount;
    }

    public void setWalletAmount(String walletAmount) {
        this.walletAmount = walletAmount;
    }
}
