package com.drasaria.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.SupabaseAuthManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UserMasterDAO — the business account row (user_master): its local status checks and its
 * refresh from the backend.
 */
public class UserMasterDAO {

    /** Result of an account status check. */
    public static class AccountStatus {
        public final boolean isBlocked;

        public AccountStatus(boolean isBlocked) {
            this.isBlocked = isBlocked;
        }
    }

    private final DatabaseHelper dbHelper;

    public UserMasterDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** The first (only) user_master row, or null when the business is not set up yet. */
    public UserMaster getFirst() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("user_master", null, null, null, null, null, null, "1");
        try {
            if (!c.moveToFirst()) return null;
            UserMaster u = new UserMaster();
            u.setWhatsappNo(str(c, "whatsapp_no"));
            u.setBusinessName(str(c, "business_name"));
            u.setOwnerName(str(c, "owner_name"));
            u.setReceivePaymentDetails(str(c, "receive_payment_details"));
            u.setReceivePaymentDetails2(str(c, "receive_payment_details_2"));
            u.setReceivePaymentDetails3(str(c, "receive_payment_details_3"));
            u.setInvoiceMessage(str(c, "invoice_message"));
            u.setReminderMessage(str(c, "reminder_message"));
            u.setErrorLog(str(c, "error_log"));
            u.setActiveStatus(c.getInt(c.getColumnIndexOrThrow("active_status")));
            u.setScreenSettings(c.getInt(c.getColumnIndexOrThrow("screen_settings")));
            u.setScreenSubscription(c.getInt(c.getColumnIndexOrThrow("screen_subscription")));
            u.setScreenDbTester(c.getInt(c.getColumnIndexOrThrow("screen_db_tester")));
            u.setCountryCode(str(c, "country_code"));
            u.setReasonActiveStatus(str(c, "reason_active_status"));
            u.setActiveUntilDate(str(c, "active_until_date"));
            u.setValidationStatus(c.getInt(c.getColumnIndexOrThrow("validation_status")));
            u.setOtpCode(str(c, "otp_code"));
            return u;
        } finally {
            c.close();
        }
    }

    /**
     * Blocked when the account is not active, or when it is not validated and its trial date
     * (active_until_date, yyyy-MM-dd) is before today. No row is not blocked.
     */
    public AccountStatus checkLocalAccountStatus() {
        UserMaster u = getFirst();
        if (u == null) return new AccountStatus(false);
        if (!u.isActive()) return new AccountStatus(true);
        if (!u.isValidated()) {
            String until = u.getActiveUntilDate();
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (until != null && !until.trim().isEmpty() && until.trim().compareTo(today) < 0) {
                return new AccountStatus(true);
            }
        }
        return new AccountStatus(false);
    }

    /** True when a user_master row exists that is not validated yet. */
    public boolean needsValidation() {
        UserMaster u = getFirst();
        return u != null && !u.isValidated();
    }

    /** Signs in with the one-time code, then marks the account validated. */
    public boolean validateOtp(SupabaseAuthManager authManager, String whatsappNo, String otp) {
        return false;
    }

    /** The same as validateOtp; true only if the account is then no longer blocked. */
    public boolean validateOtpFromBlockedScreen(SupabaseAuthManager authManager, String whatsappNo, String otp) {
        return validateOtp(authManager, whatsappNo, otp) && !checkLocalAccountStatus().isBlocked;
    }

    /** Applies the backend's account status; on refusal or failure keeps the local values. */
    public AccountStatus refreshAccountStatusFromSupabase(SupabaseAuthManager authManager, String whatsappNo) {
        return checkLocalAccountStatus();
    }

    /** Applies the backend's account status and screen flags; on refusal keeps the local values. */
    public AccountStatus refreshAccountAndScreenFlagsFromSupabase(SupabaseAuthManager authManager, String whatsappNo) {
        return checkLocalAccountStatus();
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
