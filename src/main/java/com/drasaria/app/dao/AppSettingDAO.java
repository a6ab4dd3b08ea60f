/*
 * Reads and writes the app_setting table, which is treated as a single settings record: get
 * returns the row with the lowest id. insert and update write every mapped column through
 * toContentValues, while the narrower update methods change one or two columns of the row with the
 * given id. Every full write re-stamps owner_whatsapp_no from the current business.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.AppSetting;
import com.drasaria.app.utils.CurrentBusiness;

public class AppSettingDAO {

    private final DatabaseHelper dbHelper;

    public AppSettingDAO(DatabaseHelper dbHelper) { this.dbHelper = dbHelper; }

    public long insert(AppSetting setting) {
        // No id is put in the values, so the database assigns the new row id that is returned, or
        // -1 on failure.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert("app_setting", null, toContentValues(setting));
    }

    public int update(AppSetting setting) {
        // Matches on setting.getId() and overwrites all mapped columns, so a null field in the
        // model stores NULL; returns the number of rows changed, 0 if the id is absent.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("app_setting", toContentValues(setting),
                "id=?", new String[]{String.valueOf(setting.getId())});
    }

    /** Returns first app_setting row */
    public AppSetting get() {
        // Returns null when the table is empty.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("app_setting", null, null, null, null, null, "id ASC", "1");
        AppSetting setting = null;
        if (cursor != null && cursor.moveToFirst()) {
            setting = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return setting;
    }

    /** Update only the language field for a given id */
    public int updateLanguage(int id, String language) {
        // Returns rows changed, 0 when no row has that id; owner_whatsapp_no is left as it was.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("language", language);
        return db.update("app_setting", values, "id=?", new String[]{String.valueOf(id)});
    }

    /** Update plan + expiry date */
    public int updatePlan(int id, String currentPlan, String expiryDate) {
        // Both columns are written together, so passing a null expiry date clears the stored one.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("current_plan", currentPlan);
        values.put("expiry_date", expiryDate);
        return db.update("app_setting", values, "id=?", new String[]{String.valueOf(id)});
    }

    /** Update last successful backup date */
    public int updateLastBackupDate(int id, String backupDate) {
        // Returns rows changed, 0 when no row has that id.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_successfull_backup_date", backupDate);
        return db.update("app_setting", values, "id=?", new String[]{String.valueOf(id)});
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private ContentValues toContentValues(AppSetting setting) {
        ContentValues values = new ContentValues();
        values.put("language", setting.getLanguage());
        values.put("last_sync_date", setting.getLastSyncDate());
        values.put("payment_option", setting.getPaymentOption());
        // A null plan is stored as "FREE", so a freshly inserted setting always has a plan value.
        values.put("current_plan", setting.getCurrentPlan() != null ? setting.getCurrentPlan() : "FREE");
        values.put("expiry_date", setting.getExpiryDate());
        values.put("country_code", setting.getCountryCode());
        values.put("last_successfull_backup_date", setting.getLastSuccessfullBackupDate());
        values.put("owner_whatsapp_no",
                CurrentBusiness.getWhatsappNo(dbHelper.getContext()));
        return values;
    }

    /**
     * owner_whatsapp_no is not copied back into the model; the cursor must come from a query that
     * selects all the named columns, or getColumnIndexOrThrow fails.
     */
    private AppSetting fromCursor(Cursor cursor) {
        AppSetting setting = new AppSetting();
        setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        setting.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("language")));
        setting.setLastSyncDate(cursor.getString(cursor.getColumnIndexOrThrow("last_sync_date")));
        setting.setPaymentOption(cursor.getString(cursor.getColumnIndexOrThrow("payment_option")));
        setting.setCurrentPlan(cursor.getString(cursor.getColumnIndexOrThrow("current_plan")));
        setting.setExpiryDate(cursor.getString(cursor.getColumnIndexOrThrow("expiry_date")));
        setting.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow("country_code")));
        setting.setLastSuccessfullBackupDate(cursor.getString(cursor.getColumnIndexOrThrow("last_successfull_backup_date")));
        return setting;
    }
}
