package com.drasaria.app.utils;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.drasaria.app.workers.PeriodicSyncWorker;

import java.util.concurrent.TimeUnit;

/** SyncScheduler — schedules the background sync through WorkManager. */
public final class SyncScheduler {

    /** Unique name of the old once-a-night sync, which the periodic sync replaces. */
    public static final String LEGACY_NIGHTLY_SYNC_WORK = "nightly_sync";
    /** Unique name of the periodic sync. */
    public static final String PERIODIC_SYNC_WORK = "periodic_sync";
    public static final long PERIODIC_SYNC_HOURS = 2;

    private SyncScheduler() {}

    public static void cancelLegacyNightlySync(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(LEGACY_NIGHTLY_SYNC_WORK);
    }

    /** Every 2 hours on a connected network; an existing schedule is kept. */
    public static void schedulePeriodicSync(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                PeriodicSyncWorker.class, PERIODIC_SYNC_HOURS, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
