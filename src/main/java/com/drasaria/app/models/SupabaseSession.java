package com.drasaria.app.models;

/**
 * In-memory representation of an active Supabase session.
 * All fields are plain Java String / long so no extra library is needed.
 */
public class SupabaseSession {
    public String accessToken;
    public String refreshToken;
    /** Unix timestamp (ms) indicating when the access token expires */
    public long   expiresAtMillis;

    public SupabaseSession() {}

    public SupabaseSession(String accessToken, String refreshToken, long expiresAtMillis) {
        this.accessToken     = accessToken;
        this.refreshToken    = refreshToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public boolean isValid() {
        // Only checks that both tokens are present. An expired token still counts as valid here,
        // so expiry is checked separately with needsRefresh.
        return accessToken != null && refreshToken != null;
    }

    /** True when the token expires within the given warning window. */
    public boolean needsRefresh(long warningMillis) {
        // With expiry at 1,000,000 ms and a 60,000 ms window, this is true from 940,000 ms on, and
        // it stays true after expiry.
        return System.currentTimeMillis() >= expiresAtMillis - warningMillis;
    }
}
