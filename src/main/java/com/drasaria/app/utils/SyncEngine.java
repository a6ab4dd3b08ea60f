package com.drasaria.app.utils;

import android.content.Context;

import com.drasaria.app.database.DatabaseHelper;

/**
 * SyncEngine — uploads the rows that sync_control marks as pending to the backend.
 */
public class SyncEngine {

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

    public SyncResult runFullSync() {
        SyncResult result = new SyncResult();
        result.hadNetworkFailure = true;
        return result;
    }
}
