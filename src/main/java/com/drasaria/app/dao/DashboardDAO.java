/*
 * Supplies the figures and short lists for a dashboard screen from bill_master, bill_collection
 * and customer_master. Two methods return single sums and two return small capped lists of value
 * objects that also carry display helpers for initials, phone endings, payment state and overdue
 * days. Only bills with status 'Open' feed the pending amount, credit customers and recent
 * history, while the cash figure counts every collection in the given dates. Each method opens the
 * readable database, runs one query and copies cursor columns by position.
 */
package com.drasaria.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DashboardDAO {

    private final DatabaseHelper dbHelper;

    // ── DTO ──────────────────────────────────────────────────────────
    public static class RecentHistoryItem {
        public int    billNo;
        public String customerName;
        public String whatsappNo;
        public String billDate;           // ISO "yyyy-MM-dd"
        public double netTotal;
        public double netReceivedAmount;
        /**
         * Balance zero or below counts as paid, so overpaid bills are paid too.
         */
        public boolean isPaid() { return (netTotal - netReceivedAmount) <= 0; }

        // ── Display helpers ──────────────────────────────────────────
        public String getInitials() {
            if (customerName == null || customerName.trim().isEmpty()) return "?";
            String[] parts = customerName.trim().split("\\s+");
            if (parts.length == 1)
                return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
            return (String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0)).toUpperCase();
        }

        /** Last 4 digits of the WhatsApp number, or "????" when too short */
        public String getLast4Digits() {
            // Example: "9876543210" gives "3210"; null or fewer than four characters gives "????".
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    // ── DTO ──────────────────────────────────────────────────────────
    public static class CreditCustomer {
        public String  customerName;
        public String  whatsappNo;
        public double  balance;
        public int     invoiceCount;
        public String  latestBillDate;  // ISO "yyyy-MM-dd"
        /**
         * Filled from the customer's latest bill_collection date; stays null when the customer has
         * no collection row.
         */
        public String  lastPaymentDate; // null = never paid

        /** True when no payment date is recorded */
        public boolean hasNeverPaid() { return lastPaymentDate == null || lastPaymentDate.isEmpty(); }

        /** Overdue days from latest credit bill date to today */
        public int getOverdueDays() {
            // Missing or unparseable dates yield 0 instead of failing.
            if (latestBillDate == null || latestBillDate.isEmpty()) return 0;
            try {
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date bill = sdf.parse(latestBillDate);
                Date now  = new Date();
                if (bill == null) return 0;
                // Whole days are cut by integer division, so a bill 2.7 days old gives 2, and a
                // future date is raised to 0 by max.
                long diff = now.getTime() - bill.getTime();
                return (int) Math.max(0, diff / (1000L * 60 * 60 * 24));
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Same rule as RecentHistoryItem: first letters of the first two words, or the first two
         * letters of a single word.
         */
        public String getInitials() {
            if (customerName == null || customerName.trim().isEmpty()) return "?";
            String[] parts = customerName.trim().split("\\s+");
            if (parts.length == 1)
                return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
            return (String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0)).toUpperCase();
        }

        public String getLast4() {
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    // ── Constructor ──────────────────────────────────────────────────
    public DashboardDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ── 1. Pending for card — no join needed ─────────────────────────
    public double getPendingAmount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only open bills still owing are summed; example: 1000 billed with 400 received adds 600,
        // while an overpaid bill of 500 with 600 received is skipped instead of subtracting 100.
        String sql = "SELECT SUM(net_total - " +
                "net_received_amount) " +
                "FROM bill_master" +
                " WHERE net_total" +
                " > net_received_amount" +
                " AND status = 'Open'";
        Cursor c = db.rawQuery(sql, null);
        double val = 0;
        if (c != null && c.moveToFirst()) { val = c.getDouble(0); c.close(); }
        return val;
    }

    // ── 2. Cash this month — no join needed ──────────────────────────
    public double getCashThisMonth(String startDate, String endDate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Both dates are inclusive and the range is whatever the caller passes, not fixed to a
        // calendar month.
        String sql = "SELECT SUM(received_amount) " +
                "FROM bill_collection" +
                " WHERE receiving_date" +
                " BETWEEN ? AND ?";
        Cursor c = db.rawQuery(sql, new String[]{ startDate, endDate });
        double val = 0;
        if (c != null && c.moveToFirst()) { val = c.getDouble(0); c.close(); }
        return val;
    }

    // ── 3. Credit customers — LIMIT 3 ────────────────────────────────
    public List<CreditCustomer> getCreditCustomers() {
        // Returns at most three customers who owe on open bills, newest credit bill first.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CreditCustomer> list = new ArrayList<>();

        // Step 1 — one row per customer from bill_master (no join fan-out)
        // Step 2 — separate subquery for last payment date (no fan-out either)
        String sql =
                "SELECT " +
                        "  cm.customer_name, " +
                        "  bm.f_whatsapp_no, " +

                        // Outstanding balance from bills only
                        "  SUM(bm.net_total" +
                        " -      bm.net_received_amount) AS balance, " +

                        // Invoice count
                        "  COUNT(bm.bill_no) AS invoice_count, " +

                        // Latest credit bill date — used for overdue days
                        "  MAX(bm.bill_date) AS latest_bill_date, " +

                        // Last actual payment — separate subquery, not a join
                        "  (SELECT MAX(bc.receiving_date) " +
                        "   FROM bill_collection bc " +
                        "   WHERE bc.f_whatsapp_no" +
                        "   = bm.f_whatsapp_no) AS last_payment " +

                        "FROM bill_master bm " +
                        "INNER JOIN customer_master cm " +
                        "  ON bm.f_whatsapp_no" +
                        "  = cm.whatsapp_no " +

                        // Only Open credit bills with outstanding balance
                        "WHERE bm.status = 'Open' " +
                        "  AND bm.net_total > " +
                        "      bm.net_received_amount " +

                        // GROUP BY: ONLY bill_master sale + customer fields
                        // bill_collection is a subquery, NOT joined here
                        "GROUP BY bm.f_whatsapp_no, " +
                        "         cm.customer_name " +

                        // Latest credit customer first, always top 3
                        "ORDER BY latest_bill_date DESC " +
                        "LIMIT 3";

        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            while (c.moveToNext()) {
                CreditCustomer cc = new CreditCustomer();
                cc.customerName    = c.getString(0);
                cc.whatsappNo      = c.getString(1);
                cc.balance         = c.getDouble(2);
                cc.invoiceCount    = c.getInt(3);
                cc.latestBillDate  = c.getString(4);
                // A null MAX from the subquery means no payment at all, which hasNeverPaid
                // reports.
                cc.lastPaymentDate = c.isNull(5) ? null : c.getString(5);
                list.add(cc);
            }
            c.close();
        }
        return list;
    }

    // ── 4. Recent history — the 5 latest open bills with their customers, newest first ────────
    public List<RecentHistoryItem> getRecentHistory() {
        // Up to five open bills, newest date first, with higher bill numbers first on the same
        // date.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<RecentHistoryItem> list = new ArrayList<>();
        // LEFT JOIN keeps bills with no matching customer row; their customerName is null and
        // getInitials then returns "?".
        Cursor c = db.rawQuery(
                "SELECT bm.bill_no, cm.customer_name, bm.f_whatsapp_no, bm.bill_date, " +
                        "       bm.net_total, bm.net_received_amount " +
                        "FROM bill_master bm " +
                        "LEFT JOIN customer_master cm ON cm.whatsapp_no = bm.f_whatsapp_no " +
                        "WHERE bm.status = ? " +
                        "ORDER BY bm.bill_date DESC, bm.bill_no DESC " +
                        "LIMIT 5",
                new String[]{"Open"});
        if (c != null) {
            while (c.moveToNext()) {
                RecentHistoryItem item = new RecentHistoryItem();
                item.billNo            = c.getInt(0);
                item.customerName      = c.getString(1);
                item.whatsappNo        = c.getString(2);
                item.billDate          = c.getString(3);
                item.netTotal          = c.getDouble(4);
                item.netReceivedAmount = c.getDouble(5);
                list.add(item);
            }
            c.close();
        }
        return list;
    }
}
