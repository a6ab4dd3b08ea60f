package com.drasaria.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.drasaria.app.dao.HeatMapDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.SyncChunk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SyncEngine — uploads the rows that sync_control marks as pending to the backend.
 */
public class SyncEngine {

    private static final String TAG = "SyncEngine";

    /** Rows per upload request. */
    private static final int CHUNK_SIZE = 50;
    /** Synced heat_map rows older than this many days are removed after a successful run. */
    private static final int HEAT_MAP_KEEP_DAYS = 30;

    /**
     * The pending entries of the row that a sync id names, up to that id: a row marked twice is
     * sent once and both marks close together, while a mark added during the upload stays open.
     */
    private static final String ROW_ENTRIES = " WHERE delete_status = 0 AND reference_table = ?"
            + " AND sync_id <= ? AND pk_value = (SELECT pk_value FROM sync_control WHERE sync_id = ?)";

    /** Progress of a run, called off the main thread. */
    public interface ProgressListener {
        void onChunkStart(String tableName, int chunkNo, int totalChunks);
        void onChunkDone(String tableName, boolean success, int count);
    }

    /** Outcome of one full run. */
    public static class SyncResult {
        public boolean success;
        public boolean hadNetworkFailure;
        public int totalRecordsSynced;
        public int totalChunksFailed;
    }

    private final Context context;
    private final DatabaseHelper dbHelper;
    private final SupabaseAuthManager authManager;
    private final ProgressListener listener;

    public SyncEngine(Context context, DatabaseHelper dbHelper,
                      SupabaseAuthManager authManager, ProgressListener listener) {
        this.context = context.getApplicationContext();
        this.dbHelper = dbHelper;
        this.authManager = authManager;
        this.listener = listener;
    }

    /**
     * Uploads every pending row, table by table, as upserts in chunks. Success means every row
     * went up. A network error stops the run (hadNetworkFailure); rows confirmed before it stay
     * synced. After a successful run old synced heat_map rows are purged and the business's
     * support answers are pulled.
     */
    public SyncResult runFullSync() {
        SyncResult result = new SyncResult();
        if (!authManager.hasSession()) {
            Log.w(TAG, "No backend session — nothing synced");
            return result;
        }
        try {
            for (String table : pendingTables()) {
                // False when the backend no longer accepts the session.
                if (!syncTable(table, result)) return result;
            }
        } catch (IOException e) {
            Log.w(TAG, "Backend unreachable — sync stopped", e);
            result.hadNetworkFailure = true;
            return result;
        } catch (JSONException e) {
            AppErrorHandler.logSilent(context, e, "SyncEngine.runFullSync");
            return result;
        }
        result.success = result.totalChunksFailed == 0;
        if (result.success) {
            int purged = new HeatMapDAO(dbHelper).purgeSyncedRowsOlderThan(HEAT_MAP_KEEP_DAYS);
            Log.d(TAG, "Sync done: " + result.totalRecordsSynced + " rows, " + purged + " old heat_map rows purged");
            pullFeedbackAnswers();
        }
        return result;
    }

    /** Tables with pending rows, in the order their first pending row was marked. */
    private List<String> pendingTables() {
        List<String> tables = new ArrayList<>();
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT reference_table FROM sync_control WHERE delete_status = 0"
                        + " GROUP BY reference_table ORDER BY MIN(sync_id)", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        return tables;
    }

    private boolean syncTable(String table, SyncResult result) throws IOException, JSONException {
        String pk = primaryKey(table);
        if (pk == null) {
            Log.w(TAG, "sync_control names a table that does not exist: " + table);
            return true;
        }
        List<SyncChunk> chunks = buildChunks(table, pk);
        for (int i = 0; i < chunks.size(); i++) {
            SyncChunk chunk = chunks.get(i);
            if (listener != null) listener.onChunkStart(table, i + 1, chunks.size());
            SupabaseAuthManager.Response r = upsert(table, pk, chunk.records);
            if (r.code == 401) {
                Log.w(TAG, "Backend session refused — sign in again");
                return false;
            }
            int synced;
            if (r.isOk()) {
                for (long syncId : chunk.syncIds) markSynced(table, syncId);
                synced = chunk.size();
            } else {
                Log.w(TAG, table + " chunk " + (i + 1) + " rejected (HTTP " + r.code + ") — retrying row by row");
                synced = retryRowByRow(table, pk, chunk);
                if (synced < chunk.size()) result.totalChunksFailed++;
            }
            result.totalRecordsSynced += synced;
            if (listener != null) listener.onChunkDone(table, synced == chunk.size(), synced);
        }
        return true;
    }

    /** Sends each row of a rejected chunk alone, so one bad row holds back no other. */
    private int retryRowByRow(String table, String pk, SyncChunk chunk) throws IOException, JSONException {
        int synced = 0;
        for (int i = 0; i < chunk.size(); i++) {
            JSONObject record = chunk.records.getJSONObject(i);
            long syncId = chunk.syncIds.get(i);
            SupabaseAuthManager.Response r = upsert(table, pk, new JSONArray().put(record));
            if (r.isOk()) {
                markSynced(table, syncId);
                synced++;
            } else {
                dbHelper.getWritableDatabase().execSQL(
                        "UPDATE sync_control SET fail_count = fail_count + 1" + ROW_ENTRIES,
                        new Object[]{table, syncId, syncId});
                AppErrorHandler.logSilent(context,
                        new Exception("Sync rejected " + table + " " + pk + "=" + record.opt(pk)
                                + ": HTTP " + r.code + " " + r.body),
                        "SyncEngine.retryRowByRow");
            }
        }
        return synced;
    }

    /** One chunk per CHUNK_SIZE pending rows, each row once with its latest sync id. */
    private List<SyncChunk> buildChunks(String table, String pk) throws JSONException {
        List<SyncChunk> chunks = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT MAX(sync_id), pk_value FROM sync_control"
                + " WHERE reference_table = ? AND delete_status = 0"
                + " GROUP BY pk_value ORDER BY MAX(sync_id)", new String[]{table})) {
            while (c.moveToNext()) {
                long syncId = c.getLong(0);
                JSONObject record = readRow(db, table, pk, c.getString(1));
                if (record == null) {
                    // The row is gone locally: there is nothing left to upload for it.
                    markSynced(table, syncId);
                    continue;
                }
                if (chunks.isEmpty() || chunks.get(chunks.size() - 1).size() == CHUNK_SIZE) {
                    chunks.add(new SyncChunk(table));
                }
                SyncChunk chunk = chunks.get(chunks.size() - 1);
                chunk.records.put(record);
                chunk.syncIds.add(syncId);
            }
        }
        return chunks;
    }

    private static JSONObject readRow(SQLiteDatabase db, String table, String pk, String pkValue)
            throws JSONException {
        try (Cursor c = db.query(table, null, pk + " = ?", new String[]{pkValue}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:    row.put(c.getColumnName(i), JSONObject.NULL); break;
                    case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT:   row.put(c.getColumnName(i), c.getDouble(i)); break;
                    default:                        row.put(c.getColumnName(i), c.getString(i));
                }
            }
            return row;
        }
    }

    /** The table's primary key column, or null when there is no such table. */
    private String primaryKey(String table) {
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT name FROM pragma_table_info(?) WHERE pk = 1", new String[]{table})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private SupabaseAuthManager.Response upsert(String table, String pk, JSONArray records) throws IOException {
        return authManager.request("POST", "/rest/v1/" + table + "?on_conflict=" + pk, records.toString());
    }

    private void markSynced(String table, long syncId) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        dbHelper.getWritableDatabase().execSQL(
                "UPDATE sync_control SET delete_status = 1, synced_at = ?" + ROW_ENTRIES,
                new Object[]{now, table, syncId, syncId});
    }

    /** Copies the answers to this business's support questions from the backend. */
    private void pullFeedbackAnswers() {
        String whatsappNo = CurrentBusiness.getWhatsappNo(context);
        if (whatsappNo == null) return;
        try {
            SupabaseAuthManager.Response r = authManager.request("GET",
                    "/rest/v1/user_feedback?f_whatsapp_no=eq." + Uri.encode(whatsappNo), null);
            if (!r.isOk()) {
                Log.w(TAG, "Support answers not pulled: HTTP " + r.code);
                return;
            }
            JSONArray rows = new JSONArray(r.body);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues v = new ContentValues();
                for (String column : new String[]{"answer", "status"}) {
                    if (row.has(column)) v.put(column, row.isNull(column) ? null : row.getString(column));
                }
                if (v.size() > 0) db.update("user_feedback", v, "id = ?", new String[]{String.valueOf(row.getLong("id"))});
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Support answers not pulled", e);
        }
    }
}
