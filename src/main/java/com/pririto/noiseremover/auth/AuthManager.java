/*
 * Manages the signed-in session for cloud features, keeping one server-issued token with a display
 * name and provider in a private preferences file. The user counts as signed in only while that
 * token's "exp" claim is more than a minute away. A token comes from one of two routes. A Google
 * ID token from Credential Manager is posted to the server on a worker thread and the reply is
 * saved. Otherwise a browser tab starts a server sign-in, and its deep-link reply must carry the
 * random state value stored beforehand. Both routes post the caller's onReady to the main thread
 * after saving.
 */
package com.pririto.noiseremover.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.pririto.noiseremover.App;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Owns the cloud-processing sign-in and the bearer token cache (SharedPreferences
 * "cloud_auth"):
 *
 *  - Humanoid Maker: open the server's /start URL in a Custom Tab; the server
 *    returns a token in the deep-link fragment ({@link #onDeepLink(Uri)} stores it).
 *  - Google: Credential Manager / Sign in with Google with the server's
 *    web client ID, exchanged via POST /api/auth/google.
 *
 * Only the server JWT is persisted; the provider SDK token never is.
 */
public final class AuthManager {

    /**
     * Holds the keys "token", "name", "provider" and the one-shot "state"; signOut wipes every key
     * in it.
     */
    private static final String PREFS = "cloud_auth";
    /**
     * Eagerly built single instance, so every caller shares pendingReady and the same preferences.
     */
    private static final AuthManager INSTANCE = new AuthManager();
    public static AuthManager get() { return INSTANCE; }

    /**
     * Posts onReady and toasts from the network thread back onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because humanoidSignIn writes it on the UI thread and onDeepLink reads and clears
     * it; a second humanoidSignIn replaces the earlier callback.
     */
    private volatile Runnable pendingReady; // run after a deep-link sign-in

    /**
     * Looked up on every call through App.get(), so the application object must already exist.
     */
    private SharedPreferences prefs() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Derived from bearer(), so an expired token still on disk reads as signed out.
     */
    public boolean signedIn() { return bearer() != null; }

    /**
     * Empty string when no session was ever saved.
     */
    public String userLabel() { return prefs().getString("name", ""); }

    /** The valid bearer JWT, or null when signed out/expired. */
    public String bearer() {
        // A stored token is returned only if JwtLite.valid accepts it; missing, unparseable or
        // near-expiry tokens all yield null.
        String token = prefs().getString("token", null);
        return (token != null && JwtLite.valid(token)) ? token : null;
    }

    /** Sign-in prompt for the gate; runs {@code onReady} once a session exists. */
    public void requireLogin(Activity act, String reason, Runnable onReady) {
        // With a valid session onReady runs at once on the calling thread. Otherwise the sheet
        // runs it later, and only if a sign-in completes.
        if (signedIn()) { onReady.run(); return; }
        new LoginSheet(act, reason, onReady).show();
    }

    public void signOut(Context ctx) {
        // Clears the local session first; apply writes in the background but updates the in-memory
        // map at once, so bearer() returns null immediately.
        prefs().edit().clear().apply();
        try {
            CredentialManager cm = CredentialManager.create(ctx);
            // Also clears Credential Manager state so the next Google sign-in offers account
            // choice again; both callback outcomes and any exception are ignored, leaving the
            // local sign-out in place.
            cm.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
                    ContextCompat.getMainExecutor(ctx),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) { }
                        @Override public void onError(ClearCredentialException e) { }
                    });
        } catch (Exception ignored) { }
    }

    /** Persist a freshly minted server session. */
    void save(String token, String name, String provider) {
        // Writes all three keys in one edit. No validity check happens here; onDeepLink checks
        // before calling, and the Google path saves whatever token the server returned.
        prefs().edit().putString("token", token).putString("name", name).putString("provider", provider).apply();
    }

    // --------------------------------------------------------------- Google

    public void googleSignIn(Activity act, Runnable onReady) {
        // The ID token is issued for this server client ID. With the authorized-accounts filter
        // off, any Google account on the device can be offered, not only ones used before.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(false)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
        CredentialManager cm = CredentialManager.create(act);
        // Callbacks run on the main executor, so the toasts and the call into exchangeGoogleToken
        // happen on the UI thread.
        cm.getCredentialAsync(act, request, null, ContextCompat.getMainExecutor(act),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        // Sign in with Google arrives as a CustomCredential tagged with the Google
                        // ID token type; anything else shows a toast and onReady never runs.
                        if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                            String idToken = GoogleIdTokenCredential
                                    .createFrom(((CustomCredential) credential).getData())
                                    .getIdToken();
                            // The provider ID token is only sent to the server; it is never
                            // written to preferences.
                            exchangeGoogleToken(act, idToken, onReady);
                        } else {
                            Toast.makeText(act, "Unexpected credential type", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(GetCredentialException e) {
                        // A user cancelling the picker also arrives here as a
                        // GetCredentialException, so it shows this toast too.
                        Toast.makeText(act, "Google sign-in failed: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** POST /api/auth/google { idToken } -> { ok, token, user }. */
    private void exchangeGoogleToken(Activity act, String idToken, Runnable onReady) {
        // Network I/O is not allowed on the main thread, so the exchange runs on its own thread
        // and reports back through main.
        Thread t = new Thread(() -> {
            try {
                // The base URL comes from the "noiseremover.server" system property, falling back
                // to the built-in default; humanoidSignIn uses the same lookup.
                HttpURLConnection c = (HttpURLConnection) new URL(
                        System.getProperty("noiseremover.server", "https://app-server.example")
                                + "/api/auth/google").openConnection();
                c.setConnectTimeout(10_000);
                c.setReadTimeout(15_000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(new JSONObject().put("idToken", idToken).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                // For status 400 and up the body is read from the error stream so the server's
                // "error" text can be shown; a missing stream is treated as "{}".
                InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String body = stream == null ? "{}"
                        : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(body);
                c.disconnect();
                // Success needs both HTTP 200 and "ok": true. For example, a 401 with
                // {"error":"expired"} throws "expired", while a 500 with no body throws "HTTP
                // 500".
                if (code != 200 || !json.optBoolean("ok", false)) {
                    throw new Exception(json.optString("error", "HTTP " + code));
                }
                // getString and getJSONObject throw when "token" or "user" is missing, which lands
                // in the catch and shows a toast; a missing name becomes "Google user".
                save(json.getString("token"),
                        json.getJSONObject("user").optString("name", "Google user"), "google");
                // Runs after save, whose in-memory update is already visible, so onReady sees
                // bearer() as non-null.
                main.post(onReady);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(act, "Sign-in failed: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "google-auth");
        // Daemon so a hung request does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------ Humanoid Maker

    /** Start the server sign-in in a Custom Tab, running {@code onReady} on callback. */
    public void humanoidSignIn(Activity act, Runnable onReady) {
        // Parked before the browser opens, because the result arrives later through onDeepLink,
        // not through this call.
        pendingReady = onReady;
        // A random 64-bit value in hex. It is stored, and onDeepLink accepts a reply only if it
        // echoes the same value.
        String state = Long.toHexString(new SecureRandom().nextLong());
        prefs().edit().putString("state", state).apply();
        try {
            // Opens the server's start URL in a Custom Tab with state as a query parameter; the
            // reply comes back to the app as a deep link.
            new CustomTabsIntent.Builder().build()
                    .launchUrl(act, Uri.parse(System.getProperty("noiseremover.server",
                            "https://app-server.example") + "/api/auth/humanoid/start?state=" + state));
        } catch (Exception e) {
            // Launch failures only show a toast here.
            Toast.makeText(act, "No browser available for sign-in", Toast.LENGTH_LONG).show();
        }
    }

    /** Reads token=...&name=...&state=... from the deep-link fragment; only the sign-in this app started counts. */
    public void onDeepLink(Uri uri) {
        try {
            // The reply is read from the fragment, not the query string; a link without a fragment
            // is ignored.
            String fragment = uri.getFragment();
            if (fragment == null) return;
            String token = null, name = "", state = null;
            // Splits on '&' and the first '='. Pairs without '=' or with an empty key are skipped,
            // unknown keys are ignored, and a later duplicate wins. For example,
            // "token=a.b.c&state=1f" gives token "a.b.c", state "1f" and name "".
            for (String pair : fragment.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = pair.substring(0, eq);
                String value = Uri.decode(pair.substring(eq + 1));
                if ("token".equals(key)) token = value;
                if ("name".equals(key)) name = value;
                if ("state".equals(key)) state = value;
            }
            // A missing or different state returns before touching anything, so a stray link does
            // not cancel the sign-in still in progress.
            if (state == null || !state.equals(prefs().getString("state", null))) return;
            // The stored state is removed once matched, so the same link cannot complete a second
            // sign-in.
            prefs().edit().remove("state").apply();
            // The token must parse and be more than 60 s from expiry. State is already used up, so
            // a retry needs a new humanoidSignIn.
            if (token == null || !JwtLite.valid(token)) return;
            // An empty name falls back to the token's "name" claim, which is "" when absent.
            save(token, name.isEmpty() ? JwtLite.name(token) : name, "humanoid");
            // Read and cleared together so onReady runs at most once, even if the link arrives
            // twice.
            Runnable ready = pendingReady;
            pendingReady = null;
            if (ready != null) main.post(ready);
        } catch (Exception ignored) {
        }
    }
}
