/*
 * Collects an amount and a description, sends a payment request built from them and the stored
 * customer details to the Paykun SDK, and then handles the SDK's result, which arrives as a sticky
 * event on its GlobalBus. The activity registers with that bus in onStart and unregisters in
 * onStop, so results are delivered only while it is started, and a sticky event posted while it
 * was stopped reaches getResults on the next registration. On success, the amount kept in
 * Constants.amount at pay time is sent with the transaction ids to the backend by
 * addWalletBalance, which opens HomeActivity once the server confirms.
 */
package com.mimemex;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mimemex.model.CommonResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Constants;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;
import com.mimemex.utility.Toast;
import com.paykun.sdk.PaykunApiCall;
import com.paykun.sdk.eventbus.Events;
import com.paykun.sdk.eventbus.GlobalBus;
import com.paykun.sdk.helper.PaykunHelper;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PaykunActivity extends AppCompatActivity {

    LoadingDialog loadingDialog;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paykun);

        toast = new Toast(this);
        loadingDialog=new LoadingDialog(this);
        EditText amount=findViewById(R.id.amount);
        EditText description=findViewById(R.id.description);
        TextView pay=findViewById(R.id.pay);
        findViewById(R.id.back).setOnClickListener(view -> finish());

        // Customer details are read once, when the screen is created, so preference changes made
        // while it is open are not seen by the pay button.
        String email=Preferences.getStringPreference(getApplicationContext(),"EMAIL");
        String mobile=Preferences.getStringPreference(getApplicationContext(),"MOBILE");
        String name=Preferences.getStringPreference(getApplicationContext(),"NAME");
        pay.setOnClickListener(view -> {

            // Both fields must be non-empty; the amount is passed on as typed text, with no
            // numeric check here.
            if(!(TextUtils.isEmpty(description.getText().toString()) || TextUtils.isEmpty(amount.getText().toString())))
            {
                JSONObject payment = new JSONObject();
                try {

                    payment.put("merchant_id", "YOUR_MERCHANT_ID");
                    payment.put("access_token", "YOUR_ACCESS_TOKEN");
                    payment.put("customer_name", name);
                    payment.put("customer_email", email);
                    payment.put("customer_phone", mobile);
                    payment.put("product_name", description.getText().toString());

                    //example send unique order_no
                    payment.put("order_no", System.currentTimeMillis());
                    payment.put("amount", amount.getText().toString());
                    payment.put("isLive", true);
                    // The typed amount is also kept in the shared Constants.amount because
                    // getResults reads the amount back from there, not from the result event, when
                    // it reports the wallet top-up.
                    Constants.amount=amount.getText().toString();

                } catch (JSONException e) {
                    // On a JSONException the object is still sent below, carrying whatever keys
                    // were put before the failure.
                    e.printStackTrace();
                }



                // The SDK takes over the payment flow from here; the outcome comes back later to
                // getResults through the bus, not as a return value.
                new PaykunApiCall.Builder(PaykunActivity.this).sendJsonObject(payment);
            }
            else {

                toast.show("Please fill in all the necessary details.", R.drawable.ic_warning_black_24dp, "Red");
            }
        });
    }

    /*
     * This method  for get transaction Response
     *
     *
     * */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getResults(Events.PaymentMessage message)
    {
        // Removing the sticky event first keeps the same result from being handled again when the
        // activity re-registers in a later onStart.
        GlobalBus.getBus().removeStickyEvent(message);
        // Results are matched case-insensitively against the SDK's message constants, and a result
        // that matches none of them is ignored without any message.
        if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_SUCCESS))
        {
            //getting transaction Id using below method
            if (!TextUtils.isEmpty(message.getTransactionId()))
            {

                //Showing transaction ID
                toast.show("Your Transaction is succeed with transaction id : "+message.getTransactionId(), R.drawable.ic_warning_black_24dp, "Red");

                //getting order ID
                Log.v(" order id ", " getting order id value : " + message.getTransactionDetail().order.orderId);
            }
            // The wallet request is sent on every success, even when the transaction id is empty,
            // in which case txnId carries that empty or null id. Example: an amount of "500" typed
            // at pay time goes out as amount=500 with status=completed.
            HashMap<String,String> params=new HashMap<>();
            params.put("user_id",Preferences.getStringPreference(getApplicationContext(),"ID"));
            params.put("amount",Constants.amount);
            params.put("status","completed");
            params.put("orderId",message.getTransactionDetail().order.orderId);
            params.put("txnId",message.getTransactionId());
            params.put("paymentId",message.getTransactionDetail().getPaymentId());
            params.put("token","");
            params.put("payment_by","paykun");


            addWalletBalance(params);

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_FAILED))
        {
            toast.show("Your Transaction is failed", R.drawable.ic_warning_black_24dp, "Red");

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_SERVER_ISSUE))
        {
            toast.show(PaykunHelper.MESSAGE_SERVER_ISSUE, R.drawable.ic_warning_black_24dp, "Red");

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_ACCESS_TOKEN_MISSING))
        {
            toast.show("Access Token missing", R.drawable.ic_warning_black_24dp, "Red");

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_MERCHANT_ID_MISSING))
        {
            toast.show("Merchant Id is missing", R.drawable.ic_warning_black_24dp, "Red");

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_INVALID_REQUEST))
        {
            toast.show("Invalid Request", R.drawable.ic_warning_black_24dp, "Red");

        } else if (message.getResults().equalsIgnoreCase(PaykunHelper.MESSAGE_NETWORK_NOT_AVAILABLE)) {
            toast.show("Network is not available", R.drawable.ic_warning_black_24dp, "Red");
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop; only between the two calls can getResults receive
        // events, on the main thread as its annotation requests.
        GlobalBus.getBus().register(PaykunActivity.this);
        //this is for register the event bus to get response from the event Bus.
    }

    @Override
    protected void onStop() {
        super.onStop();
        //this is for unRegister the event bus to get response from the event Bus.
        GlobalBus.getBus().unregister(PaykunActivity.this);

    }
    /**
     * Posts the completed-payment details to the backend through Retrofit; the callback runs once
     * the request finishes and hides the loading dialog on every path.
     */
    private void addWalletBalance(HashMap<String,String> params)
    {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService=ApiClient.getClient().create(ApiService.class);

        apiService.addWalletAmount(params).enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse=response.body();
                if(commonResponse!=null)
                {
                    if(commonResponse.isSuccess())
                    {

                        // The stored amount is cleared only after the server confirms, so a
                        // rejected or failed request leaves it in place.
                        Constants.amount="";
                        android.widget.Toast.makeText(getApplicationContext(),commonResponse.getMessage(
                        ),android.widget.Toast.LENGTH_LONG).show();
                        // HomeActivity is started without finishing this activity, so this screen
                        // stays on the back stack.
                        startActivity(new Intent(getApplicationContext(),HomeActivity.class));
                    }
                    else {
                        android.widget.Toast.makeText(getApplicationContext(),commonResponse.getMessage(
                        ),android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // A null body covers both non-2xx responses and a body that could not be
                    // converted; in both cases the user gets the generic server message.
                    loadingDialog.hide();
                    android.widget.Toast.makeText(getApplicationContext(),"The server encountered an error, Please Try Again Later",android.widget.Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
                android.widget.Toast.makeText(getApplicationContext(),"The server encountered an error, Please Try Again Later",android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }
}
