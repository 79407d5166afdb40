/*
 * Builds the credits screen in code and fills it from the server off the UI thread. onCreateView
 * lays out a heading, a wallet card, a note and two containers (shop and history) inside a scroll
 * view, and registers refresh for account changes. refresh also runs on resume and whenever the
 * fragment is shown again. Each refresh takes a new generation number and fetches credits, ledger
 * and usage on a daemon thread. It hands them to show only if no newer refresh has started and the
 * fragment is still attached. show rebuilds the shop and history rows from scratch each time.
 */
package com.pririto.noiseremover.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.ads.Rewarded;
import com.pririto.noiseremover.billing.BillingManager;
import com.pririto.noiseremover.billing.CreditsCache;
import com.pririto.noiseremover.net.ServerClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The Credits tab: the wallet (balance and free credits this month), ways to top it up (Play
 * purchases, the unlimited subscription, a rewarded ad) and the history of what was spent.
 */
public class CreditsFragment extends Fragment implements MainActivity.Refreshable {

    /** {product id, label}; the credits each grants come from the server. */
    static final String[][] PRODUCTS = {
            {BillingManager.P_CREDITS_SMALL, "Credit pack"},
            {BillingManager.P_CREDITS_LARGE, "Big credit pack"},
            {BillingManager.P_MIN60, "60 minutes of audio"},
            {BillingManager.P_MIN300, "300 minutes of audio"},
            {BillingManager.P_UNLIMITED, "Unlimited — monthly, no ads"},
    };

    /**
     * Null until onCreateView runs, so refresh returns early before the view exists.
     */
    private LinearLayout col;
    private TextView wallet, note;
    private LinearLayout shop, history;
    /**
     * Incremented by each signed-in refresh; a fetch whose number no longer matches is stale and
     * its result is dropped.
     */
    private int generation;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent, @Nullable Bundle s) {
        MainActivity a = (MainActivity) requireActivity();
        float d = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * d);
        col.setPadding(p, p, p, p);
        sv.addView(col);

        // heading, card and text append to col, so the order of these calls is the on-screen
        // order.
        heading(a, "💳 Credits", 20);
        wallet = card(a, "…");
        wallet.setTextSize(18);
        note = text(a, "1 credit = 10 s of AI audio. Free credits renew every month.", R.color.muted);
        heading(a, "Top up", 15);
        shop = new LinearLayout(a);
        shop.setOrientation(LinearLayout.VERTICAL);
        col.addView(shop);
        heading(a, "History", 15);
        history = new LinearLayout(a);
        history.setOrientation(LinearLayout.VERTICAL);
        col.addView(history);

        BillingManager.get(a).setOnAccountChanged(this::refresh);
        return sv;
    }

    @Override public void onResume() { super.onResume(); refresh(); }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) refresh();
    }

    @Override public void refresh() {
        if (col == null || !isAdded()) return;
        MainActivity a = (MainActivity) requireActivity();
        String token = a.auth().bearer();
        // When signed out, the wallet becomes a sign-in prompt that refreshes after login, and
        // both lists are emptied.
        if (token == null) {
            wallet.setText("Sign in to see your credits");
            wallet.setOnClickListener(v -> a.auth().requireLogin(a, "Sign in to see and buy credits.", this::refresh));
            shop.removeAllViews();
            history.removeAllViews();
            return;
        }
        // Removes the sign-in click handler a signed-out refresh may have left.
        wallet.setOnClickListener(null);
        int gen = ++generation;
        Thread t = new Thread(() -> {
            ServerClient.Credits c = null;
            JSONArray rows = null;
            ServerClient.Usage usage = null;
            String error = null;
            try {
                // The calls run in sequence, and the first failure stops the rest. A credits
                // failure leaves everything null. A ledger or usage failure keeps c but leaves the
                // later values null. The cache is updated as soon as credits arrive.
                c = ServerClient.credits(token);
                CreditsCache.store(a, c);
                rows = ServerClient.ledger(token, 30);
                usage = ServerClient.usage(token);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final ServerClient.Credits fc = c;
            final JSONArray fr = rows;
            final ServerClient.Usage fu = usage;
            final String fe = error;
            a.runOnUiThread(() -> {
                // Drops the result when a newer refresh has started or the fragment is detached.
                if (gen != generation || !isAdded()) return;
                show(a, fc, fr, fu, fe);
                a.refreshAds();
            });
        }, "credits");
        t.setDaemon(true);
        t.start();
    }

    private void show(MainActivity a, ServerClient.Credits c, JSONArray rows, ServerClient.Usage usage, String error) {
        // Without credits, the wallet shows the cached chip with the error, or a plain unavailable
        // message. Shop and history keep whatever they showed before.
        if (c == null) {
            wallet.setText(CreditsCache.known(a) ? CreditsCache.chip(a) + "\n(offline: " + error + ")"
                    : "Credits are unavailable right now");
            return;
        }
        // Unlimited accounts show the end date only when unlimitedUntil is positive. Other
        // accounts show the spendable total, then the bought balance and the free credits left out
        // of the monthly allowance.
        wallet.setText(c.unlimited ? "Pro ✓ — unlimited, no ads" + (c.unlimitedUntil > 0 ? "\nuntil "
                + DateFormat.getDateInstance().format(new Date(c.unlimitedUntil)) : "")
                : c.spendable() + " credits\n" + c.balance + " bought · " + c.freeLeft + " of "
                + c.freeMonthly + " free left this month");
        // With no usage data, the note keeps its previous text.
        if (usage != null) {
            note.setText("1 credit = 10 s of AI audio. This month: " + MainActivity.fmtDur(usage.usedSeconds)
                    + " used, " + MainActivity.fmtDur(usage.remainingSeconds()) + " left.");
        }

        BillingManager billing = BillingManager.get(a);
        shop.removeAllViews();
        // The notice comes first, but the product rows are still listed below it.
        if (!billing.available()) text(a, "Purchases need the Google Play version of this app.", R.color.muted, shop);
        for (String[] p : PRODUCTS) {
            long credits = c.creditsFor(p[0]);
            String price = billing.priceOf(p[0]);
            // The credit count and price are each appended only when known. A product with 0
            // credits and an empty price shows its bare label.
            String label = p[1] + (credits > 0 ? " · " + credits + " credits" : "")
                    + (price.isEmpty() ? "" : " · " + price);
            TextView row = card(a, label, shop);
            row.setOnClickListener(v -> billing.buy(a, p[0]));
        }
        // The ad offer appears only for accounts that are not unlimited and have rewards left
        // today.
        if (!c.unlimited && c.rewardsLeftToday > 0) {
            TextView ad = card(a, "🎁 Watch a short ad for " + c.rewardCredits + " free credits ("
                    + c.rewardsLeftToday + " left today)", shop);
            ad.setOnClickListener(v -> {
                // When no ad is ready, one is preloaded and a notice is appended to the shop, once
                // per tap.
                if (Rewarded.available()) a.offerRewardForMinutes("Thanks for supporting the app.");
                else { Rewarded.preload(a); text(a, "No ad is ready just now — try again in a moment.", R.color.muted, shop); }
            });
        }

        history.removeAllViews();
        if (rows == null || rows.length() == 0) text(a, "Nothing spent or bought yet.", R.color.muted, history);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (r == null) continue;
            long amount = r.optLong("credits");
            String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(r.optLong("at")));
            // Positive amounts get a "+" and the ok colour. Zero and negatives print as they are,
            // for example 50 → "+50" and -3 → "-3".
            text(a, (amount > 0 ? "+" : "") + amount + "  " + r.optString("note") + "  · " + when,
                    amount > 0 ? R.color.ok : R.color.nr_text, history);
        }
    }

    private void heading(MainActivity a, String title, int size) {
        TextView t = new TextView(a);
        t.setText(title);
        t.setTextSize(size);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(a.getColor(R.color.heading));
        // 12 dp of top padding, converted to pixels with the screen density.
        t.setPadding(0, (int) (12 * getResources().getDisplayMetrics().density), 0, 0);
        col.addView(t);
    }

    private TextView text(MainActivity a, String s, int colour) {
        return text(a, s, colour, col);
    }

    private TextView text(MainActivity a, String s, int colour, LinearLayout into) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(a.getColor(colour));
        t.setPadding(0, (int) (4 * getResources().getDisplayMetrics().density), 0, 0);
        into.addView(t);
        return t;
    }

    private TextView card(MainActivity a, String s) {
        return card(a, s, col);
    }

    /**
     * Adds a full-width card with an 8 dp top margin to into and returns it so callers can attach
     * a click handler.
     */
    private TextView card(MainActivity a, String s, LinearLayout into) {
        float d = getResources().getDisplayMetrics().density;
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(a.getColor(R.color.nr_text));
        t.setBackgroundResource(R.drawable.bg_card);
        int p = (int) (16 * d);
        t.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * d);
        into.addView(t, lp);
        return t;
    }
}
