/*
 * Backs the screens that list, add and edit customers and items in the master tables. The listing
 * methods read every matching row without a status filter, turning each cursor row into a model
 * through null-tolerant helpers, so inactive records show up and can be edited. Each add or update
 * runs in its own transaction and writes a sync mark only when a row was actually inserted or
 * changed: customers by WhatsApp number, items by numeric item_id. The existence checks are
 * separate read-only queries, independent of the writes.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.models.ItemMaster;
import com.drasaria.app.utils.CurrentBusiness;

import java.util.ArrayList;
import java.util.List;

public class ModifyCustomerItemDAO {

    private final DatabaseHelper dbHelper;

    public ModifyCustomerItemDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ==================== CUSTOMER LIST (Name / Number Search) 🔥 ====================
    public List<CustomerMaster> getAllCustomers(String searchQuery) {
        // A null, empty or blank query lists every customer. Otherwise the trimmed text must
        // appear inside the name or the number, so "  ram " matches "Ramesh". Results are sorted
        // by name with no row limit.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CustomerMaster> customerList = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;

        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            selection = "customer_name LIKE ? OR " +
                    "whatsapp_no LIKE ?";
            String queryWildcard = "%" + searchQuery.trim() + "%";
            selectionArgs = new String[]{queryWildcard, queryWildcard};
        }

        // The null projection fetches all columns, so customerFromCursor can fill in status and
        // address as well.
        Cursor cursor = db.query(
                "customer_master",
                null,
                selection,
                selectionArgs,
                null, null,
                "customer_name ASC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                customerList.add(customerFromCursor(cursor));
            }
            cursor.close();
        }
        return customerList;
    }

    /**
     * Writes the number, name, status, address and owner. With CONFLICT_IGNORE, a clashing row
     * becomes a silent no-op: insertWithOnConflict returns -1, no sync mark is written and the
     * method returns false.
     */
    public boolean addCustomer(CustomerMaster customer) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long result = -1;
        try {
            ContentValues values = customerToContentValues(customer);
            result = db.insertWithOnConflict("customer_master", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (result != -1) {
                // ✅ Sync Control मध्ये नोंदणी
                SyncControlDAO.markPending(db, "customer_master", customer.getWhatsappNo());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return (result != -1);
    }

    /**
     * Looks up an exact WhatsApp number and returns true when any row matches, whatever its
     * status.
     */
    public boolean customerExists(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("customer_master", new String[]{"whatsapp_no"},
                "whatsapp_no = ?", new String[]{whatsappNo}, null, null, null);

        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) cursor.close();
        return exists;
    }

    // ==================== 🔥 CUSTOMER UPDATE (Status सहित) ====================
    public boolean updateCustomer(CustomerMaster customer) {
        // Changes name, status and address on the row whose WhatsApp number matches; the number
        // and owner_whatsapp_no stay as they were. If no row matches, it returns false and writes
        // no sync mark.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int rows = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("customer_name", customer.getCustomerName());
            values.put("status", customer.getStatus());
            values.put("address", customer.getAddress());

            rows = db.update("customer_master", values,
                    "whatsapp_no = ?", new String[]{customer.getWhatsappNo()});

            if (rows > 0) {
                // ✅ Sync Control मध्ये अपडेट नोंदणी
                SyncControlDAO.markPending(db, "customer_master", customer.getWhatsappNo());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return (rows > 0);
    }

    /**
     * Missing or NULL columns become empty strings, and status falls back to 1, so a row with NULL
     * status shows as active.
     */
    private CustomerMaster customerFromCursor(Cursor cursor) {
        CustomerMaster cm = new CustomerMaster();
        cm.setWhatsappNo(safeString(cursor, "whatsapp_no"));
        cm.setCustomerName(safeString(cursor, "customer_name"));
        cm.setStatus(safeInt(cursor, "status", 1));
        cm.setAddress(safeString(cursor, "address"));
        return cm;
    }

    /**
     * owner_whatsapp_no is taken from CurrentBusiness at call time, not from the model.
     */
    private ContentValues customerToContentValues(CustomerMaster cm) {
        ContentValues values = new ContentValues();
        values.put("whatsapp_no", cm.getWhatsappNo());
        values.put("customer_name", cm.getCustomerName());
        values.put("status", cm.getStatus());
        values.put("address", cm.getAddress());
        values.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
        return values;
    }

    // ==================== ITEM LIST (Name Search) 🔥 ====================
    public List<ItemMaster> getAllItems(String searchQuery) {
        // Follows the same blank-means-all rule as getAllCustomers, but matches only item_name.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ItemMaster> itemList = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;

        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            selection = "item_name LIKE ?";
            String queryWildcard = "%" + searchQuery.trim() + "%";
            selectionArgs = new String[]{queryWildcard};
        }

        Cursor cursor = db.query(
                "item_master",
                null,
                selection,
                selectionArgs,
                null, null,
                "item_name ASC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                itemList.add(itemFromCursor(cursor));
            }
            cursor.close();
        }
        return itemList;
    }

    /**
     * Returns the new item_id, or -1 when the insert fails. That same id, as text, is the item's
     * sync key.
     */
    public long addItem(ItemMaster item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("item_name", item.getItemName());
            values.put("status", item.getStatus());
            values.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
            result = db.insert("item_master", null, values);
            if (result != -1) {
                // ✅ item_id वापरून Sync Control मध्ये नोंदणी
                SyncControlDAO.markPending(db, "item_master", String.valueOf(result));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * COLLATE NOCASE makes this check ignore letter case, so a query for "sugar" finds "Sugar".
     * MakeBillDAO's own item check uses plain equality instead.
     */
    public boolean itemNameExists(String itemName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("item_master",
                new String[]{"item_id"},
                "item_name = ? COLLATE NOCASE",
                new String[]{itemName}, null, null, null);

        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) cursor.close();
        return exists;
    }

    // ==================== 🔥 ITEM UPDATE (Status सहित) ====================
    public boolean updateItem(ItemMaster item) {
        // Rows are matched by item_id, so a renamed item keeps its id and its sync key. If no row
        // matches, it returns false and writes no sync mark.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int rows = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("item_name", item.getItemName());
            values.put("status", item.getStatus());

            rows = db.update("item_master", values,
                    "item_id = ?", new String[]{String.valueOf(item.getItemId())});

            if (rows > 0) {
                // ✅ Sync Control मध्ये अपडेट नोंदणी
                SyncControlDAO.markPending(db, "item_master", String.valueOf(item.getItemId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return (rows > 0);
    }

    /**
     * item_id defaults to 0 and status to 1 when the column is missing or NULL.
     */
    private ItemMaster itemFromCursor(Cursor cursor) {
        ItemMaster item = new ItemMaster();
        item.setItemId(safeInt(cursor, "item_id", 0));
        item.setItemName(safeString(cursor, "item_name"));
        item.setStatus(safeInt(cursor, "status", 1));
        return item;
    }

    // ==================== SAFE HELPERS ====================
    private String safeString(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for an unknown column instead of throwing, so one helper
        // serves cursors with any projection. A NULL value and a missing column both map to an
        // empty string.
        int index = cursor.getColumnIndex(columnName);
        return (index != -1 && !cursor.isNull(index)) ? cursor.getString(index) : "";
    }

    /**
     * Uses the same lookup as safeString, but the caller picks the fallback: 1 for status, 0 for
     * item_id.
     */
    private int safeInt(Cursor cursor, String columnName, int defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        return (index != -1 && !cursor.isNull(index)) ? cursor.getInt(index) : defaultValue;
    }
}
