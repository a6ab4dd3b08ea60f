/*
 * Runs as a background WorkManager job that syncs app data when a connection exists. It first
 * refreshes the signed-in business's account status and screen flags, then runs a full sync
 * through SyncEngine using the shared DatabaseHelper instance and the auth manager. On success it
 * stamps the last backup time into app_setting. Network-type failures and unexpected exceptions
 * ask WorkManager to retry, while other outcomes report success so the job waits for its next
 * scheduled run.
 */
package com.drasaria.app.workers;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.NetworkUtils;
import com.drasaria.app.utils.SupabaseAuthManager;
import com.drasaria.app.utils.SyncEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PeriodicSyncWorker extends Worker {

    private static final String TAG = "PeriodicSyncWorker";

    public PeriodicSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Context ctx = getApplicationContext();

        // Returning success rather than retry when offline avoids back-off retries, so the job
        // simply runs again on its normal schedule.
        if (!NetworkUtils.isInternetAvailable(ctx)) {
            Log.d(TAG, "No internet this cycle — next 2-hour tick will retry naturally");
            return Result.success();
        }

        try {
            DatabaseHelper db = DatabaseHelper.getInstance(ctx);
            SupabaseAuthManager authManager = new SupabaseAuthManager(ctx);

            // Refresh account status and screen flags from Supabase for the signed-in business
            String signedInWhatsapp = authManager.getSignedInWhatsappNo();
            // With no signed-in number the account refresh is skipped, but the full sync below
            // still runs.
            if (signedInWhatsapp != null) {
                UserMasterDAO userMasterDAO = new UserMasterDAO(db);
                // A blocked result is only logged here, and the sync continues regardless.
                if (userMasterDAO.refreshAccountAndScreenFlagsFromSupabase(authManager, signedInWhatsapp).isBlocked) {
                    Log.w(TAG, "Account status pull found this business now BLOCKED — "
                            + "will be enforced on the very next screen load via "
                            + "BaseActivity.onCreate()'s checkLocalAccountStatus() call.");
                }
            }

            SyncEngine syncEngine = new SyncEngine(ctx, db, authManager, null);
            SyncEngine.SyncResult result = syncEngine.runFullSync();

            if (result.success) {
                // Locale.US keeps month names and the AM/PM marker in English whatever the device
                // locale is.
                String currentDateTime = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());
                ContentValues vals = new ContentValues();
                vals.put("last_successfull_backup_date", currentDateTime);
                // The update has no WHERE clause, so it rewrites every app_setting row. The insert
                // runs only when zero rows changed, which creates the row on an empty table.
                int rows = db.getWritableDatabase().update("app_setting", vals, null, null);
                if (rows == 0) db.getWritableDatabase().insert("app_setting", null, vals);

                Log.d(TAG, "Periodic sync completed — " + result.totalRecordsSynced + " records synced");
                return Result.success();
            } else if (result.hadNetworkFailure) {
                // Let WorkManager reschedule this run with its back-off policy
                Log.w(TAG, "Periodic sync paused — connectivity issue this cycle, requesting a quicker retry (" + result.totalChunksFailed + " chunk(s) affected)");
                return Result.retry();
            } else {
                // Non-network failures: report success and leave them to the next periodic cycle
                Log.w(TAG, "Periodic sync completed with failures — " + result.totalChunksFailed + " chunks failed (isolated/logged per-row where applicable), will retry next cycle (2h)");
                return Result.success();
            }

        } catch (Exception e) {
            // Any exception, such as one from database access or the account refresh, is logged
            // and turned into a retry rather than a failure.
            Log.e(TAG, "PeriodicSyncWorker.doWork failed unexpectedly", e);
            return Result.retry();
        }
    }
}
