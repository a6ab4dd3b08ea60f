/*
 * Drives the database tester screen under Robolectric by typing SQL into its query box and tapping
 * Execute through run, then reading back the result table, the status line from status(), or table
 * counts from TestData. setUp seeds an owner with screen_db_tester set to 1 and two customers
 * before the activity is built, so every test starts from those two customer_master rows.
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbTesterActivityTest {

    private DbTesterActivity a;

    @Before
    public void setUp() {
        TestData.user("923001234567", "Shop");
        TestData.userColumn("screen_db_tester", 1);
        TestData.customer("923110000001", "Ali");
        TestData.customer("923110000002", "Bilal");
        a = Robolectric.buildActivity(DbTesterActivity.class).setup().get();
    }

    @Test
    public void queryShowsTableAndStatementRuns() {
        run("SELECT whatsapp_no, customer_name FROM customer_master ORDER BY customer_name");
        TableLayout table = a.findViewById(R.id.layoutResults);
        // One header row plus two data rows; ORDER BY customer_name puts Ali in row 1 and Bilal in
        // row 2, and column 1 holds the name.
        assertEquals(3, table.getChildCount());
        assertEquals("customer_name", cell(table, 0, 1));
        assertEquals("Bilal", cell(table, 2, 1));
        assertEquals("2 row(s)", status());
        // A query that opens with WITH instead of SELECT is still shown as rows with a row count,
        // not as an executed statement.
        run("WITH t AS (SELECT customer_name FROM customer_master) SELECT * FROM t");
        assertEquals("2 row(s)", status());

        run("UPDATE customer_master SET customer_name = 'Zed'");
        assertEquals("Statement executed", status());
        // The UPDATE has no WHERE, so both seeded customers must now be named Zed.
        assertEquals(2, TestData.count("customer_master", "customer_name = 'Zed'"));
    }

    @Test
    public void errorOrEmptyBoxOnlySaysSo() {
        run("SELECT customer_name FROM customer_master");
        run("DELETE FROM customer_mastr");
        // The misspelled table makes the statement fail: the status shows the SQLite error text,
        // the three rows from the earlier SELECT stay on screen, and nothing is deleted.
        assertTrue(status(), status().contains("no such table"));
        assertEquals(3, ((TableLayout) a.findViewById(R.id.layoutResults)).getChildCount());
        assertEquals(2, TestData.count("customer_master", null));

        run("   ");
        // Whitespace-only input counts as empty and is refused before anything runs.
        assertEquals("Enter an SQL query first", status());
    }

    private void run(String sql) {
        ((EditText) a.findViewById(R.id.etQuery)).setText(sql);
        a.findViewById(R.id.btnExecute).performClick();
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.tvResultCount)).getText().toString();
    }

    private static String cell(TableLayout table, int row, int col) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(col)).getText().toString();
    }
}
