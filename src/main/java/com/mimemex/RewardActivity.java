/*
 * Fetches the quizzes the refer endpoint returns for the stored user and lists them, letting a
 * not-yet-played quiz be opened in QuestionActivity. onCreate sends the request only when Common
 * reports a connection, and shows nothing else when offline. A non-empty response replaces
 * quizList and is wrapped in the inner QuizListAdapter. An empty or missing list reveals the
 * no-data layout instead. Each row shows "Played" or a START button depending on the quiz's play
 * flag.
 */
package com.mimemex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.mimemex.model.QuizListResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RewardActivity extends AppCompatActivity {
    //--------------LoadingDialog---------------
    LoadingDialog loadingDialog;
    /**
     * Hidden container that is made visible only when the response holds no quizzes.
     */
    LinearLayout no_data;
    AppCompatImageView back;
    RecyclerView recyclerReward;
    QuizListAdapter quizListAdapter;
    /**
     * Starts empty and is replaced by the server's list on a non-empty response.
     */
    private List<QuizListResponse.QuizList> quizList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        //Method to add a custom loading dialog.
        loadingDialog = new LoadingDialog(this);

        //Back Arrow
        back = findViewById(R.id.back);
        no_data = findViewById(R.id.layout_no_data);
        recyclerReward = findViewById(R.id.recyclerReward);
        //back click
        back.setOnClickListener(view -> onBackPressed());
        // When offline, no request is made and no message is shown, so the screen stays as its
        // layout defines it.
        if (Common.isInternetConnected(getApplicationContext())) {
            getRewardedQuiz();
        }
    }


    //Method to get Refer Quiz List
    private void getRewardedQuiz() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The request carries only the user id from the "ID" preference.
        Call<QuizListResponse> call = apiService.getReferQuizList(Preferences.getStringPreference(getApplicationContext(), "ID"));
        call.enqueue(new Callback<QuizListResponse>() {
            @Override
            public void onResponse(@NonNull Call<QuizListResponse> call, @NonNull Response<QuizListResponse> response) {
                loadingDialog.hide();
                QuizListResponse quizListModel = response.body();
                if (quizListModel != null) {
                    // A null list and a zero-size list are treated alike and both show the no-data
                    // layout.
                    if (quizListModel.getQuizLists() != null && quizListModel.getQuizLists().size() > 0) {
                        quizList = quizListModel.getQuizLists();
                        quizListAdapter = new QuizListAdapter(getApplicationContext(), quizList);
                        recyclerReward.setAdapter(quizListAdapter);
                        // The recycler is revealed only after its adapter is attached.
                        recyclerReward.setVisibility(View.VISIBLE);
                    } else {
                        no_data.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<QuizListResponse> call, @NonNull Throwable t) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adapts the quiz list to item_recent rows and starts QuestionActivity when START is tapped.
     */
    public class QuizListAdapter extends RecyclerView.Adapter<QuizListAdapter.QuizListHolder> {
        private final ArrayList<QuizListResponse.QuizList> arrayList;
        Context context;

        QuizListAdapter(Context context, List<QuizListResponse.QuizList> arrayList) {
            this.context = context;
            // The cast means the list passed in must be an ArrayList instance, or the constructor
            // throws ClassCastException.
            this.arrayList = (ArrayList<QuizListResponse.QuizList>) arrayList;
        }

        @Override
        public QuizListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QuizListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent, parent, false));
        }

        @Override
        public void onBindViewHolder(final QuizListHolder holder, int position) {
            // Each field is looked up by the holder's current adapter position, the same index the
            // click listener uses later.
            holder.title.setText(arrayList.get(holder.getAdapterPosition()).getTq_title());
            // The flag is compared as text; only "1" marks the quiz as played.
            if (arrayList.get(holder.getAdapterPosition()).getTq_is_play().equals("1")) {
                holder.play.setVisibility(View.GONE);
                holder.fees.setVisibility(View.VISIBLE);
                holder.fees.setText("Played");
            } else {
                // Only this branch makes play visible, so the click listener set below can fire
                // only for quizzes whose flag was not "1" at bind time. That flag is also
                // forwarded as "isRefer".
                holder.play.setVisibility(View.VISIBLE);
                holder.play.setText("START");
                holder.fees.setVisibility(View.GONE);
            }
            //Play click
            holder.play.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), QuestionActivity.class)
                    .putExtra("title", arrayList.get(holder.getAdapterPosition()).getTq_title())
                    .putExtra("displayQuestion", arrayList.get(holder.getAdapterPosition()).getTq_no_question_display())
                    .putExtra("quizId", arrayList.get(holder.getAdapterPosition()).getTq_id())
                    .putExtra("time", arrayList.get(holder.getAdapterPosition()).getTq_per_que_time())
                    .putExtra("reward", arrayList.get(holder.getAdapterPosition()).getTq_reward_amount_per_question())
                    .putExtra("isRefer", arrayList.get(holder.getAdapterPosition()).getTq_is_play())));


        }

        @Override
        public int getItemCount() {
            // The count follows the list handed to the constructor, which is never null here
            // because the activity builds the adapter only for a non-empty list.
            return arrayList.size();
        }

        /**
         * Caches the three row TextViews so binding does not repeat the view lookups.
         */
        class QuizListHolder extends RecyclerView.ViewHolder {
            TextView title, play, fees;

            QuizListHolder(View view) {
                super(view);
                //holding the all Id for below TextViews.
                title = view.findViewById(R.id.title);
                play = view.findViewById(R.id.play);
                fees = view.findViewById(R.id.fees);
            }
        }


    }
}
