/*
 * Takes an amount and a description and starts an Instamojo payment with the stored user's email,
 * mobile and name. When the library reports success, it posts the payment details to the server to
 * credit the wallet. The amount reaches the success listener through the static Constants.amount,
 * which is cleared once the server confirms. isSuccess allows only one wallet request at a time:
 * onSuccess clears it when it sends, and both server callbacks set it back.
 */
package com.mimemex;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mimemex.model.CommonResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Constants;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;

import instamojo.library.InstamojoPay;
import instamojo.library.InstapayListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstamojoActivity extends AppCompatActivity {


    private EditText amountBox, descriptionBox;
    InstamojoPay instamojoPay;
    InstapayListener listener;

    LoadingDialog loadingDialog;
    /**
     * True while no wallet request is in flight; it starts true so the first successful payment is
     * posted.
     */
    boolean isSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo);

        //Initialize LoadingDialog.
        loadingDialog = new LoadingDialog(InstamojoActivity.this);

        TextView btn_pay = findViewById(R.id.pay);
        findViewById(R.id.back).setOnClickListener(view -> finish());
        amountBox = findViewById(R.id.amount);
        // Places the cursor after any prefilled text; for example, a prefilled "100" puts it at
        // index 3.
        amountBox.setSelection(amountBox.getText().toString().trim().length());
        descriptionBox = findViewById(R.id.description);
        descriptionBox.setSelection(descriptionBox.getText().toString().trim().length());

        btn_pay.setOnClickListener(view -> {

            //Take Email from Editor.
            String email = Preferences.getStringPreference(getApplicationContext(), "EMAIL");
            //Take Mobile from Editor.
            String mobile = Preferences.getStringPreference(getApplicationContext(), "MOBILE");
            //Take Name from Editor.
            String name = Preferences.getStringPreference(getApplicationContext(), "NAME");

            // Amount and purpose are passed as the raw field text; nothing here checks that the
            // amount is numeric or non-empty.
            callInstamojoPay(email, mobile, amountBox.getText().toString(), descriptionBox.getText().toString(), name);
        });
    }

    /**
     * Registers a new InstamojoPay receiver for the "ai.devsupport.instamojo" action and builds
     * the JSON payment request with SMS and email receipts turned on. It then starts the payment
     * with a freshly built listener.
     */
    private void callInstamojoPay(String email, String phone, String amount, String purpose, String buyername) {


        instamojoPay = new InstamojoPay();
        IntentFilter filter = new IntentFilter("ai.devsupport.instamojo");
        registerReceiver(instamojoPay, filter);
        JSONObject pay = new JSONObject();
        try {
            pay.put("email", email);
            pay.put("phone", phone);
            pay.put("purpose", purpose);
            pay.put("amount", amount);
            pay.put("name", buyername);
            pay.put("send_sms", true);
            pay.put("send_email", true);

        } catch (JSONException e) {
            // A JSONException is only printed; the payment still starts with the fields added so
            // far.
            e.printStackTrace();
        }

        // Stored statically because onSuccess posts this amount later and does not read it from
        // the library's response.
        Constants.amount = amount;

        // Must run before start, or the listener passed to the library would still be null on the
        // first payment.
        initListener();
        instamojoPay.start(this, pay, listener);

    }

    private void initListener() {
        listener = new InstapayListener() {
            @Override
            public void onSuccess(String response) {

                // Response fields are "key=value" pairs separated by ':'.
                String[] separated = response.split(":");
                // Each ':'-separated part is "name=value", and the value is everything after the
                // first '='; a part "id=ab=c" yields "ab=c". Fields are taken by position 0 to 4,
                // so the response must have at least five parts.
                String orderID = separated[0].substring(separated[0].indexOf("=") + 1);
                String paymentRequestID = separated[1].substring(separated[1].indexOf("=") + 1);
                String transactionID = separated[2].substring(separated[2].indexOf("=") + 1);
                String paymentID = separated[3].substring(separated[3].indexOf("=") + 1);
                String paymentStatus = separated[4].substring(separated[4].indexOf("=") + 1);

                HashMap<String, String> map = new HashMap<>();

                map.put("user_id", Preferences.getStringPreference(getApplicationContext(), "ID"));
                map.put("amount", Constants.amount);
                map.put("status", "completed");
                // Mapping by position: part 1 is sent as orderId, 2 as txnId, 3 as paymentId, and
                // 4, the payment status, as token; the status field itself is always "completed".
                map.put("orderId", paymentRequestID);
                map.put("txnId", transactionID);
                map.put("paymentId", paymentID);
                map.put("token", paymentStatus);
                map.put("payment_by", "instamojo");

                // A second success callback that arrives while a request is pending is dropped
                // rather than posted again.
                if (isSuccess) {
                    addWalletBalance(map);
                    isSuccess = false;
                }

            }

            @Override
            public void onFailure(int code, String reason) {

                Toast.makeText(getApplicationContext(), "Failed: " + reason, Toast.LENGTH_LONG)
                        .show();

            }
        };
    }

    /**
     * Posts the payment map to the server. Both callbacks set isSuccess back to true. Only a
     * success flag in the body clears Constants.amount and opens HomeActivity; a false flag shows
     * the server's message and stays on this screen.
     */
    private void addWalletBalance(HashMap<String, String> params) {

        //LoadingDialog show.
        loadingDialog.show(getString(R.string.please_wait));
        //Add wallet amount form server.
        ApiClient.getClient().create(ApiService.class).addWalletAmount(params).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                //Dismiss LoadingDialog.
                loadingDialog.hide();
                isSuccess = true;

                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {

                    if (commonResponse.isSuccess()) {

                        Constants.amount = "";

                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();

                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));

                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    loadingDialog.hide();
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                //Dismiss LoadingDialog.
                loadingDialog.hide();
                isSuccess = true;

                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
            }
        });

    }

}
