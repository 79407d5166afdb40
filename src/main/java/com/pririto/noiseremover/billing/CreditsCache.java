/*
 * Keeps the last credits summary from the server in the "account" preferences file and answers
 * balance questions from it without a network call. Readers see zero or false until store runs
 * once; known() tells those defaults apart from a real zero by the saved timestamp.
 */
package com.pririto.noiseremover.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririto.noiseremover.net.ServerClient;

/** Caches the server credits summary in SharedPreferences. */
public final class CreditsCache {

    private CreditsCache() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static void store(Context ctx, ServerClient.Credits c) {
        // Overwrites every field together and stamps the time, which is what makes known() true.
        prefs(ctx).edit()
                .putLong("balance", c.balance)
                .putLong("freeLeft", c.freeLeft)
                .putLong("freeMonthly", c.freeMonthly)
                .putLong("rewardCredits", c.rewardCredits)
                .putLong("rewardsLeftToday", c.rewardsLeftToday)
                .putBoolean("unlimited", c.unlimited)
                .putLong("creditsAt", System.currentTimeMillis())
                .apply();
    }

    public static long balance(Context ctx) { return prefs(ctx).getLong("balance", 0); }

    public static long freeLeft(Context ctx) { return prefs(ctx).getLong("freeLeft", 0); }

    /**
     * Paid balance plus free credits left; for example, 12 + 3 gives 15.
     */
    public static long spendable(Context ctx) { return balance(ctx) + freeLeft(ctx); }

    public static boolean unlimited(Context ctx) { return prefs(ctx).getBoolean("unlimited", false); }

    public static boolean known(Context ctx) { return prefs(ctx).getLong("creditsAt", 0) > 0; }

    /** Short label for a billing-bar button ("credits" when the balance is unknown). */
    public static String chip(Context ctx) {
        // The subscription label takes priority over any balance. Before the first store the label
        // is "credits"; afterwards it is, for example, "15 cr".
        if (unlimited(ctx)) return "Pro \u2713";
        if (!known(ctx)) return "credits";
        return spendable(ctx) + " cr";
    }
}
