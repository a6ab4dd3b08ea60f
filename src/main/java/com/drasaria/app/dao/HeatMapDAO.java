package com.drasaria.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.CurrentBusiness;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * HeatMapDAO
 * ---------------------------------------------------------------------------
 * Local persistence layer for the heat_map table.
 *
 *   log() records that the given activity was viewed now by the currently
 *   signed-in business. Writes go to the local SQLite database and are
 *   marked pending in sync_control; nothing here talks to the backend.
 *
 *   log() skips silently when no business is signed in, since such a row
 *   would be rejected by RLS.
 *
 *   purgeSyncedRowsOlderThan() removes only rows that are both older than
 *   the given number of days AND already synced (delete_status = 1 in
 *   sync_control); pending rows are never purged.
 */
public class HeatMapDAO {

    private static final String TAG = "HeatMapDAO";

    private final DatabaseHelper dbHelper;

    public HeatMapDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Records one visit to the given screen. Silently no-ops if no business
     * is signed in.
     *
     * Never throws -- failures are only logged.
     */
    public void log(Context context, int activityId) {
        try {
            String whatsappNo = CurrentBusiness.getWhatsappNo(context);
            if (whatsappNo == null) {
                Log.d(TAG, "log(" + activityId + ") skipped — no signed-in business yet, would be unconditionally rejected by RLS");
                return;
            }

            // The insert and the sync mark share one transaction, so a row is never committed
            // without its pending mark.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Uses the same "yyyy-MM-dd HH:mm:ss" local-time form as the purge cutoff, so the
                // text comparison there follows time order.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                ContentValues values = new ContentValues();
                values.put("whatsapp_no",  whatsappNo);
                values.put("activity_id",  activityId);
                values.put("activity_time", now);

                long insertedId = db.insert("heat_map", null, values);

                // A failed insert returns -1. In that case nothing is marked, and the empty
                // transaction still commits.
                if (insertedId != -1) {
                    SyncControlDAO.markPending(db,
                            "heat_map",
                            String.valueOf(insertedId));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "log(" + activityId + ") failed — non-fatal", e);
        }
    }

    /**
     * Deletes local heat_map rows that are both older than {@code days} days
     * AND already confirmed synced (delete_status = 1 in sync_control).
     * Rows that were never synced are never touched here, no matter how old.
     *
     * Never throws; returns the number of rows deleted (0 on failure).
     */
    public int purgeSyncedRowsOlderThan(int days) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // The long cast keeps the product from overflowing int. 25 days is 2,160,000,000 ms,
            // which is above the int maximum of 2,147,483,647. 30 days gives 2,592,000,000 ms.
            long cutoffMillis = System.currentTimeMillis() - ((long) days * 24 * 60 * 60 * 1000);
            String cutoffDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(cutoffMillis));

            String sql =
                    "DELETE FROM heat_map" +
                    " WHERE activity_time < ? " +
                    " AND heatmap_id IN (" +
                    "    SELECT CAST(pk_value AS INTEGER) " +
                    "   FROM sync_control" +
                    "   WHERE reference_table = ? " +
                    "   AND delete_status = 1" +
                    " )";

            try (SQLiteStatement statement = db.compileStatement(sql)) {
                statement.bindAllArgsAsStrings(new String[]{ cutoffDate, "heat_map" });
                return statement.executeUpdateDelete();
            }
        } catch (Exception e) {
            Log.e(TAG, "purgeSyncedRowsOlderThan failed", e);
            return 0;
        }
    }
}
