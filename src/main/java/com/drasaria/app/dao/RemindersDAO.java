/*
 * Supplies a reminders screen with customers who still owe money, their open bills, summary
 * totals, customer search and message templates, and logs each reminder sent. A bill counts as
 * owing when its status is 'Open' and net_total is above net_received_amount; every query here
 * repeats that filter so the list, bill detail and totals agree. getPendingCustomers groups those
 * bills per customer and pages the result in PAGE_SIZE blocks under the MAX_RECORDS cap.
 * saveReminderLog inserts a reminder_detail row and queues it in sync_control within one
 * transaction.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.models.PendingCustomer;
import com.drasaria.app.utils.CurrentBusiness;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Reminders screen.
 *
 * Pending customers are paged in blocks of 20, up to 100 records in total.
 */
public class RemindersDAO {

    /**
     * Together with MAX_RECORDS this allows five pages, at offsets 0, 20, 40, 60 and 80.
     */
    public static final int PAGE_SIZE   = 20;
    public static final int MAX_RECORDS = 100;

    private final DatabaseHelper dbHelper;

    public RemindersDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ── Paginated list of pending customers ──────────────────────────────────

    /**
     * Returns the list of customers with outstanding bills for the given page.
     *
     * @param offset  0-based offset (0, 20, 40, 60, 80)
     * @param query   optional WhatsApp number filter (blank = all)
     */
    public List<PendingCustomer> getPendingCustomers(int offset, String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PendingCustomer> list = new ArrayList<>();

        // Enforce hard cap
        int safeOffset = Math.min(offset, MAX_RECORDS);
        // Worked values: offset 80 gives limit 20, offset 90 gives limit 10, and offset 100 or
        // more gives limit 0 and an empty list.
        int safeLimit  = Math.min(PAGE_SIZE, MAX_RECORDS - safeOffset);
        if (safeLimit <= 0) return list;

        // invoice_count, outstanding and oldest_bill cover only open underpaid bills, while the
        // two subqueries look at every reminder_detail and bill_collection row for the number. The
        // inner join drops bills whose number has no customer_master row.
        StringBuilder sql = new StringBuilder(
                "SELECT " +
                "  cm.customer_name, " +
                "  bm.f_whatsapp_no, " +
                "  SUM(bm.net_total - bm.net_received_amount) AS outstanding, " +
                "  COUNT(bm.bill_no) AS invoice_count, " +
                "  (SELECT MAX(rd.reminder_date) " +
                "   FROM reminder_detail rd " +
                "   WHERE rd.f_whatsapp_no   = bm.f_whatsapp_no) AS last_reminder, " +
                "  (SELECT MAX(bc.receiving_date) " +
                "   FROM bill_collection bc " +
                "   WHERE bc.f_whatsapp_no   = bm.f_whatsapp_no) AS last_payment, " +
                "  MIN(bm.bill_date) AS oldest_bill " +
                "FROM bill_master bm " +
                "INNER JOIN customer_master cm " +
                "  ON bm.f_whatsapp_no  = cm.whatsapp_no " +
                "WHERE bm.net_total > bm.net_received_amount " +
                "AND bm.status = 'Open'"
        );

        List<String> args = new ArrayList<>();
        // The filter is an exact match on the number, not a LIKE search; null or empty returns all
        // customers.
        if (query != null && !query.isEmpty()) {
            sql.append(" AND bm.f_whatsapp_no = ?");
            args.add(query);   // matched as a WhatsApp No
        }

        // Largest outstanding balance comes first; LIMIT and OFFSET are appended as the computed
        // ints, and only the filter text is bound as an argument.
        sql.append(" GROUP BY bm.f_whatsapp_no, cm.customer_name")
                .append(" ORDER BY outstanding DESC")
                .append(" LIMIT ").append(safeLimit)
                .append(" OFFSET ").append(safeOffset);

        Cursor c = db.rawQuery(sql.toString(),
                args.isEmpty() ? null : args.toArray(new String[0]));
        if (c != null) {
            while (c.moveToNext()) {
                PendingCustomer pc = new PendingCustomer();
                pc.setCustomerName(c.getString(0));
                pc.setWhatsappNo(c.getString(1));
                pc.setOutstanding(c.getDouble(2));
                pc.setInvoiceCount(c.getInt(3));
                // Missing reminder, payment or bill dates stay null rather than becoming "".
                pc.setLastReminderDate(c.isNull(4) ? null : c.getString(4));
                pc.setLastPaymentDate(c.isNull(5) ? null : c.getString(5));
                pc.setOldestBillDate(c.isNull(6) ? null : c.getString(6));
                list.add(pc);
            }
            c.close();
        }
        return list;
    }

    // ── Bills for a specific customer ────────────────────────────────────────

    /** Returns inner rows (bill number, bill date, outstanding) for a customer. */
    public List<PendingBill> getPendingBills(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PendingBill> list = new ArrayList<>();
        // Newest bill first here, the reverse of the oldest-first order savePayment settles in.
        String sql = "SELECT bill_no, bill_date, (net_total - net_received_amount) AS outstanding "
                + "FROM bill_master "
                + "WHERE f_whatsapp_no = ? "
                + "AND net_total > net_received_amount "
                + "AND status = 'Open' "
                + "ORDER BY bill_date DESC";
        Cursor c = db.rawQuery(sql, new String[]{whatsappNo});
        if (c != null) {
            while (c.moveToNext()) {
                PendingBill pb = new PendingBill();
                pb.billNo      = c.getInt(0);
                pb.billDate    = c.getString(1);
                pb.outstanding = c.getDouble(2);
                list.add(pb);
            }
            c.close();
        }
        return list;
    }

    // ── Summary stats ─────────────────────────────────────────────────────────

    public double getTotalOutstanding() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sums across all customers with no join, so bills without a customer_master row are
        // included.
        String sql = "SELECT SUM(net_total - net_received_amount) "
                + "FROM bill_master "
                + "WHERE net_total > net_received_amount AND status = 'Open'";
        Cursor c = db.rawQuery(sql, null);
        double total = 0;
        if (c != null && c.moveToFirst()) { total = c.getDouble(0); c.close(); }
        return total;
    }

    public int getPendingCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts distinct numbers over all open bills, without the join or the 100-record cap that
        // the paged list has, so it can exceed the rows the list can show.
        String sql = "SELECT COUNT(DISTINCT f_whatsapp_no) FROM bill_master "
                + "WHERE net_total > net_received_amount AND status = 'Open'";
        Cursor c = db.rawQuery(sql, null);
        int count = 0;
        if (c != null && c.moveToFirst()) { count = c.getInt(0); c.close(); }
        return count;
    }
    public int getTotalPendingBillCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts bills, not customers; one customer with three open bills adds 3 here and 1 to
        // getPendingCount.
        String sql = "SELECT COUNT(*) FROM bill_master "
                + "WHERE net_total > net_received_amount AND status = 'Open'";
        Cursor c = db.rawQuery(sql, null);
        int count = 0;
        if (c != null && c.moveToFirst()) { count = c.getInt(0); c.close(); }
        return count;
    }

    // ── Customer autocomplete ─────────────────────────────────────────────────

    public List<CustomerMaster> searchCustomers(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> list = new ArrayList<>();
        // Same search as the payment screen: substring match on name or number, at most 20 rows,
        // sorted by name.
        String q = "%" + query + "%";
        Cursor c = db.query("customer_master", null,
                "customer_name LIKE ? OR whatsapp_no LIKE ?",
                new String[]{q, q}, null, null, "customer_name ASC", "20");
        if (c != null) {
            while (c.moveToNext()) {
                CustomerMaster cust = new CustomerMaster();
                cust.setWhatsappNo(c.getString(c.getColumnIndexOrThrow("whatsapp_no")));
                cust.setCustomerName(c.getString(c.getColumnIndexOrThrow("customer_name")));
                list.add(cust);
            }
            c.close();
        }
        return list;
    }

    // ── Save reminder log ─────────────────────────────────────────────────────

    public long saveReminderLog(String whatsappNo, String dateTime, String customerWa) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long id = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("f_whatsapp_no", whatsappNo);
            cv.put("reminder_date", dateTime);
            cv.put("reminder_message", "");
            cv.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
            // A sync entry is queued only when the insert succeeds; a failed insert returns -1 yet
            // still commits the empty transaction. Exceptions are not caught and propagate after
            // finally ends the transaction.
            id = db.insert("reminder_detail", null, cv);
            if (id != -1) SyncControlDAO.markPending(db, "reminder_detail", String.valueOf(id));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    // ── User messages (reminder_message + invoice_message + business_name + payment details) ──

    public String[] getUserMessages() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Callers read by position: 0 reminder template, 1 invoice template, 2 business name, 3
        // payment details; each stays "" when there is no row or a column is NULL.
        String[] msgs = {"", "", "", ""};
        Cursor c = db.query("user_master",
                new String[]{"reminder_message", "invoice_message", "business_name", "receive_payment_details_2"},
                null, null, null, null, null, "1");
        if (c != null && c.moveToFirst()) {
            msgs[0] = c.isNull(0) ? "" : c.getString(0);
            msgs[1] = c.isNull(1) ? "" : c.getString(1);
            msgs[2] = c.isNull(2) ? "" : c.getString(2);
            msgs[3] = c.isNull(3) ? "" : c.getString(3);
        }
        if (c != null) c.close();
        return msgs;
    }

    // ── Inner model for bills ─────────────────────────────────────────────────

    public static class PendingBill {
        /**
         * Filled only by getPendingBills; outstanding is that bill's net_total minus
         * net_received_amount.
         */
        public int    billNo;
        public String billDate;
        public double outstanding;
    }
}
