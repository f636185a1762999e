/*
 * Gson turns the "history" array of a wallet reply into a list of entries. Every value stays a
 * string, amounts and dates included, so any arithmetic or date handling is left to the caller.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WalletHistoryResponse {

    public class QuizList {
        @SerializedName("debit")
        private String debit;
        @SerializedName("credit")
        private String credit;
        @SerializedName("desc")
        private String desc;
        @SerializedName("date")
        private String date;
        @SerializedName("current_balance")
        private String currentBalance;
        @SerializedName("payment_id")
        private String paymentId;

        public String getDebit() {
            return debit;
        }

        public String getCredit() {
            return credit;
        }

        public String getDesc() {
            return desc;
        }

        public String getDate() {
            return date;
        }

        public String getCurrentBalance() {
            return currentBalance;
        }

        public String getPaymentId() {
            return paymentId;
        }
    }

    /**
     * This is null when the reply has no "history" key.
     */
    @SerializedName("history")
    private ArrayList<QuizList> quizList;

    public ArrayList<QuizList> getQuizList() {
        return quizList;
    }
}
