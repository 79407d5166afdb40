package com.pririto.noiseremover.ai;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.pririto.noiseremover.captions.WordTimings;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers with no shared engine. Each call opens its own engine through openBlocking and
 * shuts it down before returning, so no state carries from one call to the next.
 */
public final class TtsEngine {

    private TtsEngine() {}

    /**
     * The installed engine's voices, enriched with quality and local/cloud
     * status so the caller can order and label them well. Null when the phone
     * has no speech engine at all.
     */
    public static List<VoiceCatalog.Entry> catalog(Context context) {
        return VoiceCatalog.build(rawVoices(context), deviceIso2(), deviceIso3());
    }

    /**
     * The installed engine's voices as raw rows (see {@link #catalog(Context)}),
     * or null when the phone has no speech engine at all.
     */
    public static List<VoiceCatalog.Raw> rawVoices(Context context) {
        // May block for up to about 10 s while the engine starts. Call this off the UI thread.
        TextToSpeech tts = openBlocking(context);
        if (tts == null) return null;
        try {
            List<VoiceCatalog.Raw> out = new ArrayList<>();
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        if (v == null || v.getName() == null) continue;
                        Locale loc = v.getLocale();
                        // Voices flagged "notInstalled" are still listed and carry the flag, so
                        // the caller can label or filter voices whose data is not on the phone.
                        boolean notInstalled = v.getFeatures() != null
                                && v.getFeatures().contains("notInstalled");
                        out.add(new VoiceCatalog.Raw(
                                v.getName(),
                                loc == null ? "" : loc.getLanguage(),
                                // getISO3Language throws for codes ISO-639
                                // lacks; iso3Of falls back to the two-letter code.
                                loc == null ? "" : iso3Of(loc),
                                loc == null ? "" : loc.getDisplayName(),
                                v.getQuality(),
                                v.isNetworkConnectionRequired(),
                                notInstalled));
                    }
                }
            } catch (Exception ignored) {
                // Engine failed to list its voices — return what was collected.
            }
            // An engine that lists no voices, or fails while listing them, gives an empty or
            // partial list here, not null. Null means only that no engine started.
            return out;
        } finally {
            shutdownQuietly(tts);
        }
    }

    /** Voices keyed by their stable name, for applying a saved choice. */
    static Map<String, Voice> voicesByName(TextToSpeech tts) {
        // If two voices share a name, the one iterated last wins.
        Map<String, Voice> out = new HashMap<>();
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice v : voices) {
                    if (v != null && v.getName() != null) out.put(v.getName(), v);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Starts a whole engine just to probe it, which can block for up to about 10 s. The engine is
     * closed again at once.
     */
    public static boolean hasEngine(Context context) {
        TextToSpeech tts = openBlocking(context);
        if (tts == null) return false;
        shutdownQuietly(tts);
        return true;
    }

    /** Two-letter language of the phone's current locale. */
    public static String deviceIso2() {
        return Locale.getDefault().getLanguage();
    }

    /** Three-letter language of the phone's current locale. */
    public static String deviceIso3() {
        return iso3Of(Locale.getDefault());
    }

    /** {@code Locale.getISO3Language()} can throw for languages Android
     * supports but ISO-639 doesn't list; fall back to the two-letter code so
     * such a locale degrades gracefully instead of crashing. */
    private static String iso3Of(Locale loc) {
        try {
            return loc.getISO3Language();
        } catch (Exception e) {
            return loc.getLanguage();
        }
    }

    /**
     * Render the text to a WAV file with the installed engine. Blocks the
     * caller (run it off the UI thread).
     *
     * @param voiceName exact engine voice name to use; empty/unknown falls
     *                  back to the device locale's default voice.
     * @return whether the named voice was actually applied — false means the
     *     render may have used a different voice than asked.
     */
    public static boolean synthesizeToFile(Context context, String text,
                                           float rate, float pitch,
                                           String voiceName, File out) throws Exception {
        if (text == null || text.trim().isEmpty()) throw new Exception("Nothing to say");
        TextToSpeech tts = openBlocking(context);
        if (tts == null) {
            throw new Exception("No speech engine on this phone — use the Studio voice instead");
        }
        // With no voice named, the engine renders its default voice for the
        // device locale — that IS the applied voice, not a fallback.
        boolean applied = voiceName == null || voiceName.isEmpty();
        try {
            // Locale first so the right voice family is considered, then an
            // exact voice on top if one is named and still installed.
            tts.setLanguage(Locale.getDefault());
            if (voiceName != null && !voiceName.isEmpty()) {
                applied = applyVoice(tts, voiceName);
            }
            tts.setSpeechRate(VoiceCatalog.clampRate(rate));
            tts.setPitch(VoiceCatalog.clampPitch(pitch));
            // onDone and onError both release the latch, and only onDone sets ok, so a finished
            // wait still has to check ok.
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicBoolean ok = new AtomicBoolean(false);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { ok.set(true); done.countDown(); }
                @Override public void onError(String id) { done.countDown(); }
            });
            // The engine fills the file asynchronously. A SUCCESS result here only means the
            // request was queued, so the wait below decides the outcome.
            int r = tts.synthesizeToFile(text, new Bundle(), out, "vo-" + System.currentTimeMillis());
            if (r != TextToSpeech.SUCCESS) throw new Exception("The speech engine refused");
            // A timeout after 120 s, an error callback, a missing file or a file under 100 bytes
            // all count as a failed render.
            if (!done.await(120, TimeUnit.SECONDS) || !ok.get()
                    || !out.isFile() || out.length() < 100) {
                throw new Exception("Speech synthesis failed — try the Studio voice");
            }
        } finally {
            shutdownQuietly(tts);
        }
        // Reached only after a successful render. Every failure throws instead, and the engine is
        // still shut down by the finally block.
        return applied;
    }

    /** Returns whether the named voice is installed and was applied. */
    private static boolean applyVoice(TextToSpeech tts, String name) {
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return false;
            // Exact name first — the precise voice the user picked.
            for (Voice v : voices) {
                if (name.equals(v.getName())) {
                    tts.setVoice(v);
                    return true;
                }
            }
            // Otherwise match on the dedupe key.
            String key = VoiceCatalog.dedupeKey(name);
            for (Voice v : voices) {
                if (key.equals(VoiceCatalog.dedupeKey(v.getName()))) {
                    tts.setVoice(v);
                    return true;
                }
            }
        } catch (Exception ignored) {
            // Device-specific failure — the locale render is the safe floor.
        }
        return false;
    }

    /** Renders with the device-default voice, discarding the applied flag. */
    public static void synthesizeToFile(Context context, String text,
                                        float rate, float pitch, File out) throws Exception {
        // An empty voice name skips applyVoice, so the engine keeps the device-locale voice set by
        // setLanguage.
        synthesizeToFile(context, text, rate, pitch, "", out);
    }

    /** Result of a render that also captured when each word is spoken. */
    public static final class Spoken {
        public File file;
        public long durationMs;
        public List<WordTimings.Word> words;   // null when no word timings were captured
        /** Whether the named voice was actually applied, or the render fell
         * back to the device's default voice for its language (see
         * {@link #synthesizeToFile}). */
        public boolean voiceApplied;
    }

    /**
     * Render the line and capture the engine's per-word callbacks as timings.
     * Blocks the caller.
     */
    public static Spoken synthesizeWithTimings(Context context, String text,
                                               float rate, float pitch,
                                               String voiceName, File out) throws Exception {
        if (text == null || text.trim().isEmpty()) throw new Exception("Nothing to say");
        TextToSpeech tts = openBlocking(context);
        if (tts == null) {
            throw new Exception("No speech engine on this phone");
        }
        boolean applied = voiceName == null || voiceName.isEmpty();
        // The progress callbacks run on an engine thread while this thread waits on the latch. The
        // latch's countDown and await make those writes visible once the wait returns.
        final List<long[]> ranges = Collections.synchronizedList(new ArrayList<long[]>());
        final int[] engineRate = {0};
        try {
            // Locale first so the right voice family is considered, then an
            // exact voice on top if one is named and still installed.
            tts.setLanguage(Locale.getDefault());
            if (voiceName != null && !voiceName.isEmpty()) {
                applied = applyVoice(tts, voiceName);
            }
            tts.setSpeechRate(VoiceCatalog.clampRate(rate));
            tts.setPitch(VoiceCatalog.clampPitch(pitch));
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicBoolean ok = new AtomicBoolean(false);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // Records the sample rate the engine really synthesises at. Frame offsets in
                // onRangeStart are counted at this rate.
                @Override public void onBeginSynthesis(String id, int rateHz, int fmt, int ch) {
                    engineRate[0] = rateHz;
                }
                @Override public void onStart(String id) {}
                @Override public void onRangeStart(String id, int start, int end, int frame) {
                    // Each entry is {char start, char end, audio frame}. The char offsets index
                    // into text, and the frame marks where that range begins in the audio.
                    ranges.add(new long[]{start, end, frame});
                }
                @Override public void onDone(String id) { ok.set(true); done.countDown(); }
                @Override public void onError(String id) { done.countDown(); }
            });
            int r = tts.synthesizeToFile(text, new Bundle(), out, "vo-" + System.currentTimeMillis());
            if (r != TextToSpeech.SUCCESS) throw new Exception("The speech engine refused");
            // This wait allows 180 s, longer than the 120 s in the plain render.
            if (!done.await(180, TimeUnit.SECONDS) || !ok.get()
                    || !out.isFile() || out.length() < 100) {
                throw new Exception("Speech synthesis failed");
            }
        } finally {
            shutdownQuietly(tts);
        }

        Spoken result = new Spoken();
        result.file = out;
        result.voiceApplied = applied;
        WavCodec.WavInfo info = WavCodec.parse(out);
        // Duration is frames * 1000 / sampleRate. For example, 48000 frames at 24000 Hz gives 2000
        // ms. A header rate of 0 gives 0 ms.
        result.durationMs = info.sampleRate > 0 ? info.frameCount() * 1000L / info.sampleRate : 0;

        // Prefer the rate the engine reported; otherwise use the WAV header's.
        int sampleRate = engineRate[0] > 0 ? engineRate[0] : info.sampleRate;
        // With no range callbacks, result.words stays null and only the file and duration are
        // returned.
        if (ranges.isEmpty() || sampleRate <= 0) return result;

        List<long[]> sorted = new ArrayList<>(ranges);
        // The list is sorted by audio frame so that each entry's successor is the next range
        // spoken, which is what the end-time rule below relies on.
        Collections.sort(sorted, (a, b) -> Long.compare(a[2], b[2]));
        List<WordTimings.Word> words = new ArrayList<>();
        for (int k = 0; k < sorted.size(); k++) {
            long[] r = sorted.get(k);
            // Offsets are clamped to the text and b is kept at or above a, so substring cannot
            // throw when the engine reports out-of-range offsets.
            int a = (int) Math.max(0, Math.min(text.length(), r[0]));
            int b = (int) Math.max(a, Math.min(text.length(), r[1]));
            String token = text.substring(a, b).trim();
            // A whitespace-only range adds no word. Its frame still serves as the end of the word
            // before it, because endMs reads the next sorted entry.
            if (token.isEmpty()) continue;
            // For example, frame 12000 at 24000 Hz starts at 500 ms.
            long startMs = r[2] * 1000L / sampleRate;
            // Hold each word until the next one begins — that is when the voice
            // leaves this token. The last one runs to the end of the audio.
            long endMs = k + 1 < sorted.size()
                    ? sorted.get(k + 1)[2] * 1000L / sampleRate : result.durationMs;
            // Ranges that start on the same frame, or an end past durationMs, would give a zero or
            // negative span. Such words get 150 ms so they still have some length.
            if (endMs <= startMs) endMs = startMs + 150;
            words.add(new WordTimings.Word(token, startMs, endMs));
        }
        // If every range was blank, words stays null, never an empty list.
        if (!words.isEmpty()) result.words = words;
        return result;
    }

    /** Create an engine and block (max ~10 s) until it initialises. */
    static TextToSpeech openBlocking(Context context) {
        final CountDownLatch ready = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        final TextToSpeech[] holder = new TextToSpeech[1];
        // Uses the application context so the engine holds no Activity. The init callback arrives
        // on another thread, and the latch hands its result back here.
        holder[0] = new TextToSpeech(context.getApplicationContext(), status -> {
            ok.set(status == TextToSpeech.SUCCESS);
            ready.countDown();
        });
        try {
            // On a timeout or a failed init, the half-started engine is shut down before returning
            // null.
            if (!ready.await(10, TimeUnit.SECONDS) || !ok.get()) {
                shutdownQuietly(holder[0]);
                return null;
            }
        } catch (InterruptedException e) {
            shutdownQuietly(holder[0]);
            Thread.currentThread().interrupt();
            return null;
        }
        // The caller owns the returned engine and must pass it to shutdownQuietly.
        return holder[0];
    }

    /**
     * Accepts null and swallows exceptions, so it can run in finally blocks without hiding the
     * original error.
     */
    static void shutdownQuietly(TextToSpeech tts) {
        try {
            if (tts != null) tts.shutdown();
        } catch (Exception ignored) {}
    }
}
