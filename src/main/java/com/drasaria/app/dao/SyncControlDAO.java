package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;

/**
 * Static helpers only. The private constructor blocks instances.
 */
public class SyncControlDAO {

    private SyncControlDAO() {}

    /**
     * Inserts a sync_control record marking the row as pending sync (delete_status=0).
     * referenceTable = DB table name e.g. "bill_master"
     * pkValue        = the PK as a String e.g. "1234"
     */
    public static void markPending(SQLiteDatabase db, String referenceTable, String pkValue) {
        ContentValues values = new ContentValues();
        values.put("pk_value", pkValue);
        values.put("reference_table", referenceTable);
        values.put("delete_status", 0);
        // Every call adds a new row, so marking the same pk twice leaves two pending entries.
        db.insert("sync_control", null, values);
    }

    /**
     * Writes on the writable database directly, outside any caller's transaction.
     */
    public static void markPending(DatabaseHelper dbHelper, String referenceTable, String pkValue) {
        markPending(dbHelper.getWritableDatabase(), referenceTable, pkValue);
    }
}
