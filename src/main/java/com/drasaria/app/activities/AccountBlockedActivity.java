package com.drasaria.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drasaria.app.R;
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.NetworkUtils;
import com.drasaria.app.utils.SupabaseAuthManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Shown when the user's account is blocked.
// Internet access is only needed when the user asks to
// verify their status or submits an OTP.
public class AccountBlockedActivity extends AppCompatActivity {

    private TextView tvBlockedReason;
    private Button btnVerifyStatus;
    private Button btnContactUs;
    private View progressVerifying;

    // --- OTP section views ---
    private View layoutOtpSection;
    private EditText etOtpCode;
    private TextView tvOtpError;
    private Button btnSubmitOtp;

    private UserMasterDAO userMasterDAO;
    private SupabaseAuthManager authManager;

    // Pre-stripped whatsapp number (digits only) cached for every Supabase
    // query/update so it isn't re-computed on each button press.
    private String whatsappDigitsOnly;

    // Single worker thread for network calls; results are posted back
    // to the main thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Worker results come back through this main-looper handler, because views may only be touched
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Tracks which "blocked" case we are in (validation pending vs a
    // genuine block).
    private boolean isValidationPendingCase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_blocked);

        // The DAO must exist before determineBlockReasonAndShowCorrectUi(), because that call
        // reads the user record.
        userMasterDAO = new UserMasterDAO(DatabaseHelper.getInstance(this));
        authManager = new SupabaseAuthManager(this);

        bindViews();
        // bindViews() must run first, because both show*Ui methods write to the bound views.
        determineBlockReasonAndShowCorrectUi();

        btnContactUs.setOnClickListener(v -> openContactUs());
        btnVerifyStatus.setOnClickListener(v -> onVerifyStatusClicked());

        btnSubmitOtp.setOnClickListener(v -> onSubmitOtpClicked());
    }

    @Override
    protected void onDestroy() {
        // A request already queued still finishes; the worker thread ends after it.
        executor.shutdown();
        super.onDestroy();
    }

    // findViewById is called once here so the rest of the class
    // can use these fields directly without repeated lookups.
    private void bindViews() {
        tvBlockedReason = findViewById(R.id.tvBlockedReason);
        btnVerifyStatus = findViewById(R.id.btnVerifyStatus);
        btnContactUs = findViewById(R.id.btnContactUs);
        progressVerifying = findViewById(R.id.progressVerifying);
        layoutOtpSection = findViewById(R.id.layoutOtpSection);
        etOtpCode = findViewById(R.id.etOtpCode);
        tvOtpError = findViewById(R.id.tvOtpError);
        btnSubmitOtp = findViewById(R.id.btnSubmitOtp);
    }

    // Checks UserMaster.isValidated() first.
    // If validation hasn't been completed yet (and the user is still
    // active), the OTP entry UI is shown; otherwise the standard
    // blocked screen.
    private void determineBlockReasonAndShowCorrectUi() {
        UserMaster userMaster = userMasterDAO.getFirst();
        // In this branch whatsappDigitsOnly stays null, so onVerifyStatusClicked refuses to run
        // later.
        if (userMaster == null || userMaster.getWhatsappNo() == null) {
            // No user record on this device yet -- fall back to the
            // generic "blocked" presentation.
            showStandardBlockedUi(null);
            return;
        }

        // Drops every non-digit, e.g. "+92 300-1234567" becomes "923001234567".
        whatsappDigitsOnly = userMaster.getWhatsappNo().replaceAll("[^0-9]", "");

        // The OTP UI needs both conditions. An unvalidated but inactive user gets the standard
        // blocked screen instead.
        if (!userMaster.isValidated() && userMaster.isActive()) {
            // Not validated yet -- show the OTP flow on this same screen.
            isValidationPendingCase = true;
            showOtpUi();
        } else {
            // Genuine block (or already validated) -- show the standard
            // screen with the stored reason.
            isValidationPendingCase = false;
            showStandardBlockedUi(userMaster.getReasonActiveStatus());
        }
    }

    private void showOtpUi() {
        tvBlockedReason.setText(getString(R.string.label_blocked_needs_validation));
        layoutOtpSection.setVisibility(View.VISIBLE);
        btnVerifyStatus.setVisibility(View.GONE);
    }

    private void showStandardBlockedUi(String reason) {
        // A null or blank reason leaves whatever text tvBlockedReason already shows, including an
        // earlier OTP label after a re-check.
        if (reason != null && !reason.trim().isEmpty()) {
            tvBlockedReason.setText(reason);
        }
        layoutOtpSection.setVisibility(View.GONE);
        btnVerifyStatus.setVisibility(View.VISIBLE);
    }

    // Validates the entered 6-digit OTP through UserMasterDAO on the
    // worker thread; on success continues to the dashboard.
    private void onSubmitOtpClicked() {
        // Clears the previous error so a new attempt never shows a stale message.
        tvOtpError.setVisibility(View.GONE);
        String enteredOtp = etOtpCode.getText().toString().trim();

        if (TextUtils.isEmpty(enteredOtp)) {
            showOtpError(getString(R.string.error_otp_empty));
            return;
        }
        // Only the trimmed length is checked here. Whether the characters are digits is not
        // tested.
        if (enteredOtp.length() != 6) {
            showOtpError(getString(R.string.error_otp_invalid_length));
            return;
        }

        if (!NetworkUtils.isInternetAvailable(this)) {
            Toast.makeText(this, getString(R.string.error_no_internet_sync),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Both buttons stay disabled while the request runs, so there are no duplicate submissions
        // and no leaving mid-request. They are re-enabled before the result is acted on.
        btnSubmitOtp.setEnabled(false);
        btnContactUs.setEnabled(false);

        executor.execute(() -> {
            boolean isValidated = userMasterDAO.validateOtpFromBlockedScreen(
                    authManager, whatsappDigitsOnly, enteredOtp);

            mainHandler.post(() -> {
                btnSubmitOtp.setEnabled(true);
                btnContactUs.setEnabled(true);

                if (isValidated) {
                    Toast.makeText(this, getString(R.string.success_otp_validated),
                            Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, DashboardActivity.class);
                    // Clearing the task means Back from the dashboard cannot return to this
                    // blocked screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // A failed validation leaves the entered code in place so the user can correct
                    // it.
                    showOtpError(getString(R.string.error_otp_validation_failed));
                }
            });
        });
    }

    private void showOtpError(String message) {
        tvOtpError.setText(message);
        tvOtpError.setVisibility(View.VISIBLE);
    }

    // Opens WhatsApp with a pre-filled message to Drasaria support so the
    // business owner doesn't have to type anything.
    // The message is Uri-encoded before being put into the URL.
    private void openContactUs() {
        UserMaster userMaster = userMasterDAO.getFirst();
        // With no stored user the number is "", so the message ends with "Mera number: ".
        String whatsapp = userMaster != null && userMaster.getWhatsappNo() != null
                ? userMaster.getWhatsappNo() : "";

        String message = "Assalam-o-Alaikum Drasaria Support,\n"
                + "Mera account block ho gaya hai, please help kar dein.\n"
                + "Mera number: " + whatsapp;

        // Drasaria support WhatsApp number in international format (digits only).
        String supportNumber = "920000000000"
                .replaceAll("[^0-9]", "");

        // wa.me deep-link opens the chat directly when WhatsApp is installed.
        String waUrl = "https://wa.me/" + supportNumber + "?text=" + Uri.encode(message);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
        // Pinning the package opens the chat in WhatsApp itself. A null resolveActivity means no
        // WhatsApp activity can handle it.
        intent.setPackage("com.whatsapp");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // WhatsApp not installed -- fall back to whatever supports the URI.
            intent.setPackage(null);
            // The package is cleared above, so the chooser lists any app that handles the wa.me
            // link, such as a browser.
            startActivity(Intent.createChooser(intent, "Open with"));
        }
    }

    // Re-checks the account status from Supabase.
    // If the account is now unblocked, continues to the dashboard.
    // Otherwise, refreshes the UI and shows the "still blocked" message.
    private void onVerifyStatusClicked() {
        if (!NetworkUtils.isInternetAvailable(this)) {
            Toast.makeText(this, getString(R.string.error_no_internet_sync),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // This is null when no user record or number was found at startup. It reuses the
        // validation-failed message.
        if (whatsappDigitsOnly == null) {
            Toast.makeText(this, getString(R.string.error_otp_validation_failed),
                    Toast.LENGTH_LONG).show();
            return;
        }

        btnVerifyStatus.setEnabled(false);
        btnContactUs.setEnabled(false);
        // The spinner is shown only for the status check. The OTP submit shows no progress
        // indicator.
        progressVerifying.setVisibility(View.VISIBLE);

        executor.execute(() -> {
            UserMasterDAO.AccountStatus status =
                    userMasterDAO.refreshAccountStatusFromSupabase(
                            authManager, whatsappDigitsOnly);

            mainHandler.post(() -> {
                btnVerifyStatus.setEnabled(true);
                btnContactUs.setEnabled(true);
                progressVerifying.setVisibility(View.GONE);

                if (!status.isBlocked) {
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // When still blocked, re-run the same branching
                    // logic so the correct UI (OTP vs standard) is shown if
                    // the block state changed since the last check.
                    determineBlockReasonAndShowCorrectUi();
                    // The UI is re-evaluated first, so the toast appears over the refreshed OTP or
                    // standard view.
                    Toast.makeText(this, getString(R.string.label_still_blocked),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
