/*
 * Checks full sync runs against SupabaseStubRule, using the real database and a new SyncEngine for
 * each run. Each test prepares local rows and sync_control marks, starts the stub (sometimes
 * seeded with remote rows) and signs in. It then reads the SyncResult, the rows the stub stored
 * and the local tables. The cases are a dead network, a row the server rejects, a successful run
 * that purges old synced heat-map rows and pulls answers, and an expired session refreshed before
 * upload.
 */
package com.drasaria.app;

import static com.drasaria.app.SupabaseStubRule.NUMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.drasaria.app.dao.AddExpenseDAO;
import com.drasaria.app.dao.HeatMapDAO;
import com.drasaria.app.dao.SupportDAO;
import com.drasaria.app.dao.SyncControlDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.SupabaseAuthManager;
import com.drasaria.app.utils.SyncEngine;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    @Rule public SupabaseStubRule stub = new SupabaseStubRule();

    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same singleton that TestData writes through, so the rows seeded there are
        // the ones the engine reads.
        db = DatabaseHelper.getInstance(app);
        TestData.user(NUMBER, "Shop");
    }

    private SyncEngine.SyncResult sync() {
        return new SyncEngine(app, db, new SupabaseAuthManager(app), null).runFullSync();
    }

    @Test
    public void networkFailureStopsTheRunAndKeepsRowsPending() throws Exception {
        stub.start().signIn();
        // Stopping the stub after sign-in leaves a stored session but no server, so the failure
        // comes from the network rather than from missing auth.
        stub.stop();
        long expense = new AddExpenseDAO(db).saveExpense("2024-05-01", "Rent", 500, "Cash");

        SyncEngine.SyncResult result = sync();

        assertTrue(result.hadNetworkFailure);
        assertFalse(result.success);
        assertTrue(TestData.pendingSync("expense_detail", expense));
        // A network failure is not charged to any row: no sync_control entry gets a nonzero
        // fail_count, and the expense keeps its pending mark for the next run.
        assertEquals(0, TestData.count("sync_control", "fail_count > 0"));
    }

    @Test
    public void rejectedRowIsRetriedAloneAndHoldsBackNoOther() throws Exception {
        stub.start().signIn();
        long good = new AddExpenseDAO(db).saveExpense("2024-05-01", "Rent", 500, "Cash");
        // No owner: the stand-in's row-level security refuses it, and with it the whole chunk.
        long bad = TestData.expense("2024-05-02", 70, "Tea", "Cash");
        SyncControlDAO.markPending(db, "expense_detail", String.valueOf(bad));

        SyncEngine.SyncResult result = sync();

        assertFalse(result.success);
        assertFalse(result.hadNetworkFailure);
        // The server refuses the whole chunk, yet the good row still arrives, so the rows of a
        // failed chunk are tried again one at a time. The result is one failed chunk and the good
        // row stored and cleared. The bad row keeps delete_status 0 with fail_count 1, and an
        // app_log line records the rejection.
        assertEquals(1, result.totalChunksFailed);
        JSONArray stored = stub.rows("expense_detail");
        assertEquals(1, stored.length());
        assertEquals(good, stored.getJSONObject(0).getLong("expense_id"));
        assertFalse(TestData.pendingSync("expense_detail", good));
        assertEquals(1, TestData.count("sync_control",
                "reference_table = 'expense_detail' AND pk_value = ? AND delete_status = 0 AND fail_count = 1",
                String.valueOf(bad)));
        assertEquals(1, TestData.count("app_log", "error LIKE '%Sync rejected expense_detail%'"));
    }

    @Test
    public void successfulRunPurgesOldSyncedHeatMapRowsAndPullsAnswers() throws Exception {
        long question = new SupportDAO(db).submitQuestion(NUMBER, "2024-05-01 10:00:00", "When?");
        long old = heatMapRow("2000-01-01 10:00:00");
        new HeatMapDAO(db).log(app, 1100);
        // The question went up in an earlier run, the old visit too; the admin has since answered.
        TestData.db().execSQL("UPDATE sync_control SET delete_status = 1 WHERE reference_table = 'user_feedback'"
                + " OR pk_value = ?", new Object[]{String.valueOf(old)});
        // The remote user_feedback row is keyed by number and local id joined with a pipe and
        // already holds the answer, for the pull to write back into the local row.
        stub.start("{\"user_feedback\":{\"" + NUMBER + "|" + question + "\":{\"id\":" + question
                + ",\"f_whatsapp_no\":\"" + NUMBER + "\",\"question\":\"When?\",\"answer\":\"Tomorrow\","
                + "\"status\":\"Answered\"}}}").signIn();

        assertTrue(sync().success);

        // After the successful run, the old synced visit is gone and only the visit just logged
        // remains.
        assertEquals(0, TestData.count("heat_map", "heatmap_id = " + old));
        assertEquals(1, TestData.count("heat_map", null));
        assertEquals("Tomorrow", new SupportDAO(db).getAllFeedback(NUMBER).get(0).getAnswer());
        long older = heatMapRow("2000-01-02 10:00:00");
        TestData.db().execSQL("UPDATE sync_control SET delete_status = 1 WHERE reference_table = 'heat_map'"
                + " AND pk_value = ?", new Object[]{String.valueOf(older)});
        // A second old synced row is removed by a direct purge with a 30-day cutoff, which returns
        // 1. The freshly logged visit, now synced, is newer than the cutoff and stays.
        assertEquals(1, new HeatMapDAO(db).purgeSyncedRowsOlderThan(30));
    }

    @Test
    public void sessionDueForRefreshIsRefreshedBeforeUpload() throws Exception {
        stub.start().signIn();
        // expires_at 0 makes the stored session due for refresh. The different access token
        // afterwards shows the run refreshed it, and the upload still stores one row.
        app.getSharedPreferences("supabase_auth", 0).edit().putLong("expires_at", 0).commit();
        String before = new SupabaseAuthManager(app).getStoredSession().accessToken;
        new AddExpenseDAO(db).saveExpense("2024-05-01", "Rent", 500, "Cash");

        assertTrue(sync().success);

        assertNotEquals(before, new SupabaseAuthManager(app).getStoredSession().accessToken);
        assertEquals(1, stub.rows("expense_detail").length());
    }

    /**
     * Inserts a visit for NUMBER with activity 1100 at the given time and marks it pending,
     * returning its row id.
     */
    private static long heatMapRow(String time) {
        ContentValues v = new ContentValues();
        v.put("whatsapp_no", NUMBER);
        v.put("activity_id", 1100);
        v.put("activity_time", time);
        long id = TestData.db().insertOrThrow("heat_map", null, v);
        SyncControlDAO.markPending(TestData.db(), "heat_map", String.valueOf(id));
        return id;
    }
}
