package com.drasaria.app.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.NetworkUtils;
import com.drasaria.app.utils.SupabaseAuthManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Screen        : VALIDATION PENDING
// Opened from the drawer while the account is not validated (or this install has no backend
// session): shows the date validation is due by and takes the one-time code.
public class OtpValidationActivity extends BaseActivity {

    private TextView tvValidationDeadline;
    private EditText etOtpCode;
    private TextView tvOtpError;
    private Button btnSubmitOtp;

    private UserMasterDAO userMasterDAO;
    private SupabaseAuthManager authManager;

    // Network calls run on this thread; results are posted back to the main thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getScreenTitle() {
        return R.string.title_validate_account;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_otp_validation;
    }

    @Override
    protected void onScreenReady() {
        userMasterDAO = new UserMasterDAO(DatabaseHelper.getInstance(this));
        authManager = new SupabaseAuthManager(this);

        tvValidationDeadline = findViewById(R.id.tvValidationDeadline);
        etOtpCode = findViewById(R.id.etOtpCode);
        tvOtpError = findViewById(R.id.tvOtpError);
        btnSubmitOtp = findViewById(R.id.btnSubmitOtp);

        showDeadline();
        btnSubmitOtp.setOnClickListener(v -> onSubmitOtpClicked());
    }

    // The trial date (active_until_date) is the deadline; without one only the subtitle shows.
    private void showDeadline() {
        UserMaster user = userMasterDAO.getFirst();
        String until = user != null ? user.getActiveUntilDate() : null;
        if (until != null && !until.trim().isEmpty()) {
            tvValidationDeadline.setText(getString(R.string.label_validation_subtitle_with_date, until.trim()));
        } else {
            tvValidationDeadline.setText(getString(R.string.label_validation_subtitle));
        }
    }

    // The same checks as the blocked screen's OTP entry; a right code validates the account and
    // opens the Dashboard.
    private void onSubmitOtpClicked() {
        tvOtpError.setVisibility(View.GONE);
        String enteredOtp = etOtpCode.getText().toString().trim();

        if (TextUtils.isEmpty(enteredOtp)) {
            showOtpError(getString(R.string.error_otp_empty));
            return;
        }
        if (enteredOtp.length() != 6) {
            showOtpError(getString(R.string.error_otp_invalid_length));
            return;
        }
        if (!NetworkUtils.isInternetAvailable(this)) {
            Toast.makeText(this, getString(R.string.error_no_internet_sync), Toast.LENGTH_LONG).show();
            return;
        }
        UserMaster user = userMasterDAO.getFirst();
        if (user == null || user.getWhatsappNo() == null) {
            showOtpError(getString(R.string.error_otp_validation_failed));
            return;
        }
        // The backend knows the number as digits only, e.g. "+92 300-1234567" is "923001234567".
        String whatsappDigitsOnly = user.getWhatsappNo().replaceAll("[^0-9]", "");

        // Disabled while the request runs, so the code is not sent twice.
        btnSubmitOtp.setEnabled(false);
        executor.execute(() -> {
            boolean ok = userMasterDAO.validateOtp(authManager, whatsappDigitsOnly, enteredOtp);
            mainHandler.post(() -> {
                btnSubmitOtp.setEnabled(true);
                if (ok) {
                    Toast.makeText(this, getString(R.string.success_otp_validated), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, DashboardActivity.class);
                    // A new Dashboard, whose drawer no longer offers validation; Back does not
                    // return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    showOtpError(getString(R.string.error_otp_validation_failed));
                }
            });
        });
    }

    private void showOtpError(String message) {
        tvOtpError.setText(message);
        tvOtpError.setVisibility(View.VISIBLE);
    }
}
