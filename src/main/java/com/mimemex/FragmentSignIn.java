/*
 * Handles phone-and-password login and two code-based flows: confirming an account and resetting a
 * forgotten password. onCreateView wires the buttons. Sign-in posts the credentials with a push
 * token fetched in the background, and the server's otp value decides whether the user goes
 * straight to HomeActivity or into a four-box code dialog. Forgot-password sends the mobile, opens
 * the same code dialog tagged "forgot", and after a verified code shows a new-password dialog that
 * calls the update endpoint. The fields mobile, token, dialog, alertDialog and newPassDialog carry
 * state between these asynchronous steps, so mobile must be set before verifyOtp or callApiNewPass
 * run.
 */
package com.mimemex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mimemex.model.CommonResponse;
import com.mimemex.model.SignInResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.Constants;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;
import com.mimemex.utility.Toast;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentSignIn extends Fragment {

    /**
     * Bound in onCreateView. The forgot-password dialog declares its own local editMobile that
     * shadows this field inside that listener.
     */
    private EditText editMobile, editPassword;

    private LoadingDialog loadingDialog;
    private Toast toast;
    /**
     * The forgot-password dialog is kept as a field so the API callback can dismiss it once the
     * server accepts the number.
     */
    private AlertDialog alertDialog;
    /**
     * Created only after a "forgot" code is verified. callApiNewPass dismisses it when the update
     * succeeds and leaves it open otherwise.
     */
    private AlertDialog newPassDialog;
    /**
     * mobile holds the number last submitted by sign-in or forgot-password, and verifyOtp and
     * callApiNewPass read it instead of taking it as a parameter. token starts as "" and is filled
     * in by the instance-id callback.
     */
    private String mobile = "", token = "";
    /**
     * Holds the code dialog most recently opened by verifyDialogOpen. verifyOtp dismisses
     * whichever dialog is stored here.
     */
    private Dialog dialog;
    /**
     * Kept so that a repeated sign-up tap can detach the previous mediator before a new one is
     * attached to the same tab layout and pager.
     */
    private TabLayoutMediator tabLayoutMediator;

    public FragmentSignIn() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container,false);

        loadingDialog = new LoadingDialog(getActivity());
        toast = new Toast(getActivity());

        editMobile = view.findViewById(R.id.editMobile);
        editPassword = view.findViewById(R.id.editPassword);
        TextView signIn = view.findViewById(R.id.signIn);
        TextView signUp = view.findViewById(R.id.signUp);
        TextView forgotPassword = view.findViewById(R.id.forgotPassword);

        // The token request is asynchronous and has only a success listener. Until it fires, and
        // also if it fails, token stays "", so a sign-in in that window posts an empty fcm_token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        token = instanceIdResult.getToken();

                    }
                });

        forgotPassword.setOnClickListener(view1 -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflated with a null parent because the AlertDialog supplies the container, which is
            // why the lint warning is suppressed.
            @SuppressLint("InflateParams") View alertView = getLayoutInflater().inflate(R.layout.forgot_password, null);
            builder.setView(alertView);

            EditText editMobile = alertView.findViewById(R.id.editMobile);
            ImageView btnBack = alertView.findViewById(R.id.back);
            TextView btnSubmit = alertView.findViewById(R.id.btnSubmit);

            alertDialog = builder.create();
            alertDialog.show();

            btnBack.setOnClickListener(v -> alertDialog.dismiss());

            btnSubmit.setOnClickListener(v -> {

                // Only emptiness and an exact length of 10 characters are checked here. For
                // example, "98765" has length 5 and gets "Enter valid mobile", while any
                // 10-character entry is sent.
                if (editMobile.getText() != null) {
                    if (editMobile.getText().toString().isEmpty()) {
                        editMobile.setError("required");
                    } else if (editMobile.getText().toString().length() != 10) {
                        editMobile.setError("Enter valid mobile");
                    } else {
                        // Stored before the request so that the later verifyOtp and callApiNewPass
                        // calls use this same number.
                        mobile = editMobile.getText().toString();
                        forgotPasswordAPI(mobile);
                    }
                }
            });

        });

        signIn.setOnClickListener(view1 -> {

            // The checks run in order: the first empty field shows a red toast and nothing is
            // sent.
            if (editMobile != null && editPassword != null) {
                if (editMobile.getText().toString().isEmpty()) {
                    toast.show("Enter mobile", R.drawable.ic_warning_black_24dp, "Red");
                } else if (editPassword.getText().toString().isEmpty()) {
                    toast.show("Enter password", R.drawable.ic_warning_black_24dp, "Red");
                } else {

                    // getActivity() is null when the fragment is detached. In that case the tap
                    // does nothing, because both the connectivity check and the dialog need a
                    // context.
                    if(getActivity()!=null){
                        if (Common.isInternetConnected(getActivity())) {
                            // Request body keys for the sign-in endpoint. fcm_token carries
                            // whatever the token callback has stored so far.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("mobile", editMobile.getText().toString());
                            hashMap.put("password", editPassword.getText().toString());
                            hashMap.put("fcm_token", token);

                            // Saved so that, if the server asks for a code instead of logging in,
                            // verifyOtp posts the same number.
                            mobile = editMobile.getText().toString();
                            signIn(hashMap);
                        } else{
                            Common.NoInternetDialog(getActivity());
                        }

                    }
                }
            }

        });

        signUp.setOnClickListener(view1 -> {
            // Moves the shared pager to page 1 and rebuilds the tab labels: position 0 is "Sign
            // In" and every other position is "Sign Up". The old mediator is detached first so
            // that two mediators never drive the same tab layout and pager. true lets the tabs
            // resync when the pager's adapter data changes.
            Constants.viewPagerSignInSignUp.setCurrentItem(1);
            if (tabLayoutMediator != null) tabLayoutMediator.detach();
            tabLayoutMediator = new TabLayoutMediator(Constants.TabSignInSignUp, Constants.viewPagerSignInSignUp, true,
                    (tab, position) -> {
                        if (position==0){
                            tab.setText("Sign In");
                        }else {
                            tab.setText("Sign Up");
                        }
                    });
            tabLayoutMediator.attach();
        });

        return view;
    }

    /**
     * Sends the mobile to the forgot-password endpoint. It blocks touches on the whole activity
     * window and shows the loading dialog until a callback arrives. On success the flow moves to
     * the code dialog in "forgot" mode.
     */
    private void forgotPasswordAPI(String mobile) {
        if(getActivity()!=null){
            // FLAG_NOT_TOUCHABLE makes the window ignore touches, so the user cannot resubmit
            // while the request is in flight. Both callbacks clear the flag.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingDialog.show(getString(R.string.please_wait));
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<CommonResponse> call = apiService.forgotPassword(mobile);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {
                    // Returns immediately if the fragment has been detached while the request was
                    // running, since the window and context come from the activity.
                    if (getActivity() == null) return;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loadingDialog.hide();
                    CommonResponse resource = response.body();

                    if (resource != null) {
                        // The server's message is shown in every case, and isSuccess picks both
                        // the icon and the colour name.
                        toast.show(resource.getMessage(), resource.isSuccess() ? R.drawable.ic_check_circle_black_24dp : R.drawable.ic_warning_black_24dp, resource.isSuccess() ? "Green" : "Red");
                        if (resource.isSuccess()) {
                            // The mobile dialog closes first, then the code dialog opens tagged
                            // "forgot". verifyOtp later uses that tag to choose the new-password
                            // branch.
                            alertDialog.dismiss();

                            verifyDialogOpen("forgot");

                        }
                    }
                    else {
                        toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_error_outline_black_24dp, "Red");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                    if (getActivity() == null) return;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_error_outline_black_24dp, "Red");
                }
            });
        }
    }

    /**
     * Builds and shows a code-entry dialog with four single-character boxes. type is passed
     * unchanged to verifyOtp, which branches on "forgot" versus any other value.
     */
    private void verifyDialogOpen(String type){
        if(getActivity()!=null){
            dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.otp_screen);
            // Makes the dialog span the full screen width. It runs after setContentView so that
            // the window already exists.
            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

            StringBuilder otp = new StringBuilder();
            // Back presses and outside taps cannot close it. Only the close icon or a successful
            // verifyOtp dismisses it.
            dialog.setCancelable(false);

            EditText c1, c2, c3, c4;
            c1 = dialog.findViewById(R.id.c1);
            c2 = dialog.findViewById(R.id.c2);
            c3 = dialog.findViewById(R.id.c3);
            c4 = dialog.findViewById(R.id.c4);

            TextView verify = dialog.findViewById(R.id.submit);
            ImageView close = dialog.findViewById(R.id.close);

            // When c1 reaches one character, focus moves to c2. c2 and c3 do the same for the next
            // box, and c4 has no watcher, so focus stays on it.
            c1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    if (c1.getText().toString().length() == 1) {
                        c2.requestFocus();
                    }
                }
            });

            c2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    if (c2.getText().toString().length() == 1) {
                        c3.requestFocus();
                    }
                }
            });

            c3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    if (c3.getText().toString().length() == 1) {
                        c4.requestFocus();
                    }
                }
            });

            close.setOnClickListener(view -> dialog.dismiss());

            // Builds the code from the boxes in order and stops at the first empty one, so nothing
            // is sent unless all four hold text.
            verify.setOnClickListener(view -> {
                // start each attempt with an empty code
                otp.setLength(0);
                String otp1 = c1.getText().toString();
                if (!otp1.isEmpty()) {

                    otp.append(c1.getText().toString());

                    String otp2 = c2.getText().toString();
                    if (!otp2.isEmpty()) {
                        otp.append(c2.getText().toString());
                        String otp3 = c3.getText().toString();
                        if (!otp3.isEmpty()) {
                            otp.append(c3.getText().toString());
                            String otp4 = c4.getText().toString();
                            if (!otp4.isEmpty()) {
                                otp.append(c4.getText().toString());

                                // Only a four-character result is sent. For example,
                                // "1","2","3","4" gives "1234" and is sent, while any box holding
                                // two characters pushes the length past 4 and the tap does
                                // nothing.
                                if(otp.length()==4){
                                    if (Common.isInternetConnected(getActivity())) {
                                        verifyOtp(type, String.valueOf(otp));
                                    } else{
                                        Common.NoInternetDialog(getActivity());
                                    }
                                }

                            }
                        }
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Posts the credentials and handles the reply. An otp of "1" means no code is needed: the
     * profile fields are saved to Preferences and HomeActivity opens. Any other otp value opens
     * the code dialog in "verify" mode. A failure response or a network error shows a red toast.
     */
    private void signIn(HashMap<String, String> hashMap) {

        loadingDialog.show(getString(R.string.please_wait));

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SignInResponse> call = apiService.signIn(hashMap);

        call.enqueue(new Callback<SignInResponse>() {

            @Override
            public void onResponse(@NonNull Call<SignInResponse> call, @NonNull Response<SignInResponse> response) {
                loadingDialog.hide();
                SignInResponse resource = response.body();

                if (resource != null) {
                    if (resource.isSuccess()) {
                        toast.show(resource.getMessage(), R.drawable.ic_check_circle_black_24dp, "Green");

                        // Compares against the string "1". Any other value, including "0", sends
                        // the user to code verification.
                        if (resource.getOtp().equals("1")) {
                            if(getActivity()!=null){
                                // The same keys are written in verifyOtp's login branch, so both
                                // places must stay in sync for HomeActivity to find the profile.
                                Preferences.setBooleanPreference(getActivity(),"KEY_IS_LOGIN",true);
                                Preferences.setStringPreference(getActivity(),"NAME",resource.getLogin_name());
                                Preferences.setStringPreference(getActivity(),"EMAIL",resource.getLogin_email());
                                Preferences.setStringPreference(getActivity(),"MOBILE",resource.getLogin_mobile());
                                Preferences.setStringPreference(getActivity(),"ID",resource.getLogin_id());
                                Preferences.setStringPreference(getActivity(),"PROFILE",resource.getLogin_image());
                                Preferences.setStringPreference(getActivity(),"REFERRAL",resource.getLogin_code());
                                Preferences.setStringPreference(getActivity(),"LOGIN_REFERRAL",resource.getLogin_ref_code());

                                startActivity(new Intent(getActivity(),HomeActivity.class));
                                // Finishes the host activity so that Back from HomeActivity does
                                // not return to the sign-in screen.
                                getActivity().finish();
                            }
                        } else{

                            verifyDialogOpen("verify");
                        }
                    } else if (!resource.isSuccess()) {
                        toast.show(resource.getMessage(), R.drawable.ic_warning_black_24dp, "Red");
                    }


                } else {
                    // Retrofit returns a null body for non-2xx responses or an empty reply, so
                    // that case gets a generic error toast.
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
                }
            }

            @Override
            public void onFailure(@NonNull Call<SignInResponse> call, @NonNull Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");

            }
        });

    }

    /**
     * Posts the stored mobile with the entered code. On success the code dialog closes, then type
     * decides the next step: "forgot" opens the new-password dialog, and any other value saves the
     * profile and opens HomeActivity, as signIn does. On failure the code dialog stays open so the
     * user can correct the code.
     */
    private void verifyOtp(String type, String otp) {
        HashMap<String, String> hashMap = new HashMap<>();
        // Reads the field, so this is the number from whichever flow last set it.
        hashMap.put("mobile", mobile);
        hashMap.put("otp", otp);

        loadingDialog.show(getString(R.string.please_wait));

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SignInResponse> call = apiService.verifyOTP(hashMap);

        call.enqueue(new Callback<SignInResponse>() {

            @Override
            public void onResponse(@NonNull Call<SignInResponse> call, @NonNull Response<SignInResponse> response) {
                loadingDialog.hide();
                SignInResponse resource = response.body();

                if (resource != null) {
                    if (resource.isSuccess()) {
                        // Dismissed before the next step so the non-cancellable code dialog does
                        // not sit behind the new-password dialog or the activity switch.
                        dialog.dismiss();
                        toast.show(resource.getMessage(), R.drawable.ic_check_circle_black_24dp, "Green");

                        if (type.equals("forgot")) {
                            if(getActivity()!=null){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                // Inflated with a null parent because the AlertDialog supplies the
                                // container, the same as in the forgot-password dialog.
                                @SuppressLint("InflateParams") View alertView = getLayoutInflater().inflate(R.layout.new_password, null);
                                builder.setView(alertView);

                                EditText editNewPassword = alertView.findViewById(R.id.editPassword);
                                ImageView btnBack = alertView.findViewById(R.id.back);
                                TextView btnSubmit = alertView.findViewById(R.id.btnSubmit);

                                newPassDialog = builder.create();
                                newPassDialog.show();

                                btnBack.setOnClickListener(v -> newPassDialog.dismiss());

                                btnSubmit.setOnClickListener(v -> {

                                    // Only emptiness is checked. Any non-empty text is sent as the
                                    // new password.
                                    if (editNewPassword.getText() != null) {
                                        if (editNewPassword.getText().toString().isEmpty()) {
                                            editNewPassword.setError("required");
                                        } else {
                                            // Sends the mobile stored when forgot-password was
                                            // submitted, which is the number the code was just
                                            // verified for.
                                            callApiNewPass(editNewPassword.getText().toString(), mobile);
                                        }
                                    }

                                });
                            }
                        } else {
                            if(getActivity()!=null){
                                Preferences.setBooleanPreference(getActivity(),"KEY_IS_LOGIN",true);
                                Preferences.setStringPreference(getActivity(),"NAME",resource.getLogin_name());
                                Preferences.setStringPreference(getActivity(),"EMAIL",resource.getLogin_email());
                                Preferences.setStringPreference(getActivity(),"MOBILE",resource.getLogin_mobile());
                                Preferences.setStringPreference(getActivity(),"ID",resource.getLogin_id());
                                Preferences.setStringPreference(getActivity(),"PROFILE",resource.getLogin_image());
                                Preferences.setStringPreference(getActivity(),"REFERRAL",resource.getLogin_code());
                                Preferences.setStringPreference(getActivity(),"LOGIN_REFERRAL",resource.getLogin_ref_code());

                                startActivity(new Intent(getActivity(),HomeActivity.class));
                                getActivity().finish();
                            }
                        }
                    } else if (!resource.isSuccess()) {
                        toast.show(resource.getMessage(), R.drawable.ic_warning_black_24dp, "Red");
                    }


                } else {
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
                }
            }

            @Override
            public void onFailure(@NonNull Call<SignInResponse> call, @NonNull Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");

            }
        });

    }

    /**
     * Posts the mobile and new password to the update endpoint. Success closes the new-password
     * dialog and leaves the user on the sign-in form to log in again. A refusal keeps the dialog
     * open for another try, and a null body or network failure shows a generic error toast.
     */
    private void callApiNewPass(String newPass, String mobile) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.updatePassword(mobile, newPass);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {

                loadingDialog.hide();
                CommonResponse resource = response.body();

                if (resource != null) {
                    if (resource.isSuccess()) {
                        newPassDialog.dismiss();
                        toast.show(resource.getMessage(), R.drawable.ic_check_circle_black_24dp, "Green");
                    } else {
                        toast.show(resource.getMessage(), R.drawable.ic_warning_black_24dp, "Red");
                    }
                } else {
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later", R.drawable.ic_warning_black_24dp, "Red");
            }
        });

    }

}
