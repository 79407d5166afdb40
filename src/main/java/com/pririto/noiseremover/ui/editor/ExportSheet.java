/*
 * Builds the export dialogs. `show` loads the last saved ExportSpec from preferences, asks
 * EncoderCaps for the sizes this device can encode, and offers Repeat, Video, Audio and GIF. Each
 * branch opens a quick list whose rows carry size estimates computed on throwaway copies of the
 * spec. The branch's last row opens an advanced page, built with Rows, that edits the one shared
 * spec in place and refreshes an estimate header. Picks in these dialogs reach the Listener
 * through `commit`, which marks the spec as run and saves it first; Repeat hands over the loaded
 * spec directly.
 */
package com.pririto.noiseremover.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.export.ExportSpec;
import com.pririto.noiseremover.export.GifOptions;
import com.pririto.noiseremover.media.EncoderCaps;
import com.pririto.noiseremover.media.SizeLadder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The export flow. Drill-down: Video / Audio / GIF opens a flat list of concrete
 * options with estimated sizes, and a footer opens the advanced dialogs.
 */
public final class ExportSheet {

    /**
     * Receives the spec to export: the same ExportSpec object the dialogs edited, not a copy.
     */
    public interface Listener {
        void onExport(ExportSpec spec);
    }

    private ExportSheet() {}

    public static void show(Activity activity, SharedPreferences prefs,
                            int srcW, int srcH, long durationMs,
                            boolean canVideo, boolean hasCaptions, Listener listener) {
        // The loaded spec is the single mutable object shared by every dialog below; its changes
        // are written back only by commit.
        ExportSpec spec = ExportSpec.load(new PrefStore(prefs));

        // Without video, the encoder probe is skipped entirely and the flow jumps straight to the
        // audio list with the format forced to audio.
        if (!canVideo) {
            spec.format = "audio";
            audioList(activity, prefs, spec, srcW, srcH, durationMs, hasCaptions, listener);
            return;
        }

        // The ladder arrives in a callback, so the top dialog is built only once the sizes are
        // known.
        EncoderCaps.ladderAsync(srcW, srcH, EncoderCaps.hasH265(), ladder -> {
            // The activity may have finished while the ladder was computed, and showing a dialog
            // on it would fail.
            if (activity.isFinishing()) return;
            List<String> labels = new ArrayList<>();
            // labels and actions are parallel lists: the index `which` from setItems selects the
            // action, so entries must always be added in pairs.
            List<Runnable> actions = new ArrayList<>();
            // hasRun is set only by commit, so Repeat appears only after an earlier export was
            // saved.
            if (spec.hasRun) {
                labels.add("↻ Repeat last export\n   " + summary(spec, srcW, srcH, durationMs));
                actions.add(() -> listener.onExport(spec));
            }
            // An empty ladder means no encodable size, which hides both Video and GIF and leaves
            // only audio.
            boolean videoPossible = !ladder.entries.isEmpty();
            if (videoPossible) {
                labels.add("🎬 Video\n   MP4 with sound — pick any size your phone can encode");
                actions.add(() -> videoList(activity, prefs, spec, ladder, srcW, srcH,
                        durationMs, hasCaptions, listener));
            }
            labels.add("🎵 Audio only\n   WAV or M4A — no picture");
            actions.add(() -> audioList(activity, prefs, spec, srcW, srcH,
                    durationMs, hasCaptions, listener));
            if (videoPossible) {
                labels.add("🖼 GIF\n   Short silent loop for chats and posts");
                actions.add(() -> gifList(activity, prefs, spec, srcW, srcH,
                        durationMs, listener));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Export");
            if (!videoPossible) {
                // In the title, since a message would hide the list.
                builder.setCustomTitle(titled(activity, "Export", "This phone can't encode video — audio export only."));
            }
            // When a custom title was set above, it replaces the plain "Export" title.
            builder.setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /** A list dialog's title with a note under it; a message would hide the list's rows. */
    private static TextView titled(Context context, String title, String note) {
        TextView t = new TextView(context);
        t.setText(title + "\n\n" + note);
        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px, with half that at the bottom so
        // the list sits close to the note.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad / 2);
        return t;
    }

    // --------------------------- video --------------------------------

    private static void videoList(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                  SizeLadder.Result ladder, int srcW, int srcH, long durationMs,
                                  boolean hasCaptions, Listener listener) {
        // Set before any pick so the estimates and the saved spec both describe a video export.
        spec.format = "video";
        List<String> labels = new ArrayList<>();
        // One row per ladder entry, then Advanced as the final row, so its index equals
        // entries.size().
        for (SizeLadder.Entry entry : ladder.entries) {
            StringBuilder label = new StringBuilder();
            label.append(entry.label).append(" — ").append(entry.width).append("×")
                    .append(entry.height);
            if (entry.projectSize) label.append("  · project size");
            if (entry.upscale) label.append("  · upscaled — no extra detail");
            if (entry.softwareOnly) label.append("  · software encoder, slow");
            // A copy is probed so the estimate for each row does not overwrite the user's current
            // height.
            ExportSpec probe = copyOf(spec);
            // Height 0 encodes "project size"; any other value is the target height in pixels.
            probe.vidH = entry.projectSize ? 0 : entry.height;
            label.append("\n   ≈ ").append(ExportSpec.sizeLabel(
                    probe.estimateBytes(srcW, srcH, durationMs)));
            // The caption suffix reflects the current subtitle setting and is the same on every
            // row.
            if (hasCaptions) label.append(" · ").append(subsWord(spec.subs));
            labels.add(label.toString());
        }
        labels.add("⚙ Advanced settings…");

        new AlertDialog.Builder(activity)
                .setTitle("Video quality")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // Matches the Advanced row appended after the ladder entries.
                    if (which == ladder.entries.size()) {
                        advancedVideo(activity, prefs, spec, ladder, srcW, srcH, durationMs,
                                hasCaptions, listener);
                        return;
                    }
                    SizeLadder.Entry entry = ladder.entries.get(which);
                    spec.vidH = entry.projectSize ? 0 : entry.height;
                    // Heights above 2160 get an extra confirmation; cancelling it leaves vidH
                    // already changed in memory but unsaved.
                    if (entry.height > 2160) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Very large video")
                                .setMessage(entry.width + "×" + entry.height + " is at the edge "
                                        + "of what this phone can encode. It may take a very "
                                        + "long time or fail. Export anyway?")
                                .setPositiveButton("Export anyway",
                                        (x, y) -> commit(activity, prefs, spec, listener))
                                .setNegativeButton("Cancel", null).show();
                    } else {
                        commit(activity, prefs, spec, listener);
                    }
                })
                .setNeutralButton("Cancel", null)
                .show();
        // Shown right after the list opens, and only when the ladder reports its ceiling as
        // verified.
        if (ladder.verified) {
            Toast.makeText(activity, "Largest size this phone can encode: "
                    + ladder.ceilingW + "×" + ladder.ceilingH, Toast.LENGTH_SHORT).show();
        }
    }

    private static void advancedVideo(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                      SizeLadder.Result ladder, int srcW, int srcH,
                                      long durationMs, boolean hasCaptions, Listener listener) {
        Rows rows = new Rows(activity);
        // The header view is kept so refresh can rewrite it from the spec after each pick.
        TextView estimate = rows.header("Estimated file: ≈ " +
                ExportSpec.sizeLabel(spec.estimateBytes(srcW, srcH, durationMs)));
        Runnable refresh = () -> estimate.setText("Estimated file: ≈ "
                + ExportSpec.sizeLabel(spec.estimateBytes(srcW, srcH, durationMs)));

        List<String> resLabels = new ArrayList<>();
        List<Integer> resValues = new ArrayList<>();
        for (SizeLadder.Entry entry : ladder.entries) {
            resLabels.add(entry.label + " — " + entry.width + "×" + entry.height);
            resValues.add(entry.projectSize ? 0 : entry.height);
        }
        // resValues parallels resLabels; List.indexOf returns -1 for a height not in the ladder,
        // and Math.max turns that into the first entry.
        rows.choice("Resolution", resLabels,
                () -> Math.max(0, resValues.indexOf(spec.vidH)),
                idx -> { spec.vidH = resValues.get(idx); refresh.run(); },
                () -> labelForHeight(ladder, spec.vidH));

        // 0 means keep the source frame rate; indexOf falls back to index 0 for any stored value
        // not listed.
        int[] fpsValues = {0, 24, 25, 30};
        List<String> fpsLabels = new ArrayList<>();
        fpsLabels.add("Same as source");
        fpsLabels.add("24 fps — cinematic");
        fpsLabels.add("25 fps");
        fpsLabels.add("30 fps");
        rows.choice("Frame rate", fpsLabels,
                () -> indexOf(fpsValues, spec.vidFps),
                idx -> { spec.vidFps = fpsValues[idx]; refresh.run(); },
                () -> spec.vidFps == 0 ? "Same as source" : spec.vidFps + " fps");

        // -1 is only a marker for the Custom row and is never stored; the custom dialog writes the
        // real value.
        int[] rateValues = {0, 4000, 8000, 16000, -1};
        List<String> rateLabels = new ArrayList<>();
        rateLabels.add("Automatic (recommended)");
        rateLabels.add("Low — 4 Mbps");
        rateLabels.add("Medium — 8 Mbps");
        rateLabels.add("High — 16 Mbps");
        rateLabels.add("Custom…");
        rows.choice("Video bitrate", rateLabels,
                () -> indexOf(rateValues, spec.vidKbps),
                idx -> {
                    int kbps = rateValues[idx];
                    if (kbps == -1) {
                        EditText edit = new EditText(activity);
                        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                        edit.setHint("Megabits per second, e.g. 8");
                        new AlertDialog.Builder(activity).setTitle("Custom bitrate")
                                .setView(edit)
                                .setPositiveButton("Set", (d, w) -> {
                                    try {
                                        // A typed value is taken as Mbps, e.g. "12" becomes 12000
                                        // kbps; values below 1 become 1000 kbps, and text that
                                        // doesn't parse leaves vidKbps unchanged.
                                        int mbps = Integer.parseInt(edit.getText().toString().trim());
                                        spec.vidKbps = Math.max(1, mbps) * 1000;
                                    } catch (Exception ignored) {}
                                    // Runs whether or not parsing succeeded, so the header always
                                    // matches the spec.
                                    refresh.run();
                                })
                                .setNegativeButton("Cancel", null).show();
                    } else {
                        spec.vidKbps = kbps;
                        refresh.run();
                    }
                },
                () -> spec.vidKbps == 0 ? "Automatic (recommended)" : (spec.vidKbps / 1000) + " Mbps");

        // The codec row appears only when an H.265 encoder exists; otherwise vidCodec keeps
        // whatever value was loaded.
        if (EncoderCaps.hasH265()) {
            List<String> codecLabels = new ArrayList<>();
            codecLabels.add("H.264 — plays everywhere");
            codecLabels.add("H.265 HEVC — smaller file, newer devices");
            rows.choice("Codec", codecLabels,
                    () -> "h265".equals(spec.vidCodec) ? 1 : 0,
                    idx -> { spec.vidCodec = idx == 1 ? "h265" : "h264";
                        refresh.run(); },
                    () -> "h265".equals(spec.vidCodec) ? "H.265 HEVC" : "H.264");
        }
        // The subtitle pick does not rerun the estimate; Rows still refreshes the row texts.
        if (hasCaptions) {
            String[] subsValues = {"embed", "srt", "both", "none"};
            List<String> subsLabels = new ArrayList<>();
            subsLabels.add("Burned into the video");
            subsLabels.add("Separate .srt file");
            subsLabels.add("Both — burned in + .srt");
            subsLabels.add("No subtitles");
            rows.choice("Subtitles", subsLabels,
                    () -> indexOf(subsValues, spec.subs),
                    idx -> spec.subs = subsValues[idx],
                    () -> subsWord(spec.subs));
        }
        // 0 stands for Automatic, which the label gives as 192 kbps.
        int[] audioKbpsValues = {0, 320, 256, 192, 128};
        List<String> audioKbpsLabels = new ArrayList<>();
        audioKbpsLabels.add("Automatic (192 kbps)");
        audioKbpsLabels.add("320 kbps");
        audioKbpsLabels.add("256 kbps");
        audioKbpsLabels.add("192 kbps");
        audioKbpsLabels.add("128 kbps");
        rows.choice("Audio bitrate", audioKbpsLabels,
                () -> indexOf(audioKbpsValues, spec.vidAudioKbps),
                idx -> { spec.vidAudioKbps = audioKbpsValues[idx]; refresh.run(); },
                () -> spec.vidAudioKbps == 0 ? "Automatic" : spec.vidAudioKbps + " kbps");

        // Export commits the spec exactly as edited on this page.
        rows.show("Video — advanced", () -> commit(activity, prefs, spec, listener));
    }

    // --------------------------- audio --------------------------------

    private static void audioList(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                  int srcW, int srcH, long durationMs,
                                  boolean hasCaptions, Listener listener) {
        // Also reached directly from show when video is impossible, so the format is forced here
        // too.
        spec.format = "audio";
        // Index 0 is WAV, where the 0 is only a placeholder; indexes 1 to 4 are M4A at those
        // bitrates.
        int[] kbps = {0, 320, 256, 192, 128};
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < kbps.length; i++) {
            ExportSpec probe = copyOf(spec);
            probe.format = "audio";
            probe.audFmt = i == 0 ? "wav" : "m4a";
            // WAV estimates use bitrate 0, since its size is not set by a bitrate.
            probe.audKbps = i == 0 ? 0 : kbps[i];
            String size = ExportSpec.sizeLabel(probe.estimateBytes(srcW, srcH, durationMs));
            if (i == 0) {
                labels.add("WAV — lossless\n   ≈ " + size + " · 44.1 kHz");
            } else {
                String tag = kbps[i] == 192 ? " · recommended"
                        : kbps[i] == 320 ? " · best quality"
                        : kbps[i] == 128 ? " · smallest" : "";
                labels.add("M4A — " + kbps[i] + " kbps\n   ≈ " + size + tag);
            }
        }
        labels.add("⚙ Advanced settings…");

        new AlertDialog.Builder(activity).setTitle("Audio format")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // Advanced is the sixth row, one past the last kbps index.
                    if (which == kbps.length) {
                        advancedAudio(activity, prefs, spec, srcW, srcH, durationMs, listener);
                        return;
                    }
                    spec.audFmt = which == 0 ? "wav" : "m4a";
                    // Picking WAV leaves audKbps untouched, so the earlier M4A bitrate survives in
                    // the saved spec.
                    if (which > 0) spec.audKbps = kbps[which];
                    commit(activity, prefs, spec, listener);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static void advancedAudio(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                      int srcW, int srcH, long durationMs, Listener listener) {
        Rows rows = new Rows(activity);
        TextView estimate = rows.header("Estimated file: ≈ " +
                ExportSpec.sizeLabel(spec.estimateBytes(srcW, srcH, durationMs)));
        Runnable refresh = () -> estimate.setText("Estimated file: ≈ "
                + ExportSpec.sizeLabel(spec.estimateBytes(srcW, srcH, durationMs)));

        List<String> formatLabels = new ArrayList<>();
        formatLabels.add("M4A — AAC");
        formatLabels.add("WAV — lossless");
        rows.choice("Format", formatLabels,
                () -> "wav".equals(spec.audFmt) ? 1 : 0,
                idx -> { spec.audFmt = idx == 1 ? "wav" : "m4a";
                    refresh.run(); },
                () -> "wav".equals(spec.audFmt) ? "WAV — lossless" : "M4A — AAC");

        // Unlike the quick list, this includes 96 and has no 0, so a stored 0 or unlisted rate
        // preselects 320.
        int[] kbpsValues = {320, 256, 192, 128, 96};
        List<String> kbpsLabels = new ArrayList<>();
        for (int kbps : kbpsValues) kbpsLabels.add(kbps + " kbps");
        // This row stays tappable for WAV, but its shown text switches to the lossless note.
        rows.choice("Bitrate", kbpsLabels, () -> indexOf(kbpsValues, spec.audKbps),
                idx -> { spec.audKbps = kbpsValues[idx]; refresh.run(); },
                () -> "wav".equals(spec.audFmt) ? "— (lossless)" : spec.audKbps + " kbps");

        List<String> channelLabels = new ArrayList<>();
        channelLabels.add("Stereo");
        channelLabels.add("Mono — half the size");
        // Only 1 or 2 is ever stored; any value other than 1 is shown as Stereo.
        rows.choice("Channels", channelLabels,
                () -> spec.audCh == 1 ? 1 : 0,
                idx -> { spec.audCh = idx == 1 ? 1 : 2; refresh.run(); },
                () -> spec.audCh == 1 ? "Mono" : "Stereo");

        // A fixed, non-tappable row: nothing in the spec changes the sample rate here.
        rows.value("Sample rate", "44 100 Hz (CD) — matches the project mix");
        rows.show("Audio — advanced", () -> commit(activity, prefs, spec, listener));
    }

    // ---------------------------- gif ---------------------------------

    private static void gifList(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                int srcW, int srcH, long durationMs, Listener listener) {
        spec.format = "gif";
        // The quick list offers four fixed heights; only the height differs between rows.
        int[] heights = {180, 240, 360, 480};
        List<String> labels = new ArrayList<>();
        for (int h : heights) {
            // A negative gifSecs means the whole project and is passed as -1 ms; otherwise seconds
            // become milliseconds, e.g. 10 becomes 10000.
            GifOptions.Result probe = GifOptions.sanitize(0, h, spec.gifFps, spec.gifSecs < 0 ? -1L : spec.gifSecs * 1000L,
                    spec.gifLoop, spec.gifDither, srcW, srcH, durationMs);
            String tag = h == 360 ? " — recommended" : h == 180 ? " — tiny" : "";
            // Estimates above 30,000,000 bytes get a warning mark before the size.
            labels.add(h + "p" + tag + "\n   "
                    + (probe.estimateBytes() > 30000000L ? "⚠ " : "")
                    + "≈ " + GifOptions.formatSize(probe.estimateBytes())
                    + " · " + probe.effectiveFpsLabel() + " fps · "
                    + secsLabel(probe.durationMs));
        }
        labels.add("⚙ Advanced settings…");

        new AlertDialog.Builder(activity)
                .setCustomTitle(titled(activity, "GIF size", "GIFs have no sound and only 256 colours per frame. "
                        + "360p at 10 fps for 10 seconds is the usual sweet spot for sharing."))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // Matches the Advanced row appended after the four heights.
                    if (which == heights.length) {
                        advancedGif(activity, prefs, spec, srcW, srcH, durationMs, listener);
                        return;
                    }
                    // Only the height changes; frame rate, length, loop and dither keep their
                    // saved values.
                    spec.gifH = heights[which];
                    commit(activity, prefs, spec, listener);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static void advancedGif(Activity activity, SharedPreferences prefs, ExportSpec spec,
                                    int srcW, int srcH, long durationMs, Listener listener) {
        Rows rows = new Rows(activity);
        // Created empty and filled by the immediate refresh below, so it shows the loaded settings
        // before any pick.
        TextView estimate = rows.header("");
        Runnable refresh = () -> {
            GifOptions.Result probe = gifOf(spec, srcW, srcH, durationMs);
            estimate.setText((probe.estimateBytes() > 30000000L ? "⚠ " : "")
                    + "Estimated size ≈ " + GifOptions.formatSize(probe.estimateBytes())
                    + " · " + probe.frameCount() + " frames at " + probe.effectiveFpsLabel() + " fps");
        };
        refresh.run();

        // This list adds 320, which the quick list lacks; a stored height outside it preselects
        // 180.
        int[] heights = {180, 240, 320, 360, 480};
        List<String> heightLabels = new ArrayList<>();
        for (int h : heights) heightLabels.add(h + "p");
        rows.choice("Size", heightLabels, () -> indexOf(heights, spec.gifH),
                idx -> { spec.gifH = heights[idx]; refresh.run(); }, () -> spec.gifH + "p");

        int[] fpsValues = {5, 8, 10, 12, 20, 25};
        List<String> fpsLabels = new ArrayList<>();
        for (int fps : fpsValues) {
            fpsLabels.add(fps + " fps (" + GifOptions.effectiveFpsLabel(fps) + ")");
        }
        rows.choice("Frame rate", fpsLabels, () -> indexOf(fpsValues, spec.gifFps),
                idx -> { spec.gifFps = fpsValues[idx]; refresh.run(); },
                () -> GifOptions.effectiveFpsLabel(spec.gifFps) + " fps");

        // -1 selects the whole project, matching the negative check in gifOf.
        int[] secValues = {5, 10, 15, 30, 60, -1};
        List<String> secLabels = new ArrayList<>();
        secLabels.add("First 5 s");
        secLabels.add("First 10 s");
        secLabels.add("First 15 s");
        secLabels.add("First 30 s");
        secLabels.add("First 60 s");
        secLabels.add("Whole project (" + secsLabel(durationMs) + ")");
        rows.choice("Length", secLabels, () -> indexOf(secValues, spec.gifSecs),
                idx -> { spec.gifSecs = secValues[idx]; refresh.run(); },
                () -> spec.gifSecs < 0 ? "Whole project" : "First " + spec.gifSecs + " s");

        List<String> loopLabels = new ArrayList<>();
        loopLabels.add("Loop forever");
        loopLabels.add("Play once");
        // The picked index is stored as the value, so index 1 means play once and 0 loops forever;
        // this pick does not rerun the estimate.
        rows.choice("Playback", loopLabels,
                () -> spec.gifLoop == 1 ? 1 : 0,
                idx -> spec.gifLoop = idx,
                () -> spec.gifLoop == 1 ? "Play once" : "Loop forever");

        List<String> ditherLabels = new ArrayList<>();
        ditherLabels.add("Sharper (no dither)");
        ditherLabels.add("Smoother (dither) — removes banding, bigger file");
        // As with playback, the index doubles as the stored dither flag.
        rows.choice("Colours", ditherLabels,
                () -> spec.gifDither == 1 ? 1 : 0,
                idx -> { spec.gifDither = idx; refresh.run(); },
                () -> spec.gifDither == 1 ? "Smoother (dither)" : "Sharper (no dither)");

        rows.show("GIF — advanced", () -> commit(activity, prefs, spec, listener));
    }

    // --------------------------- plumbing -----------------------------

    private static void commit(Activity activity, SharedPreferences prefs, ExportSpec spec,
                               Listener listener) {
        // Set before saving so the next show offers Repeat with these settings.
        spec.hasRun = true;
        // Saved before the listener runs, so the choice persists even if the export itself fails.
        spec.save(new PrefStore(prefs));
        listener.onExport(spec);
    }

    /**
     * Uses the same argument mapping as gifList's probe, but with the spec's own height.
     */
    private static GifOptions.Result gifOf(ExportSpec spec, int srcW, int srcH, long durationMs) {
        return GifOptions.sanitize(0, spec.gifH, spec.gifFps,
                spec.gifSecs < 0 ? -1L : spec.gifSecs * 1000L,
                spec.gifLoop, spec.gifDither, srcW, srcH, durationMs);
    }

    /**
     * Any format other than gif or audio is summarised as video.
     */
    private static String summary(ExportSpec spec, int srcW, int srcH, long durationMs) {
        if ("gif".equals(spec.format)) return "GIF " + spec.gifH + "p";
        if ("audio".equals(spec.format)) {
            return "wav".equals(spec.audFmt) ? "WAV lossless"
                    : "M4A " + spec.audKbps + " kbps";
        }
        // Height 0 shows the source dimensions, e.g. "1920×1080"; otherwise, e.g., "720p".
        return (spec.vidH == 0 ? srcW + "×" + srcH : spec.vidH + "p")
                + " · " + ("h265".equals(spec.vidCodec) ? "H.265" : "H.264")
                + " · ≈ " + ExportSpec.sizeLabel(spec.estimateBytes(srcW, srcH, durationMs));
    }

    private static String labelForHeight(SizeLadder.Result ladder, int h) {
        for (SizeLadder.Entry entry : ladder.entries) {
            // The first match wins: the project-size entry for 0, or any entry with the same
            // height.
            if ((entry.projectSize && h == 0) || entry.height == h) {
                return entry.label + " — " + entry.width + "×" + entry.height;
            }
        }
        // Used when the ladder lacks the height, e.g. 1440 gives "1440p".
        return h == 0 ? "Project size" : h + "p";
    }

    private static String subsWord(String subs) {
        // Null and unrecognised values, like "both", fall through to the burned-in plus .srt text.
        switch (subs == null ? "" : subs) {
            case "embed": return "captions burned in";
            case "srt": return ".srt file only";
            case "none": return "no captions";
            default: return "captions burned in + .srt";
        }
    }

    private static String secsLabel(long ms) {
        // Negative input is clamped to zero before whole seconds are taken.
        long s = Math.max(0L, ms) / 1000L;
        // A minute or more becomes m:ss, e.g. 75000 ms gives "1:15"; 59999 ms gives "59 s".
        // Locale.ROOT keeps the digits ASCII.
        return s >= 60L
                ? String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L)
                : s + " s";
    }

    private static int indexOf(int[] values, int wanted) {
        for (int i = 0; i < values.length; i++) if (values[i] == wanted) return i;
        // Returns 0 rather than -1, so a stored value missing from the list preselects the first
        // option.
        return 0;
    }

    private static int indexOf(String[] values, String wanted) {
        // A null wanted value never matches, so it also yields 0.
        for (int i = 0; i < values.length; i++) if (values[i].equals(wanted)) return i;
        return 0;
    }

    /**
     * hasRun is not copied; copies serve only as probes for estimateBytes.
     */
    private static ExportSpec copyOf(ExportSpec spec) {
        ExportSpec copy = new ExportSpec();
        copy.format = spec.format;
        copy.vidH = spec.vidH;
        copy.vidFps = spec.vidFps;
        copy.vidKbps = spec.vidKbps;
        copy.vidCodec = spec.vidCodec;
        copy.vidAudioKbps = spec.vidAudioKbps;
        copy.subs = spec.subs;
        copy.audFmt = spec.audFmt;
        copy.audKbps = spec.audKbps;
        copy.audCh = spec.audCh;
        copy.gifH = spec.gifH;
        copy.gifFps = spec.gifFps;
        copy.gifSecs = spec.gifSecs;
        copy.gifLoop = spec.gifLoop;
        copy.gifDither = spec.gifDither;
        return copy;
    }

    /**
     * Adapts SharedPreferences to ExportSpec.Store as string keys and values; each put applies its
     * own edit, which updates memory at once and writes to disk in the background.
     */
    private static final class PrefStore implements ExportSpec.Store {
        private final SharedPreferences prefs;
        PrefStore(SharedPreferences prefs) { this.prefs = prefs; }
        @Override public String get(String key, String fallback) { return prefs.getString(key, fallback); }
        @Override public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    }

    /** Scrollable list of labelled rows; every pick refreshes all rows' values. */
    private static final class Rows {
        private final Activity activity;
        private final LinearLayout box;
        /**
         * One refresher per choice row; every pick runs all of them.
         */
        private final List<Runnable> refreshers = new ArrayList<>();

        /**
         * The box collects header, choice and value rows in call order; show wraps it in a
         * ScrollView.
         */
        Rows(Activity activity) {
            this.activity = activity;
            float dp = activity.getResources().getDisplayMetrics().density;
            box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (16 * dp);
            box.setPadding(pad, (int) (4 * dp), pad, pad);
        }

        /**
         * Returns the view so the caller can rewrite its text later, as each refresh lambda does.
         */
        TextView header(String text) {
            float dp = activity.getResources().getDisplayMetrics().density;
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextSize(13f);
            view.setTextColor(activity.getColor(R.color.muted));
            view.setPadding(0, 0, 0, (int) (8 * dp));
            box.addView(view);
            return view;
        }

        void value(String label, String value) {
            row(label, value, null);
        }

        void choice(String label, List<String> options,
                    IntSupplier selected, IntConsumer onPick, Supplier<String> shown) {
            // A one-slot array lets the refresh lambda reach the view that row() creates in the
            // same statement.
            final TextView[] valueView = new TextView[1];
            Runnable refresh = () -> valueView[0].setText(shown.get());
            valueView[0] = row(label, shown.get(), () -> new AlertDialog.Builder(activity)
                    .setTitle(label)
                    .setSingleChoiceItems(options.toArray(new String[0]),
                            Math.max(0, selected.getAsInt()), (d, which) -> {
                                onPick.accept(which);
                                // Every row is refreshed, not just this one, because a pick can
                                // change another row's text; e.g. switching Format to WAV turns
                                // the Bitrate row into "— (lossless)".
                                for (Runnable r : refreshers) r.run();
                                d.dismiss();
                            })
                    .setNegativeButton("Cancel", null).show());
            // Registered after row() returns, so valueView[0] is set before any refresh can run.
            refreshers.add(refresh);
        }

        /**
         * Returns the value view so choice can update it.
         */
        private TextView row(String label, String value, Runnable onTap) {
            float dp = activity.getResources().getDisplayMetrics().density;
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));

            TextView key = new TextView(activity);
            key.setText(label);
            key.setTextSize(14f);
            key.setTextColor(activity.getColor(R.color.nr_text));
            // Weights 1 and 1.4 split the row width about 42% for the label and 58% for the value.
            key.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            line.addView(key);

            TextView val = new TextView(activity);
            val.setText(value);
            val.setTextSize(14f);
            val.setGravity(Gravity.END);
            // Tappable rows use the accent colour; fixed rows are muted.
            val.setTextColor(activity.getColor(onTap == null ? R.color.muted : R.color.accent));
            val.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f));
            line.addView(val);

            if (onTap != null) {
                line.setOnClickListener(v -> onTap.run());
            } else {
                // Fixed rows get no click listener and are disabled.
                line.setEnabled(false);
            }
            box.addView(line);
            return val;
        }

        /**
         * The box is attached to a new ScrollView here, so show must be called once per Rows; a
         * second call would give the box a second parent.
         */
        void show(String title, Runnable onExport) {
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(box);
            // Export runs the callback with the spec as edited; Cancel just closes and discards
            // nothing already written to the in-memory spec.
            new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                    .setPositiveButton("Export", (d, which) -> onExport.run())
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }
}
