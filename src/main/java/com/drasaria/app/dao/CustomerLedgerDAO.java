/*
 * Builds a customer's account statement from bill_master and bill_collection: a four-figure
 * summary and a dated list of bills and receipts with running balances. Only bills with status
 * 'Open' count as charges, while every collection row in the range counts as a payment. Range
 * totals use inclusive BETWEEN on date strings and the opening balance takes everything before
 * fromDate, so all dates must share one sortable format such as yyyy-MM-dd. The timeline merges
 * the two query results, sorts them by date and then accumulates the balance, pulling a short item
 * summary per bill through a helper query.
 */
package com.drasaria.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.models.LedgerEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomerLedgerDAO {


    private final DatabaseHelper dbHelper;
    public CustomerLedgerDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads business_name from the first user_master row; no row or a null name gives an empty
     * string.
     */
    public String getBusinessName() {
        Cursor cursor = dbHelper.getReadableDatabase()
                .query(
                        "user_master",
                        new String[]{"business_name"},
                        null, null, null, null, null,
                        "1"  // ← only 1 row, always
                );

        String name = "";
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return name != null ? name : "";
    }

    // ────────────────────────────────────────────────────────────────
    // SEARCH CUSTOMERS
    // ────────────────────────────────────────────────────────────────
    public List<CustomerMaster> searchCustomers(String keyword) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> result = new ArrayList<>();
        // Same lookup as the bill screen: substring match on name or number, at most 20 rows in
        // name order, filling only number and name.
        String search = "%" + keyword + "%";

        Cursor cursor = db.query(
                "customer_master",
                null,
                "customer_name LIKE ? OR " +
                        "whatsapp_no LIKE ?",
                new String[]{search, search},
                null, null,
                "customer_name ASC",
                "20"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomerMaster c = new CustomerMaster();
                c.setWhatsappNo(cursor.getString(
                        cursor.getColumnIndexOrThrow("whatsapp_no")));
                c.setCustomerName(cursor.getString(
                        cursor.getColumnIndexOrThrow("customer_name")));
                result.add(c);
            }
            cursor.close();
        }
        return result;
    }

    // ────────────────────────────────────────────────────────────────
    // LOAD SUMMARY — {opening, orders, payments, closing}
    // ────────────────────────────────────────────────────────────────
    public double[] getLedgerSummary(String whatsappNo, String fromDate, String toDate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Everything dated before fromDate is folded into one figure so the range totals below
        // start from the right base.
        double openingBalance = getOpeningBalance(db, whatsappNo, fromDate);

        // ── Total of open bills in the range ─────────────────────────
        double totalOrder = 0.0;
        // Cancelled bills are left out; a customer with no open bills in the range keeps the
        // starting 0.0.
        Cursor dc = db.rawQuery(
                "SELECT SUM(net_total) FROM bill_master " +
                        "WHERE f_whatsapp_no = ? AND bill_date BETWEEN ? AND ? " +
                        "AND status = 'Open'",
                new String[]{whatsappNo, fromDate, toDate}
        );

        if (dc != null && dc.moveToFirst()) {
            totalOrder = dc.getDouble(0);
            dc.close();
        }



        double totalPayment = 0.0;
        // Payments are not filtered by bill status, so a receipt counts even if its bill was later
        // cancelled.
        Cursor pc = db.rawQuery(
                "SELECT SUM(received_amount) FROM bill_collection " +
                        "WHERE f_whatsapp_no = ? " +
                        "AND receiving_date BETWEEN ? AND ?",
                new String[]{whatsappNo, fromDate, toDate}
        );
        if (pc != null && pc.moveToFirst()) {
            totalPayment = pc.getDouble(0);
            pc.close();
        }

        // Example: opening 500, orders 1200, payments 700 give closing 500 + 1200 - 700 = 1000.
        double closing = openingBalance + totalOrder - totalPayment;
        // Array order is fixed: opening, orders, payments, closing.
        return new double[]{openingBalance, totalOrder, totalPayment, closing};
    }

    /**
     * Net amount owed before fromDate: open bill totals dated earlier minus collections dated
     * earlier, with no lower date bound.
     */
    private double getOpeningBalance(SQLiteDatabase db, String whatsappNo, String fromDate) {
        double totalSale = 0.0;
        Cursor sc = db.rawQuery(
                "SELECT SUM(net_total) FROM bill_master " +
                        "WHERE f_whatsapp_no = ? AND bill_date < ? AND status = 'Open'",
                new String[]{whatsappNo, fromDate}
        );
        if (sc != null && sc.moveToFirst()) {
            totalSale = sc.getDouble(0);
            sc.close();
        }

        double totalPayment = 0.0;
        Cursor pc = db.rawQuery(
                "SELECT SUM(received_amount) FROM bill_collection " +
                        "WHERE f_whatsapp_no = ? AND receiving_date < ?",
                new String[]{whatsappNo, fromDate}
        );
        if (pc != null && pc.moveToFirst()) {
            totalPayment = pc.getDouble(0);
            pc.close();
        }

        return totalSale - totalPayment;
    }

    // ────────────────────────────────────────────────────────────────
    // LOAD TIMELINE
    // ────────────────────────────────────────────────────────────────
    public List<LedgerEntry> getLedgerTimeline(String whatsappNo, String fromDate, String toDate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<LedgerEntry> list = new ArrayList<>();


        // ── Step 1: Load bills ───────────────────────────────────────
        // The amount is the bill's net_total, not the sum of its items.
        Cursor sc = db.rawQuery(
                "SELECT   bm.bill_no,   bm.bill_date,   bm.net_total,   bm.net_received_amount " +
                        "FROM bill_master bm " +
                        "WHERE bm.f_whatsapp_no = ? " +
                        "AND bm.bill_date BETWEEN ? AND ? " +
                        "AND bm.status = 'Open' " +
                        "ORDER BY bm.bill_date ASC",
                new String[]{whatsappNo, fromDate, toDate}
        );

        if (sc != null) {
            while (sc.moveToNext()) {
                int    billNo   = sc.getInt(0);
                String date     = sc.getString(1);
                double netTotal = sc.getDouble(2);

                LedgerEntry entry = new LedgerEntry();
                entry.setType(LedgerEntry.Type.PURCHASE);
                entry.setDate(date);
                entry.setAmount(netTotal);
                entry.setReferenceId(billNo);
                entry.setLabel("Bill #" + billNo);
                // Runs one extra detail query per bill, using the same database handle.
                entry.setDescription(getItemsSummary(db, billNo));
                list.add(entry);
            }
            sc.close();
        }

        // ── Step 2: Load payments ────────────────────────────────────
        Cursor pc = db.rawQuery(
                "SELECT   id,   receiving_date,   received_amount,   payment_mode " +
                        "FROM bill_collection " +
                        "WHERE f_whatsapp_no = ? " +
                        "AND receiving_date BETWEEN ? AND ? " +
                        "ORDER BY receiving_date ASC",
                new String[]{whatsappNo, fromDate, toDate}
        );

        if (pc != null) {
            while (pc.moveToNext()) {
                int    payId    = pc.getInt(0);
                String date     = pc.getString(1);
                double amount   = pc.getDouble(2);
                String modeRaw  = pc.getString(3);

                LedgerEntry entry = new LedgerEntry();
                entry.setType(LedgerEntry.Type.PAYMENT);
                entry.setDate(date);
                entry.setAmount(amount);
                entry.setReferenceId(payId);
                entry.setLabel("Receipt #" + payId);
                // A payment with no recorded mode is shown as Cash.
                entry.setDescription(modeRaw != null ? modeRaw : "Cash");
                list.add(entry);
            }
            pc.close();
        }

        // ── Step 3: Sort all entries by date ─────────────────────────
        Collections.sort(list, Comparator.comparing(LedgerEntry::getDate));

        // ── Step 4: Calculate running balance ────────────────────────
        double balance = 0.0;
        for (LedgerEntry entry : list) {
            if (entry.isPurchase()) balance += entry.getAmount();
            else                    balance -= entry.getAmount();
            entry.setBalance(balance);
        }

        return list;
    }

    /**
     * Describes up to three item lines as quantity and name, adding a count of the rest, or "—"
     * when the bill has no lines.
     */
    private String getItemsSummary(SQLiteDatabase db, int billNo) {
        StringBuilder sb = new StringBuilder();
        Cursor ic = db.query(
                "bill_detail",
                new String[]{"item_name", "qty"},
                "f_bill_no = ?",
                new String[]{String.valueOf(billNo)},
                null, null, null
        );

        if (ic != null) {
            int count = 0;
            // count is checked after moveToNext, so the loop stops once three lines are appended.
            while (ic.moveToNext() && count < 3) {
                if (count > 0) sb.append(", ");
                // Quantity is truncated to a whole number, so 1.5 shows as 1; example for five
                // lines: "2x Rice, 1x Oil, 3x Sugar +2 more".
                sb.append((int) ic.getDouble(1))
                        .append("x ")
                        .append(ic.getString(0));
                count++;
            }
            // getCount covers all matched rows, not just the three shown.
            int total = ic.getCount();
            if (total > 3) sb.append(" +" + (total - 3) + " more");
            ic.close();
        }

        return sb.length() > 0 ? sb.toString() : "—";
    }
}
