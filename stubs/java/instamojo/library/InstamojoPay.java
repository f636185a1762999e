// Stand-in for the Instamojo payment SDK (a payment service, not served): only what InstamojoActivity calls.
// No payment can be made here, so start() answers unpaid. The answer comes back as the broadcast
// "ai.devsupport.instamojo" that the activity registers this receiver for; a paid answer comes only
// from a test that sends that broadcast itself with "paid" true and the "key=value:..." response.
package instamojo.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class InstamojoPay extends BroadcastReceiver {

    public static final String ACTION = "ai.devsupport.instamojo";
    public static final int CODE_NOT_PAID = 4;

    private InstapayListener listener;

    public void start(Activity activity, JSONObject pay, InstapayListener listener) {
        this.listener = listener;
        // Unlike the Instamojo SDK, no payment screen opens: the answer broadcast is sent at once,
        // and only the amount is read from pay.
        activity.sendBroadcast(new Intent(ACTION)
                .putExtra("code", CODE_NOT_PAID)
                .putExtra("response", "payment of " + pay.optString("amount") + " not made: no payment service"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        if (intent.getBooleanExtra("paid", false)) {
            listener.onSuccess(intent.getStringExtra("response"));
        } else {
            listener.onFailure(intent.getIntExtra("code", CODE_NOT_PAID), intent.getStringExtra("response"));
        }
    }
}
