/*
 * Runs a timed multiple-choice quiz. Questions are fetched for the quiz id passed in the intent
 * and shown one per page in a ViewPager2 that cannot be swiped, and the user answers with radio
 * buttons. The inner adapter writes each choice into the shared question list. A single
 * CountDownTimer, restarted on every page change, either moves the pager on or, on the last page,
 * starts scoring. Scoring counts attempted and right questions in that list, submitQuiz posts the
 * totals, and a successful reply opens the result dialog. The timer is only started once the list
 * has arrived, so everything that reads the list runs after getQuestionList's callback.
 */
package com.mimemex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mimemex.model.CommonResponse;
import com.mimemex.model.QuestionListResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;
import com.mimemex.utility.Toast;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionActivity extends AppCompatActivity {
    ViewPager2 questionViewPager;
    /**
     * Created in onCreate only when a time extra is present, so callers outside the timer check it
     * for null. It is started only after the question list arrives, and it is cancelled and
     * restarted whenever the page changes.
     */
    CountDownTimer countDownTimer;
    AppCompatImageView back;
    AppCompatTextView textTimer;
    /**
     * Seconds allowed per question, as a string from the intent; Long.parseLong throws if it is
     * not numeric.
     */
    String time;
    /**
     * Letter of the most recent choice on any page, shared by all pages and read only right after
     * it is set.
     */
    String ans;
    LoadingDialog loadingDialog;
    Toast toast;
    /**
     * Questions returned by the server, null until the fetch succeeds. The adapter records
     * attempt, given answer and right/wrong flags on these same objects, and scoring reads them
     * back from here.
     */
    private List<QuestionListResponse.QuestionList> arrayList;
    /**
     * Amount earned per right answer; the total reward is the right answers times this value.
     */
    double reward;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        questionViewPager = findViewById(R.id.questionViewPager);
        // Keeps up to three pages on each side of the current one built, so their views are bound
        // before they are shown.
        questionViewPager.setOffscreenPageLimit(3);
        loadingDialog = new LoadingDialog(this);
        toast = new Toast(this);
        back = findViewById(R.id.back);
        textTimer = findViewById(R.id.textTimer);
        // Quitting asks for confirmation first; YES cancels the timer and replaces the whole task
        // with HomeActivity, so this screen cannot be returned to.
        back.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(QuestionActivity.this);
            alertDialog.setIcon(R.drawable.ic_warning_black_24dp);
            alertDialog.setTitle("Alert!");
            alertDialog.setMessage("Are you sure you want to quit this Quiz ?\nYour money will not be refunded on quitting the quiz.");
            alertDialog.setPositiveButton("YES", (dialog, which) -> {
                dialog.dismiss();
                if (countDownTimer != null) countDownTimer.cancel();
                Intent intent = new Intent(QuestionActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
            alertDialog.setNegativeButton("NO", (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        });
        // The displayQuestion extra is sent as the question total. Without a connection nothing is
        // loaded, and the timer is never started.
        if (Common.isInternetConnected(getApplicationContext())) {
            getQuestionList(getIntent().getStringExtra("quizId"), getIntent().getStringExtra("displayQuestion"));
        } else {
            Common.NoInternetDialog(getApplicationContext());
        }
        // Pages move only through the Next button or the timer, never by swiping, so the timer and
        // the page index stay in step.
        questionViewPager.setUserInputEnabled(false);
        time = getIntent().getStringExtra("time");
        if (time != null) {
            // each question gets the full time; the timer restarts on every page
            countDownTimer = new CountDownTimer(Long.parseLong(time) * 1000 + 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: with 65400 ms left, seconds is 65 and minutes is 1, so the label
                    // reads "(01:05)".
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    textTimer.setText(String.format("(%s:%s)",
                            String.format(Locale.getDefault(), "%02d", minutes),
                            String.format(Locale.getDefault(), "%02d", seconds % 60)));
                }

                @Override
                public void onFinish() {
                    // The timer ran out. On the last page the quiz is scored and submitted exactly
                    // as the Submit button does; on any other page the pager moves on.
                    if (questionViewPager.getCurrentItem() == arrayList.size() - 1) {

                        countDownTimer.cancel();
                        int attempt = 0;
                        int right = 0;
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (arrayList.get(i).isAttempt()) {
                                attempt++;
                            }
                            if (arrayList.get(i).isRightWrong()) {
                                right++;
                            }
                        }

                        // Example: 10 questions with 7 attempted and 4 right give 3 unanswered and
                        // 3 wrong, and at a reward of 5 a total of 20.0.
                        int un_answer = arrayList.size() - attempt;
                        int wrong = attempt - right;
                        double total_reward = right * reward;
                        if (Common.isInternetConnected(getApplicationContext())) {
                            submitQuiz(Preferences.getStringPreference(getApplicationContext(), "ID"), getIntent().getStringExtra("quizId"), reward, total_reward, arrayList.size(), right, wrong, un_answer, attempt);
                        } else {
                            Common.NoInternetDialog(getApplicationContext());
                        }

                    } else {
                        questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1, true);
                        // Cancelling and then starting runs the countdown again from its full
                        // duration for the new page.
                        countDownTimer.cancel();
                        countDownTimer.start();
                    }
                }
            };

        }

        // Parsed after the fetch is queued. Callbacks and ticks run later on the main thread, so
        // reward is set before any scoring reads it. A missing reward extra throws from
        // requireNonNull, and a non-numeric one throws from parseDouble.
        reward = Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("reward")));


    }

    /**
     * Loads the questions for quizId, passing tqq_total_question along. A non-empty list becomes
     * arrayList, gets a fresh adapter and starts the timer. An empty list leaves the pager blank
     * with no timer running, and a missing body or a network failure only shows an error toast.
     */
    private void getQuestionList(String quizId, String tqq_total_question) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getQuestionList(quizId, tqq_total_question).enqueue(new Callback<QuestionListResponse>() {
            @Override
            public void onResponse(Call<QuestionListResponse> call, Response<QuestionListResponse> response) {
                loadingDialog.hide();
                // Retrofit gives a null body for non-2xx replies, which falls through to the error
                // toast.
                QuestionListResponse questionListResponse = response.body();

                if (questionListResponse != null) {

                    if (questionListResponse.getQuestionList() != null && questionListResponse.getQuestionList().size() > 0) {
                        arrayList = questionListResponse.getQuestionList();
                        questionViewPager.setAdapter(new QuestionAdapter(QuestionActivity.this));

                        if (countDownTimer != null) countDownTimer.start();
                    }


                } else {
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
                }
            }

            @Override
            public void onFailure(Call<QuestionListResponse> call, Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
            }
        });
    }

    /**
     * Shows a summary dialog that cannot be cancelled; OK is the only way out and goes to
     * HomeActivity. The score is formatted with DecimalFormat("#"), which prints no decimals, so
     * 7.6 shows as "8 Reward".
     */
    void result(double rewardAmount, int totalQuestion, int right, int wrong, int unanswer, int attempt) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.result_item);
        dialog.setCancelable(false);
        TextView score = dialog.findViewById(R.id.score);
        TextView ok = dialog.findViewById(R.id.ok);
        TextView TotalQuestion = dialog.findViewById(R.id.TotalQuestion);
        TextView attemptQuestion = dialog.findViewById(R.id.attemptQuestion);
        TextView rightQuestion = dialog.findViewById(R.id.rightQuestion);
        TextView wrongQuestion = dialog.findViewById(R.id.wrongQuestion);
        TextView unAnsweredQuestion = dialog.findViewById(R.id.unAnsweredQuestion);


        score.setText(String.format("%s Reward", new DecimalFormat("#").format(rewardAmount)));
        TotalQuestion.setText(String.valueOf(totalQuestion));
        attemptQuestion.setText(String.valueOf(attempt));
        rightQuestion.setText(String.valueOf(right));
        wrongQuestion.setText(String.valueOf(wrong));
        unAnsweredQuestion.setText(String.valueOf(unanswer));

        ok.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        });
        dialog.show();

    }

    /**
     * Posts the tallies as string form fields. reward_rate carries the total when every displayed
     * question was answered right, and the per-question rate otherwise. With a reward of 10 and
     * displayQuestion "5", 5 right sends 50.0 for both reward fields, while 3 right sends
     * reward_rate 10.0 and total 30.0.
     */
    private void submitQuiz(String user_id, String quiz_id, double reward_rate, double total_reward_amount, int total_question, int right_question, int wrong_question, int unanswered_question, int attempt_question) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", user_id);
        hashMap.put("quiz_id", quiz_id);
        hashMap.put("quiz_title", getIntent().getStringExtra("title"));
        hashMap.put("total_question", String.valueOf(total_question));
        hashMap.put("attempt_question", String.valueOf(attempt_question));
        hashMap.put("right_question", String.valueOf(right_question));
        hashMap.put("wrong_question", String.valueOf(wrong_question));
        hashMap.put("unanswered_question", String.valueOf(unanswered_question));
        // A missing displayQuestion extra throws from requireNonNull here, before anything is
        // sent.
        if (right_question == Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("displayQuestion")))) {
            hashMap.put("reward_rate", String.valueOf(total_reward_amount));
        } else {
            hashMap.put("reward_rate", String.valueOf(reward_rate));
        }
        hashMap.put("total_reward_amount", String.valueOf(total_reward_amount));
        // Any isRefer extra, whatever its value, marks the quiz as a referral.
        if (getIntent().getStringExtra("isRefer") != null) {
            hashMap.put("is_refer_quiz", "1");
        } else {
            hashMap.put("is_refer_quiz", "0");
        }

        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.submitQuiz(hashMap).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();

                if (commonResponse != null) {

                    // Only a success reply opens the result dialog. A rejected or failed
                    // submission leaves the user on the last page with the timer already
                    // cancelled, where Submit can be pressed again.
                    if (commonResponse.isSuccess()) {
                        toast.show(commonResponse.getMessage(), R.drawable.ic_check_circle_black_24dp, "Green");
                        result(total_reward_amount, total_question, right_question, wrong_question, unanswered_question, attempt_question);
                    } else {
                        toast.show(commonResponse.getMessage(), R.drawable.ic_warning_black_24dp, "Red");
                    }

                } else {
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
            }
        });
    }

    /**
     * The system back key gets the same confirmation as the back icon. YES runs the default back
     * handling, then clears the task and opens HomeActivity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(QuestionActivity.this);
        alertDialog.setIcon(R.drawable.ic_warning_black_24dp);
        alertDialog.setTitle("Alert!");
        alertDialog.setMessage("Are you sure you want to quit this Quiz ?\nYour money will not be refunded on quitting the quiz.");
        alertDialog.setPositiveButton("YES", (dialog, which) -> {
            dialog.dismiss();
            if (countDownTimer != null) countDownTimer.cancel();
            super.onBackPressed();
            Intent intent = new Intent(QuestionActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
        alertDialog.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Builds one page per question from arrayList and writes the user's choice back into it. As an
     * inner class it reads the activity's timer, reward, pager and intent directly.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.MyViewHolder> {
        private Context context;

        QuestionAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.question_item, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            // Holders are never recycled, so each page keeps the listeners and visibility set here
            // for its own question.
            holder.setIsRecyclable(false);
            // Title, image and video keep their question_item layout state unless the question has
            // that content. A file_type of "video" plays the media string as a VideoView URI; any
            // other type loads it as an image with Picasso.
            if (arrayList.get(holder.getAdapterPosition()).getTqq_question() != null) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(arrayList.get(holder.getAdapterPosition()).getTqq_question());
            }
            if (arrayList.get(holder.getAdapterPosition()).getFile_type().equals("video")) {
                if (arrayList.get(holder.getAdapterPosition()).getTqq_question_image() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_question_image().equals("")) {
                    holder.title_video.setVisibility(View.VISIBLE);

                    holder.title_video.setVideoURI(Uri.parse(arrayList.get(holder.getAdapterPosition()).getTqq_question_image()));
                    holder.title_video.requestFocus();
                    holder.title_video.start();
                }
            } else {
                if (arrayList.get(holder.getAdapterPosition()).getTqq_question_image() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_question_image().equals("")) {
                    holder.title_image.setVisibility(View.VISIBLE);
                    Picasso.get().load(arrayList.get(holder.getAdapterPosition()).getTqq_question_image()).into(holder.title_image);
                }
            }
            // A null or empty option leaves that radio button's layout text in place.
            if (arrayList.get(holder.getAdapterPosition()).getTqq_option_1() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_option_1().equals("")) {
                holder.ans1.setText(arrayList.get(holder.getAdapterPosition()).getTqq_option_1());
            }
            if (arrayList.get(holder.getAdapterPosition()).getTqq_option_2() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_option_2().equals("")) {
                holder.ans2.setText(arrayList.get(holder.getAdapterPosition()).getTqq_option_2());
            }
            if (arrayList.get(holder.getAdapterPosition()).getTqq_option_3() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_option_3().equals("")) {
                holder.ans3.setText(arrayList.get(holder.getAdapterPosition()).getTqq_option_3());
            }
            if (arrayList.get(holder.getAdapterPosition()).getTqq_option_4() != null && !arrayList.get(holder.getAdapterPosition()).getTqq_option_4().equals("")) {
                holder.ans4.setText(arrayList.get(holder.getAdapterPosition()).getTqq_option_4());
            }
            // Example: the third of ten pages shows "3/10". Only the last page labels its button
            // Submit.
            holder.number.setText(holder.getAdapterPosition() + 1 + "/" + arrayList.size());
            if (holder.getAdapterPosition() == arrayList.size() - 1) {
                holder.next.setText("Submit");
            } else {
                holder.next.setText("Next");
            }
            // On the last page the button cancels the timer and scores the shared list. On other
            // pages it advances and restarts the timer, the same as a timeout.
            holder.next.setOnClickListener(v -> {
                if (holder.getAdapterPosition() == arrayList.size() - 1) {
                    if (countDownTimer != null) countDownTimer.cancel();
                    int attempt = 0;
                    int right = 0;
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (arrayList.get(i).isAttempt()) {
                            attempt++;
                        }
                        if (arrayList.get(i).isRightWrong()) {
                            right++;
                        }
                    }

                    int un_answer = arrayList.size() - attempt;
                    int wrong = attempt - right;
                    double total_reward = right * reward;
                    if (Common.isInternetConnected(getApplicationContext())) {
                        submitQuiz(Preferences.getStringPreference(getApplicationContext(), "ID"), getIntent().getStringExtra("quizId"), reward, total_reward, arrayList.size(), right, wrong, un_answer, attempt);
                    } else {
                        Common.NoInternetDialog(getApplicationContext());
                    }
                } else {

                    questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1, true);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer.start();
                    }
                }
            });
            // Any choice marks the question attempted for good, and the last choice wins. The
            // letter for the checked button is stored and compared with getTqq_answer by exact
            // string equality, so a question scores only if that answer is exactly "A" to "D".
            holder.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                arrayList.get(holder.getAdapterPosition()).setAttempt(true);
                switch (checkedId) {
                    case R.id.ans1:
                        ans = "A";
                        arrayList.get(holder.getAdapterPosition()).setGivenAnswer(ans);

                        if (ans.equals(arrayList.get(holder.getAdapterPosition()).getTqq_answer())) {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(true);
                        } else {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(false);
                        }


                        break;
                    case R.id.ans2:
                        ans = "B";
                        arrayList.get(holder.getAdapterPosition()).setGivenAnswer(ans);

                        if (ans.equals(arrayList.get(holder.getAdapterPosition()).getTqq_answer())) {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(true);
                        } else {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(false);
                        }


                        break;
                    case R.id.ans3:
                        ans = "C";
                        arrayList.get(holder.getAdapterPosition()).setGivenAnswer(ans);

                        if (ans.equals(arrayList.get(holder.getAdapterPosition()).getTqq_answer())) {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(true);
                        } else {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(false);
                        }


                        break;
                    case R.id.ans4:
                        ans = "D";
                        arrayList.get(holder.getAdapterPosition()).setGivenAnswer(ans);

                        if (ans.equals(arrayList.get(holder.getAdapterPosition()).getTqq_answer())) {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(true);
                        } else {
                            arrayList.get(holder.getAdapterPosition()).setRightWrong(false);
                        }


                        break;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The adapter is only set after arrayList holds at least one question, so the size is
            // readable here.
            return arrayList.size();
        }

        /**
         * Looks up each page's views once; the radio group is the view with id answerRecycler.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            CardView item;
            ImageView title_image;
            VideoView title_video;
            RadioGroup radioGroup;
            RadioButton ans1;
            RadioButton ans2;
            RadioButton ans3;
            RadioButton ans4;
            TextView next;
            TextView number;

            MyViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                item = itemView.findViewById(R.id.item);
                title_image = itemView.findViewById(R.id.title_image);
                title_video = itemView.findViewById(R.id.title_video);
                radioGroup = itemView.findViewById(R.id.answerRecycler);
                ans1 = itemView.findViewById(R.id.ans1);
                ans2 = itemView.findViewById(R.id.ans2);
                ans3 = itemView.findViewById(R.id.ans3);
                ans4 = itemView.findViewById(R.id.ans4);
                next = itemView.findViewById(R.id.next);
                number = itemView.findViewById(R.id.number);
            }
        }

    }


}
