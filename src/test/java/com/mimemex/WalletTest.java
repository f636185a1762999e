/*
 * Tests the wallet screen and the two payment gateway screens against the backend server, checking
 * amounts through the API afterwards. The wallet screen shows the balance and a paged history and
 * offers withdraw, whose dialog validates each field; add balance opens a dialog that starts
 * either gateway screen. Payment results are simulated: Instamojo's by a broadcast carrying a
 * response string, and Paykun's by a sticky success event on the Paykun bus. Each gateway activity
 * is recorded in opened, so the after hook can unregister it and clear sticky events before the
 * next test.
 */
package com.mimemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimemex.network.ApiClient;
import com.paykun.sdk.eventbus.Events;
import com.paykun.sdk.eventbus.GlobalBus;
import com.paykun.sdk.helper.PaykunHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppTest {

    /**
     * A successful payment message shared by the Paykun tests. Because it is posted as a sticky
     * event, a subscriber that registers later still receives it.
     */
    private static final Events.PaymentMessage PAID = new Events.PaymentMessage(PaykunHelper.MESSAGE_SUCCESS, "txn1",
            new Events.TransactionDetail("ord1", "pay1"));
    private final List<Object> opened = new ArrayList<>();

    @After
    public void leaveBus() {
        // Unregisters only the activities that are still registered.
        for (Object o : opened) if (GlobalBus.getBus().isRegistered(o)) GlobalBus.getBus().unregister(o);
        GlobalBus.getBus().removeAllStickyEvents();
    }

    /**
     * Reads the wallet amount field, which differs from the remaining amount field that
     * QuizPlayTest reads.
     */
    private String balance() throws Exception {
        return api.getUserWalletAmount(id).execute().body().getWalletAmount();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Eleven top-ups of 50 and a quiz fee of 20 give a balance of 530. The first page holds 10
     * entries, newest first: the 20 debit, then a credit showing the balance of 550 that followed
     * it. Scrolling to the end loads the second page, bringing the total to 12.
     */
    @Test
    public void walletShowsBalanceAndPagesHistory() throws Exception {
        signIn();
        for (int i = 0; i < 11; i++) addMoney("50");
        api.startQuiz(map("user_id", id, "amount", "20", "quiz_title", "Science Challenge")).execute();
        WalletActivity a = launch(WalletActivity.class);
        RecyclerView list = a.findViewById(R.id.recyclerHistory);
        await(() -> list.getAdapter() != null && text(a.findViewById(R.id.textBalance)).equals("₹ 530"));
        assertEquals(10, list.getAdapter().getItemCount());
        // Measures and lays out the list at a fixed size so that view holders exist for the
        // position lookups.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView debit = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.value);
        View credit = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("- ₹20", text(debit));
        assertEquals(a.getColor(R.color.debited), debit.getCurrentTextColor());
        assertEquals("+ ₹50", text(credit.findViewById(R.id.value)));
        assertEquals(a.getColor(R.color.credited), ((TextView) credit.findViewById(R.id.value)).getCurrentTextColor());
        assertEquals("Current Balance : ₹550", text(credit.findViewById(R.id.current_balance)));
        list.scrollBy(0, 10000);
        await(() -> list.getAdapter().getItemCount() == 12);
        list.scrollBy(0, -10000);
        // The entry at position 0, the quiz debit, shows an empty payment id.
        assertEquals("", text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.paymentId)));
    }

    /**
     * With a zero balance, withdraw is disabled and drawn at half opacity.
     */
    @Test
    public void emptyWalletDimsWithdrawAndShowsNoHistory() throws Exception {
        signIn();
        WalletActivity a = launch(WalletActivity.class);
        await(() -> a.findViewById(R.id.noHistory).getVisibility() == View.VISIBLE);
        View withdraw = a.findViewById(R.id.layout_withdraw);
        assertFalse(withdraw.isEnabled());
        assertEquals(0.5F, withdraw.getAlpha(), 0);
        assertEquals("₹ 0", text(a.findViewById(R.id.textBalance)));
    }

    /**
     * FIELDS and GOOD line up by index, and GOOD holds a valid value for each field. Its amount of
     * 500 is the smallest one accepted.
     */
    private static final int[] FIELDS = {R.id.ifscCode, R.id.accountNumber, R.id.accountHolderName, R.id.mobile,
            R.id.withdraw_amount};
    private static final String[] GOOD = {"SBIN0001234", "12345678", "Asha", "9000000001", "500"};

    /**
     * Waits for withdraw to become enabled, which happens once the screen has loaded a nonzero
     * balance.
     */
    private WalletActivity walletWith(String amount) throws Exception {
        signIn();
        addMoney(amount);
        WalletActivity a = launch(WalletActivity.class);
        await(() -> a.findViewById(R.id.layout_withdraw).isEnabled());
        return a;
    }

    /**
     * Fills only the first values.length fields, leaving the rest empty, then presses process. The
     * dialog used is the one the withdraw click just opened.
     */
    private Dialog withdraw(WalletActivity a, String... values) {
        a.findViewById(R.id.layout_withdraw).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < values.length; i++) ((EditText) d.findViewById(FIELDS[i])).setText(values[i]);
        d.findViewById(R.id.process).performClick();
        return d;
    }

    @Test
    public void withdrawSendsRequestAndHidesWithdraw() throws Exception {
        WalletActivity a = walletWith("600");
        withdraw(a, GOOD);
        await(() -> a.findViewById(R.id.layout_withdraw).getVisibility() == View.GONE);
        assertEquals("You have requested to Withdraw wallet balance", text(a.findViewById(R.id.message)));
        assertEquals("Withdrawal request of ₹500 submitted", latestToast());
    }

    /**
     * On pass i, the first i fields are filled, so field i is the first empty one; it must show
     * "required" while the dialog stays open. An amount of 499 is rejected with the minimum toast,
     * and an eleven-digit amount is refused as invalid. The wallet then still shows no withdraw
     * request.
     */
    @Test
    public void withdrawChecksEachFieldAndMinimum() throws Exception {
        WalletActivity a = walletWith("600");
        for (int i = 0; i < 5; i++) {
            Dialog d = withdraw(a, Arrays.copyOf(GOOD, i));
            assertEquals("required", String.valueOf(((EditText) d.findViewById(FIELDS[i])).getError()));
            assertTrue(d.isShowing());
        }
        String[] low = GOOD.clone();
        low[4] = "499";
        withdraw(a, low);
        idle();
        assertEquals("minimum amount greter or equal to 500.", latestToast());
        low[4] = "99999999999";
        withdraw(a, low);
        await(() -> "Invalid amount".equals(latestToast()));
        assertFalse(api.getUserWalletAmount(id).execute().body().isRequest());
    }

    /**
     * Opens the add-balance dialog and picks a gateway option, then checks which screen it starts.
     * It launches that screen with the same intent, records it for cleanup and submits an amount.
     */
    private <T extends Activity> T gateway(int option, Class<T> type, String amount) {
        WalletActivity w = launch(WalletActivity.class);
        w.findViewById(R.id.layout_add_balance).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T g = launch(type, next);
        opened.add(g);
        pay(g, amount);
        return g;
    }

    /**
     * An empty amount also leaves the description empty, so Paykun's check sees the details as
     * missing.
     */
    private void pay(Activity g, String amount) {
        ((EditText) g.findViewById(R.id.amount)).setText(amount);
        ((EditText) g.findViewById(R.id.description)).setText(amount.isEmpty() ? "" : "Top up");
        g.findViewById(R.id.pay).performClick();
        idle();
    }

    private void awaitHome(Activity a) {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends the broadcast the Instamojo screen listens for, marked paid, with a response made of
     * colon-separated key=value pairs.
     */
    private static void paid(Activity g) {
        g.sendBroadcast(new Intent("ai.devsupport.instamojo").putExtra("paid", true).putExtra("response",
                "orderId=o1:paymentRequestId=pr1:txnId=t1:paymentId=MOJO1:status=Credit"));
    }

    /**
     * First points the client at port 1 on localhost, so crediting fails with the server error
     * toast. After the URL is restored, paying again and resending the result credits 100 and
     * leads home.
     */
    @Test
    public void instamojoPaymentCreditsWallet() throws Exception {
        signIn();
        InstamojoActivity g = gateway(R.id.instamojo, InstamojoActivity.class, "100");
        String url = System.getProperty(ApiClient.BASE_URL_PROPERTY);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:1/");
        paid(g);
        await(() -> "The server encountered an error, Please Try Again Later".equals(latestToast()));
        System.setProperty(ApiClient.BASE_URL_PROPERTY, url);
        pay(g, "100");
        paid(g);
        awaitHome(g);
        assertEquals("100", balance());
    }

    @Test
    public void paykunPaymentCreditsWallet() throws Exception {
        signIn();
        PaykunActivity g = gateway(R.id.paykun, PaykunActivity.class, "200");
        GlobalBus.getBus().postSticky(PAID);
        awaitHome(g);
        assertEquals("200", balance());
    }

    /**
     * After the sticky success is posted, recreating the screen lets the new instance receive it
     * too on registering. A final balance of 200 rather than 400 shows that the payment is
     * credited only once.
     */
    @Test
    public void paykunPaymentIsCreditedOnceWhenTheScreenTurns() throws Exception {
        signIn();
        ActivityController<PaykunActivity> screen = Robolectric.buildActivity(PaykunActivity.class).setup();
        opened.add(screen.get());
        pay(screen.get(), "200");
        GlobalBus.getBus().postSticky(PAID);
        screen.recreate();
        opened.add(screen.get());
        awaitCalls();
        assertEquals("200", balance());
    }

    /**
     * Without a paid broadcast, Instamojo's pay ends in a failure toast. Paykun refuses an empty
     * amount and then reports failure for 100, because no success event was posted. Neither screen
     * goes home, and the balance stays 0.
     */
    @Test
    public void gatewaysAnswerUnpaidWithoutPayment() throws Exception {
        signIn();
        InstamojoActivity mojo = gateway(R.id.instamojo, InstamojoActivity.class, "100");
        assertTrue(latestToast(), latestToast().startsWith("Failed: "));
        PaykunActivity kun = gateway(R.id.paykun, PaykunActivity.class, "");
        assertEquals("Please fill in all the necessary details.", latestToast());
        pay(kun, "100");
        assertEquals("Your Transaction is failed", latestToast());
        assertNull(shadowOf(mojo).peekNextStartedActivity());
        assertNull(shadowOf(kun).peekNextStartedActivity());
        assertEquals("0", balance());
    }
}
