/*
 * Builds the settings tab in code as a column of card rows, each a TextView whose click opens a
 * dialog, another activity or an activity helper. Only the account row and the library-storage row
 * are kept in fields, because refresh relabels them on every resume and each time the tab is shown
 * again. The other labels are fixed when the view is built. The storage rows measure sizes through
 * AssetStore and PackStore, delete only after confirmation, and then call refresh.
 */
package com.pririto.noiseremover.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.net.AssetStore;
import com.pririto.noiseremover.packs.PackStore;
import com.pririto.noiseremover.ui.brand.BrandKitActivity;
import com.pririto.noiseremover.update.UpdateManager;
import com.pririto.noiseremover.update.UpdateUi;

import java.util.Locale;

/** Settings tab — account, updates, storage, brand kit, server status, website, privacy policy. */
public class SettingsFragment extends Fragment implements MainActivity.Refreshable {
    private TextView storageRow;
    private TextView accountRow;

    /** "1.2 GB" / "340 MB" / "18 KB" — for the cache panel. */
    private static String human(long b) {
        // Units are powers of 1024, and each branch checks only its upper bound. For example, 1536
        // bytes gives "2 KB" (1.5 rounded half up), 1048575 gives "1024 KB", 5242880 gives "5.0
        // MB", and 0 gives "0 KB".
        if (b < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent, @Nullable Bundle s) {
        MainActivity a = (MainActivity) requireActivity();
        float d = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * d);
        col.setPadding(p, p, p, p);
        sv.addView(col);

        // Account row — shows the login when signed in; tap to sign in or sign out.
        accountRow = row(a, col, "👤 …", v -> {
            // Sign-in state is read at tap time, so the choice follows any sign-in made since the
            // label was last drawn.
            if (a.auth().signedIn()) {
                new AlertDialog.Builder(a)
                    .setTitle("Account")
                    .setMessage("Signed in as " + a.auth().userLabel())
                    .setPositiveButton("Sign out", (d2, w2) -> {
                        a.auth().signOut(a);
                        Toast.makeText(a, "Signed out", Toast.LENGTH_SHORT).show();
                        refresh();
                    })
                    .setNegativeButton("Close", null)
                    .show();
            } else {
                // The callback runs after a successful sign-in. It asks the activity to start
                // queued work, then relabels the account row.
                a.auth().requireLogin(a, "Sign in to upload and clean your recordings.", () -> {
                    Toast.makeText(a, "Signed in as " + a.auth().userLabel(), Toast.LENGTH_SHORT).show();
                    a.kickQueued();
                    refresh();
                });
            }
        });
        // The version in this label is read once, when the view is built.
        row(a, col, "⬆ Check for updates (v" + UpdateManager.currentVersion(a) + ")", v -> UpdateUi.checkAndOffer(a, false));
        // Shared library files kept by AssetStore; freeing them means each
        // asset downloads again the next time something uses it.
        storageRow = row(a, col, "💾 Saved library files", v -> {
            // Size and count are taken at tap time, and the Freed toast reports this pre-clear
            // size rather than measuring again.
            long bytes = AssetStore.totalBytes(a);
            int count = AssetStore.all(a).size();
            // With no stored items the dialog is skipped. The message adds "s" to every count
            // except 1, so 1 gives "1 item" and 3 gives "3 items".
            if (count == 0) {
                Toast.makeText(a, "Nothing downloaded yet", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(a)
                    .setTitle("Saved library files")
                    .setMessage(count + " item" + (count == 1 ? "" : "s") + " · " + human(bytes)
                            + "\n\nThese are kept once for the whole app, so the same sound, "
                            + "picture or model is never downloaded twice. Freeing them up does "
                            + "not change any project you have already made — anything already on "
                            + "a timeline stays there.")
                    .setPositiveButton("Free up space", (d2, w2) -> {
                        AssetStore.clear(a);
                        Toast.makeText(a, "Freed " + human(bytes),
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    })
                    .setNegativeButton("Keep", null)
                    .show();
        });
        row(a, col, "📦 Pack downloads on this phone", v -> {
            long bytes = PackStore.allPackBytes(a);
            // A size of zero ends with a toast. The freed amount shown later is the value
            // removeAllDownloads returns, formatted by PackStore.human rather than by this class's
            // human.
            if (bytes == 0) {
                Toast.makeText(a, "No pack media downloaded",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(a)
                    .setTitle("Pack downloads")
                    .setMessage(PackStore.human(bytes)
                            + " of pack media is on this phone. Removing it keeps every pack "
                            + "you own — items download again when a template needs them. "
                            + "Videos already made are not affected.")
                    .setPositiveButton("Free up space", (d2, w2) -> {
                        Toast.makeText(a, "Freed "
                                        + PackStore.human(
                                                PackStore.removeAllDownloads(a)),
                                Toast.LENGTH_SHORT).show();
                        // refresh relabels only the account and library rows; this row's label
                        // carries no size.
                        refresh();
                    })
                    .setNegativeButton("Keep", null)
                    .show();
        });
        row(a, col, "🎨 Brand kit — logo, colours, font, captions, intro/outro",
                v -> startActivity(new Intent(a, BrandKitActivity.class)));
        row(a, col, "📡 Server status", v -> a.serverStatusDialog());
        row(a, col, "🌐 Website", v -> a.openUrl("https://app.example"));
        row(a, col, "🔒 Privacy policy", v -> a.openUrl("https://app.example/privacy.html"));
        return sv;
    }

    /**
     * Adds a full-width card row to col and returns it, so a caller can keep it for later
     * relabelling.
     */
    private TextView row(MainActivity a, LinearLayout col, String label, View.OnClickListener l) {
        TextView t = new TextView(a);
        t.setText(label);
        t.setTextSize(15);
        t.setTextColor(a.getColor(R.color.nr_text));
        t.setBackgroundResource(R.drawable.bg_card);
        float d = getResources().getDisplayMetrics().density;
        int p = (int) (16 * d);
        t.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * d);
        t.setLayoutParams(lp);
        t.setOnClickListener(l);
        col.addView(t);
        return t;
    }

    @Override public void onResume() { super.onResume(); refresh(); }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) refresh();
    }

    @Override public void refresh() {
        // Each update is skipped before the view is built or after the fragment is detached,
        // because requireActivity would throw then.
        if (accountRow != null && isAdded()) {
            MainActivity a = (MainActivity) requireActivity();
            accountRow.setText(a.auth().signedIn() ? "👤 " + a.auth().userLabel() + " (tap to sign out)" : "👤 Sign in");
        }
        if (storageRow != null && isAdded()) {
            long bytes = AssetStore.totalBytes((MainActivity) requireActivity());
            // A zero or negative total shows the bare label; otherwise the size is appended, for
            // example "— 5.0 MB".
            storageRow.setText(bytes <= 0 ? "💾 Saved library files" : "💾 Saved library files — " + human(bytes));
        }
    }
}
