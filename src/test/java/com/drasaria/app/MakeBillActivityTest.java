/*
 * Drives the bill screen end to end in Robolectric: choosing or adding a customer, adding items
 * through the search list and entry form, building the summary, and saving with a payment type.
 * setUp seeds an owner, one customer and one item, then builds a fresh screen for each test. Small
 * helpers wrap typing, clicks and toast checks. After a save, tests query the bill, detail,
 * collection and sync_control tables through TestData and inspect the intent the screen started.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.activities.MakeBillActivity;
import com.drasaria.app.utils.WhatsAppTemplateEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Make Bill: customer, items, summary and save, through the real screen and MakeBillDAO. */
@RunWith(RobolectricTestRunner.class)
public class MakeBillActivityTest {

    /**
     * Numbers are in the twelve-digit form the tables store. The owner number must match
     * owner_whatsapp_no on the rows that saves write.
     */
    private static final String OWNER = "923001112223";
    private static final String AHMED = "923001234567";

    private MakeBillActivity a;

    @Before
    public void setUp() {
        TestData.user(OWNER, "Ali Store");
        TestData.customer(AHMED, "Ahmed");
        // The item is inserted with only a name, so it can be found by search and takes id 1.
        // Items not seeded, such as Rice, show as new and get later ids.
        ContentValues sugar = new ContentValues();
        sugar.put("item_name", "Sugar");
        TestData.db().insertOrThrow("item_master", null, sugar);
        a = Robolectric.buildActivity(MakeBillActivity.class).setup().get();
    }

    /**
     * The return type is inferred from the assignment target, so callers need no cast.
     */
    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void assertToast(int stringId) {
        assertEquals(a.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    /**
     * "Ahm" narrows the customer list to the single seeded match, and position 0 selects it.
     */
    private void selectAhmed() {
        type(R.id.etSearchCustomer, "Ahm");
        ListView list = view(R.id.lvCustomerResults);
        list.performItemClick(null, 0, 0);
    }

    /** Chooses (or adds) an item through the search list and adds it to the bill. */
    private void addItem(String name, String qty, String price) {
        // The first result is either the matching item or, when none matches, the add-new entry,
        // so one click works for seeded and unseeded names alike.
        type(R.id.etSearchItem, name);
        ListView list = view(R.id.lvItemResults);
        list.performItemClick(null, 0, 0);
        type(R.id.etQty, qty);
        type(R.id.etPrice, price);
        click(R.id.btnAddMoreItems);
    }

    /**
     * Fails when no bill was saved and returns the cursor on the first bill. The caller must close
     * it, which the tests do with try-with-resources.
     */
    private Cursor bill() {
        Cursor c = TestData.db().rawQuery(
                "SELECT bill_no, f_whatsapp_no, net_total, net_received_amount, owner_whatsapp_no FROM bill_master", null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void customerSearchListsMatchesAndSelectingOneShowsIt() {
        TestData.customer("923009999999", "Bilal");
        type(R.id.etSearchCustomer, "Ahm");
        ListView list = view(R.id.lvCustomerResults);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only one customer matches, and its entry joins name and number with a spaced em dash.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ahmed  —  " + AHMED, list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, view(R.id.layoutSelectedCustomer).getVisibility());
        assertEquals("Ahmed", text(R.id.tvSelectedCustomerName));
        assertEquals(AHMED, text(R.id.tvSelectedCustomerPhone));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void newCustomerPopupSavesAValidPairAndSelectsIt() {
        click(R.id.btnAddCustomer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPopupCustomerName)).setText("Zara");
        ((EditText) dialog.findViewById(R.id.etPopupWhatsapp)).setText("03007654321");
        // Resetting the close guard right before Save limits the check to cursors left open by the
        // save itself.
        ShadowCloseGuard.reset();
        dialog.findViewById(R.id.btnPopupSave).performClick();

        // The eleven-digit entry 03007654321 is stored as 923007654321: the leading 0 is replaced
        // by 92. The new customer is queued for sync and selected on the screen.
        assertEquals("no cursor left open", 0, ShadowCloseGuard.getErrors().size());
        assertFalse(dialog.isShowing());
        assertEquals(1, TestData.count("customer_master",
                "whatsapp_no = '923007654321' AND customer_name = 'Zara' AND owner_whatsapp_no = ?", OWNER));
        assertTrue(TestData.pendingSync("customer_master", "923007654321"));
        assertEquals("Zara", text(R.id.tvSelectedCustomerName));
        assertEquals("923007654321", text(R.id.tvSelectedCustomerPhone));
        assertToast(R.string.success_customer_added);
    }

    @Test
    public void newCustomerPopupKeepsItselfOpenWithInlineErrors() {
        click(R.id.btnAddCustomer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.etPopupCustomerName);
        EditText number = dialog.findViewById(R.id.etPopupWhatsapp);
        TextView nameError = dialog.findViewById(R.id.tvPopupErrorName);
        TextView numberError = dialog.findViewById(R.id.tvPopupErrorWhatsapp);
        View save = dialog.findViewById(R.id.btnPopupSave);

        // An empty save shows both inline errors. A ten-digit number without the leading 0 is
        // still invalid, while the name error clears. 03001234567 normalizes to the seeded
        // customer's number, so the error names that customer, the dialog stays open, and no row
        // is added.
        save.performClick();
        assertEquals(a.getString(R.string.error_customer_name_empty), nameError.getText().toString());
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(a.getString(R.string.error_whatsapp_invalid), numberError.getText().toString());

        name.setText("Zara");
        number.setText("3001234567");
        save.performClick();
        assertEquals(View.GONE, nameError.getVisibility());
        assertEquals(View.VISIBLE, numberError.getVisibility());

        number.setText("03001234567");
        save.performClick();
        assertEquals(a.getString(R.string.error_customer_whatsapp_exists, "Ahmed"), numberError.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals(1, TestData.count("customer_master", null));
    }

    @Test
    public void itemSearchOpensTheEntryFormAndSavesANewItemOnce() {
        type(R.id.etSearchItem, "Sug");
        ListView list = view(R.id.lvItemResults);
        assertEquals("Sugar", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, view(R.id.layoutItemEntry).getVisibility());
        assertEquals("Sugar", text(R.id.tvItemEntryName));

        // With no match the list offers an add-new entry, and Done on the keyboard picks it just
        // as a click would. Adding the line saves the new item once, as id 2 after the seeded
        // Sugar, and queues it for sync.
        type(R.id.etSearchItem, "Rice");
        assertEquals("+ Add new: Rice", list.getAdapter().getItem(0));
        ((EditText) view(R.id.etSearchItem)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Rice", text(R.id.tvItemEntryName));
        assertEquals(View.GONE, list.getVisibility());
        type(R.id.etPrice, "150");
        click(R.id.btnAddMoreItems);
        assertEquals(1, TestData.count("item_master", "item_name = 'Rice' AND owner_whatsapp_no = ?", OWNER));
        assertTrue(TestData.pendingSync("item_master", 2));
    }

    @Test
    public void qtyButtonsAndAddBuildTheSummaryWithTotalAndDelete() {
        // Add is refused while no item is chosen. Minus does not go below 1, and plus, plus, minus
        // then gives 2.
        click(R.id.btnAddMoreItems);
        assertToast(R.string.error_item_name_empty);

        type(R.id.etSearchItem, "Rice");
        ((ListView) view(R.id.lvItemResults)).performItemClick(null, 0, 0);
        click(R.id.btnQtyMinus);
        assertEquals("1", text(R.id.etQty));
        click(R.id.btnQtyPlus);
        click(R.id.btnQtyPlus);
        click(R.id.btnQtyMinus);
        assertEquals("2", text(R.id.etQty));
        click(R.id.btnAddMoreItems);
        // An empty price and an unparsable one such as 1.2.3 give the same toast. Quantity 0 is
        // rejected separately once the price is valid.
        assertToast(R.string.error_price_empty);
        type(R.id.etPrice, "1.2.3");
        click(R.id.btnAddMoreItems);
        assertToast(R.string.error_price_empty);
        type(R.id.etPrice, "150");
        type(R.id.etQty, "0");
        click(R.id.btnAddMoreItems);
        assertToast(R.string.error_qty_invalid);
        type(R.id.etQty, "2");
        click(R.id.btnAddMoreItems);
        // The lines total 2×150 = 300 plus 1×1250 = 1,250, which gives 1,550.
        addItem("Sugar", "1", "1250");

        LinearLayout rows = view(R.id.layoutBillItems);
        assertEquals(3, rows.getChildCount()); // row, divider, row
        View first = rows.getChildAt(0);
        assertEquals("2x Rice", ((TextView) first.findViewById(R.id.tvRowItemName)).getText().toString());
        assertEquals("Rs. 150", ((TextView) first.findViewById(R.id.tvRowPriceUnit)).getText().toString());
        assertEquals("Rs. 300", ((TextView) first.findViewById(R.id.tvRowSubTotal)).getText().toString());
        assertEquals("Rs. 1,550", text(R.id.tvTotalAmount));
        assertEquals("Bill Summary (2 items)", text(R.id.tvBillSummaryHeader));

        // Deleting the first row also removes its divider, leaving one row and a total of 1,250.
        first.findViewById(R.id.btnDeleteRow).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("1x Sugar", ((TextView) rows.getChildAt(0).findViewById(R.id.tvRowItemName)).getText().toString());
        assertEquals("Rs. 1,250", text(R.id.tvTotalAmount));
    }

    @Test
    public void saveNeedsACustomerItemsAndAPaymentType() {
        // Checks run in the order customer, items, payment type, and each toast names the first
        // missing part. Nothing is written until all three pass.
        click(R.id.btnSaveOnly);
        assertToast(R.string.error_select_customer);
        selectAhmed();
        click(R.id.btnSaveOnly);
        assertToast(R.string.error_no_items_added);
        addItem("Sugar", "1", "50");
        click(R.id.btnSaveOnly);
        assertToast(R.string.error_select_payment_type);
        assertEquals(0, TestData.count("bill_master", null));
    }

    @Test
    public void cashSaveOnlyStoresAReceivedBillWithItsCollectionAndGoesToTheDashboard() {
        selectAhmed();
        addItem("Sugar", "2", "100");
        addItem("Rice", "1", "150");
        ((RadioButton) view(R.id.rbCash)).setChecked(true);
        // A cash bill of 2×100 + 1×150 = 350 is stored as fully received.
        click(R.id.btnSaveOnly);

        try (Cursor c = bill()) {
            assertEquals(AHMED, c.getString(1));
            assertEquals(350, c.getDouble(2), 0);
            assertEquals(350, c.getDouble(3), 0);
            assertEquals(OWNER, c.getString(4));
            // The bill, its collection row and both detail rows are all queued in sync_control.
            assertTrue(TestData.pendingSync("bill_master", c.getLong(0)));
            assertEquals(2, TestData.count("bill_detail", "f_bill_no = ?", c.getString(0)));
        }
        assertEquals(1, TestData.count("bill_collection",
                "f_whatsapp_no = ? AND received_amount = 350 AND payment_mode = 'Cash'", AHMED));
        assertEquals(1, TestData.count("sync_control", "reference_table = 'bill_collection'"));
        assertEquals(2, TestData.count("sync_control", "reference_table = 'bill_detail'"));
        assertToast(R.string.success_bill_saved);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creditSaveAndSendStoresAnUnpaidBillAndSendsTheRenderedInvoice() {
        // Brace placeholders are filled when sending. 3×500 = 1500 renders as Rs. 1,500, the
        // credit bill reads Credit, and the footer is appended.
        TestData.userColumn("invoice_message", "Bill {bill_no} for {customer_name}: {currency} {total_amount} ({payment_status})");
        selectAhmed();
        addItem("Sugar", "3", "500");
        ((RadioButton) view(R.id.rbCredit)).setChecked(true);
        click(R.id.btnSaveSendWhatsapp);

        long billNo;
        try (Cursor c = bill()) {
            billNo = c.getLong(0);
            assertEquals(1500, c.getDouble(2), 0);
            assertEquals(0, c.getDouble(3), 0);
        }
        // A credit bill records nothing received and no collection row.
        assertEquals(0, TestData.count("bill_collection", null));
        assertEquals(1, TestData.count("bill_detail", "qty = 3 AND price = 500 AND sub_total = 1500"));

        // The invoice goes through a chooser wrapping a VIEW intent to wa.me with the customer's
        // number as path and the rendered text as the text parameter. The screen finishes after
        // sending.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri url = view.getData();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("wa.me", url.getHost());
        assertEquals("/" + AHMED, url.getPath());
        assertEquals("Bill " + billNo + " for Ahmed: Rs. 1,500 (Credit)"
                + WhatsAppTemplateEngine.buildDrasariaFooter(a), url.getQueryParameter("text"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void swipeToRefreshClearsTheForm() throws Exception {
        selectAhmed();
        addItem("Sugar", "1", "50");
        ((RadioButton) view(R.id.rbCash)).setChecked(true);
        // The pull gesture ends in the layout's OnRefreshListener; Robolectric cannot drag it.
        SwipeRefreshLayout swipe = view(R.id.swipeRefresh);
        // Reflection reads the private mListener field of SwipeRefreshLayout, so the test depends
        // on that field name inside the library class.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // Refresh clears the customer, rows, total (shown as a plain 0 without the prefix) and
        // payment choice. A later save therefore fails at the customer check first.
        assertEquals(View.GONE, view(R.id.layoutSelectedCustomer).getVisibility());
        assertEquals(0, ((LinearLayout) view(R.id.layoutBillItems)).getChildCount());
        assertEquals("0", text(R.id.tvTotalAmount));
        assertEquals(-1, ((RadioGroup) view(R.id.rgPaymentType)).getCheckedRadioButtonId());
        click(R.id.btnSaveOnly);
        assertToast(R.string.error_select_customer);
    }
}
