package com.pririto.noiseremover.ads;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.auth.JwtLite;

import org.json.JSONObject;

/**
 * Rewarded video. The signed-in account id is passed along for server-side verification; nothing
 * here grants a reward locally.
 */
public final class Rewarded {
    private Rewarded() {}

    private static RewardedAd loaded;
    private static boolean loading;

    /**
     * Returns null when signed out or when the token has no non-empty "sub" claim.
     */
    private static String userId() {
        // The account id (JWT sub), used as the server-side verification user id.
        String bearer = AuthManager.get().bearer();
        if (bearer == null) return null;
        JSONObject claims = JwtLite.payload(bearer);
        String sub = claims == null ? null : claims.optString("sub", "");
        return sub == null || sub.isEmpty() ? null : sub;
    }

    /** True when an ad is loaded and a signed-in account can be credited for watching it. */
    public static boolean available() { return loaded != null && userId() != null; }

    public static void preload(Activity activity) {
        // Guards against starting a second load while one is in flight or an ad is already held.
        if (loading || loaded != null) return;
        // Accounts with unlimited use are never served an ad.
        if (activity.getSharedPreferences("account", Activity.MODE_PRIVATE).getBoolean("unlimited", false)) return;
        // Loading waits for consent and re-enters through the ready callback.
        if (!Consent.ready()) { Consent.ensure(activity, () -> preload(activity)); return; }
        loading = true;
        try {
            RewardedAd.load(activity, "YOUR_REWARDED_AD_UNIT_ID",
                    new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override public void onAdLoaded(RewardedAd ad) {
                            loaded = ad; loading = false;
                        }
                        @Override public void onAdFailedToLoad(LoadAdError e) {
                            loaded = null; loading = false;
                        }
                    });
        } catch (Throwable t) {
            loading = false;
        }
    }

    /**
     * Plays the ad. {@code onRewarded} runs on the UI thread iff the SDK reported a reward. On any
     * failure the caller hears nothing — there is no local fallback grant.
     */
    public static void show(Activity activity, Runnable onRewarded) {
        String userId = userId();
        // No ad is played without an account id, because the reward is verified on the server
        // against it.
        if (userId == null) { Toast.makeText(activity, "Sign in first to collect free credits", Toast.LENGTH_LONG).show(); return; }
        RewardedAd ad = loaded;
        if (ad == null) {
            Toast.makeText(activity, "No ad ready just now — try again in a moment", Toast.LENGTH_SHORT).show();
            // Kick off a load so a later tap can find an ad.
            preload(activity);
            return;
        }
        // Cleared before showing so the same ad object is never played twice.
        loaded = null; // consumed whether or not the user finishes watching
        try {
            ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                    .setUserId(userId).build());
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // Fetch the next ad as soon as this one is closed.
                @Override public void onAdDismissedFullScreenContent() { preload(activity); }
            });
            ad.show(activity, item -> {
                // Runs only when the SDK reports a reward.
                if (onRewarded != null) activity.runOnUiThread(onRewarded);
            });
        } catch (Throwable t) {
            Toast.makeText(activity, "That ad couldn't be shown", Toast.LENGTH_SHORT).show();
            // A failed show still starts a fresh load.
            preload(activity);
        }
    }
}
