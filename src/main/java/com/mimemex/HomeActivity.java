/*
 * Builds the home screen: drawer header text from stored preferences, a wallet balance label, a
 * paged carousel of hot quizzes and a vertical list of the other quizzes. onCreate starts two
 * asynchronous Retrofit calls. The quiz call splits the server list by tq_is_hot into mimeMexList
 * and quizList, which the two inner adapters read. The wallet call stores the remaining amount in
 * balance. Both adapters pass that balance string with the tapped quiz to QuizInfoActivity, so a
 * tap before the wallet call returns sends the empty initial value.
 */
package com.mimemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mimemex.model.QuizListResponse;
import com.mimemex.model.VideoResponse;
import com.mimemex.model.WalletResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;
import com.mimemex.utility.Toast;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    DrawerLayout drawerLayout;

    ViewPager2 viewPagerCategory;

    LinearLayout layout_logout, layout_profile, layout_home, layout_wallet;

    AppCompatImageView menu, live;

    TextView text_username, text_email, text_mobile;

    TextView textBalance;

    CircleImageView profile_image;

    RecyclerView recyclerQuizList;

    LoadingDialog loadingDialog;
    Toast toast;

    /**
     * Quizzes whose tq_is_hot is "1", shown in the ViewPager2 carousel through QuizAdapter; it
     * must stay an ArrayList because QuizAdapter casts the list it receives.
     */
    private List<QuizListResponse.QuizList> mimeMexList = new ArrayList<>();
    /**
     * All remaining quizzes, read directly from the activity by QuizListAdapter for the vertical
     * list.
     */
    private List<QuizListResponse.QuizList> quizList = new ArrayList<>();

    /**
     * Remaining wallet amount from the latest wallet response; it starts empty and is passed
     * unchanged to QuizInfoActivity on every quiz tap.
     */
    String balance = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        //Initialize LoadingDialog.
        loadingDialog = new LoadingDialog(HomeActivity.this);
        //Initialize toast.
        toast = new Toast(this);

        viewPagerCategory = findViewById(R.id.viewPagerCategory);
        drawerLayout = findViewById(R.id.drawer_layout);
        menu = findViewById(R.id.menu);
        live = findViewById(R.id.live);
        layout_logout = findViewById(R.id.layout_logout);
        layout_profile = findViewById(R.id.layout_profile);
        layout_home = findViewById(R.id.layout_home);
        layout_wallet = findViewById(R.id.layout_wallet);
        text_username = findViewById(R.id.text_username);
        text_email = findViewById(R.id.text_email);
        text_mobile = findViewById(R.id.text_mobile);
        profile_image = findViewById(R.id.profile_image);
        textBalance = findViewById(R.id.textBalance);
        recyclerQuizList = findViewById(R.id.recyclerQuizList);

        // Drawer header text comes from values stored in Preferences under these keys, not from
        // the network.
        text_username.setText(Preferences.getStringPreference(getApplicationContext(), "NAME"));
        text_email.setText(Preferences.getStringPreference(getApplicationContext(), "EMAIL"));
        text_mobile.setText(Preferences.getStringPreference(getApplicationContext(), "MOBILE"));

        // The photo is loaded only when a PROFILE value exists and is neither "N/A" nor empty;
        // otherwise the view keeps the image from the layout.
        if (Preferences.getStringPreference(getApplicationContext(), "PROFILE") != null &&
                !Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("N/A") &&
                !Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("")) {

            // Memory and network caching are both disabled so an updated photo at the same URL is
            // fetched fresh; the user drawable shows while loading and on error.
            Picasso.get().load(Preferences.getStringPreference(getApplicationContext(), "PROFILE")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(profile_image);

        }
        profile_image.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ProfileActivity.class)));

        //Check internet connection.
        if (Common.isInternetConnected(getApplicationContext())) {

            //Get Quiz List form server.
            getQuizList();
            //Get Wallet Balance.
            getWalletBalance();

        } else {
            //If no internet connection.
            Common.NoInternetDialog(getApplicationContext());
        }

        // With clipping off and equal side padding, neighbouring pages peek in at the edges; an
        // offscreen limit of 3 keeps those neighbours laid out so they can be drawn.
        viewPagerCategory.setClipToPadding(false);
        viewPagerCategory.setClipChildren(false);
        viewPagerCategory.setOffscreenPageLimit(3);

        int padding = getResources().getDimensionPixelSize(R.dimen._30sdp);
        viewPagerCategory.setPadding(padding, 0, padding, 0);

        ViewPager2.PageTransformer pageTransformer = (page, position) -> {

            // Height grows as a page nears the centre: position 0 gives 0.85 + 1 × 0.25 = 1.10,
            // position ±0.5 gives 0.975, and position ±1 gives 0.85; width is left unscaled.
            page.setScaleY(0.85f + (1 - Math.abs(position)) * 0.25f);

        };

        viewPagerCategory.setPageTransformer(pageTransformer);

        menu.setOnClickListener(view -> drawerLayout.openDrawer(Gravity.START));

        layout_home.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), HomeActivity.class)));

        layout_logout.setOnClickListener(view -> onSignOutClick());

        layout_profile.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ProfileActivity.class)));

        layout_wallet.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), WalletActivity.class)));

        live.setOnClickListener(view -> getLiveQuiz());

    }

    /**
     * Fetches the live video list and opens YoutubeVideoActivity with the YouTube id of the first
     * entry. An empty list and a false success flag both show the same "no live quiz" toast; a
     * null body or a transport failure shows the server error toast.
     */
    private void getLiveQuiz() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).getVideo().enqueue(new Callback<VideoResponse>() {
            @Override
            public void onResponse(Call<VideoResponse> call, Response<VideoResponse> response) {
                // The dialog is hidden before any branch runs, so no outcome leaves it on screen.
                loadingDialog.hide();
                VideoResponse videoResponse = response.body();
                if (videoResponse != null) {
                    if (videoResponse.isSuccess()) {
                        if (videoResponse.getDataList() != null && videoResponse.getDataList().size() > 0) {
                            // Only element 0 is used; any further entries in the list are ignored.
                            startActivity(new Intent(getApplicationContext(), YoutubeVideoActivity.class).putExtra("id", videoResponse.getDataList().get(0).getYoutube_video_id()));
                        } else {
                            toast.show("No live quiz available",R.drawable.ic_warning_black_24dp,"Red");
                        }
                    } else {
                        toast.show("No live quiz available",R.drawable.ic_warning_black_24dp,"Red");
                    }
                } else {
                    toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
                }
            }

            @Override
            public void onFailure(Call<VideoResponse> call, Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
            }
        });
    }

    //Get Quiz List form server.
    private void getQuizList() {

        //LoadingDialog show.
        loadingDialog.show(getString(R.string.please_wait));
        //Get Quiz List.
        ApiClient.getClient().create(ApiService.class).getQuizList(Preferences.getStringPreference(getApplicationContext(), "ID"))
                .enqueue(new Callback<QuizListResponse>() {
                    @Override
                    public void onResponse(Call<QuizListResponse> call, Response<QuizListResponse> response) {

                        //Dismiss LoadingDialog.
                        loadingDialog.hide();

                        // Retrofit returns a null body for non-2xx responses as well as for an
                        // empty body, so HTTP errors also take the else branch.
                        QuizListResponse quizListResponse = response.body();
                        if (quizListResponse != null) {

                            //If quiz size greater than zero.
                            if (quizListResponse.getQuizLists() != null && quizListResponse.getQuizLists().size() > 0) {

                                // Each quiz lands in exactly one list: a tq_is_hot of "1" selects
                                // the carousel and any other value the vertical list. Both lists
                                // are only appended to here.
                                for (int i = 0; i < quizListResponse.getQuizLists().size(); i++) {
                                    if (quizListResponse.getQuizLists().get(i).getTq_is_hot().equals("1")) {
                                        mimeMexList.add(quizListResponse.getQuizLists().get(i));
                                    } else {
                                        quizList.add(quizListResponse.getQuizLists().get(i));
                                    }
                                }

                            }

                            // Adapters are set even when the server list is null or empty, so both
                            // views get an adapter after any non-null body.
                            viewPagerCategory.setAdapter(new QuizAdapter(HomeActivity.this,mimeMexList));

                            // QuizListAdapter holds no data of its own; it reads quizList from the
                            // activity on each bind and count.
                            QuizListAdapter quizListAdapter = new QuizListAdapter();
                            recyclerQuizList.setAdapter(quizListAdapter);

                        } else {
                            loadingDialog.hide();
                            toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
                        }
                    }

                    @Override
                    public void onFailure(Call<QuizListResponse> call, Throwable t) {
                        //Dismiss LoadingDialog.
                        loadingDialog.hide();

                        toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
                    }
                });

    }

    /**
     * Binds each hot quiz to a quiz_item card showing its title and entry fee. Tapping the card
     * opens QuizInfoActivity with the quiz under "data" and the activity's balance under
     * "balance".
     */
    public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.MyViewHolder> {

        private Context context;

        private ArrayList<QuizListResponse.QuizList> arrayList;

        QuizAdapter(Context context, List<QuizListResponse.QuizList> list) {
            this.context = context;
            // The cast succeeds because the only caller passes mimeMexList, which is created as an
            // ArrayList; the adapter keeps that same list object.
            this.arrayList = (ArrayList<QuizListResponse.QuizList>) list;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.quiz_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            holder.title.setText(arrayList.get(position).getTq_title());
            // For example, a tq_amount of "50" displays as "Entry fee ₹ 50".
            holder.totalAmount.setText("Entry fee ₹ " + arrayList.get(position).getTq_amount());

            holder.item.setOnClickListener(view -> {

                // The lambda reads balance from the activity when the card is tapped, not when it
                // is bound, so a wallet response that arrives after binding is still passed on.
                startActivity(new Intent(getApplicationContext(), QuizInfoActivity.class).putExtra("data", arrayList.get(position)).putExtra("balance", balance));

            });

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView title, totalAmount;

            CardView item;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                totalAmount = itemView.findViewById(R.id.totalAmount);

                item = itemView.findViewById(R.id.item);
            }
        }
    }

    /**
     * Binds the same data as QuizAdapter to the item_recent layout, but only the play label
     * responds to taps. It reads quizList from the enclosing activity, so getItemCount always
     * reflects that list's current size.
     */
    public class QuizListAdapter extends RecyclerView.Adapter<QuizListAdapter.QuizListHolder> {

        @NonNull
        @Override
        public QuizListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new QuizListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull QuizListHolder holder, int position) {

            holder.title.setText(quizList.get(holder.getAdapterPosition()).getTq_title());
            holder.fees.setText("Entry fee ₹ " + quizList.get(position).getTq_amount());

            holder.play.setOnClickListener(view -> {

                // As in QuizAdapter, the quiz is looked up at the position captured during
                // binding, and balance is read at tap time.
                startActivity(new Intent(getApplicationContext(), QuizInfoActivity.class).putExtra("data", quizList.get(position)).putExtra("balance", balance));

            });

        }

        @Override
        public int getItemCount() {
            return quizList.size();
        }

        class QuizListHolder extends RecyclerView.ViewHolder {

            TextView title, play, fees;

            QuizListHolder(@NonNull View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                play = itemView.findViewById(R.id.play);
                fees = itemView.findViewById(R.id.fees);
            }
        }
    }

    //Sign Out User or exit from account.
    void onSignOutClick() {

        // The drawer is closed before the dialog opens, so the confirmation appears over the home
        // content.
        drawerLayout.closeDrawers();

        //Create Alert Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        //Set title to Alert Dialog.
        builder.setTitle("Alert!");
        //Set Message to Alert Dialog.
        builder.setMessage("Are you sure you want to sign out from your account?");

        //On click Yes Button.
        builder.setPositiveButton("YES", (dialog, which) -> {

            //Dismiss Dialog.
            dialog.dismiss();

            Preferences.clear(getApplicationContext());

            Intent intent = new Intent(HomeActivity.this, MainActivity.class);

            // CLEAR_TASK together with NEW_TASK finishes every activity in the current task,
            // including this one, so Back from the sign-in screen cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        });

        //On click No Button.
        builder.setNegativeButton("NO", (dialog, which) ->
                //Dismiss Dialog.
                dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Requests the wallet for the stored user ID. The label shows getWalletAmount, but balance
     * stores getRemain_wallet_amount, so the label and the value passed to quizzes come from
     * different response fields.
     */
    private void getWalletBalance() {

        //LoadingDialog show.
        loadingDialog.show(getString(R.string.please_wait));
        //Get wallet balance.
        ApiClient.getClient().create(ApiService.class).getUserWalletAmount(Preferences.getStringPreference(getApplicationContext(), "ID"))
                .enqueue(new Callback<WalletResponse>() {
                    @Override
                    public void onResponse(Call<WalletResponse> call, Response<WalletResponse> response) {

                        //Dismiss LoadingDialog.
                        loadingDialog.hide();

                        WalletResponse walletResponse = response.body();
                        if (walletResponse != null) {

                            // For example, a wallet amount of "120" displays as "₹ 120".
                            textBalance.setText(String.format("₹ %s", walletResponse.getWalletAmount()));

                            balance = walletResponse.getRemain_wallet_amount();

                        } else {
                            loadingDialog.hide();
                            // This uses the platform Toast, unlike the custom Toast used by the
                            // other calls on this screen.
                            android.widget.Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", android.widget.Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<WalletResponse> call, Throwable t) {
                        //Dismiss LoadingDialog.
                        loadingDialog.hide();

                        android.widget.Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", android.widget.Toast.LENGTH_LONG).show();
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back, including right after onCreate on first launch,
        // so the label and balance are refetched after visits to other screens. Unlike onCreate,
        // it does not check connectivity first.
        getWalletBalance();
    }
}
