package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.SupabaseAuthManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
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

    private static final String TAG = "UserMasterDAO";

    /** The account status columns and the screen flags the backend decides. */
    private static final String STATUS_COLUMNS =
            "active_status,reason_active_status,active_until_date,validation_status";
    private static final String SCREEN_FLAG_COLUMNS = "screen_make_bill,screen_receive_payment,"
            + "screen_add_expense,screen_reminders,screen_business_health,screen_business_sales,"
            + "screen_profile,screen_support,screen_customer_ledger,screen_backup,screen_settings,"
            + "screen_subscription,screen_db_tester";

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

    /**
     * Signs in with the one-time code, then marks the account validated locally, pending sync.
     * False when the backend refuses the code or cannot be reached.
     */
    public boolean validateOtp(SupabaseAuthManager authManager, String whatsappNo, String otp) {
        if (!authManager.signInWithOtp(whatsappNo, otp)) return false;
        UserMaster u = getFirst();
        if (u == null) return true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("validation_status", 1);
            db.update("user_master", v, "whatsapp_no = ?", new String[]{u.getWhatsappNo()});
            SyncControlDAO.markPending(db, "user_master", u.getWhatsappNo());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** The same as validateOtp; true only if the account is then no longer blocked. */
    public boolean validateOtpFromBlockedScreen(SupabaseAuthManager authManager, String whatsappNo, String otp) {
        return validateOtp(authManager, whatsappNo, otp) && !checkLocalAccountStatus().isBlocked;
    }

    /** Applies the backend's account status; on refusal or failure keeps the local values. */
    public AccountStatus refreshAccountStatusFromSupabase(SupabaseAuthManager authManager, String whatsappNo) {
        applyFromBackend(authManager, whatsappNo, STATUS_COLUMNS);
        return checkLocalAccountStatus();
    }

    /** Applies the backend's account status and screen flags; on refusal keeps the local values. */
    public AccountStatus refreshAccountAndScreenFlagsFromSupabase(SupabaseAuthManager authManager, String whatsappNo) {
        applyFromBackend(authManager, whatsappNo, STATUS_COLUMNS + "," + SCREEN_FLAG_COLUMNS);
        return checkLocalAccountStatus();
    }

    /**
     * Reads these columns of the business's backend user_master row and writes them to the local
     * row. A refusal (the stand-in refuses every such read), a failure or no row changes nothing.
     */
    private void applyFromBackend(SupabaseAuthManager authManager, String whatsappNo, String columns) {
        try {
            SupabaseAuthManager.Response r = authManager.request("GET", "/rest/v1/user_master?select="
                    + columns + "&whatsapp_no=eq." + Uri.encode(whatsappNo), null);
            if (!r.isOk()) {
                Log.w(TAG, "Account status not served (HTTP " + r.code + ") — keeping local values");
                return;
            }
            JSONArray rows = new JSONArray(r.body);
            if (rows.length() == 0) return;
            JSONObject row = rows.getJSONObject(0);
            ContentValues v = new ContentValues();
            for (String column : columns.split(",")) {
                if (row.has(column)) v.put(column, row.isNull(column) ? null : row.getString(column));
            }
            // The one user_master row of this install.
            if (v.size() > 0) dbHelper.getWritableDatabase().update("user_master", v, null, null);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Account status refresh failed — keeping local values", e);
        }
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
