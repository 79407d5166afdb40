/*
 * Shows the pack catalogue as a scrollable shelf built entirely in code: a header with a sync
 * button, category filter chips, a status line and one card per pack. onCreateView only builds the
 * empty containers and keeps references to them; refresh() clears and refills chips, status and
 * list from PackStore each time it runs. refresh runs on resume, when the fragment is shown again,
 * on chip or hidden-toggle taps, after a failed sync, and through the onSynced listener registered
 * only between onResume and onPause. syncNow runs PackStore.sync on a background thread and
 * returns to the UI thread before touching views.
 */
package com.pririto.noiseremover.ui.packs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.packs.Category;
import com.pririto.noiseremover.packs.Pack;
import com.pririto.noiseremover.packs.PackStore;
import com.pririto.noiseremover.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Packs shelf: category filter chips above a list of pack cards, each of
 * which opens the pack's detail sheet.
 */
public class PacksFragment extends Fragment implements MainActivity.Refreshable {

    /**
     * Feed page size; it is only used as the value feedShown is reset to.
     */
    private static final int FEED_PAGE = 20;

    /**
     * These views are created in onCreateView and refilled by refresh, which returns early while
     * list is still null.
     */
    private TextView status, packsHead;
    private LinearLayout chips, feed, list;
    /**
     * Selected category id; the empty string means the "All" chip, so no category filter is
     * applied.
     */
    private String category = "";
    private int feedShown = FEED_PAGE;
    /**
     * Both toggles live only in the fragment instance and start false; showHidden is flipped by
     * the hidden-packs pill.
     */
    private boolean showHidden;
    private boolean showMedia;


    /**
     * Kept as one field so onPause removes the same Runnable instance that onResume added; a fresh
     * this::refresh would be a different object each time it is evaluated.
     */
    private final Runnable onSynced = this::refresh;
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        MainActivity a = (MainActivity) requireActivity();
        // Screen density turns dp into pixels, e.g. 16dp at density 2.0 gives 32 px of padding.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);

        ScrollView scroll = new ScrollView(a);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        scroll.addView(page);

        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView t = new TextView(a);
        t.setText("📦 Packs");
        t.setTextSize(20);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(a.getColor(R.color.heading));
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(t);
        TextView sync = new TextView(a);
        sync.setText("↻");
        sync.setTextSize(22);
        sync.setPadding((int) (10 * d), 0, (int) (6 * d), 0);
        sync.setTextColor(a.getColor(R.color.accent));
        // A tap is a manual sync, which may open sign-in instead of just reporting it.
        sync.setOnClickListener(v -> syncNow(true));
        head.addView(sync);
        page.addView(head);

        TextView sub = new TextView(a);
        sub.setText("Sounds, clips and looks for your edits. Download once, then use them in any project from the editor's library (My packs).");
        sub.setTextSize(13);
        sub.setTextColor(a.getColor(R.color.muted));
        sub.setPadding(0, (int) (4 * d), 0, (int) (10 * d));
        page.addView(sub);

        HorizontalScrollView chipsScroll = new HorizontalScrollView(a);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(a);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, 0, 0, (int) (8 * d));
        chipsScroll.addView(chips);
        page.addView(chipsScroll);

        // Status line shared by refresh (empty-catalogue hints) and syncNow ("Syncing…", sign-in
        // notice).
        status = new TextView(a);
        status.setTextSize(13);
        status.setTextColor(a.getColor(R.color.muted));
        page.addView(status);

        feed = new LinearLayout(a);
        feed.setOrientation(LinearLayout.VERTICAL);
        page.addView(feed);

        // Its text is replaced on every refresh, and it stays empty unless Pro is active.
        packsHead = new TextView(a);
        packsHead.setText("📦 Packs");
        packsHead.setTextSize(17);
        packsHead.setTypeface(null, Typeface.BOLD);
        packsHead.setTextColor(a.getColor(R.color.heading));
        packsHead.setPadding(0, (int) (22 * d), 0, (int) (6 * d));
        page.addView(packsHead);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);

        return scroll;
    }

    @Override public void onResume() {
        super.onResume();
        // Registered before refresh so a sync finishing right after this point still triggers a
        // redraw.
        PackStore.addListener(onSynced);
        refresh();
        // Sync in the background when the cached catalogue is stale.
        if (PackStore.stale(requireContext())) syncNow(false);
    }

    @Override public void onPause() {
        // Removed before super.onPause so no sync callback refreshes a paused fragment.
        PackStore.removeListener(onSynced);
        super.onPause();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide/show does not pass through onResume, so the same refresh-and-stale-check is
        // repeated here when the fragment becomes visible.
        if (!hidden) { refresh(); if (PackStore.stale(requireContext())) syncNow(false); }
    }

    private void syncNow(boolean manual) {
        MainActivity a = (MainActivity) requireActivity();
        // Only a manual sync asks for sign-in; an automatic one just says what's needed.
        if (a.auth().bearer() == null) {
            // After sign-in succeeds the callback retries as an automatic sync, so a second
            // failure cannot reopen the login prompt.
            if (manual) a.auth().requireLogin(a, "Sign in to see the videos", () -> syncNow(false));
            else status.setText("Sign in to see the videos.");
            return;
        }
        status.setText("Syncing…");
        // The activity is captured up front because requireActivity could throw on this thread
        // once the fragment is detached.
        Thread t = new Thread(() -> {
            try {
                PackStore.sync(a, false);
            } catch (Exception e) {
                // The message is read here so the UI-thread lambda only captures a string. On
                // success nothing is posted from this method, so "Syncing…" stays until something
                // else calls refresh.
                String msg = e.getMessage();
                a.runOnUiThread(() -> {
                    // The fragment may have been removed while the sync ran; touching its views
                    // then would fail.
                    if (!isAdded()) return;
                    if (manual) Toast.makeText(a, "Could not sync: " + msg, Toast.LENGTH_LONG).show();
                    refresh();
                });
            }
        }, "packs-sync");
        // Daemon so this thread does not hold up VM shutdown.
        t.setDaemon(true);
        t.start();
    }

    @Override public void refresh() {
        // Guards calls that arrive before onCreateView or after the fragment is detached, such as
        // a late listener or UI-thread callback.
        if (list == null || !isAdded()) return;
        MainActivity a = (MainActivity) requireActivity();
        float d = getResources().getDisplayMetrics().density;
        List<Category> cats = PackStore.categories(a);
        List<Pack> all = PackStore.catalogue(a);

        feed.removeAllViews();
        // Only an empty catalogue gets a hint, and the wording depends on whether a bearer token
        // exists; otherwise the status is cleared.
        status.setText(all.isEmpty() ? (a.auth().bearer() == null
                ? "Sign in, then ↻ to load the packs." : "Nothing yet — tap ↻ to check for packs.") : "");

        Set<String> hidden = PackStore.hidden(a);
        List<Pack> visible = new ArrayList<>();
        int hiddenCount = 0;
        for (Pack p : all) {
            // Hidden packs are counted before the template check, so hiddenCount includes hidden
            // templates. With three hidden packs of which one is a template, the pill reads 3 but
            // showing hidden adds at most two cards.
            if (hidden.contains(p.packId)) {
                hiddenCount++;
                if (!showHidden) continue;
            }
            // Template packs are not listed on this shelf.
            if ("template".equals(p.kind)) continue;
            visible.add(p);
        }

        // An "All" chip, then one chip per category that has rows.
        chips.removeAllViews();
        // The "All" count is every visible pack; a category chip appears only when it holds at
        // least one, e.g. five visible packs with three in one category give "All · 5" and that
        // category's chip "· 3".
        chips.addView(chip(a, "All", "", visible.size()));
        for (Category c : cats) {
            int n = 0;
            for (Pack p : visible) if (p.category.equals(c.id)) n++;
            if (n > 0) chips.addView(chip(a, c.label(), c.id, n));
        }
        // A toggle pill to show or hide the hidden packs.
        if (hiddenCount > 0) {
            TextView h = new TextView(a);
            h.setText((showHidden ? "👁 Showing hidden" : "🙈 Hidden") + " · " + hiddenCount);
            h.setTextSize(13);
            h.setTextColor(a.getColor(R.color.muted));
            h.setBackgroundResource(R.drawable.bg_card);
            int ph = (int) (12 * d), pv = (int) (6 * d);
            h.setPadding(ph, pv, ph, pv);
            // Flipping the toggle keeps the selected category; if that category now has no visible
            // packs its chip disappears and the list shows the empty message.
            h.setOnClickListener(v -> { showHidden = !showHidden; refresh(); });
            chips.addView(h);
        }

        list.removeAllViews();
        boolean proActive = PackStore.pro(a);
        // The Pro state is read once here for the header; card() reads it again for each pill.
        packsHead.setText(proActive ? "Pro: every pack is yours" : "");

        int shown = 0;
        for (Pack p : visible) {
            // An empty category lets every visible pack through; otherwise ids must match exactly.
            if (!category.isEmpty() && !p.category.equals(category)) continue;
            list.addView(card(a, p, cats));
            shown++;
        }
        // Also reached when visible is empty.
        if (shown == 0) {
            TextView none = new TextView(a);
            none.setText("Nothing on this shelf yet.");
            none.setTextSize(13);
            none.setTextColor(a.getColor(R.color.muted));
            none.setPadding(0, (int) (8 * d), 0, 0);
            list.addView(none);
        }
    }


    private View chip(MainActivity a, String label, String categoryId, int n) {
        float d = getResources().getDisplayMetrics().density;
        TextView chip = new TextView(a);
        // The "All" chip passes "" as its id, so it is the active chip exactly when no category is
        // selected.
        boolean active = categoryId.equals(category);
        chip.setText(label + " · " + n);
        chip.setTextSize(13);
        chip.setTextColor(a.getColor(active ? R.color.accent : R.color.nr_text));
        chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        chip.setBackgroundResource(R.drawable.bg_card);
        int ph = (int) (12 * d), pv = (int) (6 * d);
        chip.setPadding(ph, pv, ph, pv);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The vertical padding value doubles as the gap between neighbouring chips.
        clp.rightMargin = pv;
        chip.setLayoutParams(clp);
        // Selecting a chip resets feedShown to the first page, then rebuilds the whole shelf.
        chip.setOnClickListener(v -> { category = categoryId; feedShown = FEED_PAGE; refresh(); });
        return chip;
    }



    /** One pack row: icon, blurb, facts, and a status pill (opens the detail sheet). */
    private View card(MainActivity a, Pack p, List<Category> cats) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        int pad = (int) (12 * d);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = (int) (8 * d);
        row.setLayoutParams(rlp);

        // Icon by kind; a template pack takes its category's emoji.
        String icon = "🧩";
        if ("template".equals(p.kind)) icon = "🎬";
        else if ("sound".equals(p.kind)) icon = "🎵";
        else if ("video".equals(p.kind)) icon = "🎞";
        // Runs after the kind checks so a template pack's category emoji replaces 🎬; with
        // duplicate category ids the last match wins.
        for (Category c : cats) if (c.id.equals(p.category) && "template".equals(p.kind)) icon = c.emoji;
        TextView ico = new TextView(a);
        ico.setText(icon);
        ico.setTextSize(28);
        ico.setPadding(0, 0, pad, 0);
        row.addView(ico);

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView title = new TextView(a);
        title.setText(p.title);
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(a.getColor(R.color.nr_text));
        body.addView(title);
        TextView blurb = new TextView(a);
        // An empty blurb falls back to the kind label so the second line is never blank.
        blurb.setText(p.blurb.isEmpty() ? p.kindLabel() : p.blurb);
        blurb.setTextSize(12);
        blurb.setTextColor(a.getColor(R.color.muted));
        body.addView(blurb);
        TextView facts = new TextView(a);
        // The video count wins when positive, e.g. countTemplates 0 and countItems 12 gives "12
        // items".
        String n = p.countTemplates > 0 ? p.countTemplates + " videos" : p.countItems + " items";
        String size = p.sizeLabel();
        Pack got = PackStore.pack(a, p.packId);
        // Without a local pack record the downloaded size is taken as 0, which leaves out the "on
        // phone" fact.
        long bytesHere = got == null ? 0 : PackStore.downloadedBytes(a, got);
        facts.setText(p.kindLabel() + " · " + n
                + (size.isEmpty() ? "" : " · " + size)
                + (p.edition.isEmpty() ? "" : " · " + p.edition)
                + (bytesHere > 0 ? " · on phone " + PackStore.human(bytesHere) : ""));
        facts.setTextSize(11);
        facts.setTextColor(a.getColor(R.color.muted));
        body.addView(facts);
        row.addView(body);

        TextView pill = new TextView(a);
        boolean active = PackStore.usable(a, p.packId);
        // A usable pack shows how it was obtained, checked in order free, then Pro, then owned;
        // otherwise the price label is shown.
        pill.setText(active ? (p.isFree() ? "Free ✓" : PackStore.pro(a) ? "Pro ✓" : "Owned ✓") : p.priceLabel());
        pill.setTextSize(12);
        pill.setTypeface(null, Typeface.BOLD);
        pill.setTextColor(a.getColor(active ? R.color.ok : R.color.accent));
        pill.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.addView(pill);

        // Only the pack id is handed on, so the detail sheet looks the pack up itself.
        row.setOnClickListener(v -> PackDetailSheet.show(a, p.packId));
        return row;
    }

}
