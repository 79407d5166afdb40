/*
 * Loads a finished job by the id passed in the intent, resolves each stem name to a WAV file on
 * disk, and builds one card per found track whose mute toggle and slider write straight into the
 * shared MixEngine.Track objects that StudioPlayer reads. The tracks list and the waves list are
 * filled in the same order, so index i pairs a track, its waveform and its stem name across
 * loading, seeking, export and editor handoff. The player's progress callback drives the
 * playheads, the time label, the play button and the muted video preview. Peaks, filmstrip frames,
 * editor projects and exports are each built on their own daemon thread and posted back to the UI
 * thread with runOnUiThread.
 */
package com.pririto.noiseremover.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.job.LocalQueue;
import com.pririto.noiseremover.media.AacEncoder;
import com.pririto.noiseremover.media.AudioReplacer;
import com.pririto.noiseremover.studio.MixEngine;
import com.pririto.noiseremover.studio.StudioPlayer;
import com.pririto.noiseremover.studio.WaveformView;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Studio player for a finished job. One waveform row per extracted track, a
 * mute toggle and a volume slider (0–150%) on each, tap-to-seek on the
 * waveforms, and two ways to keep the result:
 *   - Export — the WAV/M4A (and MP4 for video jobs) export dialog.
 *   - Open in Editor — hands the stems to the multi-track timeline editor as a
 *     fresh project.
 * Video jobs get the video playing muted in sync (with the mixed audio
 * replacing the sound when you export the MP4).
 */
public class StudioActivity extends AppCompatActivity {

    /**
     * Intent key whose string value is the job's clientJobId; onCreate finishes at once when it is
     * absent or no job is stored under it.
     */
    public static final String EXTRA_ID = "clientJobId";

    /**
     * The loaded job record; supplies the stem names, file prefix, display name, source URI and
     * the video flag.
     */
    private LocalQueue entry;
    /**
     * One entry per stem file found on disk, in stem order; the same objects are handed to
     * StudioPlayer and MixEngine.mixToWav, so mute and gain edits reach both playback and export.
     */
    private final List<MixEngine.Track> tracks = new ArrayList<>();
    /**
     * Index-aligned with tracks because trackRow appends one view per track in the same loop.
     */
    private final List<WaveformView> waves = new ArrayList<>();
    private StudioPlayer player;

    /**
     * Refreshed on every player callback as elapsed and total time in minutes and seconds.
     */
    private TextView timeText;
    private MaterialButton playBtn;
    /**
     * Created only for video jobs, once the TextureView's surface exists, and stays null
     * otherwise.
     */
    private MediaPlayer video;
    /**
     * Set only by the prepared listener; syncVideo does nothing until it is true, since seeking or
     * starting an unprepared MediaPlayer throws.
     */
    private boolean videoReady;
    /**
     * Wall-clock time of the last drift check, used to run that check at most once every 2000 ms
     * while playing.
     */
    private long lastNudge;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_studio);
        findViewById(R.id.btn_studio_back).setOnClickListener(v -> finish());
        timeText = findViewById(R.id.time_text);
        playBtn = findViewById(R.id.btn_play);

        // A missing extra skips the load entirely and falls through to the same finish path as an
        // unknown id.
        String id = getIntent().getStringExtra(EXTRA_ID);
        entry = id == null ? null : LocalQueue.load(this, id);
        if (entry == null) {
            Toast.makeText(this, "This Studio job is gone — run it again", Toast.LENGTH_LONG).show();
            // The return is needed because finish() does not stop onCreate; the code below would
            // dereference the null entry.
            finish(); return;
        }

        // Build the track list (the job's stems, else the default two).
        List<String> all = entry.stems.isEmpty()
                ? Arrays.asList("vocals", "instrumental") : entry.stems;
        // An empty stems list on the job falls back to vocals plus instrumental, so a job with no
        // stem list still finds those two files.
        List<String> stems = new ArrayList<>();   // the names of the tracks found, in step
        for (String name : all) {
            java.io.File wav = new java.io.File(LocalQueue.dir(this),
                    entry.clientJobId + "-" + name + ".wav");
            // Only the instrumental stem has a second file name to try; any other name whose file
            // is missing is dropped.
            if (!wav.exists() && "instrumental".equals(name)) // alternative file name for the background track
                wav = new java.io.File(LocalQueue.dir(this), entry.clientJobId + "-instr.wav");
            // Stems whose file is missing are skipped with their names, so each track keeps its own.
            if (wav.exists()) { tracks.add(new MixEngine.Track(wav, 1f)); stems.add(name); }
        }
        // Reached when none of the candidate files exist, including the two default names.
        if (tracks.isEmpty()) {
            Toast.makeText(this, "The Studio tracks for this job are gone — run it again",
                    Toast.LENGTH_LONG).show();
            finish(); return;
        }

        ((TextView) findViewById(R.id.studio_title)).setText(entry.name
                + (entry.numSpeakers > 0 ? " · 👥" + entry.numSpeakers : ""));
        // Because stems grew only alongside tracks, stems.get(i) is always the name of
        // tracks.get(i).
        LinearLayout trackBox = findViewById(R.id.tracks_box);
        for (int i = 0; i < tracks.size(); i++) {
            // Track i is paired with stem name i.
            String name = stems.get(i);
            trackBox.addView(trackRow(name, tracks.get(i)));
        }

        try {
            // The callback gets the current frame, the total frames and the play state; the
            // playhead fraction is frame over total, with 0 when total is 0.
            player = new StudioPlayer(tracks, (frame, total, playing) -> {
                float f = total > 0 ? (float) frame / total : 0f;
                for (WaveformView w : waves) w.setPlayhead(f);
                // Frames become whole seconds by dividing by the sample rate, floored at 1 to
                // avoid dividing by zero; at 44100 Hz, frame 5512500 is 125 s and shows as 2:05.
                long sec = frame / Math.max(1, player.sampleRate()), tot = total / Math.max(1, player.sampleRate());
                timeText.setText(String.format(Locale.ROOT, "%d:%02d / %d:%02d",
                        sec / 60, sec % 60, tot / 60, tot % 60));
                playBtn.setText(playing ? "⏸ Pause" : "▶ Play");
                // Each callback also gives the video preview a chance to follow the audio clock.
                syncVideo(playing, frame);
            });
        } catch (Exception e) {
            // Any failure opening the tracks closes the studio, since every later control calls
            // player.
            Toast.makeText(this, "Could not open the tracks: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish(); return;
        }

        playBtn.setOnClickListener(v -> {
            if (player.isPlaying()) player.pause();
            else {
                // A press after playback ran to the end rewinds to frame 0 first, so Play starts
                // again instead of stopping at once.
                if (player.currentFrame() >= player.totalFrames()) player.seekFrames(0);
                player.play();
            }
        });
        findViewById(R.id.btn_export).setOnClickListener(v -> exportDialog());
        // The stems list is captured so the editor lanes get the same names as the studio rows.
        findViewById(R.id.btn_open_editor).setOnClickListener(v -> openInEditor(stems));

        // Waveform peaks load after the rows exist, because loadWaveforms writes into the views
        // already in waves.
        loadWaveforms();
        if (entry.isVideo) setupVideo();
    }

    /**
     * Builds one card for a track: a header with icon, name and mute toggle, a tap-to-seek
     * waveform, and a 0–150 volume slider whose value divided by 100 becomes the track's gain.
     */
    private LinearLayout trackRow(String stem, MixEngine.Track track) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card);
        // Sizes are given in dp and multiplied by the screen density, so 12 dp is 36 px at density
        // 3.
        int p = (int) (12 * d);
        row.setPadding(p, p, p, p);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = (int) (8 * d);
        row.setLayoutParams(rlp);

        // Header: name + icon + mute toggle (on the right).
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(this);
        name.setText(iconOf(stem) + " " + prettyName(stem));
        name.setTextColor(getColor(R.color.nr_text));
        name.setTextSize(15);
        name.setTypeface(null, Typeface.BOLD);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(name);
        TextView mute = new TextView(this);
        mute.setText("🔊");
        mute.setTextSize(18);
        mute.setPadding((int) (6 * d), 0, 0, 0);
        // Flipping muted on the shared Track object is all the toggle does; the emoji is updated
        // to match.
        mute.setOnClickListener(v -> {
            track.muted = !track.muted;
            mute.setText(track.muted ? "🔇" : "🔊");
        });
        head.addView(mute);
        row.addView(head);

        // Waveform.
        WaveformView wave = new WaveformView(this, null);
        wave.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * d)));
        // The waveform reports a 0–1 fraction of its width; multiplied by totalFrames it becomes a
        // frame, so a tap at 0.25 on a 1,000,000-frame mix seeks to 250000.
        wave.setSeekListener(f -> player.seekFrames((long) (f * player.totalFrames())));
        waves.add(wave);
        row.addView(wave);

        // Volume slider.
        LinearLayout vrow = new LinearLayout(this);
        vrow.setOrientation(LinearLayout.HORIZONTAL);
        vrow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText("Volume");
        label.setTextColor(getColor(R.color.muted));
        label.setTextSize(12);
        vrow.addView(label);
        TextView value = new TextView(this);
        value.setText("100%");
        value.setTextColor(getColor(R.color.muted));
        value.setTextSize(12);
        value.setGravity(Gravity.END);
        value.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        vrow.addView(value);
        row.addView(vrow);
        Slider gain = new Slider(this);
        // Step 1 keeps the value a whole percent, so the label's int cast loses nothing; the
        // default 100 gives gain 1.0.
        gain.setValueFrom(0f); gain.setValueTo(150f); gain.setStepSize(1f); gain.setValue(100f);
        gain.addOnChangeListener((s, v, user) -> {
            // Gain runs from 0.0 to 1.5 here; 150 on the slider becomes 1.5.
            track.gain = v / 100f;
            value.setText(String.format(Locale.ROOT, "%d%%", (int) v));
        });
        row.addView(gain);
        return row;
    }

    /**
     * Maps the known stem names to display labels; a name starting with speaker keeps its suffix
     * after those seven letters, so speaker2 becomes Speaker 2, and any other name is shown
     * unchanged.
     */
    private String prettyName(String stem) {
        if ("vocals".equals(stem)) return "Voice";
        if ("instrumental".equals(stem)) return "Background";
        if (stem.startsWith("speaker")) return "Speaker " + stem.substring(7);
        return stem;
    }

    /**
     * The voice icon is the fallback for every name that is neither instrumental nor
     * speaker-prefixed.
     */
    private String iconOf(String stem) {
        if ("instrumental".equals(stem)) return "🎵";
        if (stem.startsWith("speaker")) return "👤";
        return "🗣";
    }

    private void loadWaveforms() {
        // Peaks are read one track at a time off the UI thread; each result is posted to the
        // waveform at the same index.
        Thread t = new Thread(() -> {
            for (int i = 0; i < tracks.size(); i++) {
                try {
                    float[] peaks = MixEngine.peaks(tracks.get(i).wav, 600);
                    // A copy of the loop index is taken because a lambda can capture only
                    // effectively final locals.
                    int idx = i;
                    runOnUiThread(() -> waves.get(idx).setPeaks(peaks));
                } catch (Exception ignore) { /* waveform is cosmetic */ }
            }
        }, "peaks");
        // A daemon thread does not hold the process open if the activity goes away mid-read.
        t.setDaemon(true);
        t.start();
    }

    // ---- Video preview ---------------------------------------------------

    private void setupVideo() {
        // Both the video pane and the filmstrip are made visible only for video jobs.
        findViewById(R.id.video_pane).setVisibility(View.VISIBLE);
        findViewById(R.id.filmstrip).setVisibility(View.VISIBLE);
        TextureView tv = findViewById(R.id.video_texture);
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                try {
                    // The MediaPlayer can only be given a surface once the texture exists, so
                    // creation waits for this callback.
                    video = new MediaPlayer();
                    video.setDataSource(StudioActivity.this, Uri.parse(entry.uri));
                    video.setSurface(new Surface(st));
                    video.setVolume(0f, 0f); // the Studio mix plays through the engine
                    video.setOnPreparedListener(mp -> { videoReady = true; fitVideoPane(); });
                    video.setOnVideoSizeChangedListener((mp, vw, vh) -> fitVideoPane());
                    video.prepareAsync();
                } catch (Exception ignore) {
                    findViewById(R.id.video_pane).setVisibility(View.GONE);
                }
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
        buildFilmstrip();
    }

    /**
     * Sizes the pane to the video's aspect ratio at full pane width, capped at 300 dp tall; past
     * the cap the width shrinks to keep the ratio, e.g. a 1080x1920 video in a 1080 px pane at
     * density 2.625 gives h 787 and w 442.
     */
    private void fitVideoPane() {
        if (video == null) return;
        int vw = video.getVideoWidth(), vh = video.getVideoHeight();
        if (vw <= 0 || vh <= 0) return;
        View pane = findViewById(R.id.video_pane);
        int w = pane.getWidth();
        // Before layout the pane width is 0, so the fit is retried after the next layout pass.
        if (w <= 0) { pane.post(this::fitVideoPane); return; }
        float density = getResources().getDisplayMetrics().density;
        int maxH = (int) (300 * density);
        int h = w * vh / vw;
        if (h > maxH) { h = maxH; w = vw * h / vh; }
        ViewGroup.LayoutParams lp = pane.getLayoutParams();
        lp.height = h;
        pane.setLayoutParams(lp);
        TextureView tv = findViewById(R.id.video_texture);
        tv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(w, h,
                Gravity.CENTER));
    }

    /**
     * Grabs ten frames across the source video on a background thread, scales each to 80 px tall,
     * and adds them as equal-width tiles that seek the audio when tapped.
     */
    private void buildFilmstrip() {
        LinearLayout strip = findViewById(R.id.filmstrip);
        Thread t = new Thread(() -> {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            android.os.ParcelFileDescriptor pfd = null;
            try {
                pfd = getContentResolver()
                        .openFileDescriptor(Uri.parse(entry.uri), "r");
                r.setDataSource(pfd.getFileDescriptor());
                // The duration metadata is in milliseconds; a missing value throws here and the
                // strip is simply left empty.
                long durMs = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int shots = 10, h = 80;
                for (int i = 0; i < shots; i++) {
                    // Each shot is taken at the middle of its tenth, in microseconds; for a 60000
                    // ms video, shot 0 is at 3 s and shot 9 at 57 s.
                    long t0 = durMs * 1000L * i / shots + durMs * 500L / shots;
                    Bitmap bmp = r.getFrameAtTime(t0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A frame that cannot be decoded leaves no tile, so the strip can hold fewer
                    // than ten.
                    if (bmp == null) continue;
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                            Math.max(1, bmp.getWidth() * h / Math.max(1, bmp.getHeight())), h, true);
                    int idx = i;
                    runOnUiThread(() -> {
                        ImageView iv = new ImageView(this);
                        iv.setImageBitmap(scaled);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        // The tap seeks to the middle of the tile's tenth, (2·idx+1)/20 of the
                        // total frames, matching the time its picture came from.
                        iv.setOnClickListener(v -> player.seekFrames(
                                player.totalFrames() * (idx * 2L + 1) / (shots * 2)));
                        strip.addView(iv);
                    });
                }
            } catch (Exception ignore) { /* filmstrip is cosmetic */ } finally {
                // The retriever and file descriptor are released whether the loop finished or
                // failed.
                try { r.release(); if (pfd != null) pfd.close(); } catch (Exception ignored) { }
            }
        }, "filmstrip");
        t.setDaemon(true);
        t.start();
    }

    /** Keep the muted video glued to the mix clock (seek on pause/resume, gentle nudges). */
    private void syncVideo(boolean playing, long frame) {
        // Does nothing for audio jobs and until the video has been prepared.
        if (video == null || !videoReady) return;
        long ms = frame * 1000L;
        try {
            // Converts the audio frame to milliseconds and subtracts the player's latency, clamped
            // at 0; frame 441000 at 44100 Hz with 100 ms latency gives 9900 ms.
            long target = Math.max(0, ms / Math.max(1, player.sampleRate()) - player.latencyMs());
            // On a change of play state the video seeks before starting, and pauses before
            // seeking, so it resumes or rests at the audio position.
            if (playing && !video.isPlaying()) {
                video.seekTo(target, MediaPlayer.SEEK_CLOSEST);
                video.start();
            } else if (!playing && video.isPlaying()) {
                video.pause();
                video.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            } else if (playing && System.currentTimeMillis() - lastNudge > 2000) {
                lastNudge = System.currentTimeMillis();
                if (Math.abs(video.getCurrentPosition() - target) > 200)
                    video.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            }
        } catch (Exception ignore) { /* video is cosmetic */ }
    }

    @Override protected void onDestroy() {
        // Both null checks are needed because onCreate can finish before the player or the video
        // is created.
        if (player != null) player.release();
        if (video != null) {
            try { video.release(); } catch (Exception ignore) { }
        }
        super.onDestroy();
    }

    // ---- Editor handoff ----------------------------------------------------

    /**
     * Build a timeline project from the tracks — the video (muted) on its own lane
     * plus each track as its own audio lane — and open it in the editor.
     */
    private void openInEditor(List<String> stems) {
        // Importing assets and parsing WAV headers touch files, so the project is built off the UI
        // thread.
        Thread t = new Thread(() -> {
            try {
                Project proj = new Project();
                // The regex drops only the last extension: clip.final.mp4 becomes clip.final.
                proj.name = entry.name.replaceAll("\\.[^.]*$", "");
                long maxMs = 0;
                if (entry.isVideo) {
                    Project.Asset va = ProjectStore.importAsset(this, proj,
                            Uri.parse(entry.uri), entry.name, "video/*");
                    Clip vc = new Clip();
                    vc.assetId = va.id; vc.durationMs = va.durationMs;
                    // The video clip gets gain 0 so only the stem lanes are heard in the editor.
                    vc.mediaMs = va.durationMs; vc.gain = 0f;
                    Lane vl = new Lane();
                    vl.clips.add(vc);
                    proj.lanes.add(vl);
                    // An unknown size falls back to 1280x720; a rotation of 90 or 270 swaps the
                    // sides so a portrait clip gives a portrait canvas.
                    int w = va.width > 0 ? va.width : 1280, h = va.height > 0 ? va.height : 720;
                    if (va.rotation == 90 || va.rotation == 270) { int s = w; w = h; h = s; }
                    proj.width = w; proj.height = h;
                    maxMs = va.durationMs;
                }
                for (int i = 0; i < tracks.size(); i++) {
                    java.io.File wav = tracks.get(i).wav;
                    // Duration comes from the WAV header in microseconds and is turned into
                    // milliseconds.
                    long dur = WavCodec.parse(wav).durationUs() / 1000;
                    Project.Asset aa = ProjectStore.importLocalFile(this, proj, wav,
                            "audio", prettyName(stems.get(i)), dur);
                    Clip c = new Clip();
                    c.assetId = aa.id; c.durationMs = dur; c.mediaMs = dur;
                    Lane l = new Lane();
                    l.clips.add(c);
                    proj.lanes.add(l);
                    maxMs = Math.max(maxMs, dur);
                }
                // The project is saved before the editor starts, since the editor is given only
                // its id.
                ProjectStore.save(this, proj);
                runOnUiThread(() -> {
                    // Studio playback is paused so it does not keep playing under the editor.
                    if (player != null) player.pause();
                    startActivity(new Intent(this, com.pririto.noiseremover.ui.editor.EditorActivity.class)
                            .putExtra(com.pririto.noiseremover.ui.editor.EditorActivity.EXTRA_PROJECT, proj.id));
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Could not create the project: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "to-editor");
        t.setDaemon(true);
        t.start();
    }

    // ---- Export ------------------------------------------------------------

    /** Export format picker; video jobs also get the MP4 option. */
    private void exportDialog() {
        // Captured as a local so the item callback keeps the same choice list that was shown.
        boolean video = entry.isVideo;
        String[] items = video
                ? new String[]{"Video with this mix (MP4)", "Audio only — WAV (lossless)",
                        "Audio only — M4A 192 kbps", "Audio only — M4A 128 kbps"}
                : new String[]{"WAV (lossless)", "M4A 256 kbps", "M4A 192 kbps", "M4A 128 kbps"};
        new AlertDialog.Builder(this)
                .setTitle("Export mix as")
                .setItems(items, (d, w) -> {
                    // For video jobs item 0 is the MP4; items 1 to 3 shift down to WAV, 192 kbps
                    // and 128 kbps, while audio jobs offer WAV plus 256, 192 and 128 kbps.
                    if (video) {
                        if (w == 0) runExport("video", 0);
                        else runExport(w == 1 ? "wav" : "m4a",
                                w == 1 ? 0 : w == 2 ? 192000 : 128000);
                    } else {
                        if (w == 0) runExport("wav", 0);
                        else runExport("m4a", w == 1 ? 256000 : w == 2 ? 192000 : 128000);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Mixes every track into one WAV, then for video or m4a converts that WAV, saves the result to
     * the library, and reports progress and the outcome in dialogs.
     */
    private void runExport(String kind, int bitrate) {
        if (player != null) player.pause();
        android.app.ProgressDialog dlg = new android.app.ProgressDialog(this);
        dlg.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMessage("Mixing the tracks…");
        dlg.setMax(100);
        dlg.setCancelable(false);
        CancelFlag flag = new CancelFlag();
        // Cancel only sets the shared flag; the worker notices it inside the mix or encode calls,
        // and the failure path tells a cancel apart by reading the flag.
        dlg.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, "Cancel", (x, y) -> { flag.set(); dlg.dismiss(); });
        dlg.show();
        int[] last = {-1};
        // Percent is clamped to 0–100, and a repeat of the last percent with no new message is
        // dropped so the UI thread is not flooded.
        java.util.function.BiConsumer<Integer, String> prog = (pct, msg) -> {
            int p = Math.min(100, Math.max(0, pct));
            if (p == last[0] && msg == null) return;
            last[0] = p;
            runOnUiThread(() -> {
                // Updates that arrive after the dialog was dismissed are ignored.
                if (!dlg.isShowing()) return;
                dlg.setProgress(p);
                if (msg != null) dlg.setMessage(msg);
            });
        };

        Thread t = new Thread(() -> {
            String baseName = entry.name.replaceAll("\\.[^.]*$", "") + " (mix)";
            java.io.File dir = LocalQueue.dir(this);
            java.io.File mixWav = new java.io.File(dir, entry.clientJobId + "-mix.wav");
            java.io.File result = null;
            try {
                // Mix: the long pole, so it owns most of the bar.
                int mixShare = ("video".equals(kind) || "m4a".equals(kind)) ? 45 : 95;
                MixEngine.mixToWav(tracks, mixWav,
                        (done, total) -> prog.accept((int) (done * mixShare / Math.max(1, total)), null), flag);
                String ext;
                boolean isVideo = false;
                String savedName;
                if ("video".equals(kind)) {
                    java.io.File out = new java.io.File(dir, entry.clientJobId + "-mix.mp4");
                    result = out;
                    prog.accept(45, "Rebuilding the video…");
                    AudioReplacer.replaceAudio(this, Uri.parse(entry.uri), mixWav, out,
                            (done, total) -> prog.accept(45 + (int) (done * 53 / Math.max(1, total)), null), flag);
                    ext = ".mp4"; isVideo = true;
                    savedName = baseName + ext;
                    // The mixed WAV was only the input to the rebuild, so it is deleted once the
                    // MP4 exists.
                    mixWav.delete();
                } else if ("m4a".equals(kind)) {
                    java.io.File out = new java.io.File(dir, entry.clientJobId + "-mix.m4a");
                    result = out;
                    prog.accept(45, "Encoding M4A…");
                    AacEncoder.encodeWavToM4a(mixWav, out, bitrate,
                            (done, total) -> prog.accept(45 + (int) (done * 53 / Math.max(1, total)), null), flag);
                    ext = ".m4a";
                    savedName = baseName + ext;
                    mixWav.delete();
                } else {
                    // For WAV the mix file itself is the result and is kept.
                    result = mixWav; ext = ".wav";
                    savedName = baseName + ext;
                }
                prog.accept(99, "Saving to your library…");
                // isVideo is true only for the MP4, and the success message shows Movies or Music
                // to match.
                Uri saved = com.pririto.noiseremover.save.ResultSaver.save(this, result, savedName, isVideo);
                // Copies into final locals because the UI lambda cannot capture the reassigned
                // ones.
                Uri finalUri = saved;
                boolean finalVideo = isVideo;
                String finalName = savedName;
                runOnUiThread(() -> {
                    dlg.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle("Exported ✓")
                            .setMessage("Saved as \"" + finalName + "\" in your "
                                    + (finalVideo ? "Movies" : "Music") + "/NoiseRemover folder.")
                            .setPositiveButton("Open", (d, w) -> {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(finalUri, finalVideo ? "video/mp4" : "audio/*")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } catch (Exception ignore) { }
                            })
                            .setNegativeButton("Done", null).show();
                });
            } catch (Exception e) {
                // On failure or cancel both the mix and any partial output are removed; for a WAV
                // export these are the same file.
                mixWav.delete();
                if (result != null) result.delete();
                // The flag is read here, on the worker, so the toast can say cancelled rather than
                // failed.
                boolean cancelled = flag.isSet();
                runOnUiThread(() -> {
                    dlg.dismiss();
                    Toast.makeText(this, cancelled ? "Export cancelled"
                            : "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }, "export");
        t.setDaemon(true);
        t.start();
    }
}
