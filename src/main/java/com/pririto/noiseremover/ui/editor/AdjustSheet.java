package com.pririto.noiseremover.ui.editor;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.effect.Adjustments;

/**
 * "Adjust" panel: seven labelled sliders over an {@link Adjustments} model.
 * Brightness, Contrast, Saturation and Warmth run -100..+100; Fade, Vignette
 * and Sharpen run 0..100. Each finished drag is reported via
 * {@link Listener#onChange(Adjustments)}; Done commits, Cancel reports
 * {@link Listener#onCancel()}; Reset zeroes every field and reports the
 * cleared values through onChange while the sheet stays open.
 */
public final class AdjustSheet {

    /** Finished drags and Reset, the model on Done, and Cancel. */
    public interface Listener {
        void onChange(Adjustments live);

        void onDone(Adjustments result);

        void onCancel();
    }

    // { field key, label, "-" = signed -1..1 range, "+" = 0..1 range }
    private static final String[][] ROWS = {
            {"brightness", "Brightness", "-"},
            {"contrast", "Contrast", "-"},
            {"saturation", "Saturation", "-"},
            {"warmth", "Warmth", "-"},
            {"fade", "Fade", "+"},
            // These two are labelled as export-only.
            {"vignette", "Vignette (export)", "+"},
            {"sharpen", "Sharpen (export)", "+"}
    };

    private AdjustSheet() {
    }

    /**
     * @param initial working copy (not mutated by the sheet); {@code null} =
     *                starts from identity
     */
    public static void show(final Activity act, Adjustments initial, String title,
                            final Listener listener) {
        // Padding is 12dp in pixels, e.g. 36px at density 3.0; the label rows use half of it.
        float d = act.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * d);
        final Adjustments live = initial == null ? Adjustments.none() : initial.copy();

        final ScrollView sv = new ScrollView(act);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        sv.addView(root);

        TextView sub = new TextView(act);
        sub.setText(title);
        sub.setTextSize(12);
        sub.setTextColor(0xFF64748B);
        root.addView(sub);

        final SeekBar[] bars = new SeekBar[ROWS.length];
        final TextView[] labels = new TextView[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            final int idx = i;
            boolean symmetric = "-".equals(ROWS[i][2]);
            TextView lb = new TextView(act);
            lb.setTextSize(12);
            lb.setTextColor(0xFF0F172A);
            lb.setPadding(0, pad / 2, 0, 0);
            root.addView(lb);
            labels[i] = lb;

            SeekBar bar = new SeekBar(act);
            // progress 0..max maps to the field; identity lands mid-track
            // for symmetric rows and at 0 for the uni-polar ones.
            bar.setMax(symmetric ? 200 : 100);
            // The listener is attached only further down, so this initial setProgress does not
            // write back into live.
            bar.setProgress(progressOf(get(live, ROWS[i][0]), symmetric));
            root.addView(bar);
            bars[i] = bar;
            relabel(labels[i], ROWS[i][1], get(live, ROWS[i][0]), symmetric);

            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // This also fires for programmatic setProgress, because user is ignored. Reset's
                // setProgress therefore rewrites live through this path as well.
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean user) {
                    set(live, ROWS[idx][0], valueOf(progress, symmetric));
                    relabel(labels[idx], ROWS[idx][1],
                            get(live, ROWS[idx][0]), symmetric);
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                    // Per-tick changes update only live and the label; the listener hears once per
                    // finished drag and gets live.copy(), not live itself.
                    listener.onChange(live.copy());
                }
            });
        }

        // getButton only returns the button once show() has run, which is why Reset is re-wired
        // after this chain. Cancel and back/outside dismissal both report onCancel.
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("Adjust")
                .setView(sv)
                .setPositiveButton("Done", (d2, w) -> listener.onDone(live.copy()))
                .setNeutralButton("Reset", null) // wired below to keep the dialog open
                .setNegativeButton("Cancel", (d2, w) -> listener.onCancel())
                .setOnCancelListener(d2 -> listener.onCancel())
                .show();
        // Reset zeroes the live model and every bar, but the sheet stays open;
        // the cleared values are reported immediately.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // The listener gets a fresh identity model rather than a copy of live.
            Adjustments reset = Adjustments.none();
            for (int i = 0; i < ROWS.length; i++) {
                boolean symmetric = "-".equals(ROWS[i][2]);
                set(live, ROWS[i][0], 0f);
                bars[i].setProgress(progressOf(0f, symmetric));
                relabel(labels[i], ROWS[i][1], 0f, symmetric);
            }
            listener.onChange(reset);
        });
    }

    // --- field/bar helpers --------------------------------------------------

    private static int progressOf(float value, boolean symmetric) {
        // Example: value -0.25 on a signed row gives 0.75, so progress 75 of 200. Value 0.4 on a
        // 0..1 row gives progress 40 of 100.
        float norm = symmetric ? (value + 1f) : value;   // -1..1 → 0..2 | 0..1
        return Math.round(norm * 100f);
    }

    /**
     * This inverts progressOf in steps of 0.01. Progress 75 on a signed row gives -0.25.
     */
    private static float valueOf(int progress, boolean symmetric) {
        float norm = progress / 100f;
        return symmetric ? (norm - 1f) : norm;
    }

    private static void relabel(TextView tv, String text, float value, boolean symmetric) {
        // The label shows the model value scaled to whole percent, e.g. 0.374 shows 37.
        int shown = Math.round(value * 100f);
        // Only signed rows get an explicit "+", and only above zero; zero shows as 0. Negatives
        // carry their own "-". Example: "Warmth  +37".
        tv.setText(text + "  " + ((symmetric && shown > 0) ? "+" : "") + shown);
    }

    /**
     * Any key not matched here reads sharpen, so a misspelled key in ROWS silently maps to that
     * field.
     */
    private static float get(Adjustments a, String key) {
        switch (key) {
            case "brightness": return a.brightness;
            case "contrast": return a.contrast;
            case "saturation": return a.saturation;
            case "warmth": return a.warmth;
            case "vignette": return a.vignette;
            case "fade": return a.fade;
            default: return a.sharpen;
        }
    }

    /**
     * As in get, any unmatched key writes sharpen.
     */
    private static void set(Adjustments a, String key, float value) {
        switch (key) {
            case "brightness": a.brightness = value; break;
            case "contrast": a.contrast = value; break;
            case "saturation": a.saturation = value; break;
            case "warmth": a.warmth = value; break;
            case "vignette": a.vignette = value; break;
            case "fade": a.fade = value; break;
            default: a.sharpen = value; break;
        }
    }
}
