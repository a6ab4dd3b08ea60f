/*
 * Calls PeriodicSyncWorker.doWork directly and checks the Result it returns in four stages over
 * one database: no network, not signed in, a full sync, and the backend down. A pending expense
 * row and the recorded last sync date show whether a sync actually ran. Only the backend-down case
 * asks for a retry; the others return success.
 */
package com.drasaria.app;

import static com.drasaria.app.SupabaseStubRule.NUMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.drasaria.app.dao.AddExpenseDAO;
import com.drasaria.app.dao.DataSyncDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.workers.PeriodicSyncWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncWorkerTest {

    @Rule public SupabaseStubRule stub = new SupabaseStubRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private ListenableWorker.Result runWorker() {
        // Parameters are built by hand with an inline executor, and doWork is called
        // synchronously, so no WorkManager is involved.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null);
        return new PeriodicSyncWorker(app, params).doWork();
    }

    @Test
    public void resultFollowsNetworkAndSyncOutcome() throws Exception {
        TestData.user(NUMBER, "Shop");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        DataSyncDAO status = new DataSyncDAO(db);
        // Saved before any sync, so the row starts out pending.
        long expense = new AddExpenseDAO(db).saveExpense("2024-05-01", "Rent", 500, "Cash");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the no-network stage.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // No network: nothing is tried, the next tick comes anyway.
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, success is returned and the expense is still pending, which
        // shows that nothing was sent.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertTrue(TestData.pendingSync("expense_detail", expense));
        shadowOf(cm).setActiveNetworkInfo(network);

        // Not signed in: the sync fails without a network error, so no retry is asked for.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // The server is not started yet, so no sign-in exists and no successful sync date is
        // recorded.
        assertNull(status.getLastSuccessfulSyncDate());

        // A full sync: success, and the time is recorded.
        stub.start().signIn();
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertFalse(TestData.pendingSync("expense_detail", expense));
        assertNotNull(status.getLastSuccessfulSyncDate());

        // The backend down: a retry is asked for.
        new AddExpenseDAO(db).saveExpense("2024-05-02", "Tea", 70, "Cash");
        stub.stop();
        assertEquals(ListenableWorker.Result.retry(), runWorker());
    }
}
