/*
 * Builds one pack's bottom sheet entirely from views made in code, and runs its network work on
 * daemon threads that post results back to the UI through runOnUiThread. show resolves the pack
 * from PackStore and, unless it is owned with cached contents, refreshes it and its ownership from
 * the server before render builds the sheet. itemRow and downloadAll fetch items through
 * AssetStore. buy asks for sign-in and confirmation, then doBuy charges on the server, refreshes
 * credits and the pack store, and reopens the page. Removing all downloads or buying rebuilds the
 * sheet by dismissing it and calling show again, while a single item row updates only its own
 * mark.
 */
package com.pririto.noiseremover.ui.packs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.billing.CreditsCache;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.packs.Pack;
import com.pririto.noiseremover.packs.PackItem;
import com.pririto.noiseremover.packs.PackStore;
import com.pririto.noiseremover.ui.MainActivity;
import com.pririto.noiseremover.util.CancelFlag;

/**
 * One pack's page: what's in it, the price, and the download controls.
 */
public final class PackDetailSheet {
    /**
     * Static-only holder; no instances are made.
     */
    private PackDetailSheet() {}

    /**
     * Entry point for opening a pack page. An unknown id only toasts and returns. In the shown
     * callers it runs on the UI thread, so render is reached on that thread either directly or
     * through runOnUiThread.
     */
    public static void show(MainActivity activity, String packId) {
        Pack pack = PackStore.pack(activity, packId);
        if (pack == null) {
            Toast.makeText(activity, "That pack is not in the catalogue any more",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean owned = PackStore.usable(activity, packId);

        // An owned pack with cached contents is shown directly; otherwise ask
        // the server for the full pack and its ownership first.
        if (owned && (!pack.templates.isEmpty() || !pack.items.isEmpty())) {
            render(activity, pack, owned);
            return;
        }
        // The worker starts from the cached pack and cached ownership. A network error, or a reply
        // with no "pack" object, therefore still renders the cached data. Ownership is taken from
        // the reply only when that object is present, and it defaults to false if "owned" is
        // absent.
        var sync = new Thread(() -> {
            Pack fresh = pack;
            boolean have = owned;
            try {
                org.json.JSONObject j = ServerClient.pack(activity.auth().bearer(), packId);
                org.json.JSONObject p = j.optJSONObject("pack");
                if (p != null) {
                    fresh = Pack.fromJson(p);
                    have = j.optBoolean("owned", false);
                }
            } catch (Exception ignored) { /* drawn from cache below */ }
            // fresh and have are reassigned above, so they are copied into effectively final
            // locals for the lambda to capture.
            Pack finalPack = fresh;
            boolean finallyOwned = have;
            activity.runOnUiThread(() -> render(activity, finalPack, finallyOwned));
        }, "pack-detail");
        // Daemon, so this one-shot fetch never holds the process open.
        sync.setDaemon(true);
        sync.start();
    }

    /**
     * Lays out title, blurb and meta line, then either the purchase controls or the owner
     * controls, then the item list, all inside one ScrollView. Sizes are dp scaled by screen
     * density, e.g. density 2.75 gives pad = (int)(16 × 2.75) = 44 px.
     */
    private static void render(MainActivity activity, Pack pack, boolean owned) {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);

        TextView title = new TextView(activity);
        title.setText(pack.title);
        title.setTextSize(19f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(activity.getColor(R.color.heading));
        body.addView(title);

        TextView blurb = new TextView(activity);
        blurb.setText(pack.blurb);
        blurb.setTextSize(13f);
        blurb.setTextColor(activity.getColor(R.color.muted));
        body.addView(blurb);

        TextView meta = new TextView(activity);
        // Shows the template count when there is one, otherwise the item count. For example,
        // countTemplates 0 and countItems 12 give "12 items".
        String count = pack.countTemplates > 0
                ? pack.countTemplates + " templates" : pack.countItems + " items";
        // The size and licence parts, with their " · " separators, are left out when empty, so no
        // separator is left dangling.
        meta.setText(pack.kindLabel() + " · " + count
                + (pack.sizeLabel().isEmpty() ? "" : " · " + pack.sizeLabel())
                + (pack.licence.isEmpty() ? "" : " · licence: " + pack.licence));
        meta.setTextSize(12f);
        meta.setTextColor(activity.getColor(R.color.muted));
        meta.setPadding(0, (int) (4 * density), 0, (int) (8 * density));
        body.addView(meta);

        if (!owned) {
            MaterialButton buy = new MaterialButton(activity);
            // The balance is shown only when CreditsCache already knows it. For example, a price
            // of 40 with 55 spendable reads "Get this pack · 40 credits (you have 55)".
            buy.setText(pack.isFree() ? "Get it — free"
                    : "Get this pack · " + pack.priceCredits + " credits"
                    + (CreditsCache.known(activity)
                    ? " (you have " + CreditsCache.spendable(activity) + ")" : ""));
            buy.setAllCaps(false);
            buy.setOnClickListener(v -> buy(activity, pack, sheet));
            body.addView(buy);

            TextView note = new TextView(activity);
            // The wording depends only on whether the pack lists sample ids.
            note.setText(pack.sampleIds.isEmpty()
                    ? "Once bought it is yours for good, on every phone you sign in on."
                    : "The samples below are free to try before you buy. Pro includes every pack.");
            note.setTextSize(12f);
            note.setTextColor(activity.getColor(R.color.muted));
            note.setPadding(0, (int) (4 * density), 0, (int) (8 * density));
            body.addView(note);
        } else {
            // Owned: offer bulk download and local removal.
            long onDisk = PackStore.downloadedBytes(activity, pack);
            int haveCount = PackStore.downloadedCount(activity, pack);
            // Download and remove controls appear only for packs with items, but the hide toggle
            // further down appears for every owned pack.
            if (!pack.items.isEmpty()) {
                TextView status = new TextView(activity);
                status.setText(haveCount == 0
                        ? "Nothing downloaded yet — items arrive when a template needs them."
                        : haveCount + " of " + pack.items.size() + " items on this phone · "
                        + PackStore.human(onDisk));
                status.setTextSize(12f);
                status.setTextColor(activity.getColor(R.color.muted));
                status.setPadding(0, 0, 0, (int) (6 * density));
                body.addView(status);

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Download-all appears only while some item is missing, and remove only once
                // something is on disk. With a non-empty item list at least one of the two is
                // present. Each takes weight 1, so together they share the row equally.
                if (haveCount < pack.items.size()) {
                    MaterialButton all = new MaterialButton(activity, null,
                            com.google.android.material.R.attr.materialButtonOutlinedStyle);
                    all.setText("⬇ Download all · " + pack.sizeLabel());
                    all.setAllCaps(false);
                    all.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    all.setOnClickListener(v -> downloadAll(activity, pack, all));
                    row.addView(all);
                }
                if (haveCount > 0) {
                    MaterialButton remove = new MaterialButton(activity, null,
                            com.google.android.material.R.attr.materialButtonOutlinedStyle);
                    remove.setText("🗑 Remove downloads");
                    remove.setAllCaps(false);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    // The margin only separates remove from a download-all button to its left.
                    lp.leftMargin = (int) (6 * density);
                    remove.setLayoutParams(lp);
                    remove.setOnClickListener(v -> new AlertDialog.Builder(activity)
                            .setTitle("Remove this pack's downloads?")
                            .setMessage(PackStore.human(onDisk) + " will be freed. You keep the pack; "
                                    + "items download again when a template needs them. Videos already "
                                    + "made are not affected.")
                            .setPositiveButton("Remove", (d, w) -> {
                                // After deleting, the sheet is dismissed and rebuilt through show
                                // so the status counts and buttons reflect the new state.
                                PackStore.removeDownloads(activity, pack);
                                sheet.dismiss();
                                show(activity, pack.packId);
                            })
                            .setNegativeButton("Keep", null).show());
                    row.addView(remove);
                }
                body.addView(row);
            }

            // Toggles whether the pack shows on the shelf.
            boolean hidden = PackStore.hidden(activity).contains(pack.packId);
            MaterialButton hide = new MaterialButton(activity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            hide.setText(hidden ? "👁 Show this pack on the shelf again"
                    : "🙈 Hide this pack from the shelf");
            hide.setAllCaps(false);
            hide.setOnClickListener(v -> {
                PackStore.setHidden(activity, pack.packId, !hidden);
                Toast.makeText(activity, hidden ? "Shown again"
                        : "Hidden — find it under the Hidden chip", Toast.LENGTH_SHORT).show();
                // The sheet closes rather than rebuilding, so the toggle label is never shown
                // stale.
                sheet.dismiss();
            });
            body.addView(hide);
        }

        // ── The items themselves, each fetchable or removable on its own.
        if (!pack.items.isEmpty()) {
            body.addView(heading(activity, "Items"));
            for (PackItem it : pack.items) {
                body.addView(itemRow(activity, pack, it, owned));
            }
        }

        sheet.setContentView(scroll);
        sheet.show();
    }

    /**
     * Section label with 12 dp above and 4 dp below.
     */
    private static View heading(android.content.Context c, String text) {
        float d = c.getResources().getDisplayMetrics().density;
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(13f);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setTextColor(c.getColor(R.color.muted));
        t.setPadding(0, (int) (12 * d), 0, (int) (4 * d));
        return t;
    }

    /**
     * Builds one item row with a label that takes the remaining width and a tappable mark on the
     * right. The mark reads ✓ when on disk, ⬇ when fetchable, and 🔒 otherwise.
     */
    private static View itemRow(MainActivity activity, Pack pack, PackItem it, boolean owned) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, (int) (6 * d), 0, (int) (6 * d));

        TextView label = new TextView(activity);
        // Any kind not matched here falls through to 🖼.
        String glyph = "audio".equals(it.kind) ? "🎵" : "video".equals(it.kind) ? "🎬"
                : "lut".equals(it.kind) ? "🎨" : "font".equals(it.kind) ? "🔤"
                : "sticker".equals(it.kind) ? "✨" : "🖼";
        // The size uses integer division, so 1500 bytes shows "1 KB" and any size from 1 to 1023
        // shows "0 KB". A zero size is omitted. "free" is tagged only on samples the user doesn't
        // own.
        label.setText(glyph + " " + it.title + (it.bytes > 0 ? "  · " + (it.bytes / 1024) + " KB" : "")
                + (it.sample && !owned ? "  · free" : ""));
        label.setTextSize(13f);
        label.setTextColor(activity.getColor(R.color.nr_text));
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(label);

        // Samples are fetchable before purchase; everything else needs the pack.
        boolean canFetch = owned || it.sample;
        TextView action = new TextView(activity);
        // Disk presence is checked once, when the row is built.
        boolean have = com.pririto.noiseremover.net.AssetStore.has(activity, it.id);
        action.setText(have ? "✓" : canFetch ? "⬇" : "🔒");
        action.setTextSize(16f);
        action.setTextColor(activity.getColor(R.color.accent));
        action.setPadding((int) (10 * d), 0, (int) (4 * d), 0);

        // A downloaded item can be removed by tapping its mark.
        if (have) {
            boolean finalCanFetch = canFetch;
            // find returning null is shown as 0 bytes in the message.
            action.setOnClickListener(v -> new AlertDialog.Builder(activity)
                    .setTitle("Remove this download?")
                    .setMessage(it.title + " — "
                            + PackStore.human(com.pririto.noiseremover.net.AssetStore
                            .find(activity, it.id) == null ? 0
                            : com.pririto.noiseremover.net.AssetStore.find(activity, it.id).length())
                            + ". It downloads again when a template needs it.")
                    .setPositiveButton("Remove", (d2, w) -> {
                        com.pririto.noiseremover.net.AssetStore.remove(activity, it.id);
                        // Clearing the listener leaves the restored mark without an action. The
                        // fetch listener is attached only to rows built while the item was absent,
                        // so the row stays inert until the sheet is rebuilt.
                        action.setText(finalCanFetch ? "⬇" : "🔒");
                        action.setOnClickListener(null);
                    })
                    .setNegativeButton("Keep", null).show());
        }
        if (canFetch && !have) {
            // The progress callback is empty, and the fresh CancelFlag is never set, so a started
            // fetch runs to completion or failure. On failure the mark goes back to "⬇" and the
            // exception message is toasted. Only the "⬇" mark starts one, so a fetch running or done
            // isn't started again.
            action.setOnClickListener(v -> {
                if (!"⬇".contentEquals(action.getText())) return;
                // Switching to "…" before the thread starts makes any further tap fail the "⬇"
                // guard above.
                action.setText("…");
                var th = new Thread(() -> {
                    try {
                        com.pririto.noiseremover.net.AssetStore.fetchPackItem(activity, pack.packId,
                                it.id, it.ext, (have2, total) -> { }, new CancelFlag());
                        activity.runOnUiThread(() -> action.setText("✓"));
                    } catch (Exception e) {
                        activity.runOnUiThread(() -> {
                            action.setText("⬇");
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                }, "pack-item");
                th.setDaemon(true);
                th.start();
            });
        }
        row.addView(action);
        return row;
    }

    /**
     * Fetches every item in list order on one background thread. The button stays disabled until
     * the run ends, so a second run can't overlap. Each item counts as either done or failed, so
     * done + failed ends equal to total.
     */
    private static void downloadAll(MainActivity activity, Pack pack, MaterialButton button) {
        button.setEnabled(false);
        var th = new Thread(() -> {
            int done = 0, failed = 0;
            int total = pack.items.size();
            for (PackItem it : pack.items) {
                // nth is computed fresh for each item because the UI lambda needs an effectively
                // final value. With 5 items and one earlier failure, the third item shows
                // "Downloading 3 of 5…".
                int nth = done + failed + 1;
                activity.runOnUiThread(() ->
                        button.setText("Downloading " + nth + " of " + total + "…"));
                try {
                    com.pririto.noiseremover.net.AssetStore.fetchPackItem(activity, pack.packId,
                            it.id, it.ext, (have, need) -> { }, new CancelFlag());
                    done++;
                } catch (Exception e) { failed++; }
            }
            int d = done;
            int f = failed;
            // Example: 10 items with 2 failures end as "8 saved, 2 failed — tap to retry". The
            // re-enabled button keeps its downloadAll listener, so tapping runs the whole list
            // again.
            activity.runOnUiThread(() -> {
                button.setEnabled(true);
                button.setText(f == 0 ? "✓ All " + d + " on this phone"
                        : d + " saved, " + f + " failed — tap to retry");
            });
        }, "pack-all");
        th.setDaemon(true);
        th.start();
    }

    /**
     * The confirmation dialog is built only inside the requireLogin callback. The purchase itself
     * starts only from its positive button.
     */
    private static void buy(MainActivity activity, Pack pack, Dialog sheet) {
        activity.auth().requireLogin(activity, "Sign in to get packs", () -> {
            String msg = pack.isFree() ? "Add \"" + pack.title + "\" to your packs?"
                    : "Get \"" + pack.title + "\" for " + pack.priceCredits + " credits?"
                    + (CreditsCache.known(activity)
                    ? "\n\nYou have " + CreditsCache.spendable(activity) + "." : "");
            new AlertDialog.Builder(activity)
                    .setTitle(pack.isFree() ? "Free pack" : "Buy with credits")
                    .setMessage(msg)
                    .setPositiveButton(pack.isFree() ? "Add" : "Buy", (d, w) -> doBuy(activity, pack, sheet))
                    .setNegativeButton("Cancel", null).show();
        });
    }

    /**
     * Runs the purchase off the UI thread. The credit refresh has its own catch, so a failed
     * balance read after a successful buy is not reported as a failed purchase. PackStore.sync
     * runs before show is called again, so the reopened page can find the pack owned.
     */
    private static void doBuy(MainActivity activity, Pack pack, Dialog sheet) {
        var th = new Thread(() -> {
            try {
                ServerClient.buyPack(activity.auth().bearer(), pack.packId);
                try { CreditsCache.store(activity, ServerClient.credits(activity.auth().bearer())); }
                catch (Exception ignored) { }
                PackStore.sync(activity, true);
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "It's yours — \"" + pack.title + "\"",
                            Toast.LENGTH_SHORT).show();
                    sheet.dismiss();
                    show(activity, pack.packId);
                });
            } catch (ServerClient.QuotaException q) {
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Not enough credits")
                        .setMessage("This pack needs " + q.needed + " credits and you have " + q.balance + ".")
                        .setPositiveButton("Get credits", (d, w) -> {
                            sheet.dismiss();
                            activity.openCreditsTab();
                        })
                        .setNegativeButton("Later", null).show());
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Could not buy: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "pack-buy");
        th.setDaemon(true);
        th.start();
    }
}
