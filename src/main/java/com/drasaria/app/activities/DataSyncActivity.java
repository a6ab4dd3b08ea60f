package com.drasaria.app.activities;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.DataSyncDAO;
import com.drasaria.app.dao.HeatMapDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.NetworkUtils;
import com.drasaria.app.utils.SupabaseAuthManager;
import com.drasaria.app.utils.SyncEngine;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataSyncActivity extends BaseActivity {

    private TextView       tvPendingCount;
    private TextView       tvLastSyncDate;
    private Button         btnSyncNow;
    private View           layoutSyncProgress;
    private TextView       tvSyncStatus;
    private TextView       tvSyncDetail;
    private TextView       tvSyncResult;

    private DataSyncDAO     dao;
    private SyncEngine      syncEngine;
    private SupabaseAuthManager authManager;
    /**
     * A single thread runs both the sync and the OTP validation in order. A validation submitted
     * during a sync waits until the sync has finished.
     */
    private final ExecutorService executor    = Executors.newSingleThreadExecutor();
    private final Handler          mainHandler = new Handler(Looper.getMainLooper());

    // OTP reconnect prompt — see checkSessionAndPromptIfNeeded().
    private android.app.AlertDialog reconnectDialog;

    // --- Silent network-glitch retry, MANUAL sync only ---
    private static final int  MAX_SILENT_NETWORK_RETRIES = 2;      // total attempts = 1 + this = 3
    private static final long SILENT_RETRY_DELAY_MILLIS   = 4000L; // gap between attempts, ms

    @Override protected int getScreenTitle()        { return R.string.screen_title_data_sync; }
    @Override protected int getContentLayoutId()    { return R.layout.activity_data_sync; }

    @Override
    protected void onScreenReady() {
        bindViews();
        dao         = new DataSyncDAO(DatabaseHelper.getInstance(this));
        authManager = new SupabaseAuthManager(this);
        syncEngine  = new SyncEngine(this,
                DatabaseHelper.getInstance(this),
                authManager,
                new SyncEngine.ProgressListener() {
                    @Override
                    public void onChunkStart(String tableName, int chunkNo, int totalChunks) {
                        // The listener may be called off the main thread, and views may only be
                        // changed on the main thread, so every update is posted there.
                        mainHandler.post(() -> {
                            tvSyncStatus.setText(getString(R.string.label_syncing));
                            tvSyncDetail.setText("Uploading " + friendlyTableName(tableName)
                                    + " — chunk " + chunkNo);
                        });
                    }

                    @Override
                    public void onChunkDone(String tableName, boolean success, int count) {
                        // This pending-count query runs on the main thread once per finished
                        // chunk.
                        mainHandler.post(() -> {
                            // Refresh pending count after each chunk
                            tvPendingCount.setText(String.valueOf(
                                    dao.getTotalPendingCount()));
                        });
                    }
                });

        loadStatus();
        setupSyncButton();
        new HeatMapDAO(DatabaseHelper.getInstance(this))
                .log(this, 1100);
        // If no session exists on this install, prompt for OTP up front.
        checkSessionAndPromptIfNeeded();
    }

    private void bindViews() {
        tvPendingCount      = findViewById(R.id.tvPendingCount);
        tvLastSyncDate      = findViewById(R.id.tvLastSyncDate);
        btnSyncNow          = findViewById(R.id.btnSyncNow);
        layoutSyncProgress  = findViewById(R.id.layoutSyncProgress);
        tvSyncStatus        = findViewById(R.id.tvSyncStatus);
        tvSyncDetail        = findViewById(R.id.tvSyncDetail);
        tvSyncResult        = findViewById(R.id.tvSyncResult);
    }

    private void loadStatus() {
        try {
            // Pending count
            int pending = dao.getTotalPendingCount();
            tvPendingCount.setText(String.valueOf(pending));

            // Last successful sync date
            String lastSync = dao.getLastSuccessfulSyncDate();

            // A null or empty stored date both display as "never".
            if (lastSync != null && !lastSync.isEmpty()) {
                // Show the stored date as is
                tvLastSyncDate.setText(lastSync);
            } else {
                tvLastSyncDate.setText(getString(R.string.label_never));
            }
        } catch (Exception e) {
            // On failure, both labels keep whatever text they showed before.
            AppErrorHandler.logSilent(this, e, "DataSyncActivity.loadStatus");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatus();
        // Re-check the session on every resume.
        checkSessionAndPromptIfNeeded();
    }

    // ------------------------------------------------------------------
    //  Sync button
    // ------------------------------------------------------------------
    private void setupSyncButton() {
        btnSyncNow.setOnClickListener(v -> startManualSync());
    }

    private void startManualSync() {
        // Starts a manual sync as attempt 1; a network failure re-enters
        // startManualSync(attempt + 1) until success, a non-network failure,
        // or the retry limit.
        startManualSync(1);
    }

    /** Sync Now enabled under its own label, with the progress panel hidden. */
    private void showSyncIdle() {
        btnSyncNow.setEnabled(true);
        btnSyncNow.setText(getString(R.string.btn_sync_now));
        layoutSyncProgress.setVisibility(View.GONE);
    }

    private void startManualSync(int attempt) {
        // A silent retry arrives with the button disabled and the progress shown; both are given
        // back first, so that an early return below leaves the screen usable.
        showSyncIdle();

        // No active session — open the OTP dialog instead of syncing.
        if (!authManager.hasSession()) {
            checkSessionAndPromptIfNeeded();
            return;
        }

        // Network-availability pre-check.
        if (!NetworkUtils.isInternetAvailable(this)) {
            android.widget.Toast.makeText(this,
                    getString(R.string.error_no_internet_sync),
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        new HeatMapDAO(DatabaseHelper.getInstance(this))
                .log(this, 1110);

        // The button is disabled before the work is queued, so a second tap cannot queue another
        // full sync behind this one.
        btnSyncNow.setEnabled(false);
        btnSyncNow.setText(getString(R.string.label_syncing));
        layoutSyncProgress.setVisibility(View.VISIBLE);
        tvSyncResult.setVisibility(View.GONE);
        tvSyncDetail.setText("");

        executor.execute(() -> {
            try {
                // Refresh account and screen-access flags, using the whatsappNo
                // from the live Supabase session rather than the local cache.
                String signedInWhatsappNo = authManager.getSignedInWhatsappNo();
                if (signedInWhatsappNo != null) {
                    new com.drasaria.app.dao.UserMasterDAO(
                            DatabaseHelper.getInstance(this))
                            .refreshAccountAndScreenFlagsFromSupabase(authManager, signedInWhatsappNo);
                }

                // The actual sync call.
                SyncEngine.SyncResult result = syncEngine.runFullSync();

                // Silent retry (manual sync only): a transient network failure is
                // retried automatically up to MAX_SILENT_NETWORK_RETRIES times before
                // the user ever sees a result. Everything below (UI reset, result
                // display, last-sync update) is skipped when a retry is scheduled.
                if (!result.success && result.hadNetworkFailure && attempt <= MAX_SILENT_NETWORK_RETRIES) {
                    Log.d("DataSyncActivity",
                            "Manual sync hit a connectivity blip — silently retrying (attempt " + (attempt + 1) + ")");
                    // Retrying goes back through startManualSync, so the session and network
                    // pre-checks run again before each attempt. With MAX_SILENT_NETWORK_RETRIES =
                    // 2, attempts 1 and 2 schedule a retry 4000 ms later, and attempt 3 always
                    // falls through to show its result. That adds at least 8 s of delay before a
                    // failure is reported.
                    mainHandler.postDelayed(() -> startManualSync(attempt + 1), SILENT_RETRY_DELAY_MILLIS);
                    return;
                }

                mainHandler.post(() -> {
                    showSyncIdle();
                    // Refreshes the pending count after every run, including a failed one.
                    loadStatus();
                    showSyncResult(result);

                    // Update last sync date only on full success
                    if (result.success) {
                        // The stored date is formatted with Locale.US, so month and AM/PM text
                        // stay in English whatever the device locale. loadStatus displays this
                        // string exactly as stored.
                        String now = new SimpleDateFormat(
                                "dd MMM yyyy, hh:mm a",
                                Locale.US).format(new java.util.Date());
                        dao.updateLastSuccessfulSyncDate(now);
                        // The second loadStatus is needed because the one above ran before the new
                        // date was written.
                        loadStatus();
                    }
                });
            } catch (Throwable t) {
                // Catch Throwable so that even an Error is logged and the sync
                // button is re-enabled instead of the UI staying locked.
                Log.e("DataSyncActivity", "UNCAUGHT exception/error during manual sync", t);
                try {
                    AppErrorHandler.logSilent(this,
                            new Exception("UNCAUGHT in manual sync background thread: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage(), t),
                            "DataSyncActivity.startManualSync (top-level catch)");
                } catch (Exception logFailure) {
                    // If even logging fails, Log.e is the fallback record.
                    Log.e("DataSyncActivity", "Even logSilent failed", logFailure);
                }
                mainHandler.post(() -> {
                    showSyncIdle();
                    android.widget.Toast.makeText(this,
                            getString(R.string.error_sync_unexpected),
                            android.widget.Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // ------------------------------------------------------------------
    //  Session check + OTP reconnect prompt.
    //  Shows the OTP dialog when no auth session is stored locally.
    //  This performs no network call of its own — it only checks whether
    //  a persisted auth session exists.
    // ------------------------------------------------------------------
    private void checkSessionAndPromptIfNeeded() {
        // This is called from both onScreenReady and onResume. It returns at once when a session
        // exists. The isShowing check below stops the two calls from stacking dialogs.
        if (authManager.hasSession()) return;
        // Already showing — don't stack a second identical dialog on top.
        if (reconnectDialog != null && reconnectDialog.isShowing()) return;

        // The whatsappNo to validate the OTP against comes from the local
        // UserMaster cache, since the auth session is missing.
        com.drasaria.app.dao.UserMasterDAO userDao =
                new com.drasaria.app.dao.UserMasterDAO(DatabaseHelper.getInstance(this));
        com.drasaria.app.models.UserMaster user = userDao.getFirst();
        // With no cached user or no stored number, no dialog is shown, so a sync tap with no
        // session produces no visible result.
        if (user == null || user.getWhatsappNo() == null) return;

        // Custom view so the OTP input is a real, focusable EditText.
        int dp24 = (int) (24 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout container = new android.widget.LinearLayout(this);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setPadding(dp24, dp24, dp24, dp24);

        TextView msg = new TextView(this);
        msg.setText(getString(R.string.label_reconnect_dialog_message));
        msg.setPadding(0, 0, 0, dp24);
        container.addView(msg);

        EditText otpInput = new EditText(this);
        otpInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        otpInput.setHint(getString(R.string.hint_otp_code));
        container.addView(otpInput);

        // Error text shown INSIDE the dialog when the user submits a
        // wrong/empty OTP — stays hidden until needed.
        TextView errorText = new TextView(this);
        errorText.setTextColor(getResources().getColor(R.color.colorStatusDena));
        // dp24 / 2 gives a 12 dp top gap above the error line.
        errorText.setPadding(0, dp24 / 2, 0, 0);
        errorText.setVisibility(View.GONE);
        container.addView(errorText);

        // "Please wait" indicator shown inside the dialog while the request
        // is in flight.
        TextView pleaseWait = new TextView(this);
        pleaseWait.setTextColor(getResources().getColor(R.color.colorPrimary));
        pleaseWait.setPadding(0, dp24 / 2, 0, 0);
        pleaseWait.setText(getString(R.string.label_validating_please_wait));
        pleaseWait.setVisibility(View.GONE);
        container.addView(pleaseWait);

        reconnectDialog = new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_reconnect_dialog_title))
                .setView(container)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.upgrade_btn_later), (d, w) -> d.dismiss())
                .setPositiveButton(getString(R.string.btn_submit_otp), null)
                .create();
        reconnectDialog.show();

        // Override Submit manually so a failed validation does NOT auto-dismiss
        // the dialog the way AlertDialog's default listener would.
        Button submitBtn =
                reconnectDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // Each tap hides the previous error first, so only the message for the current attempt is
        // visible.
        submitBtn.setOnClickListener(v -> {
            errorText.setVisibility(View.GONE);
            String otp = otpInput.getText().toString().trim();

            // Local checks before any request is sent.
            if (android.text.TextUtils.isEmpty(otp)) {
                errorText.setText(getString(R.string.error_otp_empty));
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // The code must be exactly 6 characters. The number input type limits entry to digits.
            if (otp.length() != 6) {
                errorText.setText(getString(R.string.error_otp_invalid_length));
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // Network-availability pre-check.
            if (!NetworkUtils.isInternetAvailable(this)) {
                errorText.setText(getString(R.string.error_no_internet_sync));
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // Strips every non-digit character before validation. For example, "+1 (555) 010-2030"
            // becomes "15550102030".
            String whatsappNo = user.getWhatsappNo().replaceAll("[^0-9]", "");

            // Lock the dialog — no double-submit, indicator inside dialog.
            reconnectDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            reconnectDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            otpInput.setEnabled(false);
            pleaseWait.setVisibility(View.VISIBLE);

            executor.execute(() -> {
                boolean ok = userDao.validateOtp(authManager, whatsappNo, otp);
                mainHandler.post(() -> {
                    // When the dialog has been dismissed while the request was running, the result
                    // is dropped. A successful validation then shows no toast and starts no sync.
                    if (!reconnectDialog.isShowing()) return; // dismissed by OS/user
                    // Unlock UI first — the dialog is either dismissed (success)
                    // or re-enabled (failure).
                    pleaseWait.setVisibility(View.GONE);
                    otpInput.setEnabled(true);
                    if (ok) {
                        new HeatMapDAO(DatabaseHelper.getInstance(this))
                                .log(this, 30);
                        android.widget.Toast.makeText(this,
                                getString(R.string.success_otp_validated),
                                android.widget.Toast.LENGTH_LONG).show();
                        // The dialog is dismissed before the sync starts, so the session check in
                        // startManualSync does not find this dialog still showing.
                        reconnectDialog.dismiss();
                        // Start the sync without making the user press the button again.
                        startManualSync();
                    } else {
                        // Still here — let them retry without having to reopen the dialog.
                        reconnectDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        reconnectDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        errorText.setText(getString(R.string.error_otp_validation_failed));
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
            });
        });
    }

    private void showSyncResult(SyncEngine.SyncResult result) {
        tvSyncResult.setVisibility(View.VISIBLE);
        if (result.success) {
            // The format string gets the synced record count. Formatting uses the default locale.
            tvSyncResult.setText("✅ " + String.format(
                    getString(R.string.label_sync_success),
                    result.totalRecordsSynced));
            tvSyncResult.setBackgroundResource(R.drawable.bg_badge_paid);
            tvSyncResult.setTextColor(getResources().getColor(R.color.colorStatusPaid));
        } else {
            tvSyncResult.setText("⚠️ " + getString(R.string.label_sync_partial));
            tvSyncResult.setBackgroundResource(R.drawable.bg_badge_partial);
            tvSyncResult.setTextColor(getResources().getColor(R.color.colorStatusDena));
        }
    }

    private String friendlyTableName(String table) {
        // A null table name throws NullPointerException here.
        if (table.equals("customer_master"))   return "customers";
        if (table.equals("item_master"))        return "items";
        if (table.equals("bill_master"))        return "bills";
        if (table.equals("bill_detail"))        return "bill items";
        if (table.equals("bill_collection"))    return "payments";
        if (table.equals("reminder_detail"))    return "reminders";
        if (table.equals("expense_detail"))     return "expenses";
        if (table.equals("app_log"))            return "logs";
        if (table.equals("user_feedback"))      return "support messages";
        if (table.equals("user_master"))        return "profile";
        // Table names not listed above are shown unchanged.
        return table;
    }
}
