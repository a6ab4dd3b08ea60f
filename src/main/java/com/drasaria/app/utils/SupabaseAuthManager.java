package com.drasaria.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasaria.app.models.SupabaseSession;

/**
 * SupabaseAuthManager — the backend sign-in session of this install, kept across restarts.
 */
public class SupabaseAuthManager {

    private static final String PREFS = "supabase_auth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_WHATSAPP_NO = "whatsapp_no";

    private final Context context;
    private final SharedPreferences prefs;

    public SupabaseAuthManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored session, or null when there is none. */
    public SupabaseSession getStoredSession() {
        SupabaseSession s = new SupabaseSession(
                prefs.getString(KEY_ACCESS_TOKEN, null),
                prefs.getString(KEY_REFRESH_TOKEN, null),
                prefs.getLong(KEY_EXPIRES_AT, 0));
        return s.isValid() ? s : null;
    }

    public boolean hasSession() {
        return getStoredSession() != null;
    }

    /** The WhatsApp number the stored session was signed in with, or null. */
    public String getSignedInWhatsappNo() {
        return hasSession() ? prefs.getString(KEY_WHATSAPP_NO, null) : null;
    }

    void storeSession(SupabaseSession session, String whatsappNo) {
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, session.accessToken)
                .putString(KEY_REFRESH_TOKEN, session.refreshToken)
                .putLong(KEY_EXPIRES_AT, session.expiresAtMillis)
                .putString(KEY_WHATSAPP_NO, whatsappNo)
                .apply();
    }
}
