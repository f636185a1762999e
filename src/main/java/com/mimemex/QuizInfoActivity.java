/*
 * Shows one quiz passed in through the launching Intent and starts it when the user taps start,
 * provided the passed-in balance covers the entry fee. A zero fee quiz opens QuestionActivity
 * straight away. A paid quiz first asks for confirmation, then calls payForQuiz. payForQuiz posts
 * the start request asynchronously and opens QuestionActivity only when the server reports
 * success. The quiz and the balance are read once in onCreate and reused by the click handler and
 * the network callback.
 */
package com.mimemex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mimemex.model.CommonResponse;
import com.mimemex.model.QuizListResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizInfoActivity extends AppCompatActivity {
    //--------------LoadingDialog---------------
    LoadingDialog loadingDialog;
    /**
     * Bound to their layout views in onCreate before any text is set on them.
     */
    TextView title, totalAmount, totalRewardAmount, totalQuestion;
    /**
     * Filled from the "data" extra; both the start click handler and payForQuiz read its fields.
     */
    QuizListResponse.QuizList quiz;
    TextView startQuiz;
    ImageView back;
    /**
     * Holds the "balance" extra as text; the start click parses it with Integer.parseInt, so it
     * must be a whole number string.
     */
    String balance = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_info);
        //Method to add a custom loading dialog.
        loadingDialog = new LoadingDialog(this);
        // Back button
        back = findViewById(R.id.back);
        back.setOnClickListener(view -> onBackPressed());
        //method to set view Content.
        title = findViewById(R.id.title);
        totalAmount = findViewById(R.id.totalAmount);
        totalRewardAmount = findViewById(R.id.totalRewardAmount);
        totalQuestion = findViewById(R.id.totalQuestion);
        startQuiz = findViewById(R.id.startQuiz);
        // The launching Intent must carry a serialized QuizList under "data", because the lines
        // below read its fields without a null check.
        quiz = (QuizListResponse.QuizList) getIntent().getSerializableExtra("data");
        balance = getIntent().getStringExtra("balance");
        title.setText(quiz.getTq_title());
        // The escape is the rupee sign, so an amount of "20" displays as "Entry fee ₹ 20".
        totalAmount.setText(String.format("Entry fee \u20B9 %s", quiz.getTq_amount()));
        totalRewardAmount.setText(String.format("Reward amount \u20B9 %s", quiz.getTq_reward_amount()));
        totalQuestion.setText(String.format("Total Questions %s", quiz.getTq_no_question_display()));
        //Method to start quiz
        startQuiz.setOnClickListener(view -> {
            // Compares as integers, not strings: with balance "50" and fee "20", 50 >= 20 passes;
            // with balance "10", the else branch shows the low balance toast.
            if (Integer.parseInt(balance) >= Integer.parseInt(quiz.getTq_amount())) {
                // This is an exact string match, so only the text "0" counts as free and skips the
                // payment call.
                if (quiz.getTq_amount().equals("0")) {
                    Toast.makeText(getApplicationContext(),"Free Quiz",Toast.LENGTH_LONG).show();
                    // These five extras are the same set the paid path sends after a successful
                    // payForQuiz response.
                    startActivity(new Intent(getApplicationContext(), QuestionActivity.class)
                            .putExtra("title", quiz.getTq_title())
                            .putExtra("displayQuestion", quiz.getTq_no_question_display())
                            .putExtra("quizId", quiz.getTq_id())
                            .putExtra("time", quiz.getTq_per_que_time())
                            .putExtra("reward", quiz.getTq_reward_amount_per_question()));

                } else {
                    // The negative button has no listener, so choosing no only closes the dialog
                    // and sends nothing.
                    new AlertDialog.Builder(QuizInfoActivity.this)
                            .setTitle("Start Quiz")
                            .setMessage("Are you sure you want Start ?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String,String> map = new HashMap<>();
                                    // The user id comes from the "ID" preference; together with
                                    // the quiz fields it forms the request parameters for the
                                    // start call.
                                    map.put("user_id",Preferences.getStringPreference(getApplicationContext(),"ID"));
                                    map.put("quiz_id",quiz.getTq_id());
                                    map.put("quiz_title",quiz.getTq_title());
                                    map.put("amount",quiz.getTq_amount());
                                    payForQuiz(map);
                                }})
                            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),"You don't have sufficient Balance to play this Quiz",Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Shows the loading dialog, then posts the map through ApiService.startQuiz. Retrofit runs the
     * callbacks later, and every path hides the dialog and shows a toast.
     */
    final void payForQuiz(HashMap<String,String> map) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.startQuiz(map);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {
                loadingDialog.hide();
                // Retrofit leaves body() null for a non-2xx reply or an empty body, which sends
                // control to the generic error toast.
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    // The server's own success flag decides whether the fee was accepted; its
                    // message is shown either way.
                    if (commonResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(),commonResponse.getMessage(),Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), QuestionActivity.class)
                                .putExtra("title", quiz.getTq_title())
                                .putExtra("displayQuestion", quiz.getTq_no_question_display())
                                .putExtra("quizId", quiz.getTq_id())
                                .putExtra("time", quiz.getTq_per_que_time())
                                .putExtra("reward", quiz.getTq_reward_amount_per_question()));

                    } else {
                        Toast.makeText(getApplicationContext(),commonResponse.getMessage(),Toast.LENGTH_LONG).show();
                    }
                } else {
                    loadingDialog.hide();
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                // Reached on network or conversion errors, where no response exists.
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
