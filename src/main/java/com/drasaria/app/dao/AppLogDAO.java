/*
 * Stores and reads error log rows in app_log, and reads two per-user values from the first
 * user_master row. An insert trims long error text, stamps the current business's WhatsApp number
 * and queues the new row for sync, all in one transaction. getAll returns every log newest first.
 * The two user_master readers swallow query failures and fall back to defaults instead of
 * throwing.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.AppLog;
import com.drasaria.app.utils.CurrentBusiness;

import java.util.ArrayList;
import java.util.List;

public class AppLogDAO {

    private final DatabaseHelper dbHelper;

    public AppLogDAO(DatabaseHelper dbHelper) { this.dbHelper = dbHelper; }

    // ── Check if error logging is enabled by user ─────────
    public boolean isLoggingEnabled() {
        // Only the first user_master row is read, because the query's limit is "1"; with no row,
        // or on any exception, logging counts as enabled.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query(
                    "user_master",
                    new String[]{"error_log"},
                    null, null, null, null, null, "1"
            );
            if (c != null && c.moveToFirst()) {
                String val = c.getString(0);
                c.close();
                // Only a non-empty error_log other than "Y" disables logging
                return !(val != null && !val.isEmpty() && !val.equalsIgnoreCase("Y"));
            }
            if (c != null) c.close();
        } catch (Exception e) {
            // If column doesn't exist or error, default enabled
        }
        return true; // default ON
    }

    // ── Get current user whatsapp_no ─
    public String getCurrentUserWhatsapp() {
        // Returns null when user_master has no row or the query throws, so callers must handle a
        // missing number.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query(
                    "user_master",
                    new String[]{"whatsapp_no"},
                    null, null, null, null, null, "1"
            );
            if (c != null && c.moveToFirst()) {
                String wa = c.getString(0);
                c.close();
                return wa;
            }
            if (c != null) c.close();
        } catch (Exception e) { /* ignore */ }
        return null;
    }

    public long insert(AppLog log) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("f_whatsapp_no", log.getFWhatsappNo());
            values.put("date", log.getDate());
            String errorText = log.getError();
            // A cap of 1000 characters keeps oversized stack traces from bloating the table; a
            // 1500-character error is stored as its first 1000.
            if (errorText != null && errorText.length() > 1000)
                errorText = errorText.substring(0, 1000);
            values.put("error", errorText);
            values.put("owner_whatsapp_no", CurrentBusiness.getWhatsappNo(dbHelper.getContext()));

            id = db.insert("app_log", null, values);
            if (id != -1) {
                SyncControlDAO.markPending(db, "app_log", String.valueOf(id));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure skips setTransactionSuccessful, so endTransaction rolls back both the
            // log row and its pending-sync mark; the caller sees -1.
            id = -1;
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Rows come back ordered by the date column descending, compared as stored; owner_whatsapp_no
     * is not read into the model.
     */
    public List<AppLog> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<AppLog> list = new ArrayList<>();
        Cursor cursor = db.query(
                "app_log",
                null,
                null, null, null, null,
                "date DESC"
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppLog log = new AppLog();
                log.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                log.setFWhatsappNo(cursor.getString(cursor.getColumnIndexOrThrow("f_whatsapp_no")));
                log.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                log.setError(cursor.getString(cursor.getColumnIndexOrThrow("error")));
                list.add(log);
            }
            cursor.close();
        }
        return list;
    }

    public int clearAll() {
        // Deletes every app_log row and returns how many were removed.
        return dbHelper.getWritableDatabase().delete("app_log", null, null);
    }
}
