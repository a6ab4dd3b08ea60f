/*
 * Exercises the customer and item maintenance screen under Robolectric: listing and searching both
 * tabs, and the add and edit dialogs with their validation. Each test seeds rows through TestData
 * or item(), then calls start() so the activity reads them when it is built. Dialogs are found
 * through the latest AlertDialog, their EditText and CheckBox views are reached by walking the
 * dialog's view tree, and saves are checked both in the database tables and in the sync_control
 * rows marked pending. rows() flattens each list row into its texts joined by spaces, which is the
 * form every list assertion compares against.
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModifyCustomerItemActivityTest {

    private ModifyCustomerItemActivity a;

    @Test
    public void customersTabListsAndSearchesWithStatus() {
        TestData.customer("923001111111", "Ali Khan");
        TestData.customer("923002222222", "Bilal");
        // A status of 0 is what the list shows as Inactive.
        TestData.db().execSQL("UPDATE customer_master SET status = 0 WHERE customer_name = 'Bilal'");
        start();
        assertEquals(Arrays.asList("Ali Khan 923001111111 Active", "Bilal 923002222222 Inactive"),
                rows(R.id.layoutCustomerList));
        ((EditText) a.findViewById(R.id.etSearchCustomerTab)).setText("2222");
        assertEquals(Collections.singletonList("Bilal 923002222222 Inactive"), rows(R.id.layoutCustomerList));
    }

    @Test
    public void addCustomerSavesTheNumberIn92Form() {
        TestData.user("923330000000", "Shop");
        start();
        AlertDialog d = open(R.id.btnAddCustomerTab);
        // The surrounding spaces must be trimmed, and the local 03 form must be stored as
        // 923001234567.
        field(d, 0).setText(" Ali ");
        field(d, 1).setText("03001234567");
        save(d);
        assertFalse(d.isShowing());
        assertEquals(1, TestData.count("customer_master", "whatsapp_no = '923001234567' AND customer_name = 'Ali'"
                + " AND status = 1 AND owner_whatsapp_no = '923330000000'"));
        assertTrue(TestData.pendingSync("customer_master", "923001234567"));
        assertEquals(a.getString(R.string.success_customer_added), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Ali 923001234567 Active"), rows(R.id.layoutCustomerList));
    }

    @Test
    public void addCustomerRefusesEmptyNameBadNumberAndAKnownNumber() {
        TestData.customer("923001234567", "Ali");
        start();
        AlertDialog d = open(R.id.btnAddCustomerTab);
        // The name is left empty and the number lacks its leading 0, so one save must show both
        // field errors together.
        field(d, 1).setText("3001234567");
        save(d);
        assertEquals(a.getString(R.string.error_customer_name_empty), field(d, 0).getError().toString());
        assertEquals(a.getString(R.string.error_whatsapp_invalid), field(d, 1).getError().toString());

        field(d, 0).setText("Bilal");
        // 03001234567 converts to 923001234567, the number already seeded, so the duplicate check
        // runs on the converted form.
        field(d, 1).setText("03001234567");
        save(d);
        assertEquals(a.getString(R.string.error_whatsapp_already_registered), field(d, 1).getError().toString());
        assertTrue(d.isShowing());
        // After the rejected saves the dialog is still open, the table still holds only the seeded
        // row, and no sync row was written.
        assertEquals(1, TestData.count("customer_master", null));
        assertEquals(0, TestData.count("sync_control", null));
    }

    @Test
    public void editCustomerChangesNameAndStatusOnly() {
        TestData.customer("923001234567", "Ali");
        // The address is set outside the dialog so the edit can be shown to leave it untouched.
        TestData.db().execSQL("UPDATE customer_master SET address = 'Main Bazar'");
        start();
        AlertDialog d = tapRow(R.id.layoutCustomerList);
        field(d, 0).setText("");
        save(d);
        assertEquals(a.getString(R.string.error_customer_name_empty), field(d, 0).getError().toString());
        assertEquals(0, TestData.count("sync_control", null));

        field(d, 0).setText("Ali Raza");
        // The first CheckBox in the edit dialog is the active toggle, and its label follows its
        // checked state.
        CheckBox active = views(d.getWindow().getDecorView(), CheckBox.class).get(0);
        active.setChecked(false);
        assertEquals("Inactive", active.getText().toString());
        save(d);
        assertEquals(1, TestData.count("customer_master", "whatsapp_no = '923001234567'"
                + " AND customer_name = 'Ali Raza' AND status = 0 AND address = 'Main Bazar'"));
        assertTrue(TestData.pendingSync("customer_master", "923001234567"));
        assertEquals(Collections.singletonList("Ali Raza 923001234567 Inactive"), rows(R.id.layoutCustomerList));
    }

    @Test
    public void itemsTabListsAndSearchesWithStatus() {
        item("Rice", 1);
        item("Sugar", 0);
        start();
        // Switching tabs shows the items panel and hides the customer panel.
        a.findViewById(R.id.tabItems).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutItemsTab).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutCustomerTab).getVisibility());
        assertEquals(Arrays.asList("Rice Active", "Sugar Inactive"), rows(R.id.layoutItemList));
        ((EditText) a.findViewById(R.id.etSearchItemTab)).setText("sug");
        assertEquals(Collections.singletonList("Sugar Inactive"), rows(R.id.layoutItemList));
    }

    @Test
    public void addItemRefusesEmptyOrKnownNamesAndSavesANewOne() {
        item("Rice", 1);
        start();
        AlertDialog d = open(R.id.btnAddItemTab);
        save(d);
        assertEquals(a.getString(R.string.error_item_name_empty), field(d, 0).getError().toString());
        // "rice" clashes with the stored "Rice", so the duplicate check ignores case.
        field(d, 0).setText("rice");
        save(d);
        assertNotNull(field(d, 0).getError());
        assertEquals(1, TestData.count("item_master", null));

        field(d, 0).setText("Sugar");
        save(d);
        assertFalse(d.isShowing());
        assertEquals(1, TestData.count("item_master", "item_name = 'Sugar' AND status = 1"));
        // Sugar gets item id 2 because Rice took 1, and only that one sync row exists after the
        // two refused saves.
        assertTrue(TestData.pendingSync("item_master", 2));
        assertEquals(1, TestData.count("sync_control", null));
    }

    @Test
    public void editItemRenamesAndDeactivates() {
        long rice = item("Rice", 1);
        item("Sugar", 1);
        start();
        AlertDialog d = tapRow(R.id.layoutItemList);
        // Renaming Rice to another item's name in a different case is refused just as adding would
        // be.
        field(d, 0).setText("SUGAR");
        save(d);
        assertNotNull(field(d, 0).getError());
        assertEquals(0, TestData.count("sync_control", null));

        field(d, 0).setText("Basmati Rice");
        views(d.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(false);
        save(d);
        assertEquals(1, TestData.count("item_master", "item_id = " + rice
                + " AND item_name = 'Basmati Rice' AND status = 0"));
        assertTrue(TestData.pendingSync("item_master", rice));
        assertEquals(Arrays.asList("Basmati Rice Inactive", "Sugar Active"), rows(R.id.layoutItemList));
    }

    // ── helpers ───────────────────────────────────────────────────

    private void start() {
        a = Robolectric.buildActivity(ModifyCustomerItemActivity.class).setup().get();
    }

    private static long item(String name, int status) {
        ContentValues v = new ContentValues();
        v.put("item_name", name);
        v.put("status", status);
        // Returns the new row id, which the edit test uses as the item_id to look up.
        return TestData.db().insertOrThrow("item_master", null, v);
    }

    private AlertDialog open(int buttonId) {
        a.findViewById(buttonId).performClick();
        // Tapping the button must have opened a dialog, since the latest one is what gets
        // returned.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog tapRow(int listId) {
        ((ViewGroup) a.findViewById(listId)).getChildAt(0).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText field(AlertDialog d, int index) {
        // Index counts EditText views in depth-first order through the dialog, so 0 is the name
        // field and 1 the number field in the customer dialog.
        return views(d.getWindow().getDecorView(), EditText.class).get(index);
    }

    /** Each row's texts joined by spaces. */
    private List<String> rows(int listId) {
        LinearLayout list = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> parts = new ArrayList<>();
            for (TextView tv : views(list.getChildAt(i), TextView.class)) parts.add(tv.getText().toString());
            out.add(String.join(" ", parts));
        }
        return out;
    }

    /**
     * Pre-order walk: the root itself is added first when it matches, then each child's subtree in
     * child order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }
}
