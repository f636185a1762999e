/*
 * Exercises sign-in, sign-up, code verification and password reset on the two tabs of the main
 * screen, against the backend server from the test base. page selects a tab and returns the view
 * of its page fragment. type and click fill fields and wait for an expected toast, and awaitDialog
 * waits for a showing dialog that holds a given view. register creates the account directly
 * through the API, so sign-in tests start from a known user. Results are read from toasts, from
 * the next started screen and from the shared preferences file "mimemex".
 */
package com.mimemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SignInSignUpTest extends AppTest {

    private static final String MOBILE = "9876543210";
    private MainActivity activity;

    /**
     * Relaunches the main screen on every call and stores it in activity, so awaitHome checks the
     * screen opened last. The page fragment is looked up by the tag "f" plus its position.
     */
    private View page(int item) {
        activity = launch(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.TabSignInSignUp)).getTabAt(item).select();
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + item).getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Waits until the latest toast equals the expected text, so a different message shows up as
     * the wait never being met.
     */
    private void click(View root, int id, String toast) {
        root.findViewById(id).performClick();
        await(() -> toast.equals(latestToast()));
    }

    /**
     * Requires the dialog to be showing and to contain the view, because an earlier dialog stays
     * the latest one until the new one appears.
     */
    private Dialog awaitDialog(int viewId) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the four single-digit boxes c1 to c4 from the first four characters of the code, in
     * order, then submits. The code must therefore have at least four characters.
     */
    private void enterCode(Dialog otp, String code) {
        View root = otp.getWindow().getDecorView();
        int[] ids = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};
        for (int i = 0; i < 4; i++) type(root, ids[i], code.substring(i, i + 1));
        root.findViewById(R.id.submit).performClick();
    }

    private void awaitHome() {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Bypasses the UI with a fresh client. When verify is false, the account stays unverified, and
     * the sign-in tests rely on that to trigger a new code.
     */
    private void register(boolean verify) throws Exception {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", MOBILE);
        map.put("name", "Asha");
        map.put("email", "asha@example.com");
        map.put("password", "secret1");
        api.signUp(map).execute();
        if (verify) {
            // Verifies with the code the server recorded for this mobile.
            map.put("otp", server.otp(MOBILE));
            api.verifyOTP(map).execute();
        }
    }

    private View signIn(String password, String toast) {
        View in = page(0);
        type(in, R.id.editMobile, MOBILE);
        type(in, R.id.editPassword, password);
        click(in, R.id.signIn, toast);
        return in;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mimemex", 0);
    }

    /**
     * Each press reports only the first missing or bad field, in the order name, email, mobile,
     * password, confirm. The email format is checked after all fields are filled, so "asha" fails
     * only then, and the password mismatch comes last. No code is issued for any of these
     * attempts.
     */
    @Test
    public void signUpChecksFieldsInOrder() {
        View up = page(1);
        click(up, R.id.signUp, "Enter name");
        type(up, R.id.editName, "Asha");
        click(up, R.id.signUp, "Enter Email");
        type(up, R.id.editEmail, "asha");
        click(up, R.id.signUp, "Enter mobile");
        type(up, R.id.editMobile, MOBILE);
        click(up, R.id.signUp, "Enter password");
        type(up, R.id.editPassword, "secret1");
        click(up, R.id.signUp, "Enter confirm password");
        type(up, R.id.editPasswordConfirm, "secret2");
        click(up, R.id.signUp, "Enter Valid Email");
        type(up, R.id.editEmail, "asha@example.com");
        click(up, R.id.signUp, "Password and confirm Password not match");
        assertNull(server.otp(MOBILE));
    }

    @Test
    public void signUpVerifiesCodeAndGoesHome() {
        View up = page(1);
        type(up, R.id.editName, "Asha");
        type(up, R.id.editEmail, "asha@example.com");
        type(up, R.id.editMobile, MOBILE);
        type(up, R.id.editPassword, "secret1");
        type(up, R.id.editPasswordConfirm, "secret1");
        type(up, R.id.editRefer, "REF1");
        click(up, R.id.signUp, "OTP sent to your mobile number");
        Dialog otp = awaitDialog(R.id.c1);
        String code = server.otp(MOBILE);
        // Picks a code that is certain to differ from the real one: 1111 if the real code is 0000,
        // otherwise 0000. The dialog must stay open after the rejection.
        enterCode(otp, code.equals("0000") ? "1111" : "0000");
        await(() -> "Invalid OTP".equals(latestToast()));
        assertTrue(otp.isShowing());

        enterCode(otp, code);
        awaitHome();
        assertTrue(prefs().getBoolean("KEY_IS_LOGIN", false));
        assertEquals("Asha", prefs().getString("NAME", null));
        assertEquals("asha@example.com", prefs().getString("EMAIL", null));
        assertEquals(MOBILE, prefs().getString("MOBILE", null));
        // The password is never stored locally. The user id is 1 because this is the first
        // account, and the referral code starts with the name in capitals.
        assertNull(prefs().getString("PASSWORD", null));
        assertEquals("1", prefs().getString("ID", null));
        assertTrue(prefs().getString("REFERRAL", "").startsWith("ASHA"));
        assertEquals("REF1", prefs().getString("LOGIN_REFERRAL", null));
    }

    @Test
    public void verifiedUserSignsInAndGoesHome() throws Exception {
        register(true);
        signIn("secret1", "Login successful");
        awaitHome();
        assertTrue(prefs().getBoolean("KEY_IS_LOGIN", false));
        assertEquals("1", prefs().getString("ID", null));
        assertEquals("Asha", prefs().getString("NAME", null));
        assertEquals("", prefs().getString("PROFILE", null));
        assertNull(prefs().getString("PASSWORD", null));
    }

    /**
     * Mobile is checked before password. A wrong password is refused, and the right password for
     * an unverified user sends a code whose entry leads home.
     */
    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordAndVerifiesNewUser() throws Exception {
        View in = page(0);
        click(in, R.id.signIn, "Enter mobile");
        type(in, R.id.editMobile, MOBILE);
        click(in, R.id.signIn, "Enter password");

        register(false);
        signIn("wrong", "Invalid mobile or password");
        signIn("secret1", "Mobile number not verified, OTP sent");
        enterCode(awaitDialog(R.id.c1), server.otp(MOBILE));
        awaitHome();
        assertEquals(MOBILE, prefs().getString("MOBILE", null));
    }

    /**
     * A five-digit number sets a field error, and the same dialog stays the latest. The valid
     * number sends a code, and entering it opens a second dialog for the new password. After that,
     * the old password fails and the new one signs in.
     */
    @Test
    public void forgotPasswordSetsNewPassword() throws Exception {
        register(true);
        View in = page(0);
        in.findViewById(R.id.forgotPassword).performClick();
        Dialog ask = awaitDialog(R.id.btnSubmit);
        View forgot = ask.getWindow().getDecorView();
        type(forgot, R.id.editMobile, "98765");
        forgot.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("Enter valid mobile", ((EditText) forgot.findViewById(R.id.editMobile)).getError().toString());
        assertSame(ask, ShadowDialog.getLatestDialog());

        type(forgot, R.id.editMobile, MOBILE);
        click(forgot, R.id.btnSubmit, "OTP sent to your mobile number");
        enterCode(awaitDialog(R.id.c1), server.otp(MOBILE));
        // The password dialog is told apart from the code dialog by its btnSubmit view.
        View fresh = awaitDialog(R.id.btnSubmit).getWindow().getDecorView();
        type(fresh, R.id.editPassword, "newpass9");
        click(fresh, R.id.btnSubmit, "Password updated successfully");

        signIn("secret1", "Invalid mobile or password");
        signIn("newpass9", "Login successful");
        awaitHome();
    }

    /**
     * Destroys the screen while the reset request is still pending. awaitCalls then lets the late
     * answer arrive after the screen is gone, and the test passes only if handling that answer
     * does not fail.
     */
    @Test
    public void forgotPasswordAnswerAfterLeavingTheScreenIsDropped() throws Exception {
        register(true);
        // Built through a controller rather than launch, so the screen can be paused, stopped and
        // destroyed mid-request.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View in = screen.get().getSupportFragmentManager().findFragmentByTag("f0").getView();
        in.findViewById(R.id.forgotPassword).performClick();
        View forgot = awaitDialog(R.id.btnSubmit).getWindow().getDecorView();
        type(forgot, R.id.editMobile, MOBILE);
        forgot.findViewById(R.id.btnSubmit).performClick();
        screen.pause().stop().destroy();
        awaitCalls();
    }
}
