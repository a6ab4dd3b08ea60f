/*
 * Checks the dashboard screen and the DAOs behind it against rows that TestData seeds into
 * Robolectric's database. Tests insert customers, bills and payments dated relative to today, then
 * build the activity so its amount tiles, credit list and recent history are read from those rows.
 * text() flattens a view tree so assertions can search the rendered strings. The last test steps
 * user_master columns one at a time through UserMasterDAO's blocked rule.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasaria.app.activities.AddExpenseActivity;
import com.drasaria.app.activities.BusinessHealthActivity;
import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.activities.MakeBillActivity;
import com.drasaria.app.activities.ReceivePaymentActivity;
import com.drasaria.app.activities.RemindersActivity;
import com.drasaria.app.dao.DashboardDAO;
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Formats today minus the given days as yyyy-MM-dd with Locale.US, so the digits stay ASCII
     * whatever the device locale. A negative argument gives a future date: daysAgo(-1) is
     * tomorrow.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Depth-first walk that appends each TextView's text on its own line, in child order. Views
     * that are neither text nor groups add nothing.
     */
    private static String text(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView) sb.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) sb.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void emptyDatabaseShowsZeroTilesAndNoHistory() {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // With no rows, both tiles show zero with the "Rs. " prefix and the empty-history message
        // is visible. The home icon is hidden because this screen is the dashboard itself.
        assertEquals("Rs. 0", ((TextView) a.findViewById(R.id.tvPendingAmount)).getText().toString());
        assertEquals("Rs. 0", ((TextView) a.findViewById(R.id.tvCashAmount)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoHistory).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvHomeIcon).getVisibility());
    }

    @Test
    public void tilesCreditCustomersAndHistoryFromBills() {
        TestData.customer("923001234567", "Ali Khan");
        TestData.customer("923331112222", "Sara");
        // Pending counts only the first customer: 2500 − 500 = 2000, shown with a grouping comma.
        // The second customer's open bill is fully paid, and the cancelled 9000 bill is excluded.
        // Cash counts only this month's payments, so the 500 paid today counts and the 700 dated
        // 2000-01-01 does not.
        TestData.bill("923001234567", daysAgo(0), 2500, 500, "Open");     // 2000 pending
        TestData.bill("923331112222", daysAgo(0), 1000, 1000, "Open");    // paid
        TestData.bill("923331112222", daysAgo(0), 9000, 0, "Cancel");     // cancelled: never counts
        TestData.payment("923001234567", daysAgo(0), 500, "Cash");
        TestData.payment("923331112222", "2000-01-01", 700, "Cash");      // not this month

        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        assertEquals("Rs. 2,000", ((TextView) a.findViewById(R.id.tvPendingAmount)).getText().toString());
        assertEquals("Rs. 500", ((TextView) a.findViewById(R.id.tvCashAmount)).getText().toString());
        LinearLayout credit = a.findViewById(R.id.layoutPendingList);
        // Only the customer with an unpaid balance is listed, shown by name and by the last four
        // digits of the number.
        assertEquals(1, credit.getChildCount());
        assertTrue(text(credit).contains("Ali Khan"));
        assertTrue(text(credit).contains("••4567"));
        LinearLayout history = a.findViewById(R.id.recentHistoryContainer);
        // The cancelled bill is left out, leaving two rows. "Unpaid" has a lowercase p, so the
        // "Paid" check can only pass on the fully paid bill's row.
        assertEquals(2, history.getChildCount());
        assertTrue(text(history).contains("Unpaid"));
        assertTrue(text(history).contains("Paid"));
        assertFalse(text(history).contains("9,000"));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoHistory).getVisibility());
    }

    @Test
    public void creditCustomerWithoutPaymentsIsMarkedNeverPaid() {
        TestData.customer("923001234567", "Ali Khan");
        // A three-day-old bill with nothing received and no payment rows gives both the overdue
        // count and "Never". The row text is passed as the assertion message, so a failure shows
        // what was rendered.
        TestData.bill("923001234567", daysAgo(3), 800, 0, "Open");
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        String row = text(a.findViewById(R.id.layoutPendingList));
        assertTrue(row, row.contains("3 days overdue"));
        assertTrue(row, row.contains("Last payment: Never"));
    }

    @Test
    public void recentHistoryIsTheFiveNewestBills() {
        TestData.customer("923001234567", "Ali Khan");
        // Seven bills for 100 to 700 are dated from 9 down to 3 days ago, so bill 7 is the newest.
        // The DAO must return 7, 6, 5, 4, 3 in that order and attach the customer name.
        for (int i = 1; i <= 7; i++) TestData.bill("923001234567", daysAgo(10 - i), i * 100, 0, "Open");
        List<DashboardDAO.RecentHistoryItem> items =
                new DashboardDAO(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())).getRecentHistory();
        assertEquals(5, items.size());
        for (int i = 0; i < 5; i++) assertEquals(7 - i, items.get(i).billNo);
        assertEquals("Ali Khan", items.get(0).customerName);
    }

    @Test
    public void makeBillAndQuickActionsOpenTheirScreens() {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The two arrays pair by index, so each click must start exactly the class at the same
        // position. getNextStartedActivity consumes the recorded intent, so each round sees only
        // its own click's start.
        int[] ids = {R.id.btnMakeBill, R.id.tileReceivePayment, R.id.tileAddExpense, R.id.tileSendReminder, R.id.tileViewReports};
        Class<?>[] targets = {MakeBillActivity.class, ReceivePaymentActivity.class, AddExpenseActivity.class,
                RemindersActivity.class, BusinessHealthActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(targets[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void blockedRuleBranches() {
        UserMasterDAO dao = new UserMasterDAO(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        // With no user_master row at all, the account is not blocked.
        assertFalse("no row", dao.checkLocalAccountStatus().isBlocked);

        TestData.user("923001112223", "Shop");
        // Unvalidated with active_until_date tomorrow is allowed, and yesterday blocks.
        // validation_status 1 passes despite the past date, and active_status 0 then blocks even a
        // validated account.
        TestData.userColumn("validation_status", 0);
        TestData.userColumn("active_until_date", daysAgo(-1));
        assertFalse("unvalidated, trial still running", dao.checkLocalAccountStatus().isBlocked);

        TestData.userColumn("active_until_date", daysAgo(1));
        assertTrue("unvalidated past its date", dao.checkLocalAccountStatus().isBlocked);

        TestData.userColumn("validation_status", 1);
        assertFalse("validated past the date", dao.checkLocalAccountStatus().isBlocked);

        TestData.userColumn("active_status", 0);
        assertTrue("inactive", dao.checkLocalAccountStatus().isBlocked);
    }
}
