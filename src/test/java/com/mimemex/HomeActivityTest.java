/*
 * Drives HomeActivity against the backend. One test checks the user details, the wallet balance,
 * the quiz carousel and list, and where each click leads. Others cover the live button with and
 * without a video, and the sign-out dialog. Screens started by clicks are never launched; the
 * tests read the intents HomeActivity recorded, one at a time in the order they were started.
 */
package com.mimemex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mimemex.model.QuizListResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until HomeActivity has started another activity, then returns that intent. Each call
     * takes the next intent off Robolectric's queue, so successive calls see successive starts.
     * The one-element array lets the lambda keep what it found.
     */
    private Intent nextStarted(HomeActivity home) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void homeShowsUserBalanceQuizzesAndDrawer() throws Exception {
        signIn();
        addMoney("50");
        HashMap<String, RequestBody> fields = new HashMap<>();
        fields.put("user_id", RequestBody.create(MediaType.parse("text/plain"), id));
        // Uploads a drawable PNG as the profile picture and stores the returned URL where sign-in
        // keeps it, so HomeActivity loads it. The relative path needs the tests to run from the
        // module folder.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_warning_black_24dp.png"));
        MultipartBody.Part part = MultipartBody.Part.createFormData("login_image", "p.png",
                RequestBody.create(MediaType.parse("image/png"), png));
        Preferences.setStringPreference(context, "PROFILE", api.updateProfile(fields, part).execute().body().getLogin_image());

        HomeActivity home = launch(HomeActivity.class);
        View root = home.findViewById(R.id.drawer_layout);
        RecyclerView list = home.findViewById(R.id.recyclerQuizList);
        ViewPager2 carousel = home.findViewById(R.id.viewPagerCategory);
        // The screen fills in over several backend answers; waiting for both the adapter and the
        // balance text means they have arrived.
        await(() -> list.getAdapter() != null && "₹ 50".equals(text(root, R.id.textBalance)));
        assertEquals("Asha Rao", text(root, R.id.text_username));
        assertEquals("asha@mail.in", text(root, R.id.text_email));
        assertEquals(MOBILE, text(root, R.id.text_mobile));
        assertEquals(1, carousel.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemCount());
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so the page's view
        // holder is looked up there.
        View hot = ((RecyclerView) carousel.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Science Challenge", text(hot, R.id.title));
        assertEquals("Entry fee ₹ 20", text(hot, R.id.totalAmount));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cricket Corner", text(row, R.id.title));
        assertEquals("Entry fee ₹ 10", text(row, R.id.fees));
        assertEquals("Entry fee ₹ 0", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.fees));

        // Play on a list row must open QuizInfoActivity with the quiz as a Serializable "data"
        // extra and the balance as the string "50".
        row.findViewById(R.id.play).performClick();
        Intent info = nextStarted(home);
        assertEquals(QuizInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("3", ((QuizListResponse.QuizList) info.getSerializableExtra("data")).getTq_id());
        assertEquals("50", info.getStringExtra("balance"));
        hot.performClick();
        assertEquals("2", ((QuizListResponse.QuizList) nextStarted(home).getSerializableExtra("data")).getTq_id());
        // Drawer entries are checked in order, and each click must start its screen, home
        // included.
        int[] items = {R.id.layout_home, R.id.layout_profile, R.id.layout_wallet};
        Class<?>[] screens = {HomeActivity.class, ProfileActivity.class, WalletActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
        }

        ImageView picture = home.findViewById(R.id.profile_image);
        // Each check advances the looper by 200 ms so Picasso's batched answer gets delivered. The
        // wait ends once the image view shows a bitmap 48 pixels wide.
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso batches answers for 200 ms
            return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 48;
        });
    }

    @Test
    public void liveOpensFirstVideo() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class);
        home.findViewById(R.id.live).performClick();
        // The intent must carry the backend's video id under "id". Launching it then shows the URL
        // the player built from that id.
        Intent video = nextStarted(home);
        assertEquals(YoutubeVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", video.getStringExtra("id"));
        YoutubeVideoActivity player = launch(YoutubeVideoActivity.class, video);
        String url = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1", url);
    }

    @Test
    public void liveWithNoVideoSaysNoneAvailable() throws Exception {
        File data = File.createTempFile("quizzes", ".json");
        data.deleteOnExit();
        // A data file in which every list is empty, so the backend has no live video to return.
        Files.write(data.toPath(), "{\"quizzes\": [], \"refer_quizzes\": [], \"live_video_ids\": []}".getBytes());
        // The backend reads "backend.data" when it is constructed, so the running server is
        // stopped and a new one is built while the property is set. finally clears the property so
        // later servers use their default data, and @After stops this new server.
        server.stop();
        System.setProperty("backend.data", data.getPath());
        try {
            server = new BackendServer(0);
        } finally {
            System.clearProperty("backend.data");
        }
        // The new server has a new port; updating the property makes ApiClient build a Retrofit
        // for it.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + server.port() + "/");
        signIn();
        HomeActivity home = launch(HomeActivity.class);
        home.findViewById(R.id.live).performClick();
        await(() -> "No live quiz available".equals(latestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void signOutAsksAndOnlyYesClearsTheUser() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class);
        // The same file Preferences writes to; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("mimemex", 0);
        home.findViewById(R.id.layout_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to sign out from your account?", shadowOf(ask).getMessage().toString());
        // Choosing No keeps everything: the dialog closes, the login flag and name stay, and
        // nothing is started.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertTrue(prefs.getBoolean("KEY_IS_LOGIN", false));
        assertEquals("Asha Rao", prefs.getString("NAME", ""));
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.layout_logout).performClick();
        // Choosing Yes empties the preferences and opens MainActivity in a new task that clears
        // the old one. Comparing the flags with assertEquals also means no other flag is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getAll().isEmpty());
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }
}
