/*
 * Runs the data sync screen against a backend that SupabaseStubRule starts and stops, and uses
 * waitUntil for work that finishes off the main thread. Tests seed local rows and sync_control
 * entries, open DataSyncActivity, then check what reached the backend tables, how sync_control was
 * marked and what the screen shows. The three cases are: signing in through the reconnect code
 * dialog, a partial sync when the backend refuses a row, and a silent retry that finds no network.
 */
package com.drasaria.app;

import static com.drasaria.app.SupabaseStubRule.NUMBER;
import static com.drasaria.app.SupabaseStubRule.OTP;
import static com.drasaria.app.SupabaseStubRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasaria.app.activities.DataSyncActivity;
import com.drasaria.app.dao.MakeBillDAO;
import com.drasaria.app.dao.SyncControlDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.BillItem;
import com.drasaria.app.utils.SupabaseAuthManager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataSyncActivityTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets its own rule. rows()
     * returns what the sync stored in a backend table.
     */
    @Rule public SupabaseStubRule stub = new SupabaseStubRule();

    /**
     * The reconnect dialog, its code field and its error line. The first test finds them in the
     * dialog's content view, and submit() uses them.
     */
    private AlertDialog dialog;
    private EditText codeInput;
    private TextView dialogError;

    /**
     * Fills the code field and presses the positive button, the same path a user takes. The
     * outcome appears in dialogError.
     */
    private void submit(String code) {
        codeInput.setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reconnectCodeSignsInAndSyncUploadsBillsAndMarksThemSynced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestData.user(NUMBER, "Shop");
        MakeBillDAO bills = new MakeBillDAO(DatabaseHelper.getInstance(app));
        bills.addCustomer("923331112222", "Ali");
        // One bill of 450 with two lines, 2×150 and 1×150. The returned bill number must later
        // match bill_no on the backend.
        long billNo = bills.saveBill("923331112222", "2024-05-01", 450, false,
                Arrays.asList(new BillItem("Sugar", 2, 150), new BillItem("Tea", 1, 150)));
        stub.start();
        DataSyncActivity activity = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
        TextView pending = activity.findViewById(R.id.tvPendingCount);
        TextView lastSync = activity.findViewById(R.id.tvLastSyncDate);
        TextView result = activity.findViewById(R.id.tvSyncResult);
        // Saving the customer and the bill queued sync_control rows, so the pending count is not
        // zero and the last sync label reads never.
        assertNotEquals("0", pending.getText().toString());
        assertEquals(app.getString(R.string.label_never), lastSync.getText().toString());

        // No session: the reconnect dialog asks for the code, and refuses bad ones.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With no stored session the screen opens the reconnect dialog on start. Its content is a
        // LinearLayout whose second child is the code field and third the error line, so these
        // casts depend on that order.
        LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
        codeInput = (EditText) content.getChildAt(1);
        dialogError = (TextView) content.getChildAt(2);
        // Empty and three-digit codes are rejected locally and at once. A wrong six-digit code
        // goes to the backend, so its error appears only after the asynchronous check (hence
        // waitUntil), and no session is stored.
        submit("");
        assertEquals(app.getString(R.string.error_otp_empty), dialogError.getText().toString());
        submit("123");
        assertEquals(app.getString(R.string.error_otp_invalid_length), dialogError.getText().toString());
        submit("999999");
        String failed = app.getString(R.string.error_otp_validation_failed);
        waitUntil(() -> failed.equals(dialogError.getText().toString()));
        assertFalse(new SupabaseAuthManager(app).hasSession());

        // The right code signs in and starts the sync.
        submit(OTP);
        // The result line becoming visible marks the end of both sign-in and the sync run.
        waitUntil(() -> result.getVisibility() == View.VISIBLE);

        assertFalse(dialog.isShowing());
        int rowsSynced;
        // The success message counts distinct rows, taken as distinct table-and-key pairs in
        // sync_control, so a row with several entries counts once.
        try (Cursor c = TestData.db().rawQuery(
                "SELECT COUNT(DISTINCT reference_table || pk_value) FROM sync_control", null)) {
            c.moveToFirst();
            rowsSynced = c.getInt(0);
        }
        assertEquals("✅ " + app.getString(R.string.label_sync_success, rowsSynced), result.getText().toString());
        JSONArray stored = stub.rows("bill_master");
        assertEquals(1, stored.length());
        assertEquals(billNo, stored.getJSONObject(0).getLong("bill_no"));
        assertEquals(450, stored.getJSONObject(0).getDouble("net_total"), 0.001);
        assertEquals(2, stub.rows("bill_detail").length());
        // Every sync_control row now has a nonzero delete_status and a synced_at time, which is
        // what brings the pending count to 0.
        assertEquals(0, TestData.count("sync_control", "delete_status = 0 OR synced_at IS NULL"));
        assertEquals("0", pending.getText().toString());
        assertNotEquals(app.getString(R.string.label_never), lastSync.getText().toString());
    }

    @Test
    public void syncNowWithARejectedRowShowsThePartialResultAndKeepsLocalScreenFlags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestData.user(NUMBER, "Shop");
        // No owner: the stand-in's row-level security refuses this row.
        long bad = TestData.expense("2024-05-02", 70, "Tea", "Cash");
        // markPending queues the owner-less expense, so the sync tries to upload it.
        SyncControlDAO.markPending(TestData.db(), "expense_detail", String.valueOf(bad));
        // The backend's row would turn Settings on; the stand-in never serves it.
        stub.start("{\"user_master\":{\"" + NUMBER + "|" + NUMBER + "\":{\"whatsapp_no\":\"" + NUMBER
                + "\",\"screen_settings\":1}}}").signIn();
        // signIn() stored a session before the screen was built, so no reconnect dialog opens and
        // the Sync Now button starts the run.
        DataSyncActivity activity = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
        TextView result = activity.findViewById(R.id.tvSyncResult);

        activity.findViewById(R.id.btnSyncNow).performClick();
        waitUntil(() -> result.getVisibility() == View.VISIBLE);

        // One refused row makes the result partial and leaves the last sync date at never. The
        // seeded backend row does not reach the local table, so no local user_master row gets
        // screen_settings 1.
        assertEquals("⚠️ " + app.getString(R.string.label_sync_partial), result.getText().toString());
        assertEquals(app.getString(R.string.label_never),
                ((TextView) activity.findViewById(R.id.tvLastSyncDate)).getText().toString());
        assertEquals(0, TestData.count("user_master", "screen_settings = 1"));
    }

    @Test
    public void silentRetryFindingNoNetworkGivesTheSyncButtonBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestData.user(NUMBER, "Shop");
        SyncControlDAO.markPending(TestData.db(), "expense_detail",
                String.valueOf(TestData.expense("2024-05-02", 70, "Tea", "Cash")));
        stub.start().signIn();
        stub.stop();   // the backend is unreachable: the first attempt schedules a silent retry
        DataSyncActivity activity = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
        Button sync = activity.findViewById(R.id.btnSyncNow);
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        // The first attempt fails against the stopped backend and posts a retry for a later time.
        // Waiting until the main looper's next task lies in the future detects that retry;
        // meanwhile the button stays disabled.
        sync.performClick();
        waitUntil(() -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertFalse(sync.isEnabled());
        // Clearing the active network before the retry runs makes it stop with the no-internet
        // toast. Idling four seconds must cover the retry delay for the delayed task to run at
        // all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.idleFor(Duration.ofSeconds(4));

        assertEquals(app.getString(R.string.error_no_internet_sync), ShadowToast.getTextOfLatestToast());
        // After giving up, the button is enabled with its original label and the progress layout
        // is hidden.
        assertTrue(sync.isEnabled());
        assertEquals(app.getString(R.string.btn_sync_now), sync.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSyncProgress).getVisibility());
    }
}
