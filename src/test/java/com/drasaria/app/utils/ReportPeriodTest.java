package com.drasaria.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasaria.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;

/** Period bounds; its static helpers serve the report screen tests too. */
@RunWith(RobolectricTestRunner.class)
public class ReportPeriodTest {

    @Test
    public void fixedPeriodsRunFromTheirStartToToday() {
        // 18 June 2025 is a Wednesday.
        assertArrayEquals(new String[]{"2025-06-18", "2025-06-18"}, range(ReportPeriod.TODAY, 2025, 6, 18));
        assertArrayEquals(new String[]{"2025-06-16", "2025-06-18"}, range(ReportPeriod.WEEK, 2025, 6, 18));
        assertArrayEquals(new String[]{"2025-06-01", "2025-06-18"}, range(ReportPeriod.MONTH, 2025, 6, 18));
        assertArrayEquals(new String[]{"2025-01-01", "2025-06-18"}, range(ReportPeriod.YEAR, 2025, 6, 18));
        // Weeks start on Monday, whatever the locale, and may start in the year before.
        assertArrayEquals(new String[]{"2025-06-16", "2025-06-16"}, range(ReportPeriod.WEEK, 2025, 6, 16));
        assertArrayEquals(new String[]{"2025-06-16", "2025-06-22"}, range(ReportPeriod.WEEK, 2025, 6, 22));
        assertArrayEquals(new String[]{"2024-12-30", "2025-01-01"}, range(ReportPeriod.WEEK, 2025, 1, 1));
    }

    private static String[] range(int period, int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.set(y, m - 1, d);
        return ReportPeriod.range(period, c);
    }

    // ── Helpers for the screen tests ─────────────────────────────

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a date field and sets the date in its picker. */
    public static void pickDate(Activity a, int fieldId, LocalDate date) {
        a.findViewById(fieldId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    /** Types the query into the customer search and taps the first result. */
    public static void pickCustomer(Activity a, String query) {
        ((EditText) a.findViewById(R.id.etSearchCustomer)).setText(query);
        ListView lv = a.findViewById(R.id.lvSearchResults);
        lv.performItemClick(null, 0, 0);
        idle();
    }

    /** Every text inside the view, joined by " | ". */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
