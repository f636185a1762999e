// Stand-in for the PayKun payment SDK's result event (the SDK is not served): only what PaykunActivity reads.
package com.paykun.sdk.eventbus;

public class Events {

    public static class Order {
        public String orderId;

        public Order(String orderId) {
            this.orderId = orderId;
        }
    }

    public static class TransactionDetail {
        public Order order;
        private final String paymentId;

        public TransactionDetail(String orderId, String paymentId) {
            this.order = new Order(orderId);
            this.paymentId = paymentId;
        }

        public String getPaymentId() {
            return paymentId;
        }
    }

    public static class PaymentMessage {
        private final String results;
        private final String transactionId;
        private final TransactionDetail transactionDetail;

        public PaymentMessage(String results, String transactionId, TransactionDetail transactionDetail) {
            this.results = results;
            this.transactionId = transactionId;
            this.transactionDetail = transactionDetail;
        }

        public String getResults() {
            return results;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public TransactionDetail getTransactionDetail() {
            return transactionDetail;
        }
    }
}
