/*
 * Drives the customer ledger for one customer whose history straddles the start of this month.
 * Just before it there are a 1000 bill and a 400 payment. This month there are a 500 bill with
 * items, a cancelled 999 bill and a 200 digital payment. A second customer has a bill this month
 * and a third has nothing. The tests cover picking a customer, the four summary figures, the
 * running-balance timeline, a custom range reaching back, and sharing through WhatsApp.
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
import android.net.Uri;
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
public class CustomerLedgerActivityTest {

    private static final String ALI = "03001110001";
    // The screen opens on this month; this day is always before it.
    private final LocalDate before = LocalDate.now().withDayOfMonth(1).minusDays(1);
    private long bill, receipt;
    private CustomerLedgerActivity a;
    private LinearLayout timeline;

    @Before
    public void setUp() {
        String today = LocalDate.now().toString();
        TestData.user("03009999999", "Asif Traders");
        TestData.customer(ALI, "Ali");
        TestData.customer("03002220002", "Babar");
        TestData.customer("03003330003", "Chand");
        TestData.bill(ALI, before.toString(), 1000, 0, "Open");
        TestData.payment(ALI, before.toString(), 400, "Cash");
        bill = TestData.bill(ALI, today, 500, 0, "Open");
        TestData.billItem(bill, "Rice", 2, 250);
        TestData.bill(ALI, today, 999, 0, "Cancel");
        receipt = TestData.payment(ALI, today, 200, "Digital");
        // This other customer's bill must never enter the first customer's figures.
        TestData.bill("03002220002", today, 777, 0, "Open");
        a = Robolectric.buildActivity(CustomerLedgerActivity.class).setup().get();
        timeline = a.findViewById(R.id.layoutTimeline);
    }

    private void assertSummary(String opening, String purchases, String paid, String due) {
        assertEquals(opening, text(a, R.id.tvOpeningBalance));
        assertEquals(purchases, text(a, R.id.tvTotalPurchases));
        assertEquals(paid, text(a, R.id.tvTotalPaid));
        assertEquals(due, text(a, R.id.tvBalanceDue));
    }

    @Test
    public void customerIsPickedByNumberOrName() {
        // The summary stays hidden until a customer is chosen.
        assertEquals(View.GONE, a.findViewById(R.id.layoutSummary).getVisibility());
        pickCustomer(a, "2220002");
        // The header is the name, a spaced dash, then the full number.
        assertEquals("Babar  —  03002220002", text(a, R.id.tvSummaryCustomer));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSummary).getVisibility());
        // A new pick replaces the customer.
        pickCustomer(a, "Ali");
        assertEquals("Ali  —  " + ALI, text(a, R.id.tvSummaryCustomer));
    }

    @Test
    public void summaryCarriesTheOpeningBalance() {
        pickCustomer(a, "Ali");
        // Opening is 1,000 − 400 = 600, and purchases of 500 exclude the cancelled 999. Paid is
        // 200, so due is 600 + 500 − 200 = 900.
        assertSummary("Rs. 600", "Rs. 500", "Rs. 200", "Rs. 900");
    }

    @Test
    public void timelineListsBillsAndPaymentsApart() {
        pickCustomer(a, "Ali");
        assertEquals(2, timeline.getChildCount());
        String purchase = texts(timeline.getChildAt(0));
        String payment = texts(timeline.getChildAt(1));
        assertTrue(purchase, purchase.startsWith("Bill #" + bill + " | + Rs. 500 | Purchase | "));
        // The running balance starts from the opening 600: 1,100 after the bill and 900 after the
        // receipt. Bills carry a plus sign and their items; payments carry a minus sign and their
        // mode.
        assertTrue(purchase, purchase.contains("2x Rice") && purchase.contains("Balance Rs. 1,100"));
        assertTrue(payment, payment.startsWith("Receipt #" + receipt + " | − Rs. 200 | Payment | "));
        assertTrue(payment, payment.contains("Digital") && payment.contains("Balance Rs. 900"));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());

        pickCustomer(a, "Chand");
        assertEquals(0, timeline.getChildCount());
        // A customer with no entries empties the timeline and shows the no-data label.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void customRangeStartsOnItsFirstDay() {
        pickCustomer(a, "Ali");
        a.findViewById(R.id.tabCustom).performClick();
        pickDate(a, R.id.tvFromDate, before);
        // Starting the range on the earlier day puts its bill and payment inside the range instead
        // of the opening balance. That gives opening 0, purchases 1,500, paid 600, due still 900
        // and four timeline rows.
        assertSummary("Rs. 0", "Rs. 1,500", "Rs. 600", "Rs. 900");
        assertEquals(4, timeline.getChildCount());
        a.findViewById(R.id.tabMonth).performClick();
        // Back on the month tab, the opening balance returns.
        assertSummary("Rs. 600", "Rs. 500", "Rs. 200", "Rs. 900");
    }

    @Test
    public void shareOpensTheCustomersWhatsappWithTheLedger() {
        pickCustomer(a, "Ali");
        a.findViewById(R.id.btnShareLedger).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // The target is built from the customer's number with its leading 0 replaced by 92, and
        // the ledger travels in the text query parameter.
        assertEquals("https://wa.me/923001110001", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        String body = uri.getQueryParameter("text");
        for (String part : new String[]{"Asif Traders", "Ali", text(a, R.id.tvFromDate),
                "Opening balance: Rs. 600", "*Balance due: Rs. 900*", "Bill #" + bill,
                "Receipt #" + receipt}) {
            assertTrue(body, body.contains(part));
        }
    }
}
