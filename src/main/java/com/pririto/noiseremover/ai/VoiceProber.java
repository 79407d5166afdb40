package com.pririto.noiseremover.ai;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.pririto.noiseremover.util.CancelFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Renders a short probe sentence with each TTS voice and measures the pitch
 * of what the engine actually produces, to derive a gender for each voice.
 *
 * <p>It never throws. Each run returns an {@link Outcome}.
 */
public final class VoiceProber {

    /** A neutral carrier sentence, rendered first for every voice. */
    public static final String PROBE_TEXT = "We were away a year ago.";

    /** A vowel sweep, used only if the carrier sentence gives no usable result. */
    public static final String PROBE_FALLBACK = "a e i o u";

    /** Rendered files smaller than this are treated as empty. */
    private static final int MIN_CLIP_BYTES = 2000;

    /** No callback for this long means a stuck engine, not a slow one. */
    private static final long PER_VOICE_TIMEOUT_MS = 8000;

    /** After this many consecutive dead voices the engine is wedged — stop. */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    /**
     * Static helpers only; never instantiated.
     */
    private VoiceProber() {}

    /** Progress observer. {@code onVoice} runs off the UI thread. */
    public interface Progress {
        void onVoice(int done, int total, String name);
    }

    public static final class Outcome {
        /** One row per probed voice, successes and failures alike. */
        public final List<VoiceGenderCache.Row> rows;
        /** False when the run was cancelled, failed or the engine wedged. */
        public final boolean complete;
        /** False when no engine was available at all (see {@link TtsEngine}). */
        public final boolean engineOk;

        Outcome(List<VoiceGenderCache.Row> rows, boolean complete, boolean engineOk) {
            this.rows = rows; this.complete = complete; this.engineOk = engineOk;
        }
    }

    /**
     * Measure each entry's real f0. Runs synchronously — call it off the UI
     * thread. Rows are returned in input order; failures are included with an
     * empty gender so the caller can distinguish "tried and failed" from
     * "never tried".
     */
    public static Outcome measure(Context ctx, List<VoiceCatalog.Entry> members,
                                  Progress progress, CancelFlag cancel) {
        List<VoiceGenderCache.Row> rows = new ArrayList<>();
        // Nothing to probe is a complete run with a working engine.
        if (members == null || members.isEmpty()) return new Outcome(rows, true, true);

        TextToSpeech tts = TtsEngine.openBlocking(ctx);
        // No engine: no rows, incomplete, engineOk false.
        if (tts == null) return new Outcome(rows, false, false);

        File dir = new File(ctx.getCacheDir(), "voiceprobe");
        dir.mkdirs();
        File wav = new File(dir, "probe.wav");
        boolean complete = true;
        // Voice keys grouped by the fingerprint of the audio they rendered.
        Map<Long, List<String>> byFingerprint = new HashMap<>();
        try {
            Map<String, Voice> named = TtsEngine.voicesByName(tts);
            ConcurrentHashMap<String, CountDownLatch> waits = new ConcurrentHashMap<>();
            Set<String> failed = ConcurrentHashMap.newKeySet();
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { release(waits, id); }
                @Override public void onStop(String id, boolean interrupted) { release(waits, id); }
                @Override public void onError(String id) { failed.add(id); release(waits, id); }
                @Override public void onError(String id, int code) { failed.add(id); release(waits, id); }
            });

            int consecutive = 0;
            long runId = System.nanoTime();
            for (int i = 0; i < members.size(); i++) {
                // Cancelling keeps the rows gathered so far, so the result can be shorter than the
                // input.
                if (cancel != null && cancel.isSet()) { complete = false; break; }
                VoiceCatalog.Entry e = members.get(i);
                String key = VoiceCatalog.dedupeKey(e.name);
                PitchProbe.Result r = null;

                // A name the engine no longer lists counts as a failure, so three such names in a
                // row also stop the run.
                Voice v = named.get(e.name);
                if (v != null) {
                    r = renderAndMeasure(tts, v, wav, waits, failed, runId, i, PROBE_TEXT, cancel);
                    if (r == null || !r.usable()) {
                        // The carrier sentence failed or was rejected; retry
                        // with the vowel sweep before giving up.
                        r = renderAndMeasure(tts, v, wav, waits, failed, runId, i + members.size(),
                                PROBE_FALLBACK, cancel);
                    }
                }

                if (r != null && r.usable()) {
                    consecutive = 0;
                    // The cast truncates, e.g. 118.7 Hz is stored as 118.
                    rows.add(new VoiceGenderCache.Row(key, PitchProbe.genderForHz(r.medianHz),
                            (int) r.medianHz));
                    List<String> keys = byFingerprint.get(r.fingerprint);
                    if (keys == null) { keys = new ArrayList<>(); byFingerprint.put(r.fingerprint, keys); }
                    keys.add(key);
                } else {
                    consecutive++;
                    // A voice without a usable measurement is kept with an
                    // empty gender.
                    rows.add(new VoiceGenderCache.Row(key, "", 0));
                }
                if (progress != null) progress.onVoice(i + 1, members.size(), e.title);
                // Checked after progress is reported, so the failing voice is both counted and
                // kept. Rows already added stay in the result.
                if (consecutive >= MAX_CONSECUTIVE_FAILURES) { complete = false; break; }
            }
            // Skipped if the loop throws, since it sits inside the try.
            blankDuplicates(rows, byFingerprint);
        } catch (Throwable t) {
            // The probe must never throw; a failure only marks the run incomplete.
            complete = false;
        } finally {
            TtsEngine.shutdownQuietly(tts);
            // The file goes first because deleting the directory only succeeds when it is empty.
            wav.delete();
            dir.delete();
        }
        return new Outcome(rows, complete, true);
    }

    private static void release(ConcurrentHashMap<String, CountDownLatch> waits, String id) {
        // Removing the latch before counting down means each id is released at most once;
        // callbacks for unknown or null ids do nothing.
        CountDownLatch l = id == null ? null : waits.remove(id);
        if (l != null) l.countDown();
    }

    /** Render one sentence for one voice and measure its f0, or null. */
    private static PitchProbe.Result renderAndMeasure(TextToSpeech tts, Voice v, File wav,
            ConcurrentHashMap<String, CountDownLatch> waits, Set<String> failed,
            long runId, int attempt, String text, CancelFlag cancel) {
        // The run id keeps ids unique across runs. The attempt index keeps them unique within one,
        // so a late callback for an earlier attempt finds no latch to release.
        String id = "probe-" + runId + "-" + attempt;
        try {
            // Delete the previous file so that, if the engine writes nothing, a clip left by an
            // earlier voice is never measured as this one.
            wav.delete();
            tts.setVoice(v);
            // Neutral rate and pitch so user settings don't skew the measurement.
            tts.setSpeechRate(1.0f);
            tts.setPitch(1.0f);
            CountDownLatch latch = new CountDownLatch(1);
            waits.put(id, latch);
            // A rejected request never gets a callback, so its latch is dropped at once.
            if (tts.synthesizeToFile(text, new Bundle(), wav, id)
                    != TextToSpeech.SUCCESS) {
                waits.remove(id);
                return null;
            }
            // On timeout the latch is removed, so a callback that arrives later is ignored.
            if (!latch.await(PER_VOICE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                waits.remove(id);
                return null;
            }
            // Removing the id consumes the error marker left by the listener.
            if (failed.remove(id)) return null;
            if (!wav.isFile() || wav.length() < MIN_CLIP_BYTES) return null;
            return PitchProbe.estimateWav(wav, cancel);
        } catch (Throwable t) {
            waits.remove(id);
            return null;
        }
    }

    /**
     * Voices that rendered audio with the same fingerprint cannot be told
     * apart, so every member of such a group gets an empty gender.
     */
    private static void blankDuplicates(List<VoiceGenderCache.Row> rows,
                                        Map<Long, List<String>> byFingerprint) {
        Set<String> dups = new HashSet<>();
        for (Map.Entry<Long, List<String>> e : byFingerprint.entrySet()) {
            if (e.getValue().size() > 1) dups.addAll(e.getValue());
        }
        if (dups.isEmpty()) return;
        for (int i = 0; i < rows.size(); i++) {
            VoiceGenderCache.Row r = rows.get(i);
            if (dups.contains(r.key)) {
                rows.set(i, new VoiceGenderCache.Row(r.key, "", 0));
            }
        }
    }

    /** How many rows carry a gender. */
    public static int classifiedCount(List<VoiceGenderCache.Row> rows) {
        int n = 0;
        for (VoiceGenderCache.Row r : rows) {
            // Empty gender and any other label are not counted.
            if ("female".equals(r.gender)
                    || "male".equals(r.gender)) n++;
        }
        return n;
    }
}
