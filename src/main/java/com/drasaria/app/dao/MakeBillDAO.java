/*
 * Provides the SQLite reads and writes behind bill entry: customer and item lookups for
 * suggestions, on-the-spot customer and item creation, saving a whole bill, and reading first-row
 * business settings for invoice text. Each successful insert is followed, inside the same
 * transaction, by a SyncControlDAO.markPending call naming the table and a key, so a local row and
 * its sync mark commit or roll back together. saveBill is the central path: it registers unseen
 * item names, writes the bill header, an optional cash collection, then one detail row per item,
 * all in one transaction. Each new row is tagged with the current business's WhatsApp number from
 * CurrentBusiness.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.BillItem;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.CurrentBusiness;

import java.util.ArrayList;
import java.util.List;

public class MakeBillDAO {

    /**
     * Each method asks this helper for a database handle, and for the Context that CurrentBusiness
     * reads the owner number from.
     */
    private final DatabaseHelper dbHelper;
    public MakeBillDAO(DatabaseHelper dbHelper) { this.dbHelper = dbHelper; }

    /**
     * Caps the suggestion list at 20 rows.
     */
    public List<CustomerMaster> searchCustomers(String query) { return searchCustomers(query, 20); }

    /**
     * Matches only active customers (status 1) whose name or WhatsApp number contains the text
     * anywhere. For example, query "ra" matches both "Ravi" and "Sara". Rows are sorted by name,
     * and limit is passed as the SQL LIMIT text.
     */
    public List<CustomerMaster> searchCustomers(String query, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> list = new ArrayList<>();

        String selection = "(customer_name LIKE ? OR whatsapp_no LIKE ?) AND status = 1";
        String[] args = {"%" + query + "%", "%" + query + "%"};

        Cursor cursor = db.query(
                "customer_master",
                null, selection, args, null, null,
                "customer_name ASC", String.valueOf(limit));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Only the number and name are filled in. Other CustomerMaster fields keep their
                // defaults, so these objects suit suggestion display, not editing.
                CustomerMaster c = new CustomerMaster();
                c.setWhatsappNo(cursor.getString(cursor.getColumnIndexOrThrow("whatsapp_no")));
                c.setCustomerName(cursor.getString(cursor.getColumnIndexOrThrow("customer_name")));
                list.add(c);
            }
            cursor.close();
        }
        return list;
    }

    public List<String> searchItems(String query) { return searchItems(query, 20); }

    /**
     * Uses the same contains-match, status 1 filter and name order as the customer search, but
     * returns bare item names.
     */
    public List<String> searchItems(String query, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> items = new ArrayList<>();

        String selection = "item_name LIKE ? AND status = 1";
        String[] args = {"%" + query + "%"};

        Cursor cursor = db.query(
                "item_master",
                new String[]{"item_name"}, selection, args, null, null,
                "item_name ASC", String.valueOf(limit));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is item_name, the only column requested.
                items.add(cursor.getString(0));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Adds the name to item_master unless a row with exactly that name already exists. An existing
     * name is left untouched, and no sync mark is written for it.
     */
    public void saveItemIfNew(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The existence check runs before the transaction begins, so only the insert and its sync
        // mark are grouped together.
        if (!itemExists(db, name)) {
            db.beginTransaction();
            try {
                ContentValues v = new ContentValues();
                v.put("item_name", name);
                v.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
                long result = db.insert("item_master", null, v);
                // Items are marked for sync by their new row id as text, unlike customers, which
                // are keyed by WhatsApp number.
                if (result != -1) {
                    // ✅ Sync Control मध्ये नोंदणी
                    SyncControlDAO.markPending(db, "item_master", String.valueOf(result));
                }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * The return value has three outcomes. It returns the stored name when the number is already
     * registered, and writes nothing even if the given name differs. It returns null after a
     * successful insert, and "Error" when the insert returns -1.
     */
    public String addCustomer(String whatsappNo, String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String existingName = getCustomerNameByWhatsapp(whatsappNo);
        if (existingName != null) return existingName;

        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("whatsapp_no", whatsappNo);
            v.put("customer_name", name);
            v.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));

            long rowId = db.insert("customer_master", null, v);
            if (rowId != -1) {
                // ✅ Sync Control मध्ये नोंदणी
                SyncControlDAO.markPending(db, "customer_master", whatsappNo);
            }
            db.setTransactionSuccessful();
            // Committing after a failed insert is harmless, because no sync mark was written in
            // that case.
            return (rowId == -1) ? "Error" : null;
        } finally { db.endTransaction(); }
    }

    // लक्षात ठेव: इथे पहिला parameter नाव, दुसरा WhatsApp नंबर
    public boolean addCustomer(String name, String whatsappNo, boolean dummyParam) {
        // The boolean argument is never read; it only gives this overload a signature distinct
        // from addCustomer(String, String). It yields true only for a fresh insert, so an already
        // known number gives false.
        return addCustomer(whatsappNo, name) == null;  // null म्हणजे success
    }

    /**
     * Looks up an exact WhatsApp number. It returns the first matching row's name, or null when no
     * row matches or the stored name is NULL.
     */
    public String getCustomerNameByWhatsapp(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String name = null;
        Cursor cursor = db.query(
                "customer_master",
                new String[]{"customer_name"},
                "whatsapp_no = ?",
                new String[]{whatsappNo}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return name;
    }

    /**
     * Returns the new bill_master row id, or -1 when the header insert fails or any step throws.
     * In both failure cases the transaction ends without being marked successful, so every item,
     * bill, collection and detail row written so far is rolled back.
     */
    public long saveBill(String custWA, String date, double total, boolean isCashPaid, List<BillItem> items) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long billId = -1;

        db.beginTransaction();
        try {
            // Item names on the bill that are not yet in item_master are registered first, inside
            // this transaction, so a later rollback removes them too.
            for (BillItem item : items) {
                if (!itemExists(db, item.getItemName())) {
                    ContentValues itemValues = new ContentValues();
                    itemValues.put("item_name", item.getItemName());
                    itemValues.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
                    long itemResult = db.insert("item_master", null, itemValues);
                    if (itemResult != -1) {
                        // ✅ Sync Control मध्ये item ची नोंदणी
                        SyncControlDAO.markPending(db, "item_master", String.valueOf(itemResult));
                    }
                }
            }

            // A cash bill counts as fully received at save time: a total of 250.0 stores
            // net_received_amount 250.0, while a credit bill stores 0.0.
            double receivedAmount = isCashPaid ? total : 0.0;

            ContentValues billValues = new ContentValues();
            billValues.put("f_whatsapp_no", custWA);
            billValues.put("bill_date", date);
            billValues.put("net_total", total);
            billValues.put("net_received_amount", receivedAmount);
            // Every new bill starts with status "Open", whether it is cash or credit.
            billValues.put("status", "Open");
            billValues.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));

            billId = db.insert("bill_master", null, billValues);
            // Returning here skips setTransactionSuccessful, so endTransaction in the finally
            // block undoes the item inserts above.
            if (billId == -1) {
                return -1;
            }
            // ✅ Bill master ची नोंदणी Sync मध्ये
            SyncControlDAO.markPending(db, "bill_master", String.valueOf(billId));

            // ── Cash bill: bill_collection मध्ये auto-entry टाका ──────────────
            if (isCashPaid) {
                // The collection row carries the customer number and date but no bill id, and
                // records the whole total as a Cash payment.
                ContentValues collValues = new ContentValues();
                collValues.put("f_whatsapp_no",     custWA);
                collValues.put("receiving_date",    date);
                collValues.put("received_amount",   total);
                collValues.put("payment_mode",      "Cash");
                collValues.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
                long collId = db.insert("bill_collection", null, collValues);
                // On success, the bill id, collection id and amount are written to the silent log
                // as an Exception tagged with this method, so a normal cash save also leaves a log
                // entry.
                if (collId != -1) {
                    SyncControlDAO.markPending(db, "bill_collection", String.valueOf(collId));
                    AppErrorHandler.logSilent(dbHelper.getContext(),
                            new Exception("CASH_AUTO_COLLECTION_OK bill_no=" + billId
                                    + " collection_id=" + collId + " amount=" + total),
                            "MakeBillDAO.saveBill.cashCollection");
                } else {
                    // logSilent — bill save वर परिणाम नाही
                    AppErrorHandler.logSilent(dbHelper.getContext(),
                            new Exception("CASH_AUTO_COLLECTION_FAILED bill_no=" + billId
                                    + " — db.insert returned -1"),
                            "MakeBillDAO.saveBill.cashCollection");
                }
            }

            // Writes one bill_detail row per item, linked by f_bill_no, with the long bill id
            // narrowed to int. A detail insert that returns -1 gets no sync mark and does not
            // abort the bill.
            for (BillItem item : items) {
                ContentValues detailValues = new ContentValues();
                detailValues.put("f_bill_no", (int) billId);
                detailValues.put("item_name", item.getItemName());
                detailValues.put("qty", item.getQty());
                detailValues.put("price", item.getPrice());
                detailValues.put("sub_total", item.getSubTotal());
                detailValues.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));

                long detailId = db.insert("bill_detail", null, detailValues);
                if (detailId != -1) {
                    // ✅ Bill detail च्या प्रत्येक row ची नोंदणी
                    SyncControlDAO.markPending(db, "bill_detail", String.valueOf(detailId));
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            return -1;
        } finally {
            db.endTransaction();
        }
        return billId;
    }

    /**
     * Reads business_name from whichever user_master row comes first (LIMIT 1, no ordering). An
     * empty table or a NULL value gives an empty string rather than null.
     */
    public String getBusinessName() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String name = "";
        Cursor cursor = db.query("user_master", new String[]{"business_name"}, null, null, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return name != null ? name : "";
    }

    /**
     * Uses the same first-row read and empty-string fallback as getBusinessName, but for the
     * invoice message.
     */
    public String getInvoiceMessage() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String message = "";
        Cursor cursor = db.query("user_master", new String[]{"invoice_message"}, null, null, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            message = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return message != null ? message : "";
    }

    /**
     * Reads the second payment-details column, the one ProfileDAO.updateBusinessDetails writes,
     * with the same empty-string fallback.
     */
    public String getPaymentAccountDetails() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String details = "";
        Cursor cursor = db.query("user_master", new String[]{"receive_payment_details_2"}, null, null, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            details = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return details != null ? details : "";
    }

    /**
     * Takes the caller's handle so saveBill can run it inside its open transaction. It returns
     * true when at least one row has exactly this item_name.
     */
    private boolean itemExists(SQLiteDatabase db, String name) {
        Cursor c = db.query("item_master", new String[]{"item_id"}, "item_name = ?", new String[]{name}, null, null, null);
        boolean exists = (c != null && c.getCount() > 0);
        if (c != null) c.close();
        return exists;
    }
}
