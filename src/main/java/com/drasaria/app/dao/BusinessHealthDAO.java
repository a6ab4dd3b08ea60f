/*
 * Reads summary totals and drill-down lists for a date range from bills, payment collections and
 * expenses, plus the business name and a customer search. Aggregate methods build a SQL string and
 * hand it to queryDouble, while list methods run a raw query and copy each row into one of the
 * nested public row classes. Optional customer filtering uses two helpers in tandem: buildWaFilter
 * appends an IN clause with one placeholder per number, and buildArgs supplies the two dates
 * followed by those same numbers, so both must get the same list. Bill figures count only rows
 * whose status is 'Open'.
 */
package com.drasaria.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusinessHealthDAO {

    private final DatabaseHelper dbHelper;

    public BusinessHealthDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public String getBusinessName() {
        // Reads the first user_master row and turns both a missing row and a NULL name into "".
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("user_master", new String[]{"business_name"},
                null, null, null, null, null, "1");
        String name = "";
        if (c != null && c.moveToFirst()) {
            name = c.getString(0);
        }
        if (c != null) c.close();
        return name == null ? "" : name;
    }

    public List<CustomerMaster> searchCustomers(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> list = new ArrayList<>();

        // LIKE treats % and _ typed by the user as wildcards; a null query concatenates to
        // "%null%". Example: "98" matches any name or number containing "98".
        String likePattern = "%" + query + "%";
        // At most 20 matches, sorted by name; only the number and name are filled in each
        // CustomerMaster.
        Cursor c = db.query("customer_master", null,
                "customer_name LIKE ? OR whatsapp_no LIKE ?",
                new String[]{likePattern, likePattern},
                null, null, "customer_name ASC", "20");

        if (c != null) {
            while (c.moveToNext()) {
                CustomerMaster m = new CustomerMaster();
                m.setWhatsappNo(c.getString(c.getColumnIndexOrThrow("whatsapp_no")));
                m.setCustomerName(c.getString(c.getColumnIndexOrThrow("customer_name")));
                list.add(m);
            }
            c.close();
        }
        return list;
    }

    public double getNetSales(String dateStart, String dateEnd, List<String> waFilter) {
        // BETWEEN is inclusive and compares the stored values as text, so dates must be stored in
        // a format that sorts chronologically. With no matching bills, SUM gives NULL, which reads
        // back as 0.
        String sql = "SELECT SUM(net_total) FROM bill_master " +
            "WHERE bill_date BETWEEN ? AND ? AND status = 'Open'" +
            buildWaFilter(waFilter, "f_whatsapp_no");
        return queryDouble(sql, buildArgs(dateStart, dateEnd, waFilter));
    }

    public int getTotalInvoices(String dateStart, String dateEnd, List<String> waFilter) {
        String sql = "SELECT COUNT(*) FROM bill_master " +
                "WHERE bill_date BETWEEN ? AND ? AND status = 'Open'" +
                buildWaFilter(waFilter, "f_whatsapp_no");
        // COUNT is read through queryDouble and cast back, which is exact for any realistic bill
        // count.
        return (int) queryDouble(sql, buildArgs(dateStart, dateEnd, waFilter));
    }

    public double getTotalReceived(String dateStart, String dateEnd, List<String> waFilter) {
        String sql = "SELECT SUM(net_received_amount) FROM bill_master " +
                "WHERE bill_date BETWEEN ? AND ? AND status = 'Open'" +
                buildWaFilter(waFilter, "f_whatsapp_no");
        return queryDouble(sql, buildArgs(dateStart, dateEnd, waFilter));
    }

    public double getExpenses(String dateStart, String dateEnd) {
        // Expenses have no customer column here, so the WhatsApp filter is not applied and all
        // expenses in the range are summed.
        String sql = "SELECT SUM(amount) FROM expense_detail " +
                "WHERE expense_date BETWEEN ? AND ?";
        return queryDouble(sql, new String[]{dateStart, dateEnd});
    }

    public double getPending(String dateStart, String dateEnd, List<String> waFilter) {
        // Only bills with a positive balance are summed, so an overpaid bill never offsets amounts
        // owed on other bills.
        String sql = "SELECT SUM(net_total - net_received_amount) FROM bill_master " +
                "WHERE bill_date BETWEEN ? AND ? AND status = 'Open' " +
                "AND net_total > net_received_amount" +
                buildWaFilter(waFilter, "f_whatsapp_no");
        return queryDouble(sql, buildArgs(dateStart, dateEnd, waFilter));
    }

    public List<BillDetailRow> getBillDetailRows(String dateStart, String dateEnd,
                                                  List<String> waFilter) {
        // Delegates with onlyDue false, returning paid and unpaid bills alike.
        return getBillDetailRows(dateStart, dateEnd, waFilter, false);
    }

    public List<BillDetailRow> getBillDetailRows(String dateStart, String dateEnd,
                                                  List<String> waFilter, boolean onlyDue) {
        // The subquery's two placeholders come first in the SQL text, so its dates must be bound
        // before the outer query's dates and numbers. The INNER JOIN drops bills whose number has
        // no customer_master row.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BillDetailRow> list = new ArrayList<>();

        // ── SQL logic ──────────────────────────────────────────
        // Subquery finds the MAX bill_date for each customer
        // within the selected date range only.
        //
        // WHERE:  all bills in range, for any customer
        // ORDER:  by the customer's own most-recent bill date DESC
        //         then customer name, then bill date DESC
        //
        // So a customer whose latest bill in the range is newer
        // is listed before one whose latest bill is older.
        // ──────────────────────────────────────────────────────

        String sql =
                "SELECT " +
                        "  cm.customer_name, " +
                        "  bm.f_whatsapp_no, " +
                        "  bm.bill_date, " +
                        "  bm.net_total, " +
                        "  bm.net_received_amount, " +
                        "  (bm.net_total - bm.net_received_amount) AS balance, " +
                        "  bm.bill_no, " +
                        // Most recent bill date for THIS customer inside the range
                        "  (SELECT MAX(bm2.bill_date) " +
                        "   FROM bill_master bm2 " +
                        "   WHERE bm2.f_whatsapp_no = bm.f_whatsapp_no " +
                        "   AND bm2.bill_date BETWEEN ? AND ? " +
                        "   AND bm2.status = 'Open') AS customer_latest_bill_date " +
                        "FROM bill_master bm " +
                        "INNER JOIN customer_master cm " +
                        "  ON bm.f_whatsapp_no = cm.whatsapp_no " +
                        "WHERE bm.bill_date BETWEEN ? AND ? " +
                        "AND bm.status = 'Open'" +
                        (onlyDue ? " AND bm.net_total > bm.net_received_amount" : "") +
                        buildWaFilter(waFilter, "bm.f_whatsapp_no") +
                        // Customers with most recent activity first,
                        // then customer name grouping, then newest bill first
                        " ORDER BY customer_latest_bill_date DESC, " +
                        "  cm.customer_name ASC, " +
                        "  bm.bill_date DESC";

        // Build args: [startArg, endArg] for subquery, then [startArg, endArg, waArgs] for outer
        List<String> argList = new ArrayList<>();
        argList.add(dateStart); // subquery start
        argList.add(dateEnd);   // subquery end
        // buildArgs adds the outer query's dates and then the filter numbers; with two numbers the
        // final array holds 6 values.
        argList.addAll(Arrays.asList(buildArgs(dateStart, dateEnd, waFilter)));
        String[] args = argList.toArray(new String[0]);

        Cursor c = db.rawQuery(sql, args);
        if (c != null) {
            while (c.moveToNext()) {
                BillDetailRow r  = new BillDetailRow();
                // Columns are read by position in SELECT order; customer_latest_bill_date at
                // position 7 is used only for sorting and is not copied.
                r.customerName   = c.getString(0);
                r.whatsappNo     = c.getString(1);
                r.billDate       = c.getString(2);
                r.netTotal       = c.getDouble(3);
                r.netReceivedAmount = c.getDouble(4);
                r.balance        = c.getDouble(5);
                r.billNo         = c.getInt(6);
                list.add(r);
            }
            c.close();
        }
        return list;
    }

    public List<ReceivedRow> getReceivedRows(String dateStart, String dateEnd,
                                             List<String> waFilter) {
        // Returns one row per bill_collection entry in the range, newest first, joined to the
        // customer name; rows with no matching customer are dropped.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ReceivedRow> list = new ArrayList<>();

        // ── SQL logic ──────────────────────────────────────────────────────────
        // Select all payment receipts received between the selected date range.
        // Returns a row per bill_collection entry — one customer may have
        // multiple rows if they made multiple payments on different dates.
        //
        // ORDER BY:  newest payment first
        // ──────────────────────────────────────────────────────────────────────
        String sql =
                "SELECT " +
                        "  cm.customer_name, " +
                        "  bc.f_whatsapp_no, " +
                        "  bc.id, " +
                        "  bc.receiving_date, " +
                        "  bc.received_amount, " +
                        "  bc.payment_mode " +
                        "FROM bill_collection bc " +
                        "INNER JOIN customer_master cm " +
                        "  ON bc.f_whatsapp_no = cm.whatsapp_no " +
                        "WHERE bc.receiving_date BETWEEN ? AND ?" +
                        buildWaFilter(waFilter, "bc.f_whatsapp_no") +
                        " ORDER BY bc.receiving_date DESC";

        String[] args = buildArgs(dateStart, dateEnd, waFilter);
        Cursor c = db.rawQuery(sql, args);
        if (c != null) {
            while (c.moveToNext()) {
                ReceivedRow r    = new ReceivedRow();
                r.customerName   = c.getString(0);
                r.whatsappNo     = c.getString(1);
                r.receiptId      = c.getInt(2);
                r.receivingDate  = c.getString(3);
                r.amountReceived = c.getDouble(4);
                // A NULL payment mode is shown as "Cash".
                r.paymentMode    = c.isNull(5) ? "Cash" : c.getString(5);
                list.add(r);
            }
            c.close();
        }
        return list;
    }

    // ── Subcategory: Pending Bills by Customer ─────────────────────────────
    public List<PendingRow> getPendingRows(String dateStart, String dateEnd,
                                           List<String> waFilter) {
        // Selects the same bills as getPendingRows' matching total in getPending, so the balances
        // listed here add up to that figure for the same arguments.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PendingRow> list = new ArrayList<>();

        // ── SQL logic ──────────────────────────────────────────────────────────
        // Select bills where:
        //   - bill_date  BETWEEN start and end
        //   - status = 'Open'
        //   - net_total > net_received_amount  (money still owed)
        //
        // Outstanding balance per bill = net_total - net_received_amount
        // One row per bill; a customer with 3 pending bills appears 3 times.
        // ORDER BY: customer name ASC, bill date DESC.
        // ──────────────────────────────────────────────────────────────────────
        String sql =
                "SELECT " +
                        "  cm.customer_name, " +
                        "  bm.f_whatsapp_no, " +
                        "  bm.bill_no, " +
                        "  bm.bill_date, " +
                        "  bm.net_total, " +
                        "  (bm.net_total - bm.net_received_amount) AS balance " +
                        "FROM bill_master bm " +
                        "INNER JOIN customer_master cm " +
                        "  ON bm.f_whatsapp_no = cm.whatsapp_no " +
                        "WHERE bm.bill_date BETWEEN ? AND ? " +
                        "AND bm.status = 'Open' " +
                        "AND bm.net_total > bm.net_received_amount" +
                        buildWaFilter(waFilter, "bm.f_whatsapp_no") +
                        " ORDER BY cm.customer_name ASC, bm.bill_date DESC";

        String[] args = buildArgs(dateStart, dateEnd, waFilter);
        Cursor c = db.rawQuery(sql, args);
        if (c != null) {
            while (c.moveToNext()) {
                PendingRow r    = new PendingRow();
                r.customerName  = c.getString(0);
                r.whatsappNo    = c.getString(1);
                r.billNo        = c.getInt(2);
                r.billDate      = c.getString(3);
                // billAmount holds net_total, the full bill value, while balance is only what
                // remains unpaid.
                r.billAmount    = c.getDouble(4);
                r.balance       = c.getDouble(5);
                list.add(r);
            }
            c.close();
        }
        return list;
    }

    public List<ExpenseDetailRow> getExpenseDetailRows(String dateStart, String dateEnd) {
        // Lists all expenses in the inclusive range, newest first, with no customer filter.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ExpenseDetailRow> list = new ArrayList<>();
        Cursor c = db.query("expense_detail",
                new String[]{"expense_date", "expense_detail", "amount", "payment_mode"},
                "expense_date BETWEEN ? AND ?",
                new String[]{dateStart, dateEnd},
                null, null, "expense_date DESC");
        if (c != null) {
            while (c.moveToNext()) {
                ExpenseDetailRow r = new ExpenseDetailRow();
                r.expenseDate   = c.getString(0);
                r.expenseDetail = c.getString(1);
                r.amount        = c.getDouble(2);
                r.paymentMode   = c.getString(3);
                list.add(r);
            }
            c.close();
        }
        return list;
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private double queryDouble(String sql, String[] args) {
        // Returns the first column of the first row, or 0 when there is no row; a NULL aggregate
        // also reads as 0.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        double result = 0;
        if (c != null && c.moveToFirst()) {
            result = c.getDouble(0);
            c.close();
        }
        return result;
    }

    private String buildWaFilter(List<String> whatsappNos, String column) {
        // A null or empty list adds no condition, so every customer is included.
        if (whatsappNos == null || whatsappNos.isEmpty()) return "";
        // The column name is concatenated, not bound, so only fixed column names from this class
        // are passed. Example: three numbers give " AND bm.f_whatsapp_no IN (?,?,?)".
        StringBuilder sb = new StringBuilder(" AND " + column + " IN (");
        for (int i = 0; i < whatsappNos.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    private String[] buildArgs(String dateStart, String dateEnd, List<String> whatsappNos) {
        List<String> list = new ArrayList<>();
        // The order must match the SQL placeholders: start date, end date, then each number in
        // list order, matching the IN list built by buildWaFilter.
        list.add(dateStart);
        list.add(dateEnd);
        // A null list adds nothing, as an empty one does, keeping the argument count equal to the
        // placeholder count.
        if (whatsappNos != null) {
            list.addAll(whatsappNos);
        }
        return list.toArray(new String[0]);
    }

    // ── Drill-down row models ──────────────────────────────────────────────

    public static class BillDetailRow {
        /**
         * isPaid treats a zero or negative balance, including an overpaid bill, as paid. Example:
         * total 500, received 200 gives balance 300, so isPartial is true and isPaid false; with
         * nothing received and a balance left, both are false.
         */
        public String customerName;
        public String whatsappNo;
        public String billDate;
        public double netTotal;
        public double netReceivedAmount;
        public double balance;
        public int    billNo;

        /** True when this bill is fully paid */
        public boolean isPaid() { return balance <= 0; }
        /** True when this bill is partially paid */
        public boolean isPartial() { return netReceivedAmount > 0 && balance > 0; }
        /** Last 4 digits of whatsapp number */
        public String getLast4() {
            // Example: "9876543210" gives "3210"; a null or shorter number gives "????".
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    /**
     * One payment receipt; getLast4 follows the same rule as BillDetailRow.
     */
    public static class ReceivedRow {
        public String customerName;
        public String whatsappNo;
        public int    receiptId;
        public String receivingDate;
        public double amountReceived;
        public String paymentMode;

        /** Last 4 digits of whatsapp number */
        public String getLast4() {
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    // ── Subcategory row models ─────────────────────────────────────────────

    /**
     * One row per PENDING / UNPAID bill.
     * balance = net_total - net_received_amount  (outstanding amount)
     */
    public static class PendingRow {
        /**
         * Filled only by getPendingRows, so balance is always positive here.
         */
        public String customerName;
        public String whatsappNo;
        public int    billNo;
        public String billDate;
        public double billAmount;   // original bill total
        public double balance;      // amount still due

        /** Last 4 digits of whatsapp number */
        public String getLast4() {
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    /**
     * One expense entry as read by getExpenseDetailRows.
     */
    public static class ExpenseDetailRow {
        public String expenseDate;
        public String expenseDetail; // expense name
        public double amount;
        public String paymentMode;
    }
}
