package com.drasaria.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.drasaria.app.models.SupabaseSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SupabaseAuthManager — the backend sign-in session of this install, kept across restarts, and
 * the requests made with it. The backend's base URL and anon key are the manifest meta-data
 * com.drasaria.app.SUPABASE_URL and com.drasaria.app.SUPABASE_ANON_KEY.
 */
public class SupabaseAuthManager {

    private static final String TAG = "SupabaseAuthManager";

    private static final String PREFS = "supabase_auth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_WHATSAPP_NO = "whatsapp_no";

    private static final String META_URL = "com.drasaria.app.SUPABASE_URL";
    private static final String META_ANON_KEY = "com.drasaria.app.SUPABASE_ANON_KEY";
    /** The session is refreshed when its access token expires within this window. */
    private static final long REFRESH_WINDOW_MILLIS = 60_000L;
    private static final int TIMEOUT_MILLIS = 15_000;

    /** One backend answer: the HTTP status and the body. */
    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isOk() { return code >= 200 && code < 300; }
    }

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

    /**
     * Signs in with the one-time code the backend's admin sent to this WhatsApp number (digits
     * only) and stores the session. False when the code is refused or the backend is unreachable.
     */
    public boolean signInWithOtp(String whatsappNo, String otp) {
        try {
            JSONObject body = new JSONObject()
                    .put("type", "sms").put("phone", whatsappNo).put("token", otp);
            Response r = send("POST", "/auth/v1/verify", body.toString(), null);
            if (!r.isOk()) {
                Log.w(TAG, "OTP sign-in refused: HTTP " + r.code + " " + r.body);
                return false;
            }
            storeSession(parseSession(r.body), whatsappNo);
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "OTP sign-in failed", e);
            return false;
        }
    }

    /**
     * Sends a request as the signed-in business, refreshing the session first when needsRefresh
     * says so. With no session, or when the refresh is refused (the stored session is then
     * dropped), the answer is 401 without a call. Throws IOException when the backend cannot be
     * reached.
     */
    public Response request(String method, String pathAndQuery, String body) throws IOException {
        SupabaseSession session;
        // One refresh at a time: the backend hands out a new refresh token and takes the old back.
        synchronized (SupabaseAuthManager.class) {
            session = getStoredSession();
            if (session != null && session.needsRefresh(REFRESH_WINDOW_MILLIS)) {
                session = refresh(session);
            }
        }
        if (session == null) return new Response(401, "not signed in");
        return send(method, pathAndQuery, body, session.accessToken);
    }

    private SupabaseSession refresh(SupabaseSession session) throws IOException {
        try {
            String body = new JSONObject().put("refresh_token", session.refreshToken).toString();
            Response r = send("POST", "/auth/v1/token?grant_type=refresh_token", body, null);
            if (!r.isOk()) {
                Log.w(TAG, "Session refresh refused: HTTP " + r.code + " — signed out");
                prefs.edit().clear().apply();
                return null;
            }
            SupabaseSession fresh = parseSession(r.body);
            storeSession(fresh, prefs.getString(KEY_WHATSAPP_NO, null));
            return fresh;
        } catch (JSONException e) {
            throw new IOException("Unreadable refresh answer", e);
        }
    }

    private static SupabaseSession parseSession(String body) throws JSONException {
        JSONObject o = new JSONObject(body);
        return new SupabaseSession(o.getString("access_token"), o.getString("refresh_token"),
                System.currentTimeMillis() + o.getLong("expires_in") * 1000L);
    }

    private Response send(String method, String pathAndQuery, String body, String accessToken)
            throws IOException {
        String anonKey = setting(META_ANON_KEY);
        HttpURLConnection c = (HttpURLConnection) new URL(setting(META_URL) + pathAndQuery).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            c.setRequestMethod(method);
            c.setRequestProperty("apikey", anonKey);
            c.setRequestProperty("Authorization", "Bearer " + (accessToken != null ? accessToken : anonKey));
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json");
                // Rows sent to a table are upserts on the key named by on_conflict.
                c.setRequestProperty("Prefer", "resolution=merge-duplicates");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) != -1; ) text.write(buf, 0, n);
                }
            }
            return new Response(code, text.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /** A manifest meta-data value of this app. */
    private String setting(String name) throws IOException {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData != null ? info.metaData.getString(name) : null;
            if (value == null) throw new IOException("Missing manifest meta-data " + name);
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}
