/*
 * Reads and updates sales bills in the local SQLite database: filtered bill lists, the item lines
 * of one bill, cancelling a bill, and customer lookups. getBills builds its WHERE clause and a
 * parallel argument list step by step, so the order of placeholders and the order of arguments
 * must stay in step. Each read method opens the helper's readable database, maps cursor columns by
 * position into plain public-field objects, and closes the cursor. Cancelling a bill changes its
 * status and marks it pending in sync_control inside one transaction, so both commit or neither
 * does.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;

import java.util.ArrayList;
import java.util.List;

public class BusinessSalesDAO {

    private final DatabaseHelper dbHelper;

    // ── Data classes ────────────────────────────────────────────────

    public static class BillRow {
        public int     billNo;
        public String  customerName;
        public String  whatsappNo;
        public String  billDate;
        public double  netTotal;
        public double  netReceivedAmount;
        /**
         * Computed in SQL as net_total minus net_received_amount, so it can be negative when more
         * was received than billed.
         */
        public double  balance;
        public String  status;          // "Open" | "Cancel"

        /** Convenience — true when status == "Open". */
        public boolean isOpen()      { return "Open".equals(status);   }
        public boolean isCancelled() { return "Cancel".equals(status); }

        /** Last 4 digits of WhatsApp number, or "????" when too short. */
        public String getLast4() {
            // Example: "9876543210" gives "3210"; null or a value shorter than four characters
            // gives "????".
            if (whatsappNo != null && whatsappNo.length() >= 4)
                return whatsappNo.substring(whatsappNo.length() - 4);
            return "????";
        }
    }

    public static class BillDetailItem {
        public String itemName;
        public double qty;
        public double price;
        public double subTotal;
    }

    /**
     * Input to getBills; an empty whatsappNos list or a blank billNoSearch adds no clause for that
     * field.
     */
    public static class BillFilter {
        /**
         * Both dates are inclusive bounds of a string BETWEEN, so they need the same sortable
         * format as bill_date.
         */
        public String       fromDate;           // "yyyy-MM-dd"
        public String       toDate;             // "yyyy-MM-dd"
        public String       billNoSearch;       // exact bill number, e.g. "5"
        public List<String> whatsappNos;        // selected customers
        public String       statusFilter;       // null or "All" = all | "Open" | "Cancel"

        /**
         * The list starts empty and the status starts as "All", so a new filter restricts by date
         * range only.
         */
        public BillFilter(String fromDate, String toDate) {
            this.fromDate   = fromDate;
            this.toDate     = toDate;
            this.whatsappNos = new ArrayList<>();
            this.statusFilter = "All";
        }
    }

    // ================================================================
    // CONSTRUCTOR
    // ================================================================
    public BusinessSalesDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }



    // ────────────────────────────────────────────────────────────────
    // FETCH BILLS
    //
    // Date range (optionally narrowed to selected customers) is the anchor;
    // a numeric bill number search is OR-ed onto it.
    // ────────────────────────────────────────────────────────────────
    public List<BillRow> getBills(BillFilter filter) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BillRow>  result = new ArrayList<>();

        // ── Base date WHERE clause (always the anchor) ───────────────
        StringBuilder where = new StringBuilder();
        List<String>  args  = new ArrayList<>();

        where.append("(bm.bill_date")
                .append(" BETWEEN ? AND ?");
        // The first two arguments bind the BETWEEN placeholders; every later clause appends its
        // arguments in the same order as its '?' marks.
        args.add(filter.fromDate);
        args.add(filter.toDate);

        // Selected customers narrow the date range
        if (filter.whatsappNos != null && !filter.whatsappNos.isEmpty()) {
            where.append(" AND bm.f_whatsapp_no IN (");
            // Writes one '?' per selected number, e.g. two numbers give "IN (?,?)", with each
            // value bound rather than pasted into the SQL.
            for (int i = 0; i < filter.whatsappNos.size(); i++) {
                if (i > 0) where.append(",");
                where.append("?");
                args.add(filter.whatsappNos.get(i));
            }
            where.append(")");
        }
        where.append(")");

        // The closing parenthesis above groups date and customer conditions, so this OR adds one
        // bill by number whatever its date or customer: "(date AND customer) OR bill_no = ?".
        if (filter.billNoSearch != null && !filter.billNoSearch.trim().isEmpty()) {
            try {
                // Parsing drops text such as "abc", and its result is bound as a string, so "012"
                // matches bill 12.
                int billInt = Integer.parseInt(filter.billNoSearch.trim());
                where.append(" OR ")
                        .append("bm.bill_no")
                        .append(" = ?");
                args.add(String.valueOf(billInt));
            } catch (NumberFormatException ignored) {
                // ignore unparseable input
            }
        }

        // ── Status wrapper — applied as outer WHERE on result set ────
        // If status filter is active, wrap the whole query in a sub-select
        // and filter on the alias. Otherwise no status clause needed.
        String whereStr   = where.toString();
        // Date and status get aliases because ORDER BY, and the optional outer WHERE, refer to
        // bill_date_col and status_col, which exist both in this query and in the wrapped form.
        String innerQuery = "SELECT bm.bill_no, cm.customer_name, bm.f_whatsapp_no, "
                + "bm.bill_date AS bill_date_col, bm.net_total, "
                + "bm.net_received_amount, "
                + "(bm.net_total - bm.net_received_amount) AS balance, "
                + "bm.status AS status_col "
                + "FROM bill_master bm "
                + " INNER JOIN customer_master cm "
                + " ON bm.f_whatsapp_no = cm.whatsapp_no "
                + "WHERE " + whereStr;

        StringBuilder query = new StringBuilder(innerQuery);

        // The status argument is appended last, matching its '?' at the end of the wrapped query;
        // "All" or null skips it.
        if (filter.statusFilter != null && !filter.statusFilter.equals("All")) {
            // Wrap in subquery so status_col alias is available in WHERE
            query.insert(0, "SELECT * FROM (");
            query.append(") WHERE status_col = ?");
            args.add(filter.statusFilter);
        }

        // Open bills sort ahead of every other status, and within each group the newest date comes
        // first.
        query.append(" ORDER BY ")
                .append("CASE WHEN status_col = 'Open' THEN 0 ELSE 1 END ASC, ")
                .append("bill_date_col DESC");

        // ── Execute ──────────────────────────────────────────────────
        Cursor c = db.rawQuery(query.toString(), args.toArray(new String[0]));
        if (c != null) {
            while (c.moveToNext()) {
                BillRow row = new BillRow();
                // Indexes follow the SELECT order; the outer SELECT * keeps the same column order,
                // so the mapping works in both forms.
                row.billNo            = c.getInt(0);
                row.customerName      = c.getString(1);
                row.whatsappNo        = c.getString(2);
                row.billDate          = c.getString(3);   // column index 3 = bill_date alias
                row.netTotal          = c.getDouble(4);
                row.netReceivedAmount = c.getDouble(5);
                row.balance           = c.getDouble(6);
                row.status            = c.getString(7);   // "Open" | "Cancel" — read from DB
                result.add(row);
            }
            c.close();
        }
        return result;
    }

    // ────────────────────────────────────────────────────────────────
    // FETCH BILL ITEMS
    // ────────────────────────────────────────────────────────────────
    public List<BillDetailItem> getBillItems(int billNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BillDetailItem> items = new ArrayList<>();
        // Returns every detail row of the bill in database order; a bill with no rows gives an
        // empty list.
        Cursor c = db.query(
                "bill_detail",
                new String[]{
                        "item_name",
                        "qty",
                        "price",
                        "sub_total"
                },
                "f_bill_no = ?",
                new String[]{String.valueOf(billNo)},
                null, null, null
        );
        if (c != null) {
            while (c.moveToNext()) {
                BillDetailItem item = new BillDetailItem();
                item.itemName = c.getString(0);
                item.qty      = c.getDouble(1);
                item.price    = c.getDouble(2);
                item.subTotal = c.getDouble(3);
                items.add(item);
            }
            c.close();
        }
        return items;
    }


    // ────────────────────────────────────────────────────────────────
    // CANCEL BILL — transactional; marks the bill pending for sync
    // ────────────────────────────────────────────────────────────────
    public boolean cancelBill(int billNo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The status update and the pending mark share this transaction, so an exception in either
        // leaves neither applied once endTransaction runs.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", "Cancel");

            int rows = db.update(
                    "bill_master",
                    values,
                    "bill_no = ?",
                    new String[]{String.valueOf(billNo)}
            );

            // Only a bill that actually changed is queued for sync; an unknown bill number updates
            // zero rows and returns false.
            if (rows > 0) {
                SyncControlDAO.markPending(db,
                        "bill_master",
                        String.valueOf(billNo));
            }

            db.setTransactionSuccessful();
            return rows > 0;
        } finally {
            // Runs even after the return above; without setTransactionSuccessful having been
            // reached, it rolls the changes back.
            db.endTransaction();
        }
    }

    // ────────────────────────────────────────────────────────────────
    // SEARCH — customer suggestions by name or number, max 20
    // ────────────────────────────────────────────────────────────────
    public List<CustomerMaster> searchCustomers(String keyword) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> result = new ArrayList<>();
        // Matches the keyword anywhere in the name or number; SQLite LIKE also treats % and _
        // inside the keyword as wildcards and ignores ASCII case.
        String search = "%" + keyword + "%";

        // Results are capped at 20 by name order, and only the number and name are copied into
        // each CustomerMaster.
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
}
