package com.pririto.noiseremover.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririto.noiseremover.App;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.media.AudioExtractor;
import com.pririto.noiseremover.media.AudioReplacer;
import com.pririto.noiseremover.media.MediaException;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.save.ResultSaver;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.ui.MainActivity;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs a noise job from the local queue (see {@link LocalQueue}):
 *
 * <ol>
 *   <li>get the audio — extract it from a video, or copy the audio file</li>
 *   <li>upload it to the server and poll the server job until it finishes</li>
 *   <li>download the cleaned audio, or the separate tracks for stem exports</li>
 *   <li>video: put the cleaned audio into a new MP4; audio: keep the cleaned
 *       file as-is</li>
 *   <li>save the result, clean up temp files and mark the queue entry done</li>
 * </ol>
 *
 * <p>Generated media (TTS / music) takes the separate runGenerated path.
 *
 * <p>Every stage updates {@link JobBus} (in-app UI) and the progress
 * notification. The worker checks {@link CancelFlag} and {@link #isStopped()}
 * while it waits on the server.
 *
 * <p>Upload rejections ({@link ServerClient.ApiException}) mentioning
 * "too large", "Unsupported" or "free minutes" fail the job; other rejections
 * keep it queued for a retry.
 */
public class NoiseJobWorker extends Worker {

    public static final String KEY_ID = "clientJobId";

    private long lastStageAt = 0;

    private String id;

    private String lastStageText = "";
    private LocalQueue entry;

    public NoiseJobWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public Result doWork() {
        id = getInputData().getString(KEY_ID);
        // A missing id is reported as success; a retry would fail the same way.
        if (id == null) return Result.success();
        Context ctx = getApplicationContext();
        entry = LocalQueue.load(ctx, id);
        // Only server, tts and music entries run here. Any other type, and any entry already in a
        // terminal phase, ends as success so WorkManager does not reschedule it.
        boolean serverSide = entry != null && ("server".equals(entry.type) || "tts".equals(entry.type) || "music".equals(entry.type));
        if (entry == null || !serverSide || "done".equals(entry.phase) || "failed".equals(entry.phase)
                || "cancelled".equals(entry.phase)) return Result.success(); // nothing to do

        CancelFlag cancel = JobBus.get().cancelFlag(id);
        try {
            // The text appears as the progress notification; the stages below keep updating it
            // under the same id.
            setForegroundAsync(foreground("Working on " + entry.name, -1));
        } catch (Exception ignored) {
            // best-effort; the job still runs without it
        }

        // === Generated media (TTS / Music): text-to-audio on the server. ===
        if ("tts".equals(entry.type) || "music".equals(entry.type)) {
            return runGenerated(ctx, cancel);
        }

        try {
            // ---------- stage 1: audio bytes ----------
            // The staged audio is kept across retries; if serverJobId is
            // already set, the upload is skipped and polling resumes.
            if (entry.uploadPath == null) {
                // uploadPath stays null only until the first staging succeeds. It is persisted at
                // the save below, so a retry reuses the staged file and does not extract or copy
                // again.
                stage("Preparing audio", -1);
                Uri src = Uri.parse(entry.uri);
                if (entry.isVideo) {
                    AudioExtractor.Result ex = AudioExtractor.extract(ctx, src,
                            new File(LocalQueue.dir(ctx), id + "-audio"),
                            (done, total) -> stageThrottled("Extracting audio",
                                    pct(done, total, 0, 15)),
                            cancel);
                    entry.uploadPath = ex.file.getAbsolutePath();
                } else {
                    // Audio: copy to a local file for the upload.
                    String ext = extOf(entry.name);
                    File local = new File(LocalQueue.dir(ctx), id + "-audio" + ext);
                    copyUri(ctx, src, local);
                    entry.uploadPath = local.getAbsolutePath();
                }
                // Persist uploadPath before the network stage, so a failure there still keeps the
                // staged audio.
                entry.save(ctx);
            }

            // ---------- stage 2: denoise ----------
            long delay = 3_000;

            if (entry.serverJobId == null) {
                // Haven't started the upload yet. Gate on auth first.
                String bearer = AuthManager.get().bearer();
                if (bearer == null) {
                    // No upload without a bearer token. The job stays queued until a run finds
                    // one.
                    stage("Waiting for sign-in — open the app and sign in", -1);
                    return retryOrCancel(cancel);
                }
                stage("Uploading", 15);
                // Keeps the display name but takes the extension of the staged file. For example
                // "clip.mov" staged as "...-audio.m4a" becomes "clip.m4a". The regex strips only
                // the last extension, and a name with no dot is kept whole.
                String outName = entry.name.replaceAll("\\.[^.]*$", "")
                        + entry.uploadPath.substring(entry.uploadPath.lastIndexOf('.'));
                try {
                    // Video always asks for WAV back, because the clean file is stored as
                    // "-clean.wav" and muxed into the new MP4.
                    String videoOut = entry.isVideo ? "WAV" : entry.format;
                    entry.serverJobId = ServerClient.uploadForJob(
                            new File(entry.uploadPath), outName, id,
                            entry.keep, entry.quality, videoOut, entry.numSpeakers,
                            bearer,
                            (done, total) -> stageThrottled("Uploading",
                                    pct(done, total, 15, 45)),
                            cancel);
                } catch (ServerClient.ApiException ex) {
                    // Matching is on substrings of the server message. Size, format and quota
                    // rejections are final; every other rejection keeps the job queued.
                    String msg = ex.getMessage() == null ? "" : ex.getMessage();
                    if (msg.contains("too large")) return fail(msg);
                    if (msg.contains("Unsupported")) return fail(msg);
                    if (msg.contains("free minutes")) return fail(msg);
                    if (msg.contains("sign in")) {
                        stage("Waiting for sign-in — open the app and sign in", -1);
                    } else {
                        stage("Waiting for the server — will retry", -1);
                    }
                    // Transport/auth problem: stay queued, retry when ready.
                    return retryOrCancel(cancel);
                } catch (IOException ex) {
                    // An IOException raised while the cancel flag is up comes from the
                    // cancellation, not the network.
                    if (cancel.isSet()) return cancelled();
                    stage("Waiting for the server — will retry", -1);
                    return retryOrCancel(cancel);
                }
                // The server job id is saved with phase "submitted" before polling, so a retried
                // run skips the upload and resumes polling this same job instead of uploading it
                // again.
                entry.phase = "submitted";
                entry.addLog("Accepted by the server (job " + entry.serverJobId + ")");
                entry.save(ctx);
                // fall through into polling — do not re-upload on retry
            }

            // Poll the server job to completion.
            ServerClient.JobState s;
            while (true) {
                cancel.throwIfCancelled();
                if (isStopped()) {
                    return retryOrCancel(cancel);
                }
                try {
                    s = ServerClient.poll(entry.serverJobId);
                } catch (IOException ioe) {
                    // Network blip: don't fail the job, wait and poll again.
                    stage("Reconnecting…", -1);
                    // Poll errors are retried every 5 s with no limit; only cancellation or a stop
                    // ends this loop.
                    Thread.sleep(5000);
                    continue;
                }
                if ("done".equals(s.status)) break;
                if ("error".equals(s.status)) {
                    return fail(s.error.isEmpty() ? "The denoiser failed on this file" : s.error);
                }
                // queued / processing — show server text mapped into 45..70%
                String text = "queued".equals(s.status)
                        ? (s.queuedAhead > 0 ? s.queuedAhead + " ahead of you in line" : "Waiting in line")
                        : ((s.statusText.isEmpty() ? "Removing noise" : s.statusText)
                        + " · " + (int) Math.round(s.progress * 100) + "%");
                // Server progress 0..1 maps to 45..70%. For example 0.5 gives 45 + 12 = 57.
                int pct = (int) (45 + s.progress * 25);
                stage(text, pct);
                Thread.sleep(delay);
                // The wait grows by a second per poll: 3 s, 4 s, … up to a 10 s cap.
                delay = Math.min(10_000, delay + 1_000);
            }

            // ---------- stage 2b: collect the result ----------
            // stem exports download the separate tracks; every other mode
            // downloads the clean audio file.
            List<String> stems = s.stems;
            // log the server time and the minutes counted for this job
            if (s != null && s.tookMs > 0) {
                // tookMs = 125000 prints "2m 05s". seconds = 61 counts ceil(61/60) = 2 min; 0
                // seconds still counts 1 min.
                entry.addLog(String.format(Locale.ROOT,
                        "Server finished in %dm %02ds · %d min of audio counted from your minutes",
                        s.tookMs / 60000, (s.tookMs / 1000) % 60,
                        Math.max(1, (int) Math.ceil(s.seconds / 60.0))));
            }
            File cleanAudio;
            // ".wav" or ".mp3": what the upload asked the server for
            String cleanExt = "." + (entry.isVideo ? "WAV" : entry.format).toLowerCase(Locale.ROOT);
            if ("both".equals(entry.keep) || "speakers".equals(entry.keep)) {
                // pull whatever came back; fall back to voice+music stems
                // when the server named none
                if (stems.isEmpty()) {
                    stems = Arrays.asList("vocals", "instrumental");
                }
                entry.stems.clear();
                entry.stems.addAll(stems);
                // The 70..94% band is split evenly across tracks. With 2 stems per is 12, giving
                // 70..82 and 82..94; with 5 it is 4. Past 24 tracks per stays 1, and later tracks
                // go beyond 94.
                int per = Math.max(1, 24 / stems.size());
                for (int i = 0; i < stems.size(); i++) {
                    String st = stems.get(i);
                    // attachStemsToProject reads the tracks back by the same "-<stem>.wav"
                    // pattern, so the two names must stay in step.
                    File f = new File(LocalQueue.dir(ctx), id + "-" + st + ".wav");
                    int from = 70 + i * per;
                    stage("Downloading " + labelOf(st), from);
                    ServerClient.download(entry.serverJobId, f, (done, total) ->
                            stageThrottled("Downloading " + labelOf(st),
                                    pct(done, total, from, from + per)), cancel, st);
                }
                if (entry.editorProjectId != null) {
                    // from the Studio: the cleaned tracks land on the
                    // timeline; nothing is saved to the public folder.
                    try {
                        attachStemsToProject(ctx, stems);
                        entry.phase = "done";
                        entry.note = "Cleaned tracks added to the project";
                        entry.error = null;
                        entry.addLog(stems.size() + " cleaned tracks added to the project");
                        entry.save(ctx);
                        if (entry.uploadPath != null) new File(entry.uploadPath).delete();
                        ServerClient.deleteJob(entry.serverJobId);
                        JobBus.get().clear(id);
                        notifyDone("Cleaned: " + entry.name, "The tracks are on your timeline", false);
                        return Result.success();
                    } catch (Exception attachError) {
                        return fail("Could not add the cleaned tracks: " + attachError.getMessage());
                    }
                }
                // from Home: the downloaded tracks are the result, not an
                // "audio" export
                entry.phase = "done";
                entry.note = "Ready to edit in the Studio";
                entry.error = null;
                entry.addLog(stems.size() + " tracks downloaded — open the Studio to mix and export");
                entry.save(ctx);
                // Only the staged upload is deleted here. The downloaded track files stay in the
                // queue folder as the result for the Studio.
                if (entry.uploadPath != null) new File(entry.uploadPath).delete();
                ServerClient.deleteJob(entry.serverJobId);
                JobBus.get().clear(id);
                notifyDone("Ready to mix: " + entry.name,
                        "Open the Studio to edit the " + stems.size() + " tracks", false);
                return Result.success();
            } else {
                File out = new File(LocalQueue.dir(ctx), id + "-clean" + cleanExt);
                stage("Downloading clean audio", 70);
                ServerClient.download(entry.serverJobId, out, (done, total) ->
                        stageThrottled("Downloading clean audio",
                                pct(done, total, 70, 82)), cancel, null);
                cleanAudio = out;
            }

            // ---------- stage 3: build final media ----------
            File resultFile; boolean resultIsVideo;
            if (entry.isVideo) {
                stage("Rebuilding your video", 82);
                File out = new File(LocalQueue.dir(ctx), id + "-out.mp4");
                try {
                    AudioReplacer.replaceAudio(ctx, Uri.parse(entry.uri), cleanAudio,
                            out, (done, total) -> stageThrottled("Rebuilding your video",
                                    pct(done, total, 82, 96)), cancel);
                    // Only the UNSUPPORTED kind falls back to the clean audio; any other
                    // MediaException fails the job.
                    resultFile = out; resultIsVideo = true;
                } catch (MediaException mux) {
                    // An unsupported video format falls back to delivering the
                    // clean audio; any other mux failure fails the job.
                    if (mux.kind != MediaException.Kind.UNSUPPORTED) return fail(mux.getMessage());
                    // This note later replaces the default log line and notification text.
                    entry.note = "The video format could not be rebuilt — the clean audio was saved instead";
                    resultFile = cleanAudio; resultIsVideo = false;
                }
            } else {
                resultFile = cleanAudio; resultIsVideo = false;
            }

            // ---------- stage 4: save the result ----------
            stage("Saving", 96);
            // "clip.mov" becomes "clip (clean).mp4", or "clip (clean).wav" when the audio fallback
            // was used; an audio file gets the format the server was asked for.
            String outName = entry.name.replaceAll("\\.[^.]*$", "")
                    + " (clean)" + (resultIsVideo ? ".mp4" : cleanExt);
            Uri saved = ResultSaver.save(ctx, resultFile, outName, resultIsVideo);
            entry.resultUri = saved.toString();

            // ---------- stage 5: cleanup + finish ----------
            entry.phase = "done";
            entry.error = null;
            entry.addLog(entry.note != null ? entry.note : "Done — saved to your library");
            entry.save(ctx);
            // Work files are removed only after ResultSaver.save, because resultFile itself lives
            // in the queue folder.
            entry.cleanupWorkFiles(ctx);
            ServerClient.deleteJob(entry.serverJobId);
            JobBus.get().clear(id);
            notifyDone("Done: " + entry.name, entry.note != null ? entry.note : "Tap to open the app", false);
            return Result.success();
        } catch (InterruptedIOException interrupted) {
            // Cancelled by the user, or stopped by the system.
            if (cancel.isSet()) return cancelled();
            // Without the cancel flag this was a system stop, so WorkManager runs the job again
            // from its saved state.
            return Result.retry();
        } catch (InterruptedException interrupted) {
            if (cancel.isSet()) return cancelled();
            return Result.retry();
        } catch (MediaException me) {
            return fail(me.getMessage());
        } catch (IOException ioe) {
            // Network failure — stay queued so a retry picks the job up again.
            stage("Waiting for the server — will retry", -1);
            return retryOrCancel(cancel);
        } catch (Exception ex) {
            // Only the exception class name is shown to the user.
            return fail("Something went wrong: " + ex.getClass().getSimpleName());
        }
    }

    /** The system wants us stopped — raise the cancel flag so blocking work ends. */
    @Override
    public void onStopped() {
        // id is still null if the stop comes before doWork read its input; then there is no flag
        // to raise.
        CancelFlag flag = id == null ? null : JobBus.get().cancelFlag(id);
        if (flag != null) flag.set();
    }

    private Result retryOrCancel(CancelFlag cancel) {
        // Reloaded from storage rather than using the in-memory entry, because the cancelled phase
        // is set on the stored row outside this worker.
        LocalQueue now = LocalQueue.load(getApplicationContext(), id);
        if (now != null && "cancelled".equals(now.phase)) {
            now.cleanupWorkFiles(getApplicationContext());
            // A server job exists only once the upload or generate call returned an id.
            if (now.serverJobId != null) ServerClient.deleteJob(now.serverJobId);
            JobBus.get().clear(id);
            return Result.success();
        }
        // A stop raised this job's shared cancel flag; the retried run needs a fresh one.
        if (JobBus.get().cancelFlag(id).isSet()) JobBus.get().clear(id);
        return Result.retry();
    }

    private Result cancelled() {
        // Same check as retryOrCancel. If the stored row is not marked cancelled (for example a
        // system stop), this still returns retry.
        return retryOrCancel(null);
    }

    /**
     * Generated media (TTS / Music): no audio to extract — send the prompt,
     * poll the server, download the finished WAV, drop it on the timeline
     * (if opened from the Studio) or save it to Music, finish clean.
     */
    private Result runGenerated(Context ctx, CancelFlag cancel) {
        try {
            if (entry.serverJobId == null) {
                String bearer = AuthManager.get().bearer();
                if (bearer == null) {
                    stage("Waiting for sign-in — open the app and sign in", -1);
                    return retryOrCancel(cancel);
                }
                stage("Sending to the AI…", 5);
                try {
                    // Same resume rule as uploads: once serverJobId is saved, a retry only polls.
                    entry.serverJobId = ServerClient.generate(entry.type, entry.genPrompt, entry.genSeconds, entry.name, id, bearer);
                } catch (ServerClient.ApiException ex) {
                    String msg = ex.getMessage() == null ? "" : ex.getMessage();
                    // Only quota and "not configured" rejections are final here; other rejections
                    // retry.
                    if (msg.contains("free minutes") || msg.contains("not configured")) {
                        return fail(msg);
                    }
                    stage("Waiting for the server — will retry", -1);
                    return retryOrCancel(cancel);
                } catch (IOException ex) {
                    stage("Waiting for the server — will retry", -1);
                    return retryOrCancel(cancel);
                }
                entry.phase = "submitted";
                entry.addLog("Accepted by the server (job " + entry.serverJobId + ")");
                entry.save(ctx);
            }
            long delay = 3_000;
            while (true) {
                cancel.throwIfCancelled();
                if (isStopped()) return retryOrCancel(cancel);
                ServerClient.JobState s;
                try {
                    s = ServerClient.poll(entry.serverJobId);
                } catch (IOException ioe) {
                    stage("Reconnecting…", -1);
                    Thread.sleep(5000);
                    continue;
                }
                if ("done".equals(s.status)) break;
                if ("error".equals(s.status)) {
                    return fail(s.error.isEmpty() ? "Generation failed" : s.error);
                }
                stage((s.statusText.isEmpty() ? "Generating…" : s.statusText)
                        + " · " + (int) Math.round(s.progress * 100) + "%",
                        (int) (10 + s.progress * 70));
                Thread.sleep(delay);
                delay = Math.min(10_000, delay + 1_000);
            }
            // done — fetch the WAV
            stage("Downloading…", 85);
            File out = new File(LocalQueue.dir(ctx), id + "-gen.wav");
            ServerClient.download(entry.serverJobId, out,
                    (done, total) -> stageThrottled("Downloading…", pct(done, total, 85, 95)), cancel, null);
            // land it
            Project p = entry.editorProjectId != null ? ProjectStore.load(ctx, entry.editorProjectId) : null;
            if (p != null) {
                // Duration is passed in milliseconds: microseconds / 1000.
                long durUs = WavCodec.parse(out).durationUs();
                String label = "tts".equals(entry.type) ? "AI voice" : "AI music";
                Project.Asset asset = ProjectStore.importLocalFile(ctx, p, out, "audio",
                        label, durUs / 1000L);
                Clip gc = ProjectStore.insertAudioAt(p, asset, entry.editorInsertMs);
                // apply the requested gain to the new clip
                if (entry.genGain != 1.0f) gc.gain = entry.genGain;
                ProjectStore.save(ctx, p);
            } else {
                ResultSaver.save(ctx, out, entry.name + ".wav", false);
            }
            out.delete();
            entry.phase = "done";
            entry.error = null;
            entry.note = (p != null) ? "Added to the timeline" : "Saved to Music/NoiseRemover";
            entry.addLog("Done: " + entry.note);
            entry.save(ctx);
            ServerClient.deleteJob(entry.serverJobId);
            JobBus.get().clear(id);
            notifyDone("tts".equals(entry.type) ? "AI voice ready" : "AI music ready", entry.note, false);
            return Result.success();
        } catch (InterruptedIOException eIo) {
            return retryOrCancel(cancel);
        } catch (Exception ex) {
            return fail(ex.getMessage() != null ? ex.getMessage() : "Generation failed");
        }
    }

    /**
     * Timeline jobs: import every downloaded stem as a project asset and
     * attach the clean tracks to the source clip.
     */
    private void attachStemsToProject(Context ctx, List<String> stems) throws Exception {
        Project p = ProjectStore.load(ctx, entry.editorProjectId);
        if (p == null) throw new Exception("the project is gone");
        List<Project.Asset> assets = new ArrayList<>();
        for (String st : stems) {
            File f = new File(LocalQueue.dir(ctx), entry.clientJobId + "-" + st + ".wav");
            // A stem file missing here is skipped; the job fails only when none came back at all.
            if (!f.isFile()) continue; // a stem that failed to come back
            long durUs = WavCodec.parse(f).durationUs();
            assets.add(ProjectStore.importLocalFile(ctx, p, f, "audio",
                    labelOf(st), durUs / 1000L));
        }
        if (assets.isEmpty()) throw new Exception("no tracks came back");
        ProjectStore.attachStemsToClip(p, entry.editorClipId, assets);
        ProjectStore.save(ctx, p);
    }

    private Result fail(String userMessage) {
        entry.phase = "failed";
        entry.error = userMessage;
        entry.addLog("Failed: " + userMessage);
        entry.save(getApplicationContext());
        entry.cleanupWorkFiles(getApplicationContext());
        JobBus.get().clear(id);
        notifyDone("Failed: " + entry.name, userMessage, true);
        return Result.failure();
    }

    // ---- progress wiring ----

    /**
     * Broadcasts the stage to the in-app UI and the progress notification.
     * The row's diagnostic log only gains an entry on a change of text, so
     * repeated polling ticks with the same text don't churn the file.
     */
    private void stage(String text, int pct) {
        JobBus.get().publish(id, text, pct);
        // Log and save only when the text changes. Polling repeats the same text every few
        // seconds.
        if (!text.equals(lastStageText)) {
            lastStageText = text;
            if (entry != null) {
                entry.addLog(text);
                entry.save(getApplicationContext());
            }
        }
        try {
            NotificationManager nm = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as the foreground notification, so each stage replaces it instead
            // of stacking new ones.
            nm.notify(id.hashCode(), progressNotification(text, pct));
        } catch (Exception ignored) {
            // notification failures are ignored — the in-app UI still
            // updates through JobBus.
        }
    }

    /** Throttles per-tick callbacks to one stage() per ~400ms so the notification
     *  doesn't get spammed by byte-level progress. */
    private void stageThrottled(String text, int pct) {
        long now = System.currentTimeMillis();
        // lastStageAt is shared by every throttled stage, so a new stage may be dropped for up to
        // 400 ms after the previous one.
        if (now - lastStageAt < 400) return;
        lastStageAt = now;
        stage(text, pct);
    }

    private static int pct(long done, long total, int from, int to) {
        // An unknown size (total ≤ 0) stays at the start of the band.
        if (total <= 0) return from;
        // done is clamped to total. For example 50 of 200 bytes in 15..45 gives 15 + (int) 7.5 =
        // 22.
        return from + (int) ((to - from) * Math.min(1.0, done / (double) total));
    }

    private Notification progressNotification(String text, int pct) {
        Context ctx = getApplicationContext();
        Intent open = new Intent(ctx, MainActivity.class);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(entry != null ? entry.name : "Noise removal")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A negative pct shows an indeterminate bar.
        if (pct >= 0) b.setProgress(100, pct, false);
        else b.setProgress(100, 0, true);
        return b.build();
    }

    /**
     * Build the ForegroundInfo: media processing on API 35+, data sync on
     * API 29+, no service type below that.
     */
    private ForegroundInfo foreground(String text, int pct) {
        int type;
        // The service type depends on the API level: media processing on 35+, data sync on 29..34.
        // Below 29 the type argument is not used at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        } else {
            type = 0;
        }
        Notification n = progressNotification(text, pct);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(id.hashCode(), n, type)
                : new ForegroundInfo(id.hashCode(), n);
    }

    private void notifyDone(String title, String text, boolean error) {
        try {
            Context ctx = getApplicationContext();
            Intent open = new Intent(ctx, MainActivity.class);
            Notification n = new NotificationCompat.Builder(ctx, App.CHANNEL_DONE)
                    .setSmallIcon(error ? android.R.drawable.stat_notify_error
                            : android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, 1, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(id.hashCode() + 1, n);
        } catch (Exception ignored) {
            // notifications unavailable — the in-app queue still shows the terminal state
        }
    }

    // ---- helpers ----

    /** user-facing name for a stem id */
    public static String labelOf(String stem) {
        if ("vocals".equals(stem)) return "voice track";
        if ("instrumental".equals(stem)) return "background track";
        // "speaker" is 7 characters, so "speaker2" becomes "Speaker 2".
        if (stem.startsWith("speaker")) return "Speaker " + stem.substring(7);
        return stem;
    }

    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        String e = dot >= 0 ? name.substring(dot).toLowerCase() : ".wav";
        // Anything longer than 6 characters including the dot is treated as no real extension.
        // ".flac" is kept; ".backup1" falls back to ".wav", as a name with no dot does.
        return e.length() > 6 ? ".wav" : e;
    }

    private static void copyUri(Context ctx, Uri src, File dst)
            throws IOException, MediaException {
        try (InputStream in = ctx.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // openInputStream may return null for a provider that no longer serves the uri; that
            // is reported as unreadable rather than as a network error.
            if (in == null) throw new MediaException(
                    MediaException.Kind.UNREADABLE,
                    "Cannot open the file any more — pick it again");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
