/*
 * Builds a dialog in code with a scope label, a horizontal strip of look tiles and a 0–100
 * strength slider, and reports choices through the Listener. The chosen look, the strength and
 * whether Apply was pressed live in one-element arrays that the tile, slider and dismiss callbacks
 * share. A daemon thread decodes the sample frame at thumbnail size and fills each tile with that
 * look applied, stopping once the dialog is gone.
 */
package com.pririto.noiseremover.ui.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.effect.LutEffects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * "Filter" panel: a strip of colour looks, each shown on a frame of the clip, and a strength
 * slider. Tapping a look or moving the slider previews it live; Apply picks it, Cancel (or
 * dismissing) reports onCancel so the caller can drop the preview.
 */
public final class FilterStripSheet {

    public interface Listener {
        void onPreview(String lutId, float k);

        void onPick(String lutId, float k);

        void onCancel();
    }

    /**
     * Thumbnail side in dp, which is also the target size for decoding the sample frame.
     */
    private static final int THUMB_DP = 64;

    private FilterStripSheet() {
    }

    /**
     * @param sampleFrame    a still of the clip for the look thumbnails, or null
     * @param initialLutId   the look in use; null or "" = none
     */
    public static void show(Activity act, File sampleFrame, String initialLutId, float initialStrength,
                            String scopeLabel, Listener listener) {
        float d = act.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * d);
        List<LutEffects.Look> looks = LutEffects.catalog(act);
        final String[] chosen = {initialLutId == null ? "" : initialLutId};
        // A strength of zero or below starts at full strength, and anything above 1 is clamped:
        // 1.5 becomes 1, while 0.3 stays 0.3.
        final float[] strength = {initialStrength > 0f ? Math.min(1f, initialStrength) : 1f};
        // Set by Apply so that the dismiss listener, which also runs after Apply, does not report
        // a cancel as well.
        final boolean[] done = {false};

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);

        TextView sub = new TextView(act);
        sub.setText(scopeLabel);
        sub.setTextSize(12);
        sub.setTextColor(act.getColor(R.color.muted));
        root.addView(sub);

        HorizontalScrollView scroll = new HorizontalScrollView(act);
        LinearLayout strip = new LinearLayout(act);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(strip);
        root.addView(scroll);

        TextView strengthLabel = new TextView(act);
        strengthLabel.setTextSize(12);
        strengthLabel.setPadding(0, pad / 2, 0, 0);
        root.addView(strengthLabel);
        SeekBar bar = new SeekBar(act);
        bar.setMax(100);
        bar.setProgress(Math.round(strength[0] * 100));
        root.addView(bar);
        strengthLabel.setText("Strength  " + Math.round(strength[0] * 100) + "%");

        List<View> tiles = new ArrayList<>();
        List<ImageView> thumbs = new ArrayList<>();
        // Tiles and thumbs are filled in catalog order, so index i of each list matches
        // looks.get(i); mark() and the thumbnail thread both rely on this.
        for (LutEffects.Look look : looks) {
            LinearLayout tile = new LinearLayout(act);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(pad / 3, pad / 3, pad / 3, pad / 3);
            ImageView img = new ImageView(act);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(act.getColor(R.color.nr_bg));
            img.setLayoutParams(new LinearLayout.LayoutParams((int) (THUMB_DP * d), (int) (THUMB_DP * d)));
            tile.addView(img);
            TextView name = new TextView(act);
            name.setText(look.label);
            name.setTextSize(11);
            name.setGravity(Gravity.CENTER);
            tile.addView(name);
            tile.setOnClickListener(v -> {
                chosen[0] = look.id;
                mark(tiles, looks, chosen[0]);
                listener.onPreview(chosen[0], strength[0]);
            });
            tiles.add(tile);
            thumbs.add(img);
            strip.addView(tile);
        }
        // An initial id that matches no look leaves every tile unmarked.
        mark(tiles, looks, chosen[0]);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Dragging only updates the value and the label; the preview is sent once, when
                // the finger lifts.
                strength[0] = progress / 100f;
                strengthLabel.setText("Strength  " + progress + "%");
            }

            @Override public void onStartTrackingTouch(SeekBar s) {
            }

            @Override public void onStopTrackingTouch(SeekBar s) {
                listener.onPreview(chosen[0], strength[0]);
            }
        });

        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("Filter")
                .setView(root)
                .setPositiveButton("Apply", (di, w) -> {
                    done[0] = true;
                    listener.onPick(chosen[0], strength[0]);
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(di -> {
                    // Cancel, back and an outside tap all end up here.
                    if (!done[0]) listener.onCancel();
                })
                .show();

        // The look thumbnails are graded off the main thread, one by one.
        Thread t = new Thread(() -> {
            Bitmap frame = sampleFrame == null ? null : decode(sampleFrame, (int) (THUMB_DP * d));
            if (frame == null) return;
            for (int i = 0; i < looks.size(); i++) {
                // Grading stops once the dialog has been dismissed.
                if (!dlg.isShowing()) return;
                // Thumbnails always show the look at full strength, whatever the slider says.
                Bitmap graded = LutEffects.preview(act, frame, looks.get(i).id, 1f);
                ImageView img = thumbs.get(i);
                // Each graded thumbnail goes to the UI thread as soon as it is ready, so the tiles
                // fill in one after another.
                act.runOnUiThread(() -> img.setImageBitmap(graded));
            }
        }, "filter-thumbs");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Highlights the tile whose look id equals chosen and clears the background of every other
     * tile.
     */
    private static void mark(List<View> tiles, List<LutEffects.Look> looks, String chosen) {
        for (int i = 0; i < tiles.size(); i++) {
            boolean on = looks.get(i).id.equals(chosen);
            tiles.get(i).setBackgroundResource(on ? R.drawable.bg_card : 0);
        }
    }

    private static Bitmap decode(File f, int px) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, not the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        // The loop picks the largest power-of-two sample that keeps the shorter side at least px:
        // a 1920×1080 frame with px 128 steps to 2, 4 and 8, stops because 1080/16 = 67 < 128, and
        // decodes at 240×135.
        o.inSampleSize = 1;
        while (Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= px) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }
}
