/*
 * Registers a new account in two steps inside a tab of a shared sign-in/sign-up pager. The sign-up
 * button checks the form and, when online, posts it to the sign-up endpoint. A successful reply
 * opens a four-box code dialog, whose submit sends the mobile number, the code and a Firebase
 * messaging token to the OTP endpoint. A verified code stores the returned user details in
 * Preferences, starts HomeActivity and finishes the host activity. The token, the dialog and the
 * mobile field are shared between these steps, so each is read later than it is written.
 */
package com.mimemex;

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

public class FragmentSignUp extends Fragment {
    /**
     * Bound in onCreateView. verifyOtp reads editMobile again when the code is submitted, so the
     * number sent there is whatever the field holds at that moment.
     */
    private EditText editName,editEmail,editMobile,editPassword,editPasswordConfirm,editReferral;
    /**
     * Built from the activity in onCreateView and reused by every request callback. The loading
     * dialog is shown before each call and hidden on every reply or failure path.
     */
    private Toast toast;
    private LoadingDialog loadingDialog;
    /**
     * Firebase instance ID token, filled in asynchronously by onCreateView. It stays empty until
     * that task succeeds, and verifyOtp sends it as fcm_token in whatever state it is in then.
     */
    String token = "";
    /**
     * Holds the OTP dialog from the latest successful sign-up so that verifyOtp can dismiss it
     * once the code is accepted.
     */
    Dialog dialog;
    /**
     * Kept so that a later press of the sign-in link can detach the previous mediator before
     * attaching a new one.
     */
    private TabLayoutMediator tabLayoutMediator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is restored here; all views and listeners are wired in onCreateView.
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        loadingDialog=new LoadingDialog(getActivity());
        toast =new Toast(getActivity());
        TextView signUp =view.findViewById(R.id.signUp);

        editName =view.findViewById(R.id.editName);
        editEmail =view.findViewById(R.id.editEmail);
        editMobile =view.findViewById(R.id.editMobile);
        editPassword =view.findViewById(R.id.editPassword);
        editPasswordConfirm =view.findViewById(R.id.editPasswordConfirm);
        editReferral =view.findViewById(R.id.editRefer);
        TextView signInButton =view.findViewById(R.id.singIn);
        // Only success is handled, so if the token request fails the token stays empty for the
        // rest of this view's life.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                 token = instanceIdResult.getToken();
            }
        });

        // Switches the shared pager to page 0, then rebuilds the tab labels: position 0 is "Sign
        // In" and every other position is "Sign Up".
        signInButton.setOnClickListener(view1 -> {
            Constants.viewPagerSignInSignUp.setCurrentItem(0);
            // Detaching first keeps only one mediator from this fragment linked to the tab layout;
            // without it, each press would leave another one attached.
            if (tabLayoutMediator != null) tabLayoutMediator.detach();
            // The true argument makes the mediator rebuild the tabs whenever the pager's adapter
            // data changes.
            tabLayoutMediator = new TabLayoutMediator(Constants.TabSignInSignUp, Constants.viewPagerSignInSignUp,
                    true,(tab, position) -> {
                        if (position==0)
                        {
                            tab.setText("Sign In");
                        }
                        else
                        {
                            tab.setText("Sign Up");
                        }
                    });
            tabLayoutMediator.attach();
        });
        signUp.setOnClickListener(view12 -> {
            // findViewById returns null for an id missing from the layout, so the form is only
            // checked when all required fields were found.
            if (editName!=null && editEmail!=null && editMobile!=null && editPassword!=null && editPasswordConfirm!=null) {
                // Only the first failing rule shows a message: empty fields in screen order, then
                // email format, then password match. For example, an empty name together with a
                // bad email reports only "Enter name".
                if (editName.getText().toString().isEmpty()) {
                    toast.show("Enter name", R.drawable.ic_warning_black_24dp, "Red");
                } else if (editEmail.getText().toString().isEmpty()) {
                    toast.show("Enter Email", R.drawable.ic_warning_black_24dp, "Red");
                } else if (editMobile.getText().toString().isEmpty()) {
                    toast.show("Enter mobile", R.drawable.ic_warning_black_24dp, "Red");
                } else if (editPassword.getText().toString().isEmpty()) {
                    toast.show("Enter password", R.drawable.ic_warning_black_24dp, "Red");
                } else if (editPasswordConfirm.getText().toString().isEmpty()) {
                    toast.show("Enter confirm password", R.drawable.ic_warning_black_24dp, "Red");
                } else if (!Common.validateEmail(editEmail.getText().toString())) {
                    toast.show("Enter Valid Email", R.drawable.ic_warning_black_24dp, "Red");
                } else if (!editPassword.getText().toString().equals(editPasswordConfirm.getText().toString())) {
                    toast.show("Password and confirm Password not match", R.drawable.ic_warning_black_24dp, "Red");
                } else {
                    // getActivity is null once the fragment is detached, and then the press does
                    // nothing.
                    if (getActivity()!=null)
                    {
                        if (Common.isInternetConnected(getActivity()))
                        {
                            // The referral code is not validated and is sent as ref_code even when
                            // empty.
                            HashMap<String,String> map =new HashMap<>();
                            map.put("mobile",editMobile.getText().toString());
                            map.put("name",editName.getText().toString());
                            map.put("email",editEmail.getText().toString());
                            map.put("password",editPassword.getText().toString());
                            map.put("ref_code",editReferral.getText().toString());
                            signUp(map);
                        }
                        else
                        {
                            Common.NoInternetDialog(getActivity());
                        }
                    }
                }
            }
        });
        return view;
    }

    /*
     * sign up api
     * */
    private void signUp(HashMap<String, String> map) {
        // The request runs asynchronously. Retrofit on Android delivers onResponse and onFailure
        // on the main thread, so the callbacks can touch views directly.
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> commonResponseCall=apiService.signUp(map);
        commonResponseCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
               loadingDialog.hide();
               // body() is null for a non-2xx status or an empty body, and that case falls to the
               // generic server error below.
               CommonResponse commonResponse = response.body();
               if (commonResponse!=null)
               {
                   // A 2xx reply can still report failure through isSuccess. In that case the
                   // server's own message is shown in red and no dialog opens.
                   if (commonResponse.isSuccess())
                   {
                       toast.show(commonResponse.getMessage(),R.drawable.ic_check_circle_black_24dp,"Green");
                       if (getActivity()!=null)
                       {
                           dialog = new Dialog(getActivity());
                           dialog.setContentView(R.layout.otp_screen);
                           // Widens the dialog to the screen width; its height follows the
                           // content.
                           dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                           // One builder per dialog, shared by every press of submit.
                           StringBuilder otpString=new StringBuilder();
                           // Not cancelable, so back presses and outside touches leave it open;
                           // only the close icon or a verified code dismisses it.
                           dialog.setCancelable(false);
                           EditText c1,c2,c3,c4;
                           TextView submit;
                           ImageView close;
                           c1 = dialog.findViewById(R.id.c1);
                           c2 = dialog.findViewById(R.id.c2);
                           c3 = dialog.findViewById(R.id.c3);
                           c4 = dialog.findViewById(R.id.c4);
                           submit = dialog.findViewById(R.id.submit);
                           close = dialog.findViewById(R.id.close);
                           // Each of the first three boxes moves focus to the next box once it
                           // holds exactly one character. Deleting a character also triggers
                           // afterTextChanged but gives length 0, so focus stays put. The fourth
                           // box has no watcher, so focus rests there.
                           c1.addTextChangedListener(new TextWatcher() {
                               @Override
                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                               }

                               @Override
                               public void onTextChanged(CharSequence s, int start, int before, int count) {

                               }

                               @Override
                               public void afterTextChanged(Editable editable) {

                                   if (c1.getText().toString().length()==1) {
                                       c2.requestFocus();
                                   }
                               }
                           });
                           c2.addTextChangedListener(new TextWatcher() {
                               @Override
                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                               }

                               @Override
                               public void onTextChanged(CharSequence s, int start, int before, int count) {


                               }

                               @Override
                               public void afterTextChanged(Editable editable) {

                                   if (c2.getText().toString().length()==1) {
                                       c3.requestFocus();
                                   }
                               }
                           });
                           c3.addTextChangedListener(new TextWatcher() {
                               @Override
                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                               }

                               @Override
                               public void onTextChanged(CharSequence s, int start, int before, int count) {

                               }

                               @Override
                               public void afterTextChanged(Editable editable) {
                                   if (c3.getText().toString().length()==1) {
                                       c4.requestFocus();
                                   }
                               }
                           });
                           // Closing abandons verification here; a new code dialog only appears
                           // after another successful sign-up reply.
                           close.setOnClickListener(view -> {
                               dialog.dismiss();
                           });
                           submit.setOnClickListener(view -> {
                               // Clears the previous attempt; without this, a second press would
                               // append to the old digits and fail the length check.
                               otpString.setLength(0);
                               // Any empty box stops the submit silently, with no message shown.
                               if (!c1.getText().toString().isEmpty())
                               {
                                   otpString.append(c1.getText().toString());
                                   if (!c2.getText().toString().isEmpty())
                                   {
                                       otpString.append(c2.getText().toString());
                                       if (!c3.getText().toString().isEmpty())
                                       {
                                           otpString.append(c3.getText().toString());
                                           if (!c4.getText().toString().isEmpty())
                                           {
                                               otpString.append(c4.getText().toString());
                                               // Every box is non-empty here, so a total of four
                                               // means each holds exactly one character. For
                                               // example, "1","2","3","4" gives "1234", while
                                               // "12","3","4","5" gives five characters and is
                                               // ignored.
                                               if (otpString.length()==4)
                                               {
                                                   // The connectivity check is repeated at submit time
                                                   // because the network may have dropped while the
                                                   // dialog was open.
                                                   if (Common.isInternetConnected(getActivity()))
                                                   {
                                                           verifyOtp(String.valueOf(otpString));
                                                   }
                                                   else
                                                   {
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
                   else
                   {
                       toast.show(commonResponse.getMessage(),R.drawable.ic_warning_black_24dp,"Red");
                   }
               }
               else
               {
                   loadingDialog.hide();
                   toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
               }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
                // The form keeps its contents, so the user can press sign up again after a network
                // error or an unreadable reply.
                toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
            }
        });
    }
    /*
     * otp verification api
     * */
    private void verifyOtp(String otp) {
        // Pairs the code with the mobile number from the form, so editing that field while the
        // dialog is open changes the number being verified.
        HashMap<String,String> map =new HashMap<>();
        map.put("mobile",editMobile.getText().toString());
        map.put("otp",otp);
        map.put("fcm_token",token);
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SignInResponse> signInResponseCall=apiService.verifyOTP(map);
        signInResponseCall.enqueue(new Callback<SignInResponse>() {
            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                loadingDialog.hide();
                SignInResponse signInResponse = response.body();
                if (signInResponse!=null)
                {
                    if (signInResponse.isSuccess())
                    {
                        // Dismissed only on success. A rejected code leaves the dialog open for
                        // another attempt, and the shared builder is cleared on the next press.
                        dialog.dismiss();
                        toast.show(signInResponse.getMessage(),R.drawable.ic_check_circle_black_24dp,"Green");
                        if (getActivity()!=null)
                        {
                            // The login flag and the returned user details are all written before
                            // HomeActivity starts.
                            Preferences.setBooleanPreference(getActivity(),"KEY_IS_LOGIN",true);
                            Preferences.setStringPreference(getActivity(),"NAME",signInResponse.getLogin_name());
                            Preferences.setStringPreference(getActivity(),"EMAIL",signInResponse.getLogin_email());
                            Preferences.setStringPreference(getActivity(),"MOBILE",signInResponse.getLogin_mobile());
                            Preferences.setStringPreference(getActivity(),"ID",signInResponse.getLogin_id());
                            Preferences.setStringPreference(getActivity(),"REFERRAL",signInResponse.getLogin_code());
                            Preferences.setStringPreference(getActivity(),"LOGIN_REFERRAL",signInResponse.getLogin_ref_code());
                            startActivity(new Intent(getActivity(), HomeActivity.class));
                            // Finishing the host activity removes the sign-in screens from the
                            // back stack, so pressing back from HomeActivity does not return here.
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        // A code rejected by the server shows its message, and the dialog stays
                        // open so a corrected code can be submitted.
                        toast.show(signInResponse.getMessage(),R.drawable.ic_warning_black_24dp,"Red");
                    }
                }
                else
                {
                    loadingDialog.hide();
                    toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
                }
            }

            @Override
            public void onFailure(Call<SignInResponse> call, Throwable t) {
                // onFailure covers network errors and replies that cannot be parsed. The dialog
                // stays open, so the user can submit the same code again.
                loadingDialog.hide();
                toast.show("The server encountered an error, Please Try Again Later",R.drawable.ic_warning_black_24dp,"Red");
            }
        });
    }
}
