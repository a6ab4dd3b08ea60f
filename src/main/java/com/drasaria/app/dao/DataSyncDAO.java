package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;

/**
 * Reads the pending-sync count and keeps the last backup date in app_setting.
 */
public class DataSyncDAO {

    private final DatabaseHelper dbHelper;

    public DataSyncDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ================================================================
    // Count pending sync_control entries (delete_status = 0)
    // ================================================================
    public int getTotalPendingCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;

        // Count unique (reference_table, pk_value) pairs — not raw rows
        // so the same record is not counted twice
        String sql = "SELECT COUNT(DISTINCT reference_table"
                + " || '|' || pk_value)"
                + " FROM sync_control"
                + " WHERE delete_status = 0";

        Cursor c = db.rawQuery(sql, null);
        if (c != null && c.moveToFirst()) {
            count = c.getInt(0);
            c.close();
        }
        return count;
    }

    // ================================================================
    // Get last successful backup date from app_setting
    // ================================================================
    public String getLastSuccessfulSyncDate() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String date = null;

        // Reads only the first row. Returns null when there is no row or the value is null.
        Cursor c = db.query(
                "app_setting",
                new String[]{ "last_successfull_backup_date" },
                null, null, null, null, null, "1"
        );

        if (c != null && c.moveToFirst()) {
            date = c.getString(0);
        }
        if (c != null) c.close();
        return date; // null means never synced
    }

    // ================================================================
    // Update last sync date in app_setting
    // ================================================================
    public void updateLastSuccessfulSyncDate(String syncDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_successfull_backup_date", syncDate);
        // Only one row in app_setting — update all
        int updated = db.update(
                "app_setting",
                values, null, null
        );
        // If no rows exist yet, insert
        if (updated == 0) {
            db.insert("app_setting", null, values);
        }
    }
}
