/*
 * Drives the quiz screens end to end under Robolectric against the BackendServer held in server,
 * reading wallet and quiz state back through the API client. The helpers build each step: info
 * opens the quiz details screen with a quiz taken from the server's list plus the current balance,
 * play opens the questions screen and waits for its pager, answer picks an option and presses next
 * on one page, and awaitResult waits for the score dialog. The tests rely on the server's sample
 * quizzes, where index 0 is free and index 1 charges a fee. Timers run by idling the main looper
 * rather than by real waiting.
 */
package com.mimemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mimemex.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class QuizPlayTest extends AppTest {

    /**
     * Tops up only for a positive amount, so signIn(0) adds nothing to the wallet.
     */
    private void signIn(int money) throws Exception {
        signIn();
        if (money > 0) addMoney("" + money);
    }

    /**
     * Returns the remaining wallet amount as the server reports it, as a string such as "30".
     */
    private String balance() throws Exception {
        return api.getUserWalletAmount(id).execute().body().getRemain_wallet_amount();
    }

    /**
     * Passes the quiz at the given list position and the balance as extras. The balance is fetched
     * at call time, so it must come after any top-up for the fee check to see it.
     */
    private QuizInfoActivity info(int index) throws Exception {
        return launch(QuizInfoActivity.class, new Intent(context, QuizInfoActivity.class)
                .putExtra("data", api.getQuizList(id).execute().body().getQuizLists().get(index))
                .putExtra("balance", balance()));
    }

    private static String str(TextView v) {
        return v.getText().toString();
    }

    /**
     * The pager's first child is its inner RecyclerView. The holder is found by adapter position,
     * so the page must already be laid out; otherwise the lookup returns null and this throws.
     */
    private static View page(Activity a, int i) {
        ViewPager2 pager = a.findViewById(R.id.questionViewPager);
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Selects the option first, then presses next on the same page. It then idles so that the page
     * change and any posted work run before the caller reads the following page.
     */
    private void answer(Activity q, int i, int option) {
        page(q, i).findViewById(option).performClick();
        page(q, i).findViewById(R.id.next).performClick();
        idle();
    }

    /**
     * Consumes the next started activity, so a second call sees the one after it.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Questions load asynchronously, so this waits for the adapter before idling. The idle lays
     * out pages so that page() can find their holders.
     */
    private QuestionActivity play(Intent start) {
        QuestionActivity q = launch(QuestionActivity.class, start);
        await(() -> ((ViewPager2) q.findViewById(R.id.questionViewPager)).getAdapter() != null);
        idle();
        return q;
    }

    /**
     * Advances the main looper clock, so timer callbacks posted up to that many seconds ahead run
     * at once.
     */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * An earlier dialog can still be the latest one, so this waits until the latest dialog
     * contains the score view.
     */
    private Dialog awaitResult() {
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.score) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens rewards the way a user would, by clicking the profile card and replaying the intent
     * that click started. It waits for either a list adapter or the visible empty-state view,
     * since a test may expect either.
     */
    private RewardActivity rewards() {
        ProfileActivity p = launch(ProfileActivity.class);
        p.findViewById(R.id.card_reward).performClick();
        RewardActivity r = launch(RewardActivity.class, shadowOf(p).getNextStartedActivity());
        await(() -> r.quizListAdapter != null || r.no_data.getVisibility() == View.VISIBLE);
        return r;
    }

    /**
     * With 50 in the wallet and a fee of 20, the first click only asks. Confirming deducts the
     * fee, leaving 30, and the started intent carries the title, displayed question count 4, quiz
     * id 2, time 10 and reward 10.
     */
    @Test
    public void paidQuizAsksTakesFeeThenOpensQuestions() throws Exception {
        signIn(50);
        QuizInfoActivity a = info(1);
        assertEquals("Entry fee \u20B9 20", str(a.findViewById(R.id.totalAmount)));
        assertEquals("Reward amount \u20B9 40", str(a.findViewById(R.id.totalRewardAmount)));
        assertEquals("Total Questions 4", str(a.findViewById(R.id.totalQuestion)));
        a.findViewById(R.id.startQuiz).performClick();
        // No screen starts before the confirm dialog is answered.
        assertNull(shadowOf(a).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals("30", balance());
        assertEquals(".QuestionActivity Science Challenge 4 2 10 10", String.join(" ",
                start.getComponent().getShortClassName(), start.getStringExtra("title"),
                start.getStringExtra("displayQuestion"), start.getStringExtra("quizId"),
                start.getStringExtra("time"), start.getStringExtra("reward")));
    }

    /**
     * With 10 in the wallet, the free quiz (id 1) starts without asking. The quiz with a 20 fee
     * instead shows a toast, starts nothing and leaves the balance at 10.
     */
    @Test
    public void freeQuizStartsAtOnceAndShortBalanceSendsNothing() throws Exception {
        signIn(10);
        QuizInfoActivity free = info(0);
        free.findViewById(R.id.startQuiz).performClick();
        assertEquals("1", shadowOf(free).getNextStartedActivity().getStringExtra("quizId"));
        QuizInfoActivity paid = info(1);
        paid.findViewById(R.id.startQuiz).performClick();
        assertEquals("You don't have sufficient Balance to play this Quiz", latestToast());
        assertNull(shadowOf(paid).getNextStartedActivity());
        assertEquals("10", balance());
    }

    /** Signs in with an empty wallet and starts the free quiz; the intent that opens its questions. */
    private Intent startFreeQuiz() throws Exception {
        signIn(0);
        QuizInfoActivity a = info(0);
        a.findViewById(R.id.startQuiz).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the quiz, answers YES to quitting it and checks that it closes. */
    private QuestionActivity quit(Intent start) {
        QuestionActivity quit = play(start);
        quit.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(quit.isFinishing());
        return quit;
    }

    /**
     * The free quiz has three questions. Answering two and submitting the third unanswered gives
     * total 3, attempted 2, right 1, wrong 1 and unanswered 1. The reward of 2 is credited to the
     * empty wallet, and OK leads home.
     */
    @Test
    public void playAndSubmitQuiz() throws Exception {
        QuestionActivity q = play(startFreeQuiz());
        assertEquals("1/3", str(page(q, 0).findViewById(R.id.number)));
        assertEquals("New Delhi", str(page(q, 0).findViewById(R.id.ans2)));
        answer(q, 0, R.id.ans2);
        answer(q, 1, R.id.ans3);
        assertEquals("Submit", str(page(q, 2).findViewById(R.id.next)));
        page(q, 2).findViewById(R.id.next).performClick();
        Dialog d = awaitResult();
        assertEquals("2 Reward", str(d.findViewById(R.id.score)));
        assertEquals("3 2 1 1 1", String.join(" ", str(d.findViewById(R.id.TotalQuestion)),
                str(d.findViewById(R.id.attemptQuestion)), str(d.findViewById(R.id.rightQuestion)),
                str(d.findViewById(R.id.wrongQuestion)), str(d.findViewById(R.id.unAnsweredQuestion))));
        assertEquals("2", balance());
        d.findViewById(R.id.ok).performClick();
        assertEquals(".HomeActivity", next(q));
    }

    /**
     * Quitting first shows that the timer stops: 40 seconds later the quiz is still marked not
     * played. The same intent is then replayed, and each 12 second tick passes a 10 second
     * question, so the pager moves to 1, then 2. The third expiry submits with all three questions
     * unanswered; Math.min caps the expected page at the last index, 2.
     */
    @Test
    public void backAsksAndQuitStopsTimerWhichElseMovesOnAndSubmits() throws Exception {
        Intent start = startFreeQuiz();
        assertEquals(".HomeActivity", next(quit(start)));
        tick(40);
        assertEquals("0", api.getQuizList(id).execute().body().getQuizLists().get(0).getTq_is_play());

        QuestionActivity q = play(start);
        ViewPager2 pager = q.findViewById(R.id.questionViewPager);
        for (int i = 1; i <= 3; i++) {
            tick(12);
            assertEquals(Math.min(i, 2), pager.getCurrentItem());
        }
        assertEquals("3", str(awaitResult().findViewById(R.id.unAnsweredQuestion)));
    }

    /**
     * Without the time extra, no timer runs. Quitting still works, and all three answers count as
     * attempted.
     */
    @Test
    public void quizWithoutTimePlaysWithoutTimer() throws Exception {
        Intent start = startFreeQuiz();
        start.removeExtra("time");
        quit(start);
        QuestionActivity q = play(start);
        for (int i = 0; i < 3; i++) answer(q, i, R.id.ans1);
        assertEquals("3", str(awaitResult().findViewById(R.id.attemptQuestion)));
    }

    /**
     * The first row of the rewards list is the referral quiz, and its play intent carries isRefer.
     * After the quiz is played, reopening rewards shows that row as Played.
     */
    @Test
    public void referralQuizPlaysAndShowsPlayed() throws Exception {
        signIn(0);
        RewardActivity r = rewards();
        View row = ((RecyclerView) r.findViewById(R.id.recyclerReward)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Referral Bonus Quiz", str(row.findViewById(R.id.title)));
        row.findViewById(R.id.play).performClick();
        Intent start = shadowOf(r).getNextStartedActivity();
        assertTrue(start.hasExtra("isRefer"));
        QuestionActivity q = play(start);
        for (int i = 0; i < 3; i++) answer(q, i, R.id.ans1);
        awaitResult();
        row = ((RecyclerView) rewards().findViewById(R.id.recyclerReward)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Played", str(row.findViewById(R.id.fees)));
    }

    /**
     * Restarts the server with a data file holding an empty JSON object, so there is no referral
     * quiz and rewards shows its empty state.
     */
    @Test
    public void noReferralQuizShowsEmptyState() throws Exception {
        server.stop();
        Path data = Files.write(Files.createTempFile("quizzes", ".json"), "{}".getBytes());
        System.setProperty("backend.data", data.toString());
        server = new BackendServer(0);
        // The property is cleared and the file deleted right after the constructor returns, so
        // later servers use their default data.
        System.clearProperty("backend.data");
        Files.delete(data);
        // Points the client at whatever port the new server reports.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + server.port() + "/");
        signIn(0);
        assertEquals(View.VISIBLE, rewards().findViewById(R.id.layout_no_data).getVisibility());
    }
}
