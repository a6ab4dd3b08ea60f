/*
 * Robolectric tests of the receive-payment screen and ReceivePaymentDAO: customer search and
 * selection, the due total and badge, the checks on confirm, a full cash payment, a partial
 * digital payment with a saved template, and an overpayment. setUp gives Ali an older bill with
 * 300 due, a newer bill with 400 due and a cancelled bill, and gives Bilal a fully paid bill. The
 * tests show that payments go to the oldest bill by bill_date first, each capped at its total. The
 * helpers read bill_collection and bill_master straight from the database and pull the receipt
 * text out of the wa.me link that the screen starts.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasaria.app.activities.ReceivePaymentActivity;
import com.drasaria.app.dao.ReceivePaymentDAO;
import com.drasaria.app.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReceivePaymentActivityTest {

    /**
     * Numbers are stored in local 03… form; the receipt link turns ALI's number into 923001234567.
     */
    private static final String ALI = "03001234567";
    private static final String BILAL = "03007654321";
    /**
     * Bill numbers are kept so that received() and pendingSync can check each bill after a
     * payment.
     */
    private long olderBill, newerBill, cancelledBill;

    @Before
    public void setUp() {
        // The business name in this user row heads the receipt.
        TestData.user("03110000000", "Ali Traders");
        TestData.customer(ALI, "Ali Khan");
        TestData.customer(BILAL, "Bilal");
        // The newer bill is inserted first, so only bill_date can put the older one first.
        newerBill = TestData.bill(ALI, "2024-03-10", 400, 0, "Open");
        // 1000 total with 700 received leaves 300 due, so Ali owes 300 + 400 = 700 in all.
        olderBill = TestData.bill(ALI, "2024-01-05", 1000, 700, "Open");
        // The cancelled bill is excluded from the due total and must stay untouched by any
        // payment.
        cancelledBill = TestData.bill(ALI, "2023-12-01", 900, 0, "Cancelled");
        // Bilal's only bill is fully paid, so his due is 0 and the paid badge shows.
        TestData.bill(BILAL, "2024-01-01", 500, 500, "Open");
    }

    @Test
    public void searchAndSelectShowsCustomerDueAndBadge() {
        ReceivePaymentActivity a = Robolectric.buildActivity(ReceivePaymentActivity.class).setup().get();
        select(a, "Ali");
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSelectedCustomer).getVisibility());
        assertEquals("Ali Khan", text(a, R.id.tvSelectedCustomerName));
        assertEquals(ALI, text(a, R.id.tvSelectedCustomerPhone));
        assertEquals("700", text(a, R.id.tvTotalDueAmount)); // 300 + 400, the cancelled bill left out
        assertEquals(a.getString(R.string.badge_unpaid), text(a, R.id.tvDueBadge));

        select(a, "Bilal");
        assertEquals("0", text(a, R.id.tvTotalDueAmount));
        assertEquals(a.getString(R.string.badge_paid), text(a, R.id.tvDueBadge));
    }

    @Test
    public void confirmRejectsMissingCustomerNoDueAndBadCustomAmounts() {
        ReceivePaymentActivity a = Robolectric.buildActivity(ReceivePaymentActivity.class).setup().get();
        // The customer check comes before the due check, so the first click without a selection
        // gives the select-customer error.
        confirmShows(a, R.string.error_select_customer_first);
        select(a, "Bilal");
        confirmShows(a, R.string.error_no_outstanding);

        select(a, "Ali");
        // Tapping this layout switches to custom amount mode, and an empty field is then rejected.
        a.findViewById(R.id.layoutCustomAmount).performClick();
        confirmShows(a, R.string.error_custom_amount_empty);
        customAmount(a, "0");
        confirmShows(a, R.string.error_custom_amount_zero);
        customAmount(a, "701");
        // 701 exceeds the 700 due, and the message formats the due as "Rs. 700".
        a.findViewById(R.id.btnConfirmPayment).performClick();
        assertEquals(a.getString(R.string.error_custom_amount_exceeds, "Rs. 700"),
                ShadowToast.getTextOfLatestToast());

        // None of the refused attempts wrote a collection row.
        assertEquals(0, TestData.count("bill_collection", null));
        // No sync entries were queued outside heat_map; heat_map rows are left out of this count.
        assertEquals(0, TestData.count("sync_control", "reference_table <> 'heat_map'"));
    }

    @Test
    public void fullAmountInCashClearsOpenBillsAndSendsDefaultReceipt() {
        ReceivePaymentActivity a = Robolectric.buildActivity(ReceivePaymentActivity.class).setup().get();
        select(a, "Ali");
        // Without a custom amount the whole due is taken, and the mode is Cash by default.
        a.findViewById(R.id.btnConfirmPayment).performClick();

        assertEquals(a.getString(R.string.success_payment_received), ShadowToast.getTextOfLatestToast());
        assertCollection(700, "Cash");
        // 300 of the 700 closes the older bill at its 1000 total, and the other 400 closes the
        // newer bill.
        assertEquals(1000, received(olderBill), 0);
        assertEquals(400, received(newerBill), 0);
        assertEquals(0, received(cancelledBill), 0);
        assertTrue(TestData.pendingSync("bill_master", olderBill));
        assertTrue(TestData.pendingSync("bill_master", newerBill));
        // The cancelled bill got nothing, so it is not queued for sync either.
        assertFalse(TestData.pendingSync("bill_master", cancelledBill));

        String message = receipt(a);
        assertTrue(message.contains("🏢 *Ali Traders*"));
        assertTrue(message.contains("Assalam-o-Alaikum Ali Khan bhai!"));
        // The first collection gives receipt #1, dated today, and with nothing left the fully
        // cleared line replaces a balance line.
        assertTrue(message.contains("🧾 *Receipt #1*\n📅 " + today() + "\n💰 *Received: Rs. 700*\nMode: Cash\n"
                + "*Account Fully Cleared ✓*"));
        assertTrue(message.endsWith(a.getString(R.string.url_drasaria_website_display)));
        assertTrue(message.contains(a.getString(R.string.powered_by)));

        // The screen is back to its first state.
        assertEquals(View.GONE, a.findViewById(R.id.layoutSelectedCustomer).getVisibility());
        assertEquals("0", text(a, R.id.tvTotalDueAmount));
        // The cash marker is visible again, so the payment mode is back to Cash.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvCashCheck).getVisibility());
    }

    @Test
    public void customAmountDigitalPaysOldestBillFirstAndUsesSavedTemplate() {
        // A saved template in the user row replaces the default receipt; each placeholder is
        // filled and the | separators are kept as written.
        TestData.userColumn("receive_payment_details",
                "{business_name}|{customer_name}|#{receipt_no}|{currency} {amount_received}|{payment_mode}|{remaining_balance_line}");
        ReceivePaymentActivity a = Robolectric.buildActivity(ReceivePaymentActivity.class).setup().get();
        select(a, "Ali");
        a.findViewById(R.id.layoutDigital).performClick();
        customAmount(a, "500");
        a.findViewById(R.id.btnConfirmPayment).performClick();

        assertCollection(500, "Digital");
        assertEquals(1000, received(olderBill), 0); // capped at its total: 300 applied
        // 500 − 300 = 200 goes to the newer bill, which leaves 200 of the 700 due.
        assertEquals(200, received(newerBill), 0);
        assertTrue(TestData.pendingSync("bill_master", newerBill));
        // remaining_balance_line becomes the 200 balance line plus a reminder line, because money
        // is still owed.
        assertTrue(receipt(a).startsWith("Ali Traders|Ali Khan|#1|Rs. 500|Digital|Remaining Balance: *Rs. 200*\n"
                + "Jab waqt mile clear kar dena, thanks! 🙏\n\n" + a.getString(R.string.powered_by)));
        // After the digital payment, the mode is reset to Cash.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvCashCheck).getVisibility());
    }

    @Test
    public void paymentAboveTheDueIsKeptButAppliedToNoBillBeyondItsTotal() {
        ReceivePaymentDAO dao = new ReceivePaymentDAO(
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        // The DAO is called directly with 1000, which is 300 more than the 700 due.
        assertTrue(dao.savePayment(ALI, "2024-04-01", 1000, "Cash"));
        // The collection row keeps the full 1000, not just the 700 that was applied.
        assertCollection(1000, "Cash");
        assertEquals(1000, received(olderBill), 0);
        assertEquals(400, received(newerBill), 0);
        // The due falls to 0 and not below, because the extra 300 is applied to no bill.
        assertEquals(0, dao.getTotalDueAmount(ALI), 0);
    }

    // ── helpers ──────────────────────────────────────────────

    private static void select(ReceivePaymentActivity a, String query) {
        ((EditText) a.findViewById(R.id.etSearchCustomer)).setText(query);
        // Typing the query fills and shows the results list; the helper picks position 0, so each
        // query must list its customer first.
        ListView list = a.findViewById(R.id.lvCustomerResults);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, 0, 0);
    }

    private static void customAmount(ReceivePaymentActivity a, String amount) {
        ((EditText) a.findViewById(R.id.etCustomAmount)).setText(amount);
    }

    private static void confirmShows(ReceivePaymentActivity a, int message) {
        a.findViewById(R.id.btnConfirmPayment).performClick();
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String text(ReceivePaymentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The one bill_collection row has this amount and mode, and is marked for sync. */
    private static void assertCollection(double amount, String mode) {
        // Expects exactly one bill_collection row in the table.
        try (Cursor c = TestData.db().rawQuery(
                "SELECT id, f_whatsapp_no, received_amount, payment_mode FROM bill_collection", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(ALI, c.getString(1));
            assertEquals(amount, c.getDouble(2), 0);
            assertEquals(mode, c.getString(3));
            assertTrue(TestData.pendingSync("bill_collection", c.getLong(0)));
        }
    }

    private static double received(long billNo) {
        try (Cursor c = TestData.db().rawQuery(
                "SELECT net_received_amount FROM bill_master WHERE bill_no = ?",
                new String[]{String.valueOf(billNo)})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /** The text of the wa.me link started for ALI (through the chooser: no WhatsApp here). */
    private static String receipt(ReceivePaymentActivity a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Uri uri = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // ALI's 03001234567 goes into the path as 923001234567.
        assertEquals("/923001234567", uri.getPath());
        assertEquals("wa.me", uri.getHost());
        return uri.getQueryParameter("text");
    }

    private static String today() {
        // Same yyyy-MM-dd pattern and default locale as the receipt date, so the two match on the
        // day the test runs.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}
