/*
 * Exercises AddExpenseActivity under Robolectric with a seeded user. It checks the date label,
 * what a save writes to expense_detail and sync_control, how the form resets after a save, and
 * that invalid amounts save nothing. Each save goes through the save helper, which fills both
 * fields and clicks the save button.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.activities.AddExpenseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddExpenseActivityTest {

    private AddExpenseActivity a;

    @Before
    public void setUp() {
        // The expense screen needs an existing user row before it opens.
        TestData.user("03110000000", "Ali Traders");
        a = Robolectric.buildActivity(AddExpenseActivity.class).setup().get();
    }

    @Test
    public void showsTodayAndSavesExpenseThenResetsToCash() {
        // The label is "Today, " followed by the date as MMM dd, yyyy in the default locale,
        // upper-cased.
        String shown = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                .format(new Date()).toUpperCase(Locale.getDefault());
        assertEquals(a.getString(R.string.label_today) + ", " + shown,
                ((TextView) a.findViewById(R.id.tvCurrentDate)).getText().toString());

        // Digital is chosen only before the first save, so the second save shows whether the
        // method reset.
        a.findViewById(R.id.layoutDigital).performClick();
        // The amount has a decimal part and the description has spaces around it; the stored row
        // must show 250.5 and the trimmed text.
        save("250.5", "  Tea for staff ");
        assertEquals(a.getString(R.string.success_expense_saved), ShadowToast.getTextOfLatestToast());
        // A successful save empties both inputs for the next entry.
        assertEquals("", ((EditText) a.findViewById(R.id.etAmount)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.etDescription)).getText().toString());

        // Saved again untouched: the method went back to Cash.
        save("40", "");
        // expense_date is stored as yyyy-MM-dd for the day of the save.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        try (Cursor c = TestData.db().rawQuery("SELECT expense_id, expense_date, expense_detail, amount,"
                + " payment_mode FROM expense_detail ORDER BY expense_id", null)) {
            // Rows are read in expense_id order, so the first row is the Digital save and the
            // second is the Cash save.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(today, c.getString(1));
            assertEquals("Tea for staff", c.getString(2));
            assertEquals(250.5, c.getDouble(3), 0);
            assertEquals("Digital", c.getString(4));
            // Every saved expense gets its own pending sync_control entry, keyed by its
            // expense_id.
            assertTrue(TestData.pendingSync("expense_detail", c.getLong(0)));
            c.moveToNext();
            assertEquals("Cash", c.getString(4));
            assertTrue(TestData.pendingSync("expense_detail", c.getLong(0)));
        }
    }

    @Test
    public void emptyNonNumericAndNonPositiveAmountsSaveNothing() {
        // An empty amount and a zero or negative amount share the same error, while non-numeric
        // text like "12a" gets a separate one.
        save("", "x");
        assertEquals(a.getString(R.string.error_amount_zero), ShadowToast.getTextOfLatestToast());
        save("12a", "x");
        assertEquals(a.getString(R.string.error_amount_invalid_expense), ShadowToast.getTextOfLatestToast());
        save("0", "x");
        assertEquals(a.getString(R.string.error_amount_zero), ShadowToast.getTextOfLatestToast());
        save("-5", "x");
        assertEquals(a.getString(R.string.error_amount_zero), ShadowToast.getTextOfLatestToast());

        // No expense row and no sync entry for expense_detail exist after the four rejected saves.
        assertEquals(0, TestData.count("expense_detail", null));
        assertEquals(0, TestData.count("sync_control", "reference_table = 'expense_detail'"));
        // The typed text stays for correction.
        assertEquals("-5", ((EditText) a.findViewById(R.id.etAmount)).getText().toString());
    }

    private void save(String amount, String description) {
        ((EditText) a.findViewById(R.id.etAmount)).setText(amount);
        ((EditText) a.findViewById(R.id.etDescription)).setText(description);
        a.findViewById(R.id.btnSaveExpense).performClick();
    }
}
