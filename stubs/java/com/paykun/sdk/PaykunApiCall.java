// Stand-in for the PayKun payment SDK (a payment service, not served): only what PaykunActivity calls.
// No payment can be made here, so every request answers MESSAGE_FAILED as a sticky event on GlobalBus,
// where the activity listens (sticky, so an answer given while it is stopped reaches it on start);
// a paid answer comes only from a test that posts its own PaymentMessage there.
package com.paykun.sdk;

import android.app.Activity;

import com.paykun.sdk.eventbus.Events;
import com.paykun.sdk.eventbus.GlobalBus;
import com.paykun.sdk.helper.PaykunHelper;

import org.json.JSONObject;

public class PaykunApiCall {

    public static class Builder {

        /**
         * The activity is ignored here; the PayKun SDK opens its payment screen from it.
         */
        public Builder(Activity activity) {
        }

        public void sendJsonObject(JSONObject request) {
            GlobalBus.getBus().postSticky(new Events.PaymentMessage(PaykunHelper.MESSAGE_FAILED, "",
                    new Events.TransactionDetail(request.optString("order_no"), "")));
        }
    }
}
