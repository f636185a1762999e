/*
 * Shows the signed-in user's wallet balance, a paged list of wallet transactions, and bottom
 * sheets for adding money or asking to withdraw it. onCreate looks up the views and, when online,
 * requests the balance and the first history page; onResume requests the balance again. Every
 * request is sent with the user ID stored under the "ID" preference, and its callback updates the
 * views on return. The history pages are gathered into historyList, which the inner HistoryAdapter
 * reads directly, and a scroll listener asks for the next page. A withdrawal sent from its sheet
 * calls callApiWithdraw, which refetches the balance on success.
 */
package com.mimemex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mimemex.model.CommonResponse;
import com.mimemex.model.WalletHistoryResponse;
import com.mimemex.model.WalletResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletActivity extends AppCompatActivity {

    AppCompatImageView back;
    LinearLayout layout_add_balance,layout_withdraw,noHistory;
    TextView textBalance;
    LoadingDialog loadingDialog;
    RecyclerView recyclerHistory;
    HistoryAdapter historyAdapter;
    /**
     * Backing list for HistoryAdapter: it is cleared only when the first page arrives, and later
     * pages are appended to it.
     */
    ArrayList<WalletHistoryResponse.QuizList> historyList = new ArrayList<>();
    TextView message;
    /**
     * Holds whichever bottom sheet was opened last, either add-balance or withdraw; the click
     * handlers inside each sheet dismiss it through this field.
     */
    Dialog dialog;
    /**
     * Paging state: page is the index sent to the server, and end is how many rows should be
     * loaded once that page has arrived (10 for page 0, 20 for page 1). isAdapter switches the
     * history callback from replacing the list to appending to it.
     */
    int limit = 10;
    int page = 0;
    int end = limit;
    boolean isAdapter = false;
    /**
     * This one manager instance is also queried by the scroll listener for the last visible
     * position.
     */
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        loadingDialog = new LoadingDialog(this);

        back = findViewById(R.id.back);

        layout_add_balance = findViewById(R.id.layout_add_balance);
        layout_withdraw = findViewById(R.id.layout_withdraw);

        textBalance = findViewById(R.id.textBalance);

        noHistory = findViewById(R.id.noHistory);
        recyclerHistory = findViewById(R.id.recyclerHistory);

        message = findViewById(R.id.message);

        back.setOnClickListener(v -> onBackPressed());

        // The connectivity check gates only these first requests; onResume and later paging send
        // requests without it.
        if(Common.isInternetConnected(getApplicationContext())){
            getWalletBalance();
            getWalletHistory();
        }

        layout_add_balance.setOnClickListener(v -> openDialog());
        layout_withdraw.setOnClickListener(v -> withdrawDialog());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate and each time the user returns from a payment screen
        // started in openDialog, so the balance shown is fetched again.
        getWalletBalance();
    }

    /**
     * Builds a new add-balance sheet on each tap, with one entry per payment screen; each entry
     * starts its activity and then closes the sheet.
     */
    private void openDialog() {
        View sheetView = this.getLayoutInflater().inflate(R.layout.layout_bottom, null);
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);

        TextView instamojo = sheetView.findViewById(R.id.instamojo);
        TextView paykun = sheetView.findViewById(R.id.paykun);

        instamojo.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(),InstamojoActivity.class));
            dialog.dismiss();
        });

        paykun.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(),PaykunActivity.class));
            dialog.dismiss();
        });


        dialog.show();

    }


    /**
     * Fetches the balance and sets the state of the withdraw button from the response. A pending
     * request hides the button. Otherwise the amount, parsed as an int, decides the state: "450"
     * leaves it visible but disabled at half opacity, and "500" or more enables it at full
     * opacity.
     */
    private void getWalletBalance() {

        loadingDialog.show(getString(R.string.please_wait));

        Call<WalletResponse> call = ApiClient.getClient().create(ApiService.class)
                .getUserWalletAmount(Preferences.getStringPreference(getApplicationContext(), "ID"));

        call.enqueue(new Callback<WalletResponse>() {
            @Override
            public void onResponse(@NotNull Call<WalletResponse> call, @NotNull Response<WalletResponse> response) {
                loadingDialog.hide();
                WalletResponse walletResponse = response.body();
                if (walletResponse != null) {
                    // The amount string from the server is shown as it is, after the rupee sign.
                    textBalance.setText(String.format("₹ %s", walletResponse.getWalletAmount()));
                    if(walletResponse.isRequest()){
                        message.setText("You have requested to Withdraw wallet balance");
                        layout_withdraw.setVisibility(View.GONE);
                    }else if(Integer.parseInt(walletResponse.getWalletAmount()) >= 500){
                        layout_withdraw.setVisibility(View.VISIBLE);
                        layout_withdraw.setEnabled(true);
                        layout_withdraw.setAlpha(1F);
                        message.setText("To Withdraw minimum balance ₹500 required");
                    }else {
                        layout_withdraw.setVisibility(View.VISIBLE);
                        layout_withdraw.setEnabled(false);
                        layout_withdraw.setAlpha(0.5F);
                        message.setText("To Withdraw minimum balance ₹500 required");
                    }
                } else {
                    loadingDialog.hide();
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NotNull Call<WalletResponse> call, @NotNull Throwable t) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Requests the history page numbered by the page field. A first, non-empty page creates the
     * adapter, and any later page is appended to the list. An empty or null list leaves the screen
     * as it was, unless nothing has been loaded yet.
     */
    private void getWalletHistory() {

        loadingDialog.show(getString(R.string.please_wait));

        Call<WalletHistoryResponse> call = ApiClient.getClient().create(ApiService.class)
                .getWalletHistory(Preferences.getStringPreference(getApplicationContext(), "ID"),String.valueOf(page));

        call.enqueue(new Callback<WalletHistoryResponse>() {
            @Override
            public void onResponse(@NotNull Call<WalletHistoryResponse> call, @NotNull Response<WalletHistoryResponse> response) {
                loadingDialog.hide();
                WalletHistoryResponse walletHistoryResponse = response.body();
                if (walletHistoryResponse != null) {


                    if(walletHistoryResponse.getQuizList() != null && walletHistoryResponse.getQuizList().size() >0 ){


                        // The same manager is set again on each non-empty page; it is the instance
                        // the scroll listener queries.
                        recyclerHistory.setLayoutManager(mLayoutManager);

                        ArrayList<WalletHistoryResponse.QuizList> adapterList = walletHistoryResponse.getQuizList();

                        // isAdapter becomes true only inside the scroll listener, and that
                        // listener is added only after the adapter has been created here, so
                        // historyAdapter is never null on this branch.
                        if (isAdapter) {
                            historyList.addAll(adapterList);
                            historyAdapter.notifyDataSetChanged();
                        } else {
                            historyList.clear();
                            historyList.addAll(adapterList);

                            historyAdapter = new HistoryAdapter();
                            recyclerHistory.setAdapter(historyAdapter);
                        }



                        // Load the next page once the last loaded item becomes visible
                        recyclerHistory.clearOnScrollListeners();
                        // The listener is replaced on each non-empty page. A stack of listeners
                        // would each raise page for one scroll.
                        recyclerHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                Log.e("position", "" + mLayoutManager.findFirstVisibleItemPosition());
                                // Example: page 0 returns 10 rows and end is 10, so scrolling to
                                // row index 9 requests page 1 and raises end to 20. Row 9 then no
                                // longer matches, so further scrolling sends no duplicate request.
                                // If page 0 returns only 7 rows, index 9 is never visible and no
                                // next page is requested.
                                if (mLayoutManager.findLastVisibleItemPosition() == (end - 1)) {
                                    page++;
                                    end = end + limit;
                                    isAdapter = true;
                                    getWalletHistory();
                                }
                            }
                        });

                    }else if (historyList.isEmpty()) {
                        // Only when nothing is loaded; an empty later page leaves the list shown.
                        noHistory.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null body leaves the list and the empty view as they were.
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NotNull Call<WalletHistoryResponse> call, @NotNull Throwable t) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Builds the withdrawal sheet. Process checks the fields in order (IFSC, account number,
     * holder name, mobile, amount) and flags only the first empty one per tap.
     */
    private void withdrawDialog() {
        View sheetView = this.getLayoutInflater().inflate(R.layout.layout_bottom_withdraw, null);
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);

        EditText amount = sheetView.findViewById(R.id.withdraw_amount);
        EditText ifscCode = sheetView.findViewById(R.id.ifscCode);
        EditText accountNumber = sheetView.findViewById(R.id.accountNumber);
        EditText accountHolderName = sheetView.findViewById(R.id.accountHolderName);
        EditText mobileNumber = sheetView.findViewById(R.id.mobile);
        TextView process = sheetView.findViewById(R.id.process);
        TextView cancel = sheetView.findViewById(R.id.cancel);

        process.setOnClickListener(v -> {


            if (ifscCode.getText() == null || accountNumber.getText() == null || accountHolderName.getText() == null || mobileNumber.getText() == null || amount.getText() == null) {

            } else if (ifscCode.getText().toString().isEmpty()) {
                ifscCode.setError("required");
            } else if (accountNumber.getText().toString().isEmpty()) {
                accountNumber.setError("required");
            } else if (accountHolderName.getText().toString().isEmpty()) {
                accountHolderName.setError("required");
            } else if (mobileNumber.getText().toString().isEmpty()) {
                mobileNumber.setError("required");
            } else if (amount.getText().toString().isEmpty()) {
                amount.setError("required");
            } else if(Double.parseDouble(amount.getText().toString()) < 500){
                Toast.makeText(getApplicationContext(),"minimum amount greter or equal to 500.",Toast.LENGTH_LONG).show();
            } else {
                callApiWithdraw(amount.getText().toString(),ifscCode.getText().toString(),accountNumber.getText().toString(),accountHolderName.getText().toString(),mobileNumber.getText().toString());
                // The sheet closes once the request is sent; on a field error or a low amount it stays open.
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

    }

    /**
     * Sends the withdrawal request. The API arguments are ordered user ID, amount, mobile, IFSC,
     * account number, name, which differs from this method's parameter order.
     */
    private void callApiWithdraw(String amount,String ifscCode,String accountNo,String name,String mobile) {

        loadingDialog.show(getString(R.string.please_wait));

        Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class)
                .requestForWithdrawal(Preferences.getStringPreference(getApplicationContext(),"ID"),
                        amount,mobile,ifscCode,accountNo,name);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NotNull Call<CommonResponse> call, @NotNull Response<CommonResponse> response) {

                // The server's message is shown whether or not the request succeeded.
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        // The refreshed balance response would normally report the pending
                        // request, which hides the withdraw button.
                        getWalletBalance();
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NotNull Call<CommonResponse> call, @NotNull Throwable t) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Inner class, so it reads the activity's historyList and resources directly instead of
     * holding its own copy of the data.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

        HistoryAdapter() {}

        @NonNull
        @Override
        public HistoryAdapter.HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.container_wallet_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryAdapter.HistoryHolder holder, int position) {


            // A debit of "-" or "" marks the row as a credit. For example, a debit of "50" shows
            // "- " plus the rupee string and 50 in the debited colour, while a debit of "-" shows
            // "+ " plus the credit amount in the credited colour.
            if (!historyList.get(holder.getAdapterPosition()).getDebit().equals("-") && !historyList.get(holder.getAdapterPosition()).getDebit().equals("")) {
                holder.value.setText(String.format("- %s%s",getString(R.string.rs), historyList.get(holder.getAdapterPosition()).getDebit()));
                holder.value.setTextColor(getResources().getColor(R.color.debited));
            } else {
                holder.value.setText(String.format("+ %s%s",getString(R.string.rs), historyList.get(holder.getAdapterPosition()).getCredit()));
                holder.value.setTextColor(getResources().getColor(R.color.credited));
            }

            holder.title.setText(historyList.get(holder.getAdapterPosition()).getDesc());

            holder.date.setText(historyList.get(holder.getAdapterPosition()).getDate());
            holder.current_balance.setText(String.format("Current Balance : %s%s",getString(R.string.rs), historyList.get(holder.getAdapterPosition()).getCurrentBalance()));

            // The payment ID is shown only when it is non-null and non-empty; else the row's text is cleared.
            if (historyList.get(holder.getAdapterPosition()).getPaymentId() != null && !historyList.get(holder.getAdapterPosition()).getPaymentId().equals("")) {
                holder.paymentId.setText(historyList.get(holder.getAdapterPosition()).getPaymentId());
            } else {
                holder.paymentId.setText("");
            }

        }

        @Override
        public int getItemCount() {
            // The count tracks historyList as it grows, so the notifyDataSetChanged call after an
            // append is enough to show the new rows.
            return historyList.size();
        }

        /**
         * Caches the five row views once per inflated row, so each rebind only sets their text.
         */
        class HistoryHolder extends RecyclerView.ViewHolder {
            TextView title, value, current_balance, date, paymentId;

            HistoryHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                value = itemView.findViewById(R.id.value);
                current_balance = itemView.findViewById(R.id.current_balance);
                date = itemView.findViewById(R.id.date);
                paymentId = itemView.findViewById(R.id.paymentId);
            }
        }
    }


}
