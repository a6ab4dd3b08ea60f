/*
 * Tests what the Application does when it starts and when the database is upgraded. Starting
 * cancels the old nightly sync and schedules the periodic sync exactly once. Upgrading from
 * version 12 backfills bill_collection from existing bills. The crash handler logs an uncaught
 * exception to app_log and passes it to the previous handler, unless the user turned logging off.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.SyncScheduler;
import com.drasaria.app.workers.PeriodicSyncWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCancelsLegacySyncAndSchedulesPeriodicSyncOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The legacy unique work is enqueued with a one-day delay so it is still waiting. The test
        // blocks on getResult() so the work exists before the app starts again.
        WorkManager.getInstance(app).enqueueUniqueWork(SyncScheduler.LEGACY_NIGHTLY_SYNC_WORK,
                androidx.work.ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(PeriodicSyncWorker.class)
                        .setInitialDelay(1, java.util.concurrent.TimeUnit.DAYS).build()).getResult().get();

        app.onCreate();   // a second start: the same schedule is kept, not doubled

        WorkManager wm = WorkManager.getInstance(app);
        List<WorkInfo> legacy = wm.getWorkInfosForUniqueWork(SyncScheduler.LEGACY_NIGHTLY_SYNC_WORK).get();
        // The start cancelled the legacy work by its unique name.
        assertEquals(WorkInfo.State.CANCELLED, legacy.get(0).getState());
        List<WorkInfo> periodic = wm.getWorkInfosForUniqueWork(SyncScheduler.PERIODIC_SYNC_WORK).get();
        // Robolectric has already created the app once, so this is the second start. The KEEP
        // policy on the unique name leaves a single enqueued periodic request.
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
    }

    @Test
    public void upgradeBackfillsReceivedAmountsOfBillsSavedBeforeTheOwnerColumn() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TestData.customer("923331112222", "Ali");
        // A bill of 500 with 300 received and no collection row, written at the current schema.
        TestData.bill("923331112222", "2024-01-05", 500, 300, "Open");   // no owner, no collection
        // Marking the file as version 12 and closing the helper makes the next open run the
        // upgrade steps.
        TestData.db().setVersion(12);
        helper.close();

        helper.getWritableDatabase();   // reopening runs the v13 step

        // The backfilled collection uses the bill's received amount and date, and
        // owner_whatsapp_no stays null.
        assertEquals(1, TestData.count("bill_collection", "f_whatsapp_no = '923331112222'"
                + " AND received_amount = 300 AND receiving_date = '2024-01-05' AND owner_whatsapp_no IS NULL"));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() {
        // A one-slot array lets the lambda record the throwable it receives.
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // onCreate installs the app's handler on top of the one set just before, which becomes the
        // handler it hands on to.
        RuntimeEnvironment.getApplication().onCreate();

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);

        // The same exception instance reaches the previous handler. The log row contains the
        // thread name and the message, and the new row with id 1 is queued for sync.
        assertSame(crash, handedOn[0]);
        assertEquals(1, TestData.count("app_log", "error LIKE ?", "%worker%boom%"));
        assertTrue(TestData.pendingSync("app_log", 1));
    }

    @Test
    public void crashIsNotLoggedWhenUserTurnedLoggingOff() {
        TestData.user("923001112223", "Shop");
        // error_log set to "N" turns crash logging off for this user.
        TestData.userColumn("error_log", "N");
        // The previous handler is a no-op, so handing the exception on has no effect in the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        RuntimeEnvironment.getApplication().onCreate();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());

        assertEquals(0, TestData.count("app_log", null));
    }
}
