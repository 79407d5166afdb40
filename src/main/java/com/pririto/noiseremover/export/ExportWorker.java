/*
 * Runs one queued export. It loads the queue entry and its project, then mixes the timeline into a
 * scratch WAV and converts its channel count when the target is not stereo. From that WAV it keeps
 * a WAV, encodes an M4A, or, for MP4, renders the picture with Media3 Transformer and puts the
 * sound under it. GIF takes a separate path: it renders a trimmed MP4 and samples frames into a
 * GIF encoder. Progress goes through stage and stageThrottled, which publish to JobBus, log stage
 * changes on the entry and repaint a notification keyed by the entry id's hash. Each outcome
 * writes a phase to the entry (done, cancelled or failed), saves it and clears the job from
 * JobBus.
 */
package com.pririto.noiseremover.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririto.noiseremover.App;
import com.pririto.noiseremover.captions.SrtCodec;
import com.pririto.noiseremover.job.JobBus;
import com.pririto.noiseremover.job.LocalQueue;
import com.pririto.noiseremover.media.AacEncoder;
import com.pririto.noiseremover.media.AudioReplacer;
import com.pririto.noiseremover.save.ResultSaver;
import com.pririto.noiseremover.studio.TimelineMixer;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.CompositionBuilder;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.ui.MainActivity;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavChannels;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs an export as a WorkManager job with a foreground notification.
 *
 * Pipeline per kind:
 *   1. mix the timeline         -> WAV
 *   2. convert channels         -> N-channel WAV (only when not stereo)
 *   3. encode per kind          -> WAV / M4A (AAC) / MP4 (video render + sound)
 *   4. save to the public folder, optionally an SRT into Downloads
 *   5. delete scratch files; update the queue entry
 * GIF takes its own pipeline.
 */
public class ExportWorker extends Worker {

    /**
     * Input-data key for the queue entry id; doWork reads only this key from input data and takes
     * every export option from the loaded queue entry.
     */
    public static final String KEY_ENTRY   = "entryId";
    public static final String KEY_KIND    = "kind";
    public static final String KEY_W       = "outW";
    public static final String KEY_H       = "outH";
    public static final String KEY_BITRATE = "bitrate";
    public static final String KEY_PROJECT = "projectId";
    public static final String KEY_SRT     = "srt";

    // Average video bitrate Media3 reported for the last render.
    private final AtomicInteger actualVideoBitrate = new AtomicInteger(0);

    /**
     * Queue entry for this job, set in doWork before any helper runs; stage, fail and the
     * notification builders read and save it, and stage and progressNotification tolerate it being
     * null.
     */
    private LocalQueue entry;
    /**
     * Entry id: it prefixes every scratch file name, keys the JobBus job and, through hashCode,
     * the progress notification.
     */
    private String id;

    // Throttle stage updates (~2.5/s); log a line only when the stage changes.
    private long lastStageAt = 0;
    /**
     * Starts empty, so the first real stage text always counts as a change and is logged.
     */
    private String lastStageText = "";

    public ExportWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        // A missing id leaves entry null, and the job then ends as a success without doing any
        // work.
        id = getInputData().getString(KEY_ENTRY);
        Context app = getApplicationContext();
        entry = id == null ? null : LocalQueue.load(app, id);
        // A job that is already done or cancelled returns success at once, so running the same
        // entry again changes nothing.
        if (entry == null || "done".equals(entry.phase) || "cancelled".equals(entry.phase)) {
            return Result.success(); // nothing to do / already finished
        }

        String projectId = entry.projectId;
        // A null kind falls back to MP4, and a bitrate of zero or less falls back to 192000 bps;
        // that audio bitrate is used by both the M4A encoder and the MP4 audio replacement.
        String kind = entry.exportKind == null ? "mp4" : entry.exportKind;
        int w = entry.exportW, h = entry.exportH;
        boolean srt = entry.exportSrt;
        int bitrate = entry.exportBitrate > 0 ? entry.exportBitrate : 192_000;

        Project p = ProjectStore.load(app, projectId);
        // A project that cannot be loaded fails the entry through fail, which saves the error and
        // posts the failure notification.
        if (p == null) return fail("The project is gone");
        ProjectStore.normalize(p);

        // Cancel flag shared with JobBus; every exit path below clears the job so the flag does
        // not outlive it.
        CancelFlag cancel = JobBus.get().cancelFlag(id);
        // A pct of -1 gives an indeterminate bar; if promotion to the foreground throws, the
        // export continues anyway.
        try { setForegroundAsync(foreground("Exporting " + p.name, -1)); }
        catch (Exception ignored) { /* best effort */ }

        File dir = LocalQueue.dir(app);
        // Scratch files are named from the entry id inside the queue dir. video is created up
        // front for every kind so the finally block can delete it without a null check.
        File mix = new File(dir, id + "-mix.wav");
        File conv = null, video = new File(dir, id + "-video.mp4"), outFile = null;
        try {
            // Replaces each of \ / : * ? " < > | with an underscore, for example "a/b:c" becomes
            // "a_b_c".
            String baseName = p.name.replaceAll("[\\\\/:*?\"<>|]", "_");

            // GIF has its own pipeline (frames, not a WAV).
            if ("gif".equals(kind)) return exportGif(app, p, baseName, dir, cancel);

            // 1. mix
            stage("Rendering audio…", 2);
            // The mix fills 2–20% for MP4, which leaves 20–80% for the video render, and 2–80% for
            // other kinds; for example, halfway through an M4A mix gives pct(1,2,2,80) = 41.
            TimelineMixer.render(app, p, mix,
                    (d, t) -> stageThrottled("Rendering audio…",
                            pct(d, t, 2, "mp4".equals(kind) ? 20 : 80)), cancel);

            // 2. channels (0 means stereo)
            int ch = ExportRules.clampAudioCh(entry.exportAudioCh == 0 ? 2 : entry.exportAudioCh);
            // A stored channel count of 0 is read as stereo before clamping, so only a clamped
            // count other than 2 triggers a conversion; otherwise the mix itself goes to the
            // encoder.
            File wavForEncode = mix;
            if (ch != 2) {
                stage("Converting audio…", "mp4".equals(kind) ? 18 : 70);
                // Conversion maps onto 18–20% for MP4 and onto 70–78% for other kinds.
                conv = new File(dir, id + "-conv.wav");
                wavForEncode = WavChannels.convert(mix, conv, ch,
                        (d, t) -> stageThrottled("Converting audio…",
                                pct(d, t, "mp4".equals(kind) ? 18 : 70,
                                        "mp4".equals(kind) ? 20 : 78)), cancel);
            }

            // Picks the public folder for ResultSaver and the Movies or Music wording of the done
            // note.
            boolean toVideo;

            if ("mp4".equals(kind)) {
                // 3. picture rendered from the timeline, then the mixed sound put
                //    under it. InterruptedIOException is the cancellation signal;
                //    the worker reports Result.success for it.
                stage("Rendering video…", 20);
                // With burned subtitles the project is rendered as loaded; otherwise the
                // composition is built from ProjectStore.withoutSubtitles(p).
                @OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
                Composition comp = CompositionBuilder.build(app,
                        entry.exportBurnSubs ? p : ProjectStore.withoutSubtitles(p), w, h,
                        entry.exportFps);
                // Blocks until Media3 finishes, reporting 20–80% on the way; a cancel during the
                // render surfaces here as InterruptedIOException.
                runTransformer(comp, video, cancel, entry.exportVideoBitrate,
                        entry.exportCodec);
                // Checks the flag once more, because a cancel that arrives right as the render
                // completes would otherwise go on to the combining step.
                cancel.throwIfCancelled();
                stage("Combining picture and sound…", 82);
                outFile = new File(dir, id + "-final.mp4");
                // Muxes the rendered picture with the WAV into the final file, with progress
                // mapped onto 82–96%.
                AudioReplacer.replaceAudio(app, Uri.fromFile(video), wavForEncode, outFile,
                        bitrate,
                        (d, t) -> stageThrottled("Combining picture and sound…",
                                pct(d, t, 82, 96)), cancel);
                // The extension is added only here; the SRT step later strips it again to build
                // its own file name.
                baseName = baseName + ".mp4";
                toVideo = true;
            } else if ("m4a".equals(kind)) {
                stage("Encoding M4A…", 80);
                outFile = new File(dir, id + "-final.m4a");
                AacEncoder.encodeWavToM4a(wavForEncode, outFile, bitrate,
                        (d, t) -> stageThrottled("Encoding M4A…", pct(d, t, 80, 96)), cancel);
                baseName = baseName + ".m4a";
                toVideo = false;
            } else {
                // A WAV export saves the encode input itself, so outFile can be the very same File
                // object as mix; this is why the finally block compares them by reference.
                outFile = wavForEncode;
                baseName = baseName + ".wav";
                toVideo = false;
            }

            // 4. save to the public folder
            stage("Saving…", 97);
            // Setting resultUri is the marker the finally block uses to decide that the result
            // file was saved.
            Uri saved = ResultSaver.save(app, outFile, baseName, toVideo);
            entry.resultUri = saved.toString();

            // 4b. optional SRT into Downloads. Empty subtitles are not an
            //     error — there is simply nothing to write.
            if (srt) try {
                // An empty serialization means there are no subtitle cues, so nothing is written.
                String srtText = SrtCodec.serialize(p.lanes);
                if (!srtText.isEmpty()) {
                    // Written to the queue dir first, then copied into Downloads.
                    File srtFile = new File(dir, id + ".srt");
                    try (java.io.FileOutputStream fos =
                                 new java.io.FileOutputStream(srtFile)) {
                        fos.write(srtText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    // The regex drops the last extension, so "Talk.mp4" becomes "Talk.srt".
                    saveSrtToDownloads(app, srtFile, baseName.replaceAll("\\.[^.]+$", "") + ".srt");
                    srtFile.delete();
                }
            } catch (Exception e) {
                // A subtitle failure never fails the export; it is only logged.
                entry.addLog("Subtitle file could not be saved: " + e.getMessage());
            }

            // 5. queue entry + done
            entry.phase = "done";
            entry.error = null;
            // The note names Movies for video results and Music for audio results, matching the
            // toVideo flag passed to ResultSaver.
            entry.note = "Exported to your " + (toVideo ? "Movies" : "Music") + "/NoiseRemover folder";
            entry.addLog("Exported: " + baseName);
            entry.save(app);
            // Clears the JobBus job before the done notification goes out; the cancel and failure
            // paths clear it the same way.
            JobBus.get().clear(id);
            notifyDone("Exported: " + baseName, entry.note, false);
            return Result.success();

        } catch (InterruptedIOException cancelled) {
            // A cancel is recorded as a phase, not as an error, and returns success so WorkManager
            // treats the job as finished; no notification is posted for it.
            entry.phase = "cancelled";
            entry.save(app);
            JobBus.get().clear(id);
            return Result.success();
        } catch (Exception e) {
            // Walk the cause chain so the user sees the real reason, not a
            // generic wrapper.
            return fail(explain(e));
        } finally {
            // outFile is compared by reference with mix and conv because it is assigned from those
            // same File objects. This keeps one file from being deleted through two names. A saved
            // result is kept, since below API 29 its uri is that very file (from 29 the save has
            // moved it already); an unsaved one goes with the other scratch files.
            boolean saved = entry.resultUri != null;
            video.delete();
            // In a saved stereo WAV export outFile == mix, so the mix is kept. In an M4A or MP4
            // export outFile is a separate file, so the mix is deleted.
            if (outFile != mix || !saved) mix.delete();
            if (conv != null && (outFile != conv || !saved)) conv.delete();
            // Removes a final M4A or MP4 that was encoded but never saved, for example when
            // ResultSaver throws.
            if (outFile != null && outFile != mix && outFile != conv && !saved) outFile.delete();
        }
    }

    /**
     * GIF: renders the timeline, cut to the GIF length, into an MP4 at the GIF
     * size, grabs a frame every delayCs*10 ms and encodes it on the spot — one
     * frame in memory at a time. The options from the queue entry are
     * sanitized again here.
     */
    @OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
    private Result exportGif(Context app, Project p, String baseName, File dir, CancelFlag cancel)
            throws Exception {
        // Sanitizes the requested size, fps, length, loop count and dither against the project's
        // own dimensions and duration.
        GifOptions.Result opt =
                GifOptions.sanitize(
                        entry.exportW, entry.exportH, entry.exportGifFps, entry.exportGifMs,
                        entry.exportGifLoop, entry.exportGifDither,
                        p.width, p.height, p.durationMs());
        long durMs = opt.durationMs;
        // Refuse with a plain message instead of running out of space deep
        // inside the encoder.
        long free = dir.getUsableSpace();
        // Reserves twice the estimate; for example, a 30 MB estimate needs 60 MB free. A
        // usable-space reading of 0 skips the check instead of refusing every export.
        long needed = opt.estimateBytes() * 2L;
        if (free > 0 && needed > free) return fail("Not enough free space — this GIF needs about "
                + GifOptions.formatSize(needed)
                + ". Try a smaller size or a shorter length.");

        // Cut the timeline to the GIF length so the render is exactly the GIF.
        Project cut = Project.fromJson(p.toJson());
        // Trims the copy made through a JSON round trip, so the clips of the loaded project keep
        // their own timing.
        for (Lane lane : cut.lanes) {
            for (java.util.Iterator<Clip> it = lane.clips.iterator(); it.hasNext(); ) {
                Clip c = it.next();
                // With durMs 5000, a clip starting at 6000 is removed, and a clip starting at 4000
                // that lasts 3000 is shortened to 1000.
                if (c.startMs >= durMs) { it.remove(); continue; }
                c.durationMs = Math.min(c.durationMs, durMs - c.startMs);
            }
        }

        stage("Rendering frames…", 5);
        File video = new File(dir, id + "-gifsrc.mp4");
        // Built at the sanitized GIF size, so each frame the retriever returns already has the GIF
        // dimensions.
        Composition comp = CompositionBuilder.build(app, cut, opt.width, opt.height);
        try {
            // Uses the overload with no bitrate or codec override.
            runTransformer(comp, video, cancel);
            cancel.throwIfCancelled();
        } catch (Exception e) {
            video.delete();   // a failed or cancelled render leaves no scratch video behind
            throw e;
        }

        stage("Encoding GIF…", 60);
        File gif = new File(dir, id + ".gif");
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(gif)) {
            mmr.setDataSource(video.getAbsolutePath());
            // Sampling stops at the GIF length or at the rendered video's real duration, whichever
            // is shorter.
            long vidMs = Math.min(durMs, Long.parseLong(
                    mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)));
            // The delay is in hundredths of a second, so delayCs 10 gives 100 ms steps; for a 5000
            // ms video that is 50 expected frames.
            long stepMs = Math.max(1, opt.delayCs * 10L);
            long expectedFrames = Math.max(1, vidMs / stepMs);
            GifEncoder enc = null;
            long ms = 0, frames = 0;
            int[] px = null;
            while (ms < vidMs) {
                cancel.throwIfCancelled();
                // getFrameAtTime takes microseconds, hence ms * 1000. OPTION_CLOSEST returns the
                // frame nearest that time rather than the nearest sync frame.
                android.graphics.Bitmap bmp = mmr.getFrameAtTime(ms * 1000L,
                        android.media.MediaMetadataRetriever.OPTION_CLOSEST);
                if (bmp != null) {
                    // The encoder and the pixel buffer are created from the first decoded frame,
                    // and that one buffer is reused for every later frame.
                    if (enc == null) {
                        enc = new GifEncoder(fos,
                                bmp.getWidth(), bmp.getHeight(), opt.fps,
                                opt.loopCount, opt.dither);
                        px = new int[bmp.getWidth() * bmp.getHeight()];
                    }
                    // A frame whose pixel count differs from the first frame is skipped, so the
                    // encoder only ever receives buffers of the size it was built for.
                    if (bmp.getWidth() * bmp.getHeight() == px.length) {
                        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                        enc.addFrame(px);
                        // Progress counts sampling steps, including steps where no bitmap came
                        // back, and maps them onto 60–95%.
                        stageThrottled("Encoding GIF…", pct(frames, expectedFrames, 60, 95));
                    }
                }
                ms += stepMs;
                frames++;
            }
            // If not one bitmap could be decoded, the run fails before finish is called on an
            // encoder that does not exist.
            if (enc == null) throw new Exception("No frames could be read");
            // finish runs while fos is still open; try-with-resources closes the stream only
            // afterwards.
            enc.finish();
        } finally {
            try { mmr.release(); } catch (Exception ignore) { /* noop */ }
            // The trimmed source video is removed whether encoding succeeded or threw.
            video.delete();
        }

        stage("Saving…", 97);
        // The size is read before the scratch GIF is deleted, so the done note can show it.
        long size = gif.length();
        // On the legacy path this returns null, which leaves resultUri as it was; if the copy
        // throws, doWork's catch turns it into a failure.
        Uri saved = saveGifToPictures(app, gif, baseName + ".gif");
        if (saved != null) entry.resultUri = saved.toString();
        gif.delete();

        entry.phase = "done";
        entry.error = null;
        entry.note = "GIF saved to Pictures/NoiseRemover — "
                + GifOptions.formatSize(size);
        entry.addLog("Exported: " + baseName + ".gif");
        entry.save(app);
        JobBus.get().clear(id);
        notifyDone("GIF exported", entry.note, false);
        return Result.success();
    }

    /** Copy the GIF into Pictures/NoiseRemover via MediaStore on API 29+, by
     *  path into the Pictures folder before that. */
    private static Uri saveGifToPictures(Context ctx, File src, String name)
            throws Exception {
        // From API 29 the GIF goes through MediaStore into the Pictures/NoiseRemover relative
        // path; below that it is copied by path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/gif");
            cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/NoiseRemover");
            Uri u = ctx.getContentResolver().insert(
                    android.provider.MediaStore.Images.Media
                            .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            // A null insert result means MediaStore created no row, and that becomes the export's
            // failure message.
            if (u == null) throw new Exception("could not create the file");
            // Copies in 64 KiB chunks until read returns -1 at the end of the file.
            try (java.io.OutputStream out = ctx.getContentResolver().openOutputStream(u);
                 java.io.FileInputStream in = new java.io.FileInputStream(src)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return u;
        }
        File dst = new File(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), name);
        // Creates the public Pictures directory if it is missing; on this path the file sits
        // directly in Pictures, not in a subfolder.
        dst.getParentFile().mkdirs();
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return null; // legacy path: no Uri handed out
    }

    /**
     * User-facing message for an export failure: the message, the Media3 error
     * name when available, then the cause chain so the actual reason surfaces.
     */
    static String explain(Throwable t) {
        // Starts from the top-level message, or "Export failed" when it has none.
        StringBuilder sb = new StringBuilder(
                t.getMessage() == null ? "Export failed" : t.getMessage());
        if (t instanceof ExportException) {
            sb.append(" [").append(((ExportException) t)
                    .getErrorCodeName()).append("]");
        }
        Throwable c = t;
        java.util.Set<String> seen = new java.util.HashSet<>();
        // seen holds the formatted texts already appended, so a cause whose "SimpleName: message"
        // repeats an earlier one is skipped.
        seen.add(sb.toString());
        // Walks the causes until none is left or a cause points to itself; for example, a wrapper
        // around IOException("disk full") gives "… — IOException: disk full".
        while ((c = c.getCause()) != null && c != c.getCause()) {
            String m = c.getMessage() == null ? c.getClass().getSimpleName()
                    : c.getClass().getSimpleName() + ": " + c.getMessage();
            if (seen.add(m)) sb.append(" — ").append(m);
            // Stops adding causes once the text passes 400 characters; the cut below then caps it
            // at 420 characters plus an ellipsis.
            if (sb.length() > 400) break;
        }
        if (sb.length() > 420) {
            sb.setLength(420);
            sb.append('…');
        }
        return sb.toString();
    }

    /**
     * Run a Composition through Media3 Transformer on its own looper thread
     * and await the result file.
     */
    @OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
    private void runTransformer(Composition comp, File out, CancelFlag cancel)
            throws Exception {
        // A bitrate of 0 skips the custom encoder factory, and a null codec goes through
        // ExportRules.normalizeCodec like any other value.
        runTransformer(comp, out, cancel, 0, null);
    }

    /**
     * Same pipeline with an explicit target video bitrate (bps); 0 = Media3's
     * automatic bitrate. Stores the actual average bitrate Media3 achieved
     * in {@link #actualVideoBitrate}.
     */
    @OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
    private void runTransformer(Composition comp, File out, CancelFlag cancel,
                               int videoBitrate, String codec) throws Exception {
        Context ctx = getApplicationContext();
        // Media3 Transformer must be created and driven from a thread that has a Looper, so every
        // Transformer call here is posted to this dedicated thread.
        android.os.HandlerThread ht = new android.os.HandlerThread("export-transformer");
        ht.start();
        Handler h = new Handler(ht.getLooper());
        // Counted down exactly once per run: on completion, on a Media3 error, or when setup
        // throws.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        AtomicReference<Exception> err = new AtomicReference<>();
        // Empty until the posted setup has run, so the cancel and progress posts check it for
        // null.
        AtomicReference<Transformer> trans = new AtomicReference<>();
        h.post(() -> {
            try {
                Transformer.Builder b = new Transformer.Builder(ctx);
                if (videoBitrate > 0) {
                    // A custom encoder factory is used only when a target bitrate is given;
                    // fallback lets Media3 adjust settings the device encoder cannot meet.
                    b.setEncoderFactory(new androidx.media3.transformer.DefaultEncoderFactory
                            .Builder(ctx)
                            .setRequestedVideoEncoderSettings(
                                    new androidx.media3.transformer.VideoEncoderSettings
                                            .Builder().setBitrate(videoBitrate).build())
                            .setEnableFallback(true)
                            .build());
                }
                // HEVC when the export asks for h265.
                if ("h265".equals(ExportRules.normalizeCodec(codec))) {
                    b.setVideoMimeType(androidx.media3.common.MimeTypes.VIDEO_H265);
                }
                Transformer t = b
                        .addListener(new Transformer.Listener() {
                            @Override public void onCompleted(Composition c, ExportResult r) {
                                // Keeps the average bitrate Media3 reports for the finished
                                // render.
                                actualVideoBitrate.set(r.averageVideoBitrate);
                                latch.countDown();
                            }
                            @Override public void onError(Composition c, ExportResult r, ExportException e) {
                                err.set(e);
                                latch.countDown();
                            }
                        }).build();
                trans.set(t);
                t.start(comp, out.getAbsolutePath());
            } catch (Exception e) {
                err.set(e);
                latch.countDown();
            }
        });
        try {
            ProgressHolder holder = new ProgressHolder();
            // Polls every 500 ms; each timeout first checks for a cancel and then posts a progress
            // query.
            while (!latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                if (cancel.isSet()) {
                    // The cancel is posted to the Transformer's thread, then the worker waits up
                    // to 5 s for a listener callback and throws InterruptedIOException either way.
                    h.post(() -> { Transformer t = trans.get(); if (t != null) t.cancel(); });
                    latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
                    throw new InterruptedIOException("cancelled");
                }
                // Progress is read on the Transformer's thread; a progress of 50 maps to
                // pct(50,100,20,80) = 50.
                h.post(() -> {
                    Transformer t = trans.get();
                    if (t != null && t.getProgress(holder)
                            == Transformer.PROGRESS_STATE_AVAILABLE) {
                        stageThrottled("Rendering video…", pct(holder.progress, 100, 20, 80));
                    }
                });
            }
        } finally {
            // Runs even when the worker throws for a cancel, so the looper thread stops after the
            // messages already posted to it.
            ht.quitSafely();
        }
        // An error saved by a listener or by the setup is rethrown here on the worker thread.
        if (err.get() != null) throw err.get();
        // A render that reported success but left a missing or empty file is still treated as a
        // failure.
        if (!out.isFile() || out.length() == 0) throw new Exception("The video render produced no file");
    }

    /** Copy the .srt into Download/NoiseRemover via MediaStore on API 29+, by
     *  path into the Downloads folder before that. */
    private static void saveSrtToDownloads(Context ctx, File src, String name) throws Exception {
        // From API 29 the SRT goes into Download/NoiseRemover through MediaStore.Downloads; below
        // that it is copied by path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/x-subrip");
            cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/NoiseRemover");
            Uri u = ctx.getContentResolver().insert(
                    android.provider.MediaStore.Downloads
                            .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            // A null insert result means no entry was created, and the throw reaches the caller's
            // catch, which only logs it.
            if (u == null) throw new Exception("could not create the file");
            try (java.io.OutputStream out = ctx.getContentResolver().openOutputStream(u);
                 java.io.FileInputStream in = new java.io.FileInputStream(src)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } else {
            // On the legacy path the file goes straight into the public Downloads directory, and
            // no directories are created first.
            File dst = new File(android.os.Environment
                    .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), name);
            try (java.io.FileInputStream in = new java.io.FileInputStream(src);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    // === helpers ===

    private Result fail(String msg) {
        // Marks the entry failed with the message, logs and saves it, clears the job and posts an
        // error notification; Result.failure tells WorkManager the job failed without retrying it.
        entry.phase = "failed";
        entry.error = msg;
        entry.addLog("Failed: " + msg);
        entry.save(getApplicationContext());
        JobBus.get().clear(id);
        notifyDone("Export failed", msg, true);
        return Result.failure();
    }

    /** Publish progress, append a log line on stage change, repaint the notification. */
    private void stage(String text, int pct) {
        // Publishes on every call, but logs and saves the entry only when the text differs from
        // the previous stage.
        JobBus.get().publish(id, text, pct);
        if (!text.equals(lastStageText)) {
            lastStageText = text;
            if (entry != null) {
                entry.addLog(text);
                entry.save(getApplicationContext());
            }
        }
        try {
            // Uses the same notification id as the foreground info, so each update repaints the
            // foreground notification; notification errors are ignored.
            getApplicationContext().getSystemService(NotificationManager.class)
                    .notify(id.hashCode(), progressNotification(text, pct));
        } catch (Exception ignored) { /* best effort */ }
    }

    private void stageThrottled(String text, int pct) {
        long now = System.currentTimeMillis();
        // Drops a call that comes within 400 ms of the last one accepted; calls at 0, 300 and 450
        // ms let through only 0 and 450. Direct stage calls do not reset this timer.
        if (now - lastStageAt < 400) return;
        lastStageAt = now;
        stage(text, pct);
    }

    /** Map a sub-stage fraction (done/total) onto [lo, hi] percent. */
    private static int pct(long done, long total, int lo, int hi) {
        // A total of zero or less yields lo, and done beyond total is capped at hi; for example,
        // pct(3,4,80,96) = 80 + 12 = 92.
        if (total <= 0) return lo;
        double f = Math.min(1.0, done / (double) total);
        return lo + (int) ((hi - lo) * f);
    }

    private Notification progressNotification(String text, int pct) {
        Context app = getApplicationContext();
        Intent intent = new Intent(app, MainActivity.class);
        // An ongoing notification that alerts only once and opens MainActivity when tapped;
        // request code 0 keeps its PendingIntent separate from the done notification's.
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, App.CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(entry != null ? entry.name : "Export")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(app, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // A negative pct shows an indeterminate bar instead of a percentage.
        if (pct >= 0) b.setProgress(100, pct, false); else b.setProgress(100, 0, true);
        return b.build();
    }

    private ForegroundInfo foreground(String text, int pct) {
        // Media processing on API 35+, data sync on 29-34; no type before 29.
        int type = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        Notification n = progressNotification(text, pct);
        // The three-argument ForegroundInfo carrying a service type is used only from API 29;
        // older releases get the two-argument form.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                ? new ForegroundInfo(id.hashCode(), n, type)
                : new ForegroundInfo(id.hashCode(), n);
    }

    /** Completion / failure notification on channel nr_done. */
    private void notifyDone(String title, String text, boolean failed) {
        try {
            Context app = getApplicationContext();
            Intent intent = new Intent(app, MainActivity.class);
            // An auto-cancelling notification using request code 1 and the error or done icon,
            // chosen by the failed flag.
            Notification n = new NotificationCompat.Builder(app, App.CHANNEL_DONE)
                    .setSmallIcon(failed ? android.R.drawable.stat_notify_error
                            : android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(app, 1, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            // Uses id.hashCode() + 1 so the result stays a separate notification from the progress
            // one; any exception here is swallowed.
            app.getSystemService(NotificationManager.class).notify(id.hashCode() + 1, n);
        } catch (Exception ignored) { /* best effort */ }
    }
}
