/*
 * Runs a two-level voice picker for text-to-speech. A worker thread lists the device voices behind
 * a cancelable spinner, and it may first run a one-time measuring pass that probes the voices and
 * stores gender hints. It then builds the catalog and hands it to the UI thread. Level 1 splits
 * the catalog into labelled groups, and picking one opens level 2, where rows select or preview
 * voices and sliders shape pitch and speed. Every dialog, preview and probe is tracked on one
 * Handle, whose cancel flag each later UI step checks before showing anything.
 */
package com.pririto.noiseremover.ui.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.ai.TtsEngine;
import com.pririto.noiseremover.ai.TtsPreview;
import com.pririto.noiseremover.ai.VoiceCatalog;
import com.pririto.noiseremover.ai.VoiceGenderCache;
import com.pririto.noiseremover.ai.VoiceProber;
import com.pririto.noiseremover.util.CancelFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The "let's give it a voice" flow, built from plain dialogs.
 *
 * <p>Level 1 lists the voice groups (default, gender or phone voices, fun presets,
 * other languages, then every voice). Level 2 is one screen for a group: tap a voice
 * row to select it, tap ▶ to hear it, and shape pitch/speed before confirming. The
 * caller only receives {@link Listener#onPicked} when the user actually confirms.
 */
public final class VoicePickerDialog {

    /** A modal operation the caller still needs to be able to cancel. */
    public static final class Handle {
        /**
         * The dialog currently on screen: level 1 or level 2. Level 2's dismiss listener sets it
         * back to null.
         */
        private AlertDialog dialog;
        /**
         * The level-2 preview player, kept here so dismiss() can release it even when level 2 is
         * not the one closing.
         */
        private TtsPreview preview;
        /**
         * Either the first spinner or the measuring progress dialog, whichever is showing; cleared
         * when each one is taken down.
         */
        private ProgressDialog progress;
        /**
         * Shared by the worker, the prober and every UI callback. Once set it stays set, so any
         * later step returns early.
         */
        final CancelFlag cancel = new CancelFlag();

        /** Cancel everything (probe included) and close all of the dialog's UI. */
        public void dismiss() {
            // The flag is set first so that UI runnables still queued by the worker see it and
            // show nothing after this call.
            cancel.set();
            if (preview != null) {
                preview.release();
                preview = null;
            }
            try {
                // The window may already be gone if the activity finished; the try keeps dismiss()
                // from throwing in that case.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Exception ignored) { }
            dialog = null;
            try {
                if (progress != null && progress.isShowing()) progress.dismiss();
            } catch (Exception ignored) { }
            progress = null;
        }
    }

    /** Receives the user's confirmed choice. */
    public interface Listener {
        /**
         * @param voiceName  on-device voice name
         * @param voiceTitle the voice's shown title
         * @param pitch      1.0 = normal
         * @param rate       1.0 = normal
         * @param presetId   fun-preset id, or "" for a plain device voice
         */
        void onPicked(String voiceName, String voiceTitle, float pitch, float rate,
                      String presetId);
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private VoicePickerDialog() { }

    /** Open the voice flow for {@code lang}; level 2 opens preselected on
     *  {@code (currentName, currentPresetId)} for re-edits. Voices are listed off the
     *  UI thread behind a cancelable spinner; when the gender cache asks for it, a
     *  one-time measuring pass runs first. */
    public static Handle show(Activity a, String lang, String currentName,
                              float currentPitch, float currentRate, String currentPresetId,
                              Listener listener) {
        // Returned at once, before any voice is listed, so the caller can cancel the whole flow
        // while the worker runs.
        Handle handle = new Handle();
        ProgressDialog spin = new ProgressDialog(a);
        spin.setMessage("Looking at your phone's voices…");
        spin.setCancelable(true);
        spin.setOnCancelListener(d -> handle.cancel.set());   // back stops the probe and the dialogs after it
        spin.show();
        handle.progress = spin;

        // Listing the voices and probing them can take a while, so the whole catalog is built off
        // the UI thread.
        Thread thread = new Thread(() -> {
            // A null list is read as "no engine". An empty list still counts as a working engine.
            final List<VoiceCatalog.Raw> raw = TtsEngine.rawVoices(a);
            final boolean engineOk = raw != null;
            // Reads the stored hints before building, so voices measured or tagged earlier are
            // already placed in their gender groups.
            final VoiceGenderCache.Store store = prefStore(a);
            Map<String, VoiceGenderCache.Hint> hints = VoiceGenderCache.hints(store);
            List<VoiceCatalog.Entry> catalog = VoiceCatalog.build(raw,
                    TtsEngine.deviceIso2(), TtsEngine.deviceIso3(), hints);

            // Measure pass: only when the cache asks for it. The signature covers
            // every plain device voice; only the measurable subset is probed.
            List<String> eligDedupe = new ArrayList<>();
            // Only plain device voices take part: the default entry and the fun presets are left
            // out of the signature.
            for (VoiceCatalog.Entry e : catalog) {
                if (!e.isDefault && e.presetId.isEmpty()) {
                    eligDedupe.add(VoiceCatalog.dedupeKey(e.name));
                }
            }
            // The signature ties the cache to this set of voices and the device language. When
            // either changes, the cache can ask to measure again.
            String signature = VoiceGenderCache.signatureOf(eligDedupe,
                    TtsEngine.deviceIso2());
            List<VoiceCatalog.Entry> measurable =
                    VoiceCatalog.measurable(catalog, hints);
            // No probing without an engine. The cache decides from the signature and from how many
            // voices could be measured.
            if (engineOk && VoiceGenderCache.shouldAutoMeasure(store, signature,
                    measurable.size())) {
                // Replaces the catalog with one rebuilt from the freshly saved hints.
                catalog = measurePass(a, handle, store, raw, signature, measurable,
                        spin);
            }
            // An effectively final copy, so the UI lambda can capture it after catalog may have
            // been reassigned.
            final List<VoiceCatalog.Entry> entries = catalog;

            a.runOnUiThread(() -> {
                try {
                    // The spinner may already be closed by measurePass or by the user; the try
                    // covers a window that no longer exists.
                    if (spin.isShowing()) spin.dismiss();
                } catch (Exception ignored) { }
                // Cleared so a later Handle.dismiss() does not touch a spinner that is already
                // gone.
                handle.progress = null;
                // Show nothing once the activity is finishing or the flow was cancelled; either may
                // have happened while the worker ran.
                if (a.isFinishing() || handle.cancel.isSet()) return;
                // Checked before the size test, because without an engine the catalog has nothing
                // to offer.
                if (!engineOk) {
                    new AlertDialog.Builder(a)
                            .setTitle("No speech engine")
                            .setMessage("This phone has no text-to-speech engine "
                                    + "installed, so it can't make a voice. Install one "
                                    + "(for example Google Speech Services) from the "
                                    + "Play Store, or use the Studio voice instead.")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                // With a single entry there is nothing to group, so that entry goes straight to
                // level 2 as its only row.
                if (entries.size() <= 1) {
                    new AlertDialog.Builder(a)
                            .setTitle("Only the default voice")
                            .setMessage("Your speech engine works but doesn't list "
                                    + "any separate voices. You can still use the "
                                    + "default voice, and shape it with pitch and "
                                    + "speed.")
                            .setPositiveButton("Shape the default voice",
                                    (d, w) -> level2(a, handle, "⭐ Default voice",
                                            entries.subList(0, 1), lang, currentName,
                                            currentPitch, currentRate, currentPresetId,
                                            listener))
                            .setNegativeButton("Cancel", null)
                            .show();
                    return;
                }
                // The normal path: two or more entries lead to the group list.
                level1(a, handle, entries, lang, currentName, currentPitch, currentRate,
                        currentPresetId, listener);
            });
        }, "tts-catalog");
        // A daemon thread does not keep the process alive if the app exits while it is still
        // probing.
        thread.setDaemon(true);
        thread.start();
        return handle;
    }

    /** Persisted gender-cache store over the shared editor preferences. */
    private static VoiceGenderCache.Store prefStore(Activity a) {
        // All cache keys live in the private "editor" preferences. Each call builds a fresh
        // adapter over that same file.
        final SharedPreferences prefs = a.getSharedPreferences("editor", Activity.MODE_PRIVATE);
        return new VoiceGenderCache.Store() {
            @Override public String get(String key, @Nullable String def) {
                return prefs.getString(key, def);
            }
            @Override public void put(String key, String value) {
                // apply() writes in the background, so a put never blocks the calling thread.
                prefs.edit().putString(key, value).apply();
            }
        };
    }

    /** One-time pass: probes the measurable voices behind a progress dialog the user
     *  can cancel, saves the results to the gender cache and rebuilds the catalog
     *  with the new hints. */
    private static List<VoiceCatalog.Entry> measurePass(Activity a, Handle handle,
                                                        VoiceGenderCache.Store store,
                                                        List<VoiceCatalog.Raw> raw,
                                                        String signature,
                                                        List<VoiceCatalog.Entry> eligible,
                                                        ProgressDialog spin) {
        // The total count sets the progress bar maximum and the "0/N" text before any probing
        // starts.
        final int total = eligible.size();
        // A one-slot holder: the dialog is created later on the UI thread, and the progress
        // callbacks read it from there.
        final ProgressDialog[] pdRef = new ProgressDialog[1];
        a.runOnUiThread(() -> {
            try {
                if (spin.isShowing()) spin.dismiss();
            } catch (Exception ignored) { }
            // If the activity is finishing, no dialog is created. pdRef stays null, so every
            // progress update is skipped, but the measuring still runs.
            if (a.isFinishing()) return;
            ProgressDialog pd = new ProgressDialog(a);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle("Sorting your voices");
            pd.setMessage("Listening to your voices… 0/" + total);
            pd.setMax(total);
            // Back and outside touches are blocked, so the Cancel button is the only way to stop
            // the probe from this dialog.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                    (d, w) -> handle.cancel.set());
            pd.show();
            pdRef[0] = pd;
            // Stored on the handle so an outside dismiss() also closes this dialog.
            handle.progress = pd;
        });

        // Progress updates are posted to the UI thread. Once the setup runnable has stored the
        // dialog, they move the bar, for example to 3 of 8 with "… 3/8". The cancel flag lets the
        // prober stop early.
        VoiceProber.Outcome outcome = VoiceProber.measure(a, eligible,
                (i, tot, name) -> a.runOnUiThread(() -> {
                    ProgressDialog pd = pdRef[0];
                    if (pd != null && pd.isShowing()) {
                        pd.setProgress(i);
                        pd.setMessage("Listening to your voices… " + i + "/" + tot);
                    }
                }), handle.cancel);

        // Rows are marked as a finished save only if every voice was probed and nobody cancelled.
        // Partial rows are still handed to save with the flag false.
        final boolean saveNow = outcome.complete && !handle.cancel.isSet();
        VoiceGenderCache.save(store, outcome.rows, signature, saveNow);
        // Counted on the worker, so the toast text is settled before the UI runnable runs.
        int classified = VoiceProber.classifiedCount(outcome.rows);
        a.runOnUiThread(() -> {
            ProgressDialog pd = pdRef[0];
            try {
                if (pd != null && pd.isShowing()) pd.dismiss();
            } catch (Exception ignored) { }
            handle.progress = null;
            if (a.isFinishing() || handle.cancel.isSet()) return;
            // Needs at least two classified voices to report a split. For example, 5 gives "Sorted
            // 5 voices into 👩 and 👨", while 0 or 1 gives the single-list message.
            Toast.makeText(a, classified >= 2
                            ? "Sorted " + classified + " voices into 👩 and 👨"
                            : "Couldn't tell these voices apart — they're all in one list",
                    Toast.LENGTH_SHORT).show();
        });

        // Hints are read again from the store, so the rebuilt catalog includes the rows just
        // saved.
        return VoiceCatalog.build(raw, TtsEngine.deviceIso2(), TtsEngine.deviceIso3(),
                VoiceGenderCache.hints(store));
    }

    // ---------------- level 1: group picker ----------------

    private static void level1(Activity a, Handle handle, List<VoiceCatalog.Entry> catalog,
                               String lang, String currentName, float curPitch,
                               float curRate, String curPresetId, Listener listener) {
        // Three parallel lists kept index-aligned: the label shown, the key used as the level-2
        // title, and the group's entries. A tapped index picks the same slot from each.
        List<String> labels = new ArrayList<>();
        List<List<VoiceCatalog.Entry>> groups = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // The default group gets a fixed note instead of a count, and it is left out entirely if
        // the catalog has no default entry.
        addGroup(labels, groups, keys, "⭐ Default voice", "⭐ Default voice",
                filter(catalog, VoiceCatalog.CAT_DEFAULT), "whatever your phone picks");
        // Separate 👩 and 👨 groups appear only when the catalog says the split is usable; otherwise
        // the gender verdicts stay hidden at this level.
        if (VoiceCatalog.useGenderCategories(catalog)) {
            addGroup(labels, groups, keys, "👩 Female voices", "👩 Female voices",
                    filter(catalog, VoiceCatalog.CAT_FEMALE), null);
            addGroup(labels, groups, keys, "👨 Male voices", "👨 Male voices",
                    filter(catalog, VoiceCatalog.CAT_MALE), null);
            addGroup(labels, groups, keys, "🎙 Other phone voices",
                    "🎙 Other phone voices", filter(catalog, VoiceCatalog.CAT_PHONE), null);
        } else {
            // No usable gender split: one neutral group for all phone voices.
            List<VoiceCatalog.Entry> phone = new ArrayList<>();
            phone.addAll(filter(catalog, VoiceCatalog.CAT_FEMALE));
            phone.addAll(filter(catalog, VoiceCatalog.CAT_MALE));
            phone.addAll(filter(catalog, VoiceCatalog.CAT_PHONE));
            addGroup(labels, groups, keys, "🎙 Phone voices", "🎙 Phone voices",
                    phone, null);
        }
        // The ready-made presets form a group of their own.
        List<VoiceCatalog.Entry> children = VoiceCatalog.presets(catalog);
        // Added directly rather than through addGroup, so this row appears even with zero presets,
        // shown as "0 fun presets".
        labels.add("🧒 Child & characters — " + children.size() + " fun presets");
        keys.add("🧒 Child & characters");
        groups.add(children);
        addGroup(labels, groups, keys, "🌍 Other languages", "🌍 Other languages",
                filter(catalog, VoiceCatalog.CAT_OTHER_LANG), null);
        // A copy of the whole catalog, listed last, with its own count.
        List<VoiceCatalog.Entry> all = new ArrayList<>(catalog);
        labels.add("📱 All voices — " + all.size() + " on this phone");
        keys.add("📱 All voices");
        groups.add(all);

        // The item index chooses the key and the group together. The list dialog closes itself on
        // a tap before level 2 opens.
        handle.dialog = new AlertDialog.Builder(a)
                .setTitle("🗣 Choose a voice")
                .setItems(labels.toArray(new String[0]), (d, which) ->
                        level2(a, handle, keys.get(which), groups.get(which), lang,
                               currentName, curPitch, curRate, curPresetId, listener))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Appends one group, or nothing if it is empty, so the three lists never drift out of step.
     */
    private static void addGroup(List<String> labels, List<List<VoiceCatalog.Entry>> groups,
                                 List<String> keys, String label, String key,
                                 List<VoiceCatalog.Entry> entries, @Nullable String note) {
        if (entries.isEmpty()) return;
        // A note replaces the count. With no note and 3 entries, a group labelled "👩 Female
        // voices" becomes "👩 Female voices — 3 on this phone".
        String suffix = note != null ? note : entries.size() + " on this phone";
        labels.add(label + " — " + suffix);
        keys.add(key);
        groups.add(entries);
    }

    /**
     * A linear scan that keeps catalog order. Its result is a new list, so callers can add to it
     * freely.
     */
    private static List<VoiceCatalog.Entry> filter(List<VoiceCatalog.Entry> catalog, int category) {
        List<VoiceCatalog.Entry> out = new ArrayList<>();
        for (VoiceCatalog.Entry e : catalog) {
            if (e.category == category) out.add(e);
        }
        return out;
    }

    // ---------------- level 2: one voice, selectable ----------------

    private static void level2(Activity a, Handle handle, String groupTitle,
                               List<VoiceCatalog.Entry> entries, String lang, String currentName,
                               float curPitch, float curRate, String curPresetId, Listener listener) {
        // Converts dp to pixels. With a density of 2.0, the 16 dp padding below becomes 32 px.
        float density = a.getResources().getDisplayMetrics().density;
        final String sample = VoiceCatalog.sampleText(lang);
        // Each map is keyed by entry.key, so a callback can find a row's glyph, badge or radio
        // without searching the views.
        final Map<String, TextView> playGlyphs = new HashMap<>();
        final Map<String, TextView> badgeViews = new HashMap<>();
        final Map<String, RadioButton> radios = new HashMap<>();
        // One-element arrays act as mutable holders that the lambdas below can read and write.
        final VoiceCatalog.Entry[] selected = {null};
        // Clamped here so the sliders start inside their allowed ranges even if the caller passes
        // an out-of-range value.
        final float[] shaping = {
                VoiceCatalog.clampPitch(curPitch), VoiceCatalog.clampRate(curRate)};
        // Filled only after the rows are built. The rows read them only from click handlers, which
        // cannot fire before the dialog is shown.
        final Slider[] sliders = new Slider[2];   // pitch and speed, once built below

        ScrollView scroll = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        int gap = (int) (4 * density);
        col.setPadding(pad, gap, pad, pad);
        scroll.addView(col);

        // One preview for the whole list; its status callback flips the stop glyph.
        final TtsPreview[] previewRef = new TtsPreview[1];
        TtsPreview preview = TtsPreview.create(a, new TtsPreview.Listener() {
            @Override public void onReady(boolean ok) {
                if (!ok) Toast.makeText(a, "Preview isn't available on this phone",
                        Toast.LENGTH_SHORT).show();
            }
            // Only the row whose key is speaking shows ⏹. A null key resets every row to ▶.
            @Override public void onSpeakingChanged(@Nullable String voiceKey) {
                for (Map.Entry<String, TextView> e : playGlyphs.entrySet()) {
                    e.getValue().setText(e.getKey().equals(voiceKey) ? "⏹" : "▶");
                }
            }
            @Override public void onError(@Nullable String voiceKey, String message) {
                Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
            }
        });
        previewRef[0] = preview;
        // Also stored on the handle, so an outside dismiss() releases it even if this dialog never
        // closes itself.
        handle.preview = preview;

        // Preselect the current choice.
        for (VoiceCatalog.Entry e : entries) {
            // With a preset id, only the matching preset counts. Without one, only a plain voice
            // with the same or equivalent name counts. If several entries match, the last one
            // wins.
            boolean match = (curPresetId != null && !curPresetId.isEmpty())
                    ? curPresetId.equals(e.presetId)
                    : (e.presetId.isEmpty() && sameVoice(e.name, currentName));
            if (match) selected[0] = e;
        }
        // Falls back to the first row so confirming always has something to send.
        if (selected[0] == null && !entries.isEmpty()) selected[0] = entries.get(0);

        for (VoiceCatalog.Entry entry : entries) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int rp = (int) (10 * density);
            row.setPadding(rp, rp, rp, rp);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = (int) (8 * density);
            row.setLayoutParams(rlp);

            TextView play = new TextView(a);
            play.setText("▶");
            play.setTextSize(20);
            play.setTextColor(a.getColor(R.color.accent));
            play.setGravity(Gravity.CENTER);
            play.setContentDescription("Preview " + entry.title);
            play.setLayoutParams(new LinearLayout.LayoutParams((int) (44 * density),
                    (int) (40 * density)));
            play.setOnClickListener(v -> {
                TtsPreview p = previewRef[0];
                if (p == null) return;
                // Tapping the row that is already playing stops it. Tapping any other row starts
                // that one, and the preview's callback moves the ⏹ glyph.
                if (entry.key.equals(p.speakingKey())) {
                    p.stop();
                } else {
                    // A preset previews with its own pitch and rate; a plain voice uses the
                    // values the sliders show.
                    float prePitch = entry.presetId.isEmpty() ? sliders[0].getValue() : entry.pitch;
                    float preRate = entry.presetId.isEmpty() ? sliders[1].getValue() : entry.rate;
                    p.speak(entry.key, entry.name, prePitch, preRate, sample);
                }
            });
            playGlyphs.put(entry.key, play);
            row.addView(play);

            LinearLayout labels = new LinearLayout(a);
            labels.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text block take all the room the play button, badge
            // and radio leave.
            labels.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView title = new TextView(a);
            title.setText(entry.title);
            title.setTextSize(15);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(a.getColor(R.color.nr_text));
            labels.addView(title);
            if (!entry.meta.isEmpty()) {
                TextView meta = new TextView(a);
                meta.setText(entry.meta);
                meta.setTextSize(12);
                meta.setTextColor(a.getColor(R.color.muted));
                labels.addView(meta);
            }
            row.addView(labels);

            TextView gender = new TextView(a);
            gender.setTextSize(12);
            gender.setTextColor(a.getColor(R.color.muted));
            gender.setPadding(0, 0, (int) (6 * density), 0);
            gender.setText(entry.badge);
            // A row with no badge hides the view instead of leaving a gap. markGender can show it
            // later.
            gender.setVisibility(entry.badge.isEmpty() ? View.GONE : View.VISIBLE);
            badgeViews.put(entry.key, gender);
            row.addView(gender);

            RadioButton rb = new RadioButton(a);
            rb.setChecked(entry == selected[0]);
            // The radio only reflects the state. Taps go to the row, so selection has a single
            // source and the radios cannot disagree with selected[0].
            rb.setClickable(false);
            rb.setFocusable(false);
            radios.put(entry.key, rb);
            row.addView(rb);

            // Long-press: a gender verdict looks wrong — tag the voice by hand.
            if (!entry.isDefault && entry.presetId.isEmpty()) {
                row.setOnLongClickListener(v -> {
                    markGender(a, entry, gender);
                    return true;
                });
            }

            // Checks exactly one radio, by key. Picking a preset also copies its pitch and rate
            // into shaping.
            row.setOnClickListener(v -> {
                selected[0] = entry;
                for (Map.Entry<String, RadioButton> r : radios.entrySet()) {
                    r.getValue().setChecked(r.getKey().equals(entry.key));
                }
                if (!entry.presetId.isEmpty()) {
                    shaping[0] = entry.pitch;
                    shaping[1] = entry.rate;
                }
            });
            col.addView(row);
        }

        // Shared pitch/speed shaping; fun presets use their own values instead.
        TextView shapeHeader = new TextView(a);
        shapeHeader.setText("Voice shaping");
        shapeHeader.setTextSize(14);
        shapeHeader.setTypeface(null, Typeface.BOLD);
        shapeHeader.setTextColor(a.getColor(R.color.heading));
        shapeHeader.setPadding(0, pad, 0, gap);
        col.addView(shapeHeader);

        TextView pitchLbl = new TextView(a);
        pitchLbl.setTextColor(a.getColor(R.color.muted));
        pitchLbl.setTextSize(13);
        col.addView(pitchLbl);
        // Starts from the clamped shaping values, snapped to the slider's step grid.
        Slider pitchSlider = slider(a, VoiceCatalog.MIN_PITCH, VoiceCatalog.MAX_PITCH, shaping[0]);
        col.addView(pitchSlider);

        TextView rateLbl = new TextView(a);
        rateLbl.setTextColor(a.getColor(R.color.muted));
        rateLbl.setTextSize(13);
        col.addView(rateLbl);
        Slider rateSlider = slider(a, VoiceCatalog.MIN_RATE, VoiceCatalog.MAX_RATE, shaping[1]);
        col.addView(rateSlider);
        sliders[0] = pitchSlider;
        sliders[1] = rateSlider;

        // Locale.ROOT keeps the dot as the decimal separator whatever the device locale. A pitch
        // of 1.2 shows as "Pitch  1.20×".
        Runnable updateLabels = () -> {
            pitchLbl.setText(String.format(Locale.ROOT, "Pitch  %.2f×", shaping[0]));
            rateLbl.setText(String.format(Locale.ROOT, "Speed  %.2f×", shaping[1]));
        };
        updateLabels.run();
        // Runs on user drags and on setValue calls alike, so shaping and the labels follow the
        // slider whichever way it moves.
        pitchSlider.addOnChangeListener((s, val, user) -> {
            shaping[0] = val;
            updateLabels.run();
        });
        rateSlider.addOnChangeListener((s, val, user) -> {
            shaping[1] = val;
            updateLabels.run();
        });

        TextView reset = new TextView(a);
        reset.setText("Reset to normal");
        reset.setTextColor(a.getColor(R.color.accent));
        reset.setTextSize(14);
        reset.setPadding(0, (int) (8 * density), 0, gap);
        // Sets both the array and the sliders. The change listeners then write the same 1.0 values
        // again, which is harmless.
        reset.setOnClickListener(v -> {
            shaping[0] = 1f;
            shaping[1] = 1f;
            pitchSlider.setValue(1f);
            rateSlider.setValue(1f);
            updateLabels.run();
        });
        col.addView(reset);

        TextView hints = new TextView(a);
        hints.setText("Some phone voices ignore pitch — tap ▶ to hear it first.\n"
                + "In the wrong group? Long-press a voice to mark it 👩 or 👨.");
        hints.setTextSize(12);
        hints.setTextColor(a.getColor(R.color.muted));
        col.addView(hints);

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(groupTitle)
                .setView(scroll)
                .setPositiveButton("Use this voice", (d, w) -> {
                    // Guards against an empty group, where no row could be preselected.
                    VoiceCatalog.Entry pick = selected[0];
                    if (pick == null) return;
                    // A preset confirms with its own values; the sliders, as shown, only shape plain
                    // voices.
                    float p = pick.presetId.isEmpty() ? sliders[0].getValue() : pick.pitch;
                    float r = pick.presetId.isEmpty() ? sliders[1].getValue() : pick.rate;
                    // The callback fires only here, when the user confirms. Cancel and back send
                    // nothing.
                    listener.onPicked(pick.name, pick.title, p, r, pick.presetId);
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Covers every way out, whether confirm, Cancel, back or Handle.dismiss(), so the preview
        // engine is released exactly once, whoever closes the dialog.
        dialog.setOnDismissListener(d -> {
            TtsPreview p = previewRef[0];
            if (p != null) p.release();
            previewRef[0] = null;
            handle.preview = null;
            handle.dialog = null;
        });
        dialog.show();
        // Stored after show(), replacing the level-1 dialog, which has already closed itself.
        handle.dialog = dialog;
    }

    /** Manual gender tag for one voice (long-press). The change applies the next
     *  time the list is built. */
    private static void markGender(Activity a, VoiceCatalog.Entry entry, TextView badge) {
        // A fresh store over the same preferences, so this tag lands where the next catalog build
        // reads its hints.
        VoiceGenderCache.Store store = prefStore(a);
        // The tag is saved under the dedupe key, so it applies to every voice name that maps to
        // that same key.
        String dedupe = VoiceCatalog.dedupeKey(entry.name);
        // The measured frequency is shown only when it is above zero, which is read here as "a
        // measurement exists".
        int hz = VoiceGenderCache.hzOf(store, dedupe);
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(entry.title);
        if (hz > 0) b.setMessage("I heard this one at about " + hz + " Hz.");
        // Item index maps to a code: 0 is "female", 1 is "male", and 2 is an empty code for the
        // automatic guess.
        b.setItems(new String[]{"👩 Female", "👨 Male", "↺ Use the automatic guess"}, (d, which) -> {
                    String code = (which == 0) ? "female"
                            : (which == 1) ? "male" : "";
                    VoiceGenderCache.setManual(store, dedupe, code);
                    // Reflect the new tag on the row so the correction is visible now.
                    badge.setText(VoiceCatalog.badgeFor(code.isEmpty() ? null
                            : new VoiceGenderCache.Hint(code, true)));
                    badge.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
                    // No toast when reverting to the automatic guess, since nothing needs to move.
                    if (!code.isEmpty()) {
                        Toast.makeText(a, "Marked — it moves group next time you open this list",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds a slider with a fixed 0.05 step over [min, max].
     */
    private static Slider slider(Activity a, float min, float max, float value) {
        Slider s = new Slider(a);
        s.setValueFrom(min);
        s.setValueTo(max);
        s.setStepSize(0.05f);
        // Material's Slider rejects a value that is off its step grid, so the value is clamped,
        // rounded to a step and clamped again. With min 0.5 and value 1.03: 0.53 / 0.05 is 10.6,
        // which rounds to 11, giving 0.5 + 0.55 = 1.05.
        float snapped = Math.max(min, Math.min(max, value));
        int steps = Math.round((snapped - min) / 0.05f);
        s.setValue(Math.max(min, Math.min(max, min + steps * 0.05f)));
        return s;
    }

    /** True when {@code a} refers to the same voice as {@code b} (exact name, else
     *  the same dedupe key). */
    private static boolean sameVoice(String a, String b) {
        // A missing name on either side never matches, so a null currentName falls through to the
        // first-row default.
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        // An empty name is never matched through dedupe keys, so an empty current name cannot pick
        // a voice by accident.
        return !a.isEmpty() && VoiceCatalog.dedupeKey(a).equals(VoiceCatalog.dedupeKey(b));
    }
}
