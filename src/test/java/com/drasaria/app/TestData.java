/*
 * Seeds the app's tables directly through the DatabaseHelper singleton, bypassing the DAOs; tests
 * add sync_control marks themselves where they need one. The insert helpers return the new row id,
 * which the tests use as bill number, receipt number or expense id. count and pendingSync read
 * results back for assertions.
 */
package com.drasaria.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

/** Rows for tests, written straight into the app's database. */
public final class TestData {

    private TestData() {}

    public static SQLiteDatabase db() {
        // Fetched on each call, so it always goes through whatever singleton the running test's
        // application holds.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** A validated, active business with every screen_* flag at its default. */
    public static void user(String whatsappNo, String businessName) {
        ContentValues v = new ContentValues();
        v.put("whatsapp_no", whatsappNo);
        v.put("business_name", businessName);
        v.put("owner_name", "Owner");
        // Only these four columns are set; every other column takes the table's default.
        v.put("validation_status", 1);
        db().insertOrThrow("user_master", null, v);
    }

    /** Sets one user_master column on every row. */
    public static void userColumn(String column, Object value) {
        ContentValues v = new ContentValues();
        // The value is stored as its toString text, or as SQL NULL when it is null. With a null
        // where clause, the update changes every row.
        v.put(column, value == null ? null : value.toString());
        db().update("user_master", v, null, null);
    }

    public static void customer(String whatsappNo, String name) {
        ContentValues v = new ContentValues();
        v.put("whatsapp_no", whatsappNo);
        v.put("customer_name", name);
        db().insertOrThrow("customer_master", null, v);
    }

    /** Returns the new bill_no. */
    public static long bill(String whatsappNo, String date, double total, double received, String status) {
        ContentValues v = new ContentValues();
        v.put("f_whatsapp_no", whatsappNo);
        v.put("bill_date", date);
        v.put("net_total", total);
        v.put("net_received_amount", received);
        v.put("status", status);
        // insertOrThrow returns the new row id, or throws SQLException when a constraint fails, so
        // a bad seed stops the test at once.
        return db().insertOrThrow("bill_master", null, v);
    }

    public static void billItem(long billNo, String item, double qty, double price) {
        ContentValues v = new ContentValues();
        v.put("f_bill_no", billNo);
        v.put("item_name", item);
        v.put("qty", qty);
        v.put("price", price);
        // sub_total is quantity times price, for example 2 × 300 = 600.
        v.put("sub_total", qty * price);
        db().insertOrThrow("bill_detail", null, v);
    }

    public static long payment(String whatsappNo, String date, double amount, String mode) {
        ContentValues v = new ContentValues();
        v.put("f_whatsapp_no", whatsappNo);
        v.put("receiving_date", date);
        v.put("received_amount", amount);
        v.put("payment_mode", mode);
        return db().insertOrThrow("bill_collection", null, v);
    }

    /**
     * No owner column is written, so the row belongs to no business. SyncEngineTest relies on this
     * to get a row rejected.
     */
    public static long expense(String date, double amount, String detail, String mode) {
        ContentValues v = new ContentValues();
        v.put("expense_date", date);
        v.put("amount", amount);
        v.put("expense_detail", detail);
        v.put("payment_mode", mode);
        return db().insertOrThrow("expense_detail", null, v);
    }

    /** COUNT(*) of a table with an optional WHERE clause and its arguments. */
    public static int count(String table, String where, String... args) {
        // The table name and where clause are pasted into the SQL and only args are bound, so
        // table names must be literals. A null where counts every row.
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table
                + (where == null ? "" : " WHERE " + where), args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Whether sync_control holds a pending mark for this row. */
    public static boolean pendingSync(String table, Object pk) {
        // delete_status 0 means still pending. A row marked synced (1) and a row never marked both
        // give false.
        return count("sync_control", "reference_table = ? AND pk_value = ? AND delete_status = 0",
                table, String.valueOf(pk)) > 0;
    }
}
