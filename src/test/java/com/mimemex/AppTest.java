/*
 * Base class for the Robolectric tests. Each test gets its own BackendServer, and ApiClient is
 * pointed at that server's port before any screen runs. Helpers sign a user up, top up the wallet,
 * launch screens and wait. Retrofit calls finish on other threads and post their callbacks to the
 * main looper, so waiting means idling that looper and rechecking a condition until it holds or
 * ten seconds pass.
 */
package com.mimemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import com.google.firebase.FirebaseApp;
import com.mimemex.model.SignInResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Preferences;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/** Starts the app as Android would (its providers) against the backend stand-in on loopback. */
public abstract class AppTest {

    protected static final String MOBILE = "9876543210";

    protected BackendServer server;
    protected Context context;
    protected ApiService api;
    /**
     * signIn sets this to the backend's login id; addMoney and the profile tests rely on it.
     */
    protected String id;

    @Before
    public void startApp() throws Exception {
        // The server is built with port 0 and its real port is read back below. The property is
        // set before any getClient call so that ApiClient builds for this server.
        server = new BackendServer(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + server.port() + "/");
        context = RuntimeEnvironment.getApplication();
        // Registers Picasso's content provider as an app start would, so screens that load images
        // through Picasso can use it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseApp.initializeApp(context);
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds by now, including one a test swapped in.
        server.stop();
    }

    /** A verified user made through the app's ApiService, with Preferences as sign-in leaves them. */
    protected void signIn() throws IOException {
        // The order matters: the OTP check needs the code the server recorded for this number at
        // sign-up, and its reply supplies the user fields.
        api = ApiClient.getClient().create(ApiService.class);
        api.signUp(map("mobile", MOBILE, "name", "Asha Rao", "email", "asha@mail.in", "password", "pw1", "ref_code", "")).execute();
        SignInResponse r = api.verifyOTP(map("mobile", MOBILE, "otp", server.otp(MOBILE))).execute().body();
        id = r.getLogin_id();
        String[] p = {"NAME", r.getLogin_name(), "EMAIL", r.getLogin_email(), "MOBILE", r.getLogin_mobile(),
                "ID", id, "PROFILE", r.getLogin_image(),
                "REFERRAL", r.getLogin_code(), "LOGIN_REFERRAL", r.getLogin_ref_code()};
        // p holds key/value pairs, so the loop steps by 2: "NAME" gets the name, "EMAIL" the
        // e-mail, and so on.
        for (int i = 0; i < p.length; i += 2) Preferences.setStringPreference(context, p[i], p[i + 1]);
        Preferences.setBooleanPreference(context, "KEY_IS_LOGIN", true);
    }

    /**
     * Needs signIn first, because it uses the api and id that signIn sets. execute() makes the
     * call synchronous.
     */
    protected void addMoney(String amount) throws IOException {
        api.addWalletAmount(map("user_id", id, "amount", amount, "status", "completed", "orderId", "o",
                "txnId", "t", "paymentId", "p", "token", "", "payment_by", "test")).execute();
    }

    /**
     * Turns alternating keys and values into a map. An odd count throws on the missing value, and
     * a repeated key keeps its last value.
     */
    protected static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no call to the backend is running, then runs the answers that reached the main looper. */
    protected void awaitCalls() {
        // Retrofit's default call factory is an OkHttpClient, whose dispatcher counts the calls
        // still in flight. Once none are running, idle delivers the callbacks they posted.
        await(() -> ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        idle();
    }

    /** Idles the main looper until the condition holds (the backend answers on other threads). */
    protected void await(BooleanSupplier condition) {
        // Allows 10 s in total, rechecking about every 20 ms. Idling comes first so that posted
        // callbacks can change state before each check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the latest toast, plain or the app's own custom one. */
    protected static String latestToast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        // With no view, the shadow's recorded text is used; otherwise the text is pulled out of
        // the view.
        return view == null ? ShadowToast.getTextOfLatestToast() : findText(view);
    }

    /**
     * Searches depth-first and returns the first TextView's text. In the app's Toast the ImageView
     * comes first and is skipped, so the message is what gets found.
     */
    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
