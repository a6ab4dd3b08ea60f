/*
 * Drives the business health report over a fixed seed. Today there are three open bills (fully
 * paid, part paid, unpaid), a cancelled bill, a payment and an expense. Two years back there are
 * an open bill and an expense. The tests read the five total tiles under the default period, under
 * a custom range and under a customer filter, then open the detail list behind each tile and check
 * the shared text. text, texts, pickDate and pickCustomer come from ReportPeriodTest.
 */
package com.drasaria.app.activities;

import static com.drasaria.app.utils.ReportPeriodTest.pickCustomer;
import static com.drasaria.app.utils.ReportPeriodTest.pickDate;
import static com.drasaria.app.utils.ReportPeriodTest.text;
import static com.drasaria.app.utils.ReportPeriodTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class BusinessHealthActivityTest {

    private static final String ALI = "03001110001", BABAR = "03002220002";
    /**
     * Two years back puts these rows outside the default period, yet a custom range can still
     * reach them.
     */
    private final LocalDate old = LocalDate.now().minusYears(2);
    private BusinessHealthActivity a;

    @Before
    public void setUp() {
        String today = LocalDate.now().toString();
        TestData.user("03009999999", "Asif Traders");
        TestData.customer(ALI, "Ali");
        TestData.customer(BABAR, "Babar");
        TestData.bill(ALI, today, 1000, 1000, "Open");    // paid
        TestData.bill(ALI, today, 800, 300, "Open");      // partial
        TestData.bill(BABAR, today, 500, 0, "Open");      // unpaid
        // If this cancelled 9000 were counted it would swamp every total, so any sum that wrongly
        // includes it shows at once.
        TestData.bill(BABAR, today, 9000, 0, "Cancel");   // never counts
        TestData.bill(ALI, old.toString(), 700, 0, "Open");
        TestData.payment(ALI, today, 300, "Cash");
        TestData.expense(today, 250, "Rent", "Cash");
        TestData.expense(old.toString(), 100, "Tea", "Cash");
        // The activity is built after seeding, so its first load sees every row.
        a = Robolectric.buildActivity(BusinessHealthActivity.class).setup().get();
    }

    private void assertTotals(String net, String invoices, String received, String expenses,
                              String pending) {
        assertEquals(net, text(a, R.id.tvNetSalesAmount));
        assertEquals(invoices, text(a, R.id.tvTotalInvoices));
        assertEquals(received, text(a, R.id.tvTotalReceived));
        assertEquals(expenses, text(a, R.id.tvExpenses));
        assertEquals(pending, text(a, R.id.tvPending));
    }

    @Test
    public void showsTodaysTotalsWithoutCancelledBills() {
        // Net is 1000 + 800 + 500 = 2,300 over 3 invoices, and received is 1,300. Pending is net
        // minus received, 2,300 − 1,300 = 1,000. Only today's 250 expense counts.
        assertTotals("Rs. 2,300", "3", "Rs. 1,300", "Rs. 250", "Rs. 1,000");
    }

    @Test
    public void customRangeIncludesBothEndsAndTabsLeaveIt() {
        a.findViewById(R.id.tabCustom).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCustomDateRange).getVisibility());
        pickDate(a, R.id.tvFromDate, old);
        // From the old day to today adds the old bill and expense: net 3,000, 4 invoices, expenses
        // 350 and pending 3,000 − 1,300 = 1,700. Both ends of the range are included.
        assertTotals("Rs. 3,000", "4", "Rs. 1,300", "Rs. 350", "Rs. 1,700");
        pickDate(a, R.id.tvToDate, old);
        // Ending the range on the same old day keeps just that day: 700 billed, nothing received
        // and 100 spent.
        assertTotals("Rs. 700", "1", "Rs. 0", "Rs. 100", "Rs. 700");

        a.findViewById(R.id.tabThisYear).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutCustomDateRange).getVisibility());
        // Leaving the custom tab hides the range fields, and the totals return to the default
        // figures.
        assertTotals("Rs. 2,300", "3", "Rs. 1,300", "Rs. 250", "Rs. 1,000");
    }

    @Test
    public void pickedCustomersFilterAllButExpenses() {
        pickCustomer(a, "Bab");
        LinearLayout chips = a.findViewById(R.id.layoutSelectedCustomers);
        assertEquals(1, chips.getChildCount());
        // A name fragment picks the second customer, so only the 500 unpaid bill counts. Expenses
        // stay at 250 because they are not tied to a customer.
        assertTotals("Rs. 500", "1", "Rs. 0", "Rs. 250", "Rs. 500");

        pickCustomer(a, "1110001");
        // A number fragment adds the first customer. With both customers picked, the totals match
        // the unfiltered view.
        assertTotals("Rs. 2,300", "3", "Rs. 1,300", "Rs. 250", "Rs. 1,000");

        // Tapping a chip removes it. Index 1 goes first so that index 0 still points at the
        // remaining chip. With no chips left, the row is hidden and the filter is off.
        chips.getChildAt(1).performClick();
        chips.getChildAt(0).performClick();
        assertEquals(View.GONE, chips.getVisibility());
        assertTotals("Rs. 2,300", "3", "Rs. 1,300", "Rs. 250", "Rs. 1,000");
    }

    @Test
    public void tappedTotalsListTheirRows() {
        LinearLayout list = a.findViewById(R.id.layoutDetailList);
        a.findViewById(R.id.tileInvoices).performClick();
        assertEquals(3, list.getChildCount());
        String bills = texts(list);
        // Each bill row names its payment state and shows the customer with the last four digits
        // of the number.
        assertTrue(bills, bills.contains("Paid") && bills.contains("Partial")
                && bills.contains("Unpaid") && bills.contains("Ali (0001)"));

        a.findViewById(R.id.tilePending).performClick();
        // Pending lists the part-paid and unpaid bills but not the paid one.
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list).contains("Rs. 500 | "));

        a.findViewById(R.id.tileExpenses).performClick();
        assertEquals(1, list.getChildCount());
        assertTrue(texts(list).contains("Rent"));

        a.findViewById(R.id.tileReceived).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());
        // The open list follows the filter: Babar paid nothing.
        pickCustomer(a, "Babar");
        // Picking a customer refreshes the list that is already open, and an empty list shows the
        // no-data label.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void shareSendsTheReportAsText() {
        a.findViewById(R.id.btnShareReport).performClick();
        // The report goes out through a chooser wrapping an ACTION_SEND text intent. The body
        // carries the business name, the shown start date, the customer scope and the totals, with
        // net sales wrapped in asterisks.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[]{"Asif Traders", text(a, R.id.tvFromDate),
                "All customers", "Net sales: *Rs. 2,300*", "Pending: Rs. 1,000"}) {
            assertTrue(body, body.contains(part));
        }
    }
}
