/*
 * Opens a dialog whose query lives in a State object: type, category, search text and page. Every
 * control changes those fields and calls reload(), which runs LibraryIndex.query on a background
 * thread and hands the Page back to render() on the UI thread. render() rebuilds the type chips,
 * the category chips with their counts, the result rows and the pager text from scratch each time.
 * Picking a row dismisses the dialog before calling the Listener; models go to onPick3D and the
 * other items to onPick.
 */
package com.pririto.noiseremover.ui.editor;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.net.LibraryIndex;
import com.pririto.noiseremover.net.ServerClient;

import java.util.Locale;
import java.util.Map;

/**
 * The stock library: search by title, filter by type and category, page through the results
 * with their thumbnails, and pick a photo, clip or sound, or a 3D character. Runs over the
 * on-device index (net/LibraryIndex); the files themselves are fetched by the caller.
 */
public final class LibraryBrowser {

    public interface Listener {
        void onPick(String id, String type, String title, String ext);

        /** A 3D model: {@code id} is the id of its GLB file. */
        void onPick3D(String kind, String id, String title);
    }

    /** {type filter, label}; "" = everything. */
    static final String[][] TYPES = {
            {"", "All"}, {"image", "Photos"}, {"video", "Clips"}, {"audio", "Sounds"}, {"model", "3D"}};
    /**
     * Number of results asked for in each query.
     */
    static final int PAGE_SIZE = 30;

    private LibraryBrowser() {
    }

    public static void show(Activity act, Listener listener) {
        new State(act, listener).open();
    }

    /** One open browser: the query and the views it redraws. */
    private static final class State {
        final Activity act;
        final Listener listener;
        final float d;
        /**
         * The current query; "" in type, category or search leaves that filter open.
         */
        String type = "", category = "", search = "";
        /**
         * Pages count from 1.
         */
        int page = 1;
        LinearLayout typeRow, categoryRow, results;
        TextView pager;
        AlertDialog dialog;

        State(Activity act, Listener listener) {
            this.act = act;
            this.listener = listener;
            this.d = act.getResources().getDisplayMetrics().density;
        }

        void open() {
            int pad = (int) (12 * d);
            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad / 2, pad, 0);

            LinearLayout searchRow = new LinearLayout(act);
            EditText query = new EditText(act);
            query.setHint("Search the library");
            query.setSingleLine(true);
            query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button go = new Button(act);
            go.setText("Search");
            searchRow.addView(go);
            root.addView(searchRow);
            // Both the button and the keyboard action trim the text and go back to page 1.
            Runnable runSearch = () -> {
                search = query.getText().toString().trim();
                page = 1;
                reload();
            };
            go.setOnClickListener(v -> runSearch.run());
            query.setOnEditorActionListener((v, action, ev) -> {
                runSearch.run();
                // Returning true consumes every editor action, not only the search key.
                return true;
            });

            typeRow = row(root);
            categoryRow = row(root);

            ScrollView scroll = new ScrollView(act);
            results = new LinearLayout(act);
            results.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(results);
            // The result list scrolls inside a fixed 360 dp, whatever the page length.
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (360 * d)));

            LinearLayout nav = new LinearLayout(act);
            nav.setGravity(Gravity.CENTER_VERTICAL);
            Button prev = new Button(act);
            prev.setText("‹ Prev");
            pager = new TextView(act);
            pager.setGravity(Gravity.CENTER);
            Button next = new Button(act);
            next.setText("Next ›");
            nav.addView(prev);
            nav.addView(pager, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            nav.addView(next);
            root.addView(nav);
            // Prev stops at page 1; Next has no upper bound here, and render() adopts the page the
            // index reports back.
            prev.setOnClickListener(v -> { if (page > 1) { page--; reload(); } });
            next.setOnClickListener(v -> { page++; reload(); });

            dialog = new AlertDialog.Builder(act).setTitle("Stock library").setView(root)
                    .setNegativeButton("Close", null).show();
            // The first load runs with an empty query and fills both chip rows.
            reload();
        }

        /**
         * Each row sits in its own horizontal scroller so that long chip rows can be swiped.
         */
        private LinearLayout row(LinearLayout parent) {
            HorizontalScrollView h = new HorizontalScrollView(act);
            LinearLayout row = new LinearLayout(act);
            h.addView(row);
            parent.addView(h);
            return row;
        }

        /** Runs the query off the main thread and redraws the rows with its page. */
        void reload() {
            // The fields are copied before the thread starts, so taps made while a query runs
            // don't change it; each tap starts its own query, and every result that returns while
            // the dialog is open gets drawn.
            String t = type, c = category, s = search;
            int p = page;
            Thread th = new Thread(() -> {
                LibraryIndex.Page result = LibraryIndex.get(act).query(t, c, s, p, PAGE_SIZE);
                // Results that arrive after the dialog is closed are dropped.
                act.runOnUiThread(() -> { if (dialog.isShowing()) render(result); });
            }, "library-query");
            th.setDaemon(true);
            th.start();
        }

        void render(LibraryIndex.Page r) {
            // The page shown is the one in the result, which may differ from the one asked for.
            page = r.page;
            typeRow.removeAllViews();
            for (String[] tp : TYPES) {
                // Choosing a type clears the category and returns to page 1.
                typeRow.addView(chip(tp[1], tp[0].equals(type), v -> {
                    type = tp[0];
                    category = "";
                    page = 1;
                    reload();
                }));
            }
            categoryRow.removeAllViews();
            categoryRow.addView(chip("Any category", category.isEmpty(), v -> { category = ""; page = 1; reload(); }));
            // Category chips come only from the result's counts, each labelled with its name and
            // count, such as "Nature 12".
            for (Map.Entry<String, Integer> e : r.categoryCounts.entrySet()) {
                categoryRow.addView(chip(e.getKey() + " " + e.getValue(), e.getKey().equals(category), v -> {
                    category = e.getKey();
                    page = 1;
                    reload();
                }));
            }
            results.removeAllViews();
            // Matching 3D models are listed ahead of the other items; a model row shows thumbId
            // but the pick passes the GLB id.
            for (ServerClient.Character m : r.models) {
                results.addView(item(m.thumbId, "model", m.name, "3D character", v -> {
                    dialog.dismiss();
                    listener.onPick3D("model", m.glbId, m.name);
                }));
            }
            for (ServerClient.LibraryItem it : r.items) {
                // At 1 MiB or more the size is shown in MB with one decimal, and below that in
                // whole KB: 3,145,728 bytes gives "3.0 MB" and 500,000 gives "488 KB".
                String size = it.sizeBytes >= 1 << 20
                        ? String.format(Locale.ROOT, "%.1f MB", it.sizeBytes / 1048576.0) : (it.sizeBytes / 1024) + " KB";
                results.addView(item(it.id, it.type, it.title, it.category + " · " + size, v -> {
                    dialog.dismiss();
                    listener.onPick(it.id, it.type, it.title, it.ext);
                }));
            }
            // The empty-result note depends on total, not on how many rows this page drew.
            if (r.total == 0) {
                TextView none = new TextView(act);
                none.setText("Nothing matches — try another word or category");
                none.setPadding(0, (int) (16 * d), 0, 0);
                results.addView(none);
            }
            // For example "Page 2 of 5 · 137".
            pager.setText("Page " + r.page + " of " + r.pages + " · " + r.total);
        }

        /**
         * A selected chip gets the accent colour and the card background.
         */
        private View chip(String label, boolean on, View.OnClickListener click) {
            TextView t = new TextView(act);
            t.setText(label);
            t.setTextSize(12);
            int p = (int) (8 * d);
            t.setPadding(p, p / 2, p, p / 2);
            t.setTextColor(act.getColor(on ? R.color.accent : R.color.nr_text));
            if (on) t.setBackgroundResource(R.drawable.bg_card);
            t.setOnClickListener(click);
            return t;
        }

        private View item(String thumbId, String kind, String title, String detail, View.OnClickListener click) {
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int p = (int) (6 * d);
            row.setPadding(0, p, 0, p);
            ImageView img = new ImageView(act);
            int px = (int) (56 * d);
            row.addView(img, new LinearLayout.LayoutParams(px, px));
            // The thumbnail is requested by id and kind at the row's pixel size.
            ThumbLoader.load(act, thumbId, kind, img, px);
            LinearLayout text = new LinearLayout(act);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(p * 2, 0, 0, 0);
            TextView name = new TextView(act);
            name.setText(title);
            name.setTextColor(act.getColor(R.color.heading));
            TextView sub = new TextView(act);
            sub.setText(detail);
            sub.setTextSize(12);
            sub.setTextColor(act.getColor(R.color.muted));
            text.addView(name);
            text.addView(sub);
            row.addView(text);
            row.setOnClickListener(click);
            return row;
        }
    }
}
