/*
 * Drives the sales list over four bills. Today there are an Open bill with two items and 400
 * received, an unpaid Open bill of the second customer and a cancelled bill of the first customer.
 * A fourth Open bill is two years old. Tests read the list rows and the three counters while
 * changing the status radio, the customer filter and the bill-number field. They also open a
 * bill's item dialog and cancel a bill through its two dialogs. Rows are found by their leading
 * "#" and bill number.
 */
package com.drasaria.app.activities;

import static com.drasaria.app.utils.ReportPeriodTest.idle;
import static com.drasaria.app.utils.ReportPeriodTest.pickCustomer;
import static com.drasaria.app.utils.ReportPeriodTest.text;
import static com.drasaria.app.utils.ReportPeriodTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class BusinessSalesActivityTest {

    private static final String ALI = "03001110001", BABAR = "03002220002";
    /**
     * Row ids returned by TestData.bill, used as the bill numbers in row texts and dialog titles.
     */
    private long b1, b2, b3, b4;
    private BusinessSalesActivity a;
    private LinearLayout list;

    @Before
    public void setUp() {
        String today = LocalDate.now().toString();
        TestData.customer(ALI, "Ali");
        TestData.customer(BABAR, "Babar");
        b1 = TestData.bill(ALI, today, 1000, 400, "Open");
        TestData.billItem(b1, "Rice", 2, 300);
        TestData.billItem(b1, "Oil", 1, 400);
        b2 = TestData.bill(BABAR, today, 500, 0, "Open");
        b3 = TestData.bill(ALI, today, 700, 0, "Cancel");
        b4 = TestData.bill(BABAR, LocalDate.now().minusYears(2).toString(), 300, 0, "Open");
        a = Robolectric.buildActivity(BusinessSalesActivity.class).setup().get();
        list = a.findViewById(R.id.layoutBillsList);
    }

    private void assertCounts(String all, String open, String cancelled) {
        assertEquals(all, text(a, R.id.tvBillCount));
        assertEquals(open, text(a, R.id.tvOpenCount));
        assertEquals(cancelled, text(a, R.id.tvCancelCount));
    }

    private View row(long billNo) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The trailing space keeps bill 1 from matching a row for bill 12. A missing row fails
            // with the whole list text.
            if (texts(list.getChildAt(i)).startsWith("#" + billNo + " ")) return list.getChildAt(i);
        }
        throw new AssertionError("no row for bill " + billNo + ": " + texts(list));
    }

    private AlertDialog openBill(long billNo) {
        row(billNo).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsThePeriodsBillsWithCounts() {
        assertEquals(3, list.getChildCount());
        // b4 is outside the default period, so the list holds b1, b2 and b3: 3 bills, 2 Open and 1
        // cancelled.
        assertCounts("3", "2", "1");
        String r1 = texts(row(b1));
        for (String part : new String[]{"Ali (0001)", "Rs. 1,000", LocalDate.now().toString(),
                "Received Rs. 400", "Balance Rs. 600", "Open"}) {
            assertTrue(r1, r1.contains(part));
        }
        assertTrue(texts(row(b3)).contains("Cancelled"));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoBills).getVisibility());
    }

    @Test
    public void statusChoiceNarrowsTheList() {
        a.findViewById(R.id.radioOpen).performClick();
        // The counters follow the filtered list, not the whole period: Open leaves b1 and b2, and
        // Cancel leaves only b3.
        assertCounts("2", "2", "0");
        a.findViewById(R.id.radioCancel).performClick();
        assertCounts("1", "0", "1");
        row(b3);
        pickCustomer(a, "Babar");
        assertEquals(0, list.getChildCount());
        // Status and customer filters combine, and the second customer has no cancelled bill in
        // range.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoBills).getVisibility());
        a.findViewById(R.id.radioAll).performClick();
        // With all statuses, the second customer has only b2 in range, because b4 is too old.
        assertCounts("1", "1", "0");
    }

    @Test
    public void customersNarrowAndBillNumberIsOredWithTheRange() {
        pickCustomer(a, "Ali");
        assertCounts("2", "1", "1");
        row(b1);
        row(b3);
        // Bill b4 is Babar's and two years old, yet its number brings it in.
        ((EditText) a.findViewById(R.id.etBillNo)).setText(String.valueOf(b4));
        // Typing b4's number adds it even though it is out of range and belongs to the other
        // customer, so the counters rise to 3 bills, 2 Open and 1 cancelled.
        assertCounts("3", "2", "1");
        row(b4);
    }

    @Test
    public void tappedBillShowsItsItems() {
        AlertDialog dialog = openBill(b1);
        String items = shadowOf(dialog).getMessage().toString();
        // Each item is its name, then an indented line of quantity × price = subtotal, for example
        // 2 × 300 = 600.
        assertTrue(items, items.contains("Rice\n    2 × Rs. 300 = Rs. 600"));
        assertTrue(items, items.contains("Oil\n    1 × Rs. 400 = Rs. 400"));
        assertEquals("Bill #" + b1, shadowOf(dialog).getTitle().toString());
        // Only an Open bill offers Cancel.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The neutral Cancel button is hidden for a bill that is already cancelled.
        assertEquals(View.GONE, openBill(b3).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Opens the bill, taps Cancel and checks that the confirmation names the bill. It can then
     * delete the row from under the open dialog before confirming. idle() runs after each tap,
     * before the next dialog or toast is read.
     */
    private void cancelThroughDialogs(long billNo, boolean deleteFirst) {
        openBill(billNo).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("#" + billNo));
        if (deleteFirst) TestData.db().delete("bill_master", "bill_no = ?", new String[]{"" + billNo});
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void confirmedCancelMarksTheBillAndRefreshes() {
        cancelThroughDialogs(b2, false);
        assertEquals(1, TestData.count("bill_master", "bill_no = ? AND status = 'Cancel'", "" + b2));
        assertTrue(TestData.pendingSync("bill_master", b2));
        assertEquals(a.getString(R.string.success_bill_cancelled), ShadowToast.getTextOfLatestToast());
        // b2 is now Cancel with a pending sync mark. The refreshed counters show 3 bills, 1 Open
        // and 2 cancelled.
        assertCounts("3", "1", "2");
    }

    @Test
    public void cancelOfAVanishedBillSaysItFailed() {
        cancelThroughDialogs(b2, true);
        assertEquals(a.getString(R.string.error_cancel_failed), ShadowToast.getTextOfLatestToast());
        // With the row deleted before confirming, the cancel must report failure and leave no sync
        // mark.
        assertFalse(TestData.pendingSync("bill_master", b2));
    }
}
