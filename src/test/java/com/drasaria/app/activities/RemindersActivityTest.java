/*
 * Tests the reminders screen under Robolectric: the outstanding summary, the pending list paged
 * twenty at a time up to a hundred, customer search, the per-customer bill dialog, and sending a
 * reminder through a wa.me link. pending() seeds customers with one open bill each, start() builds
 * the activity, and list(), row() and text() read back what it shows. send() taps the first row's
 * last child, pulls the wrapped view intent out of the chooser and checks its host and path before
 * returning the message, while reminder_detail counts confirm each send was logged.
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

    /**
     * Computed once when the class loads, in the same yyyy-MM-dd form the bills use, so seeded
     * bills always read as ten days old.
     */
    private static final String TEN_DAYS_AGO = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000));
    private RemindersActivity a;

    @Test
    public void summaryAndPagesOfTwentyLargestFirst() {
        pending(25);
        // Customer 1's extra bills add nothing: one is fully paid and one has status Cancel.
        TestData.bill(number(1), "2025-01-02", 500, 500, "Open");      // paid
        TestData.bill(number(1), "2025-01-03", 700, 0, "Cancel");   // not pending
        TestData.bill(number(25), TEN_DAYS_AGO, 5, 0, "Open");
        // The payment of 1 only sets the last payment date; the outstanding totals below do not
        // subtract it.
        TestData.payment(number(25), "2025-02-01", 1, "Cash");
        start();
        // 1001 to 1025 sums to 25 × 1013 = 25,325, and customer 25's extra bill of 5 makes 25,330.
        assertEquals("Rs. 25,330", text(R.id.tvTotalOutstandingAmount)); // 1001..1025 plus 5
        assertEquals("25", text(R.id.tvCustomerCount));
        // 25 open bills from pending() plus customer 25's second bill.
        assertEquals("🧾 26", text(R.id.tvBillCount));
        assertEquals(20, list().getChildCount());
        // The largest balance comes first: customer 25 owes 1025 + 5 = 1,030 over two bills, and
        // no reminder has been logged yet.
        assertEquals("C2 | Customer 25  ••0025 | Rs. 1,030  ·  🧾 2 | 10 days overdue"
                + " | Last reminder: Never  ·  Last payment: 2025-02-01 | Send reminder", row(0));
        // Twenty rows in descending order run from customer 25 down to customer 6.
        assertTrue(row(19).contains("Customer 6 "));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnShowMore).getVisibility());

        a.findViewById(R.id.btnShowMore).performClick();
        // The second page adds the last five, ending with the smallest, customer 1, and nothing
        // remains to show.
        assertEquals(25, list().getChildCount());
        assertTrue(row(24).contains("Customer 1 "));
        assertEquals(View.GONE, a.findViewById(R.id.btnShowMore).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvMaxReached).getVisibility());
    }

    @Test
    public void showMoreStopsAtTheHundredRecordCap() {
        pending(105);
        start();
        // Each tap adds twenty rows, reaching 100 after the fifth page; the five extra customers
        // are never listed.
        for (int page = 2; page <= 5; page++) {
            a.findViewById(R.id.btnShowMore).performClick();
            assertEquals(page * 20, list().getChildCount());
        }
        assertEquals(View.GONE, a.findViewById(R.id.btnShowMore).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMaxReached).getVisibility());
        // The count still covers all 105 customers even though the list stops at 100.
        assertEquals("105", text(R.id.tvCustomerCount));
    }

    @Test
    public void searchNarrowsToThePickedCustomerAndClearingListsAllAgain() {
        pending(3);
        start();
        EditText search = a.findViewById(R.id.etSearchCustomer);
        search.setText("Customer 2");
        ListView results = a.findViewById(R.id.lvSearchResults);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        // Choosing the single match hides the results and narrows the list to that customer.
        results.performItemClick(null, 0, 0);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(1, list().getChildCount());
        assertTrue(row(0).contains("Customer 2 "));

        // Clearing the search restores every pending customer.
        search.setText("");
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void tappingACustomerListsItsPendingBillsNewestFirst() {
        TestData.customer(number(1), "Ali");
        long older = TestData.bill(number(1), "2025-01-01", 1000, 400, "Open");
        long newer = TestData.bill(number(1), "2025-02-01", 500, 0, "Open");
        // Fully paid, so it is left out of the dialog.
        TestData.bill(number(1), "2025-03-01", 300, 300, "Open");
        start();
        list().getChildAt(0).performClick();
        ListView bills = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertEquals(2, bills.getAdapter().getCount());
        assertEquals("#" + newer + "  ·  2025-02-01  ·  Rs. 500", bills.getAdapter().getItem(0));
        // The older bill shows its unpaid balance, 1000 − 400 = 600, not its total.
        assertEquals("#" + older + "  ·  2025-01-01  ·  Rs. 600", bills.getAdapter().getItem(1));
    }

    @Test
    public void sendReminderOpensWhatsAppAndLogsTheSend() {
        TestData.user("923330000000", "Ali Traders");
        TestData.userColumn("receive_payment_details_2", "JazzCash 03330000000");
        pending(1);
        start();
        String message = send();
        assertTrue(message.contains("Ali Traders"));
        assertTrue(message.contains("Customer 1"));
        // The amount is customer 1's only bill, 1000 + 1.
        assertTrue(message.contains("Rs. 1,001"));
        assertTrue(message.contains("💳 JazzCash 03330000000"));
        assertTrue(message.endsWith(a.getString(R.string.url_drasaria_website_display)));
        assertEquals(1, TestData.count("reminder_detail", "f_whatsapp_no = ?", number(1)));
        assertTrue(TestData.pendingSync("reminder_detail", 1));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(row(0).contains("Last reminder: " + today));
        assertEquals(a.getString(R.string.success_reminder_sent), ShadowToast.getTextOfLatestToast());

        // Once a template is stored, its placeholders are filled in and the message starts with
        // it.
        TestData.userColumn("reminder_message", "Hi {customer_name}, {currency} {outstanding} due.");
        assertTrue(send().startsWith("Hi Customer 1, Rs. 1,001 due."));
        // Each send writes its own reminder_detail row.
        assertEquals(2, TestData.count("reminder_detail", null));
    }

    // ── helpers ───────────────────────────────────────────────────

    private static String number(int i) {
        // Pads i to seven digits after the 92300 prefix, so 1 gives 923000000001 and 25 gives
        // 923000000025.
        return String.format(Locale.US, "92300%07d", i);
    }

    /** Customers 1..n, each with one open bill of 1000 + i from ten days ago. */
    private static void pending(int n) {
        TestData.db().beginTransaction(); // one commit for all rows keeps the 105-customer case quick
        for (int i = 1; i <= n; i++) {
            TestData.customer(number(i), "Customer " + i);
            TestData.bill(number(i), TEN_DAYS_AGO, 1000 + i, 0, "Open");
        }
        TestData.db().setTransactionSuccessful();
        TestData.db().endTransaction();
    }

    /** Taps the first row's Send button; returns the wa.me text after checking its number. */
    private String send() {
        ViewGroup row = (ViewGroup) list().getChildAt(0);
        // The send button is the row's last child.
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The screen starts a chooser, and the wa.me view intent sits inside it as EXTRA_INTENT.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("wa.me", uri.getHost());
        assertEquals("/" + number(1), uri.getPath());
        return uri.getQueryParameter("text");
    }

    private void start() {
        a = Robolectric.buildActivity(RemindersActivity.class).setup().get();
    }

    private ViewGroup list() {
        return a.findViewById(R.id.layoutPendingList);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A row's texts, " | " between them. */
    private String row(int index) {
        List<String> parts = new ArrayList<>();
        collect(list().getChildAt(index), parts);
        return String.join(" | ", parts);
    }

    private static void collect(View v, List<String> parts) {
        // Texts are gathered depth-first, which gives the field order the full-row assertion
        // compares.
        if (v instanceof TextView) parts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), parts);
        }
    }
}
