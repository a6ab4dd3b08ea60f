package com.drasaria.app.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.ProfileDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.AppErrorHandler;

// Screen        : PROFILE
// Purpose       : the business's name, owner and payment account details; the WhatsApp number
//                 is the account key and is shown read-only
public class ProfileActivity extends BaseActivity {

    private EditText etBusinessName, etOwnerName, etPaymentAccountDetails;
    private TextView tvWhatsappNo, tvErrorBusinessName, tvErrorOwnerName;
    private Button   btnSaveChanges;

    private ProfileDAO dao;

    /**
     * The profile's number, the key updateBusinessDetails matches on. It stays empty without a
     * profile row, so a save then matches nothing and reports failure.
     */
    private String profileWhatsappNo = "";

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_profile;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onScreenReady() {
        dao = new ProfileDAO(DatabaseHelper.getInstance(this));
        bindViews();
        loadProfile();
        btnSaveChanges.setOnClickListener(v -> saveChanges());
    }

    private void bindViews() {
        etBusinessName          = findViewById(R.id.etBusinessName);
        etOwnerName             = findViewById(R.id.etOwnerName);
        tvWhatsappNo            = findViewById(R.id.tvWhatsappNo);
        etPaymentAccountDetails = findViewById(R.id.etPaymentAccountDetails);
        tvErrorBusinessName     = findViewById(R.id.tvErrorBusinessName);
        tvErrorOwnerName        = findViewById(R.id.tvErrorOwnerName);
        btnSaveChanges          = findViewById(R.id.btnSaveChanges);
    }

    // ── LOAD ──────────────────────────────────────────────────────
    private void loadProfile() {
        try {
            UserMaster user = dao.getProfile();
            if (user == null) return;
            profileWhatsappNo = user.getWhatsappNo();
            etBusinessName.setText(user.getBusinessName());
            etOwnerName.setText(user.getOwnerName());
            tvWhatsappNo.setText(user.getWhatsappNo());
            // The screen edits the second payment-details field, the one reminders carry.
            etPaymentAccountDetails.setText(user.getReceivePaymentDetails2());
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "ProfileActivity.loadProfile",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ── SAVE ──────────────────────────────────────────────────────
    // Both names are required; each missing one shows its inline error and nothing is saved.
    private void saveChanges() {
        tvErrorBusinessName.setVisibility(View.GONE);
        tvErrorOwnerName.setVisibility(View.GONE);

        String businessName = etBusinessName.getText().toString().trim();
        String ownerName    = etOwnerName.getText().toString().trim();
        String details      = etPaymentAccountDetails.getText().toString().trim();
        boolean hasError = false;

        if (businessName.isEmpty()) {
            tvErrorBusinessName.setText(getString(R.string.error_business_name_empty));
            tvErrorBusinessName.setVisibility(View.VISIBLE);
            hasError = true;
        }
        if (ownerName.isEmpty()) {
            tvErrorOwnerName.setText(getString(R.string.error_owner_name_empty));
            tvErrorOwnerName.setVisibility(View.VISIBLE);
            hasError = true;
        }
        if (hasError) return;

        boolean saved;
        try {
            // The DAO also marks user_master for sync when the row is updated.
            saved = dao.updateBusinessDetails(profileWhatsappNo, businessName, ownerName, details);
        } catch (Exception e) {
            AppErrorHandler.logSilent(this, e, "ProfileActivity.saveChanges");
            saved = false;
        }
        Toast.makeText(this, getString(saved ? R.string.success_profile_updated
                : R.string.error_profile_update_failed), Toast.LENGTH_SHORT).show();
    }
}
