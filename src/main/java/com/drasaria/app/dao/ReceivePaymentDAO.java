/*
 * Reads customer, due-amount and message-template data for recording a received payment, and
 * stores the payment itself. Each lookup opens a readable database from the shared helper and maps
 * cursor rows or one aggregate value, falling back to 0 or "" when no row is returned. savePayment
 * inserts a bill_collection row, then walks the customer's open, underpaid bills from oldest
 * bill_date and raises each net_received_amount until the amount is used up. It queues every
 * written row in sync_control, all inside one transaction, so a failure leaves neither the receipt
 * nor any bill change.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.utils.CurrentBusiness;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Receive Payment screen.
 */
public class ReceivePaymentDAO {

    private final DatabaseHelper dbHelper;

    public ReceivePaymentDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ── Customer search ───────────────────────────────────────
    public List<CustomerMaster> searchCustomers(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> list = new ArrayList<>();
        // The % wrappers let the text match anywhere in the name or number; a null query becomes
        // the literal pattern "%null%". At most 20 rows come back, sorted by name.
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

    // ── Get total due for a customer ──────────────────────────
    public double getTotalDueAmount(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The filter is the same one savePayment uses to pick bills, so the due shown here equals
        // the amount that distribution can absorb.
        String sql = "SELECT SUM(net_total - net_received_amount) FROM bill_master "
                + "WHERE f_whatsapp_no = ? AND net_total > net_received_amount AND status = 'Open'";
        Cursor c = db.rawQuery(sql, new String[]{whatsappNo});
        double due = 0;
        if (c != null && c.moveToFirst()) {
            due = c.getDouble(0);
            c.close();
        }
        return due;
    }

    // ── Get last receipt ID ───────────────────────────────────
    public int getLastReceiptId(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The highest bill_collection id for this customer stands in as the latest receipt; 0 is
        // returned when no row is read.
        String sql = "SELECT MAX(id) FROM bill_collection WHERE f_whatsapp_no = ?";
        Cursor c = db.rawQuery(sql, new String[]{whatsappNo});
        int id = 0;
        if (c != null && c.moveToFirst()) {
            id = c.getInt(0);
            c.close();
        }
        return id;
    }

    // ── Get receipt message template ───────────────────────────
    public String getReceiptMessage() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the first user_master row is read because of the "1" limit; a NULL column is turned
        // into "" before returning.
        Cursor c = db.query("user_master", new String[]{"receive_payment_details"},
                null, null, null, null, null, "1");
        String msg = "";
        if (c != null && c.moveToFirst()) {
            msg = c.getString(0);
        }
        if (c != null) c.close();
        return msg != null ? msg : "";
    }

    // ── Get business name ─────────────────────────────────────
    public String getBusinessName() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("user_master", new String[]{"business_name"},
                null, null, null, null, null, "1");
        String name = "";
        if (c != null && c.moveToFirst()) {
            name = c.getString(0);
        }
        if (c != null) c.close();
        return name != null ? name : "";
    }

    // ── Get payment account details ───────────────────────────
    public String getPaymentAccountDetails() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("user_master", new String[]{"receive_payment_details_2"},
                null, null, null, null, null, "1");
        String details = "";
        if (c != null && c.moveToFirst()) {
            details = c.getString(0);
        }
        if (c != null) c.close();
        return details != null ? details : "";
    }

    // ── Save payment & distribute across bills (FIFO) ─────────
    public boolean savePayment(String whatsappNo, String receivingDate,
                                double amount, String paymentMode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The insert, the bill updates and every sync_control entry commit together or not at all.
        db.beginTransaction();
        try {
            // 1. Insert payment record
            ContentValues cv = new ContentValues();
            cv.put("f_whatsapp_no", whatsappNo);
            cv.put("receiving_date", receivingDate);
            cv.put("received_amount", amount);
            cv.put("payment_mode", paymentMode);
            cv.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
            long id = db.insert("bill_collection", null, cv);
            // Returning here skips setTransactionSuccessful, so the finally block ends the
            // transaction and nothing is kept.
            if (id == -1) { return false; }

            // Mark bill_collection sync
            SyncControlDAO.markPending(db, "bill_collection", String.valueOf(id));

            // 2. Distribute payment across open bills (oldest first)
            double remaining = amount;
            // Oldest bill_date first gives FIFO settlement, for example 700 paid against dues of
            // 500 then 400 fills the first bill and puts 200 on the second.
            Cursor bills = db.query("bill_master",
                    new String[]{"bill_no", "net_total", "net_received_amount"},
                    "f_whatsapp_no = ? AND net_total > net_received_amount AND status = 'Open'",
                    new String[]{whatsappNo}, null, null, "bill_date ASC");
            if (bills != null) {
                // The loop stops once the payment is used up; any amount beyond the total due
                // stays in remaining and is recorded only in bill_collection.
                while (bills.moveToNext() && remaining > 0) {
                    int billNo = bills.getInt(0);
                    double netTotal = bills.getDouble(1);
                    double received = bills.getDouble(2);
                    double due = netTotal - received;
                    // Capping at the bill's due keeps net_received_amount from ever exceeding
                    // net_total.
                    double applied = Math.min(remaining, due);
                    remaining -= applied;

                    ContentValues update = new ContentValues();
                    update.put("net_received_amount", received + applied);
                    db.update("bill_master", update, "bill_no = ?",
                            new String[]{String.valueOf(billNo)});

                    // Each updated bill gets its own pending sync entry, keyed by bill number.
                    SyncControlDAO.markPending(db, "bill_master", String.valueOf(billNo));
                }
                bills.close();
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any exception, including one from an update or sync insert, returns false, and the
            // transaction is rolled back in finally.
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
