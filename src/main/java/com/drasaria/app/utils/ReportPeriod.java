package com.drasaria.app.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.drasaria.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The period choice shared by the report screens: four fixed periods up to today, or a custom
 * from/to range set with date pickers. Dates are handed out as yyyy-MM-dd, the stored form that
 * the DAOs compare as text with BETWEEN, so both ends are included.
 * The screen's layout must hold layoutCustomDateRange, tvFromDate and tvToDate.
 */
public class ReportPeriod {

    // Tab positions; the screen passes its tab ids in this order.
    public static final int TODAY = 0, WEEK = 1, MONTH = 2, YEAR = 3, CUSTOM = 4;

    private final Activity activity;
    private final TextView[] tabs;
    private final int selectedBg, normalBg;
    private final View layoutCustomDateRange;
    private final TextView tvFromDate, tvToDate;
    private final Runnable onChange;

    private String fromDate, toDate;

    /**
     * Wires the tabs and the two date fields. Nothing is selected until the screen calls select,
     * so the screen decides when its first load runs.
     */
    public ReportPeriod(Activity activity, int[] tabIds, int selectedBg, int normalBg,
                        Runnable onChange) {
        this.activity = activity;
        this.selectedBg = selectedBg;
        this.normalBg = normalBg;
        this.onChange = onChange;
        layoutCustomDateRange = activity.findViewById(R.id.layoutCustomDateRange);
        tvFromDate = activity.findViewById(R.id.tvFromDate);
        tvToDate = activity.findViewById(R.id.tvToDate);

        tabs = new TextView[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            final int period = i;
            tabs[i] = activity.findViewById(tabIds[i]);
            tabs[i].setOnClickListener(v -> select(period));
        }
        tvFromDate.setOnClickListener(v -> pickDate(true));
        tvToDate.setOnClickListener(v -> pickDate(false));
    }

    public String getFrom() { return fromDate; }

    public String getTo() { return toDate; }

    /** The range as the user reads it, e.g. "01 Jun 2025 – 18 Jun 2025". */
    public String getLabel() {
        return display(fromDate) + " – " + display(toDate);
    }

    /**
     * Marks the tab and reloads the screen. CUSTOM keeps the range shown so far and opens the two
     * date fields, so the user starts from it.
     */
    public void select(int period) {
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == period;
            tabs[i].setBackgroundResource(on ? selectedBg : normalBg);
            tabs[i].setTextColor(activity.getResources().getColor(
                    on ? R.color.colorTextWhite : R.color.colorTextPrimary));
        }
        layoutCustomDateRange.setVisibility(period == CUSTOM ? View.VISIBLE : View.GONE);
        if (period != CUSTOM) {
            String[] range = range(period, Calendar.getInstance());
            fromDate = range[0];
            toDate = range[1];
        }
        tvFromDate.setText(display(fromDate));
        tvToDate.setText(display(toDate));
        onChange.run();
    }

    /**
     * {from, to} for a fixed period ending on today: TODAY is today alone, WEEK starts on the
     * Monday of this week, MONTH on the 1st, YEAR on 1 January.
     */
    static String[] range(int period, Calendar today) {
        Calendar from = (Calendar) today.clone();
        if (period == WEEK) {
            // DAY_OF_WEEK runs Sunday = 1 … Saturday = 7, so Monday goes back 0 days, Sunday 6.
            from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (period == MONTH) {
            from.set(Calendar.DAY_OF_MONTH, 1);
        } else if (period == YEAR) {
            from.set(Calendar.DAY_OF_YEAR, 1);
        }
        return new String[]{dbFormat().format(from.getTime()), dbFormat().format(today.getTime())};
    }

    // ── CUSTOM RANGE ─────────────────────────────────────────────
    private void pickDate(boolean isFrom) {
        Calendar shown = parse(isFrom ? fromDate : toDate);
        new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            String date = dbFormat().format(picked.getTime());
            if (isFrom) {
                fromDate = date;
                tvFromDate.setText(display(date));
            } else {
                toDate = date;
                tvToDate.setText(display(date));
            }
            onChange.run();
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
                shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ── FORMAT HELPERS ───────────────────────────────────────────
    // Locale.US keeps the digits ASCII, as the stored dates are.
    private static SimpleDateFormat dbFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static Calendar parse(String dbDate) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(dbFormat().parse(dbDate));
        } catch (ParseException ignored) {
            // dates here are only ever written by dbFormat
        }
        return c;
    }

    private static String display(String dbDate) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                .format(parse(dbDate).getTime());
    }
}
