package com.pririto.noiseremover.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Tiny JWT payload reader for the local "exp" and "name" claims. The signature
 * is not checked here.
 */
public final class JwtLite {

    private JwtLite() { }

    /** Returns the JWT payload JSON, or null when malformed. */
    public static JSONObject payload(String jwt) {
        try {
            String[] parts = String.valueOf(jwt).split("\\.");
            if (parts.length != 3) return null;
            byte[] raw = Base64.getUrlDecoder().decode(parts[1]);
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** JWT "exp" in unix seconds, or 0 when absent/unparseable. */
    public static long exp(String jwt) {
        JSONObject p = payload(jwt);
        return p == null ? 0 : p.optLong("exp", 0);
    }

    public static String name(String jwt) {
        JSONObject p = payload(jwt);
        return p == null ? "" : p.optString("name", "");
    }

    /** True when the token is present and not within 60 seconds of expiry. */
    public static boolean valid(String jwt) {
        return exp(jwt) * 1000L > System.currentTimeMillis() + 60_000L;
    }
}
