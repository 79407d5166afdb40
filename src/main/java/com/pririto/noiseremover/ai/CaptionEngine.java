/*
 * Transcribes one millisecond range of a WAV file by reading it in chunks, downmixing each chunk
 * to mono, linearly resampling it to 16 kHz and feeding it to a Vosk recognizer with per-word
 * timing turned on. Words from each finalized utterance, plus the final flush, pile into one list
 * that is then split into subtitle clips placed on the timeline. Leftover mono samples and the
 * fractional resampling phase carry from one chunk to the next, so each chunk starts exactly where
 * the previous one stopped.
 */
package com.pririto.noiseremover.ai;

import com.pririto.noiseremover.captions.CueGrouper;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Offline speech-to-text with Vosk. The audio never leaves the phone and no network is touched;
 * this class only decodes with a model already on disk.
 *
 * One cue per speech burst: words are grouped until a pause outlasts {@link #GAP_SPLIT_S} or the
 * line would exceed {@link #MAX_CUE_CHARS}. Start/end both come from Vosk's per-word timing.
 */
public final class CaptionEngine {
    private CaptionEngine() {}

    /**
     * One recognized word, with start and end in seconds counted from the first audio fed to the
     * recognizer, which is startMs in the source.
     */
    public static final class Word {
        public final String text;
        public final double start;
        public final double end;
        Word(String text, double start, double end) { this.text = text; this.start = start; this.end = end; }
    }

    private static final int VOSK_RATE = 16000;
    private static final double GAP_SPLIT_S = 0.8;
    private static final int MAX_CUE_CHARS = 42;

    /**
     * Transcribes [startMs, endMs) of {@code wavFile} and returns subtitle clips whose timeline
     * positions are shifted by {@code targetStartMs} (the point the region lands on).
     */
    public static List<Clip> transcribe(File modelDir, File wavFile, long startMs, long endMs,
                                        long targetStartMs, ProgressListener progress, CancelFlag cancel)
            throws IOException {
        List<Word> words = new ArrayList<>();
        WavCodec.WavInfo info = WavCodec.parse(wavFile);

        try (Model model = new Model(modelDir.getAbsolutePath());
             Recognizer recognizer = new Recognizer(model, VOSK_RATE)) {
            recognizer.setWords(true);

            // Milliseconds become source frames, e.g. 44100 Hz and startMs 1500 give frame 66150;
            // the end is clamped to the file length, and a start past the end gives zero frames,
            // so no audio is fed.
            long srcStartFrame = (long) info.sampleRate * startMs / 1000;
            long srcEndFrame = Math.min(info.frameCount(), (long) info.sampleRate * endMs / 1000);
            long frames = Math.max(0, srcEndFrame - srcStartFrame);

            // Decode in chunks and downmix + resample to the 16-bit mono 16 kHz Vosk wants,
            // using a simple linear interpolator that carries its phase across chunks.
            final int chunkFrames = 4000;
            double ratio = info.sampleRate / (double) VOSK_RATE;
            // Sized so one chunk of source frames yields about chunkFrames output frames, plus a
            // small margin, at 2 bytes per sample per channel; at 48 kHz stereo the ratio is 3,
            // giving (12000 + 8) * 4 = 48032 bytes.
            byte[] src = new byte[(int) (chunkFrames * ratio + 8) * 2 * info.channels];
            byte[] dst = new byte[chunkFrames * 2];
            double phase = 0;
            short[] pending = new short[0];

            try (InputStream in = WavCodec.openPcm(wavFile, info)) {
                // Frames become bytes assuming 16-bit samples; if skip makes no progress, reading
                // starts from wherever the stream stands.
                long toSkip = srcStartFrame * 2L * info.channels;
                while (toSkip > 0) {
                    long skipped = in.skip(toSkip);
                    if (skipped <= 0) break;
                    toSkip -= skipped;
                }
                long done = 0;
                while (done < frames) {
                    cancel.throwIfCancelled();
                    // Requests whole frames only, capped by both the frames still owed and the
                    // buffer size.
                    int wantBytes = (int) Math.min(frames - done, src.length / (2L * info.channels)) * 2 * info.channels;
                    // Fill the chunk as far as the stream allows.
                    int n = 0;
                    while (n < wantBytes) {
                        int read = in.read(src, n, wantBytes - n);
                        if (read <= 0) break;
                        n += read;
                    }
                    // A stream that ends early just stops the loop; the final result is still
                    // collected below.
                    if (n <= 0) break;
                    int gotFrames = n / (2 * info.channels);
                    // Downmix to mono 16-bit.
                    short[] mono = new short[pending.length + gotFrames];
                    System.arraycopy(pending, 0, mono, 0, pending.length);
                    for (int i = 0; i < gotFrames; i++) {
                        // Little-endian 16-bit: the low byte is masked and the high byte keeps its
                        // sign; with more than two channels only the first two are averaged.
                        int l = (short) ((src[i * 2 * info.channels] & 0xff) | (src[i * 2 * info.channels + 1] << 8));
                        int sample = l;
                        if (info.channels > 1) {
                            int r = (short) ((src[i * 2 * info.channels + 2] & 0xff) | (src[i * 2 * info.channels + 3] << 8));
                            sample = (l + r) / 2;
                        }
                        mono[pending.length + i] = (short) sample;
                    }
                    done += gotFrames;

                    // Resample this chunk.
                    int out = 0;
                    while (true) {
                        double srcIndex = phase + out * ratio;
                        int i0 = (int) srcIndex;
                        // Stops one output early, so mono[i0 + 1] always exists and the rest waits
                        // for the next chunk; also stops at chunkFrames, which is all dst holds.
                        if ((int) (phase + (out + 1) * ratio) + 1 >= mono.length || out >= chunkFrames) break;
                        double frac = srcIndex - i0;
                        // A blend of two neighbouring shorts, so the result always fits in a
                        // short.
                        short s = (short) (mono[i0] + (mono[i0 + 1] - mono[i0]) * frac);
                        dst[out * 2] = (byte) (s & 0xff);
                        dst[out * 2 + 1] = (byte) (s >> 8);
                        out++;
                    }
                    if (out > 0) {
                        // True when Vosk finishes an utterance, and only then does getResult hold
                        // its words.
                        if (recognizer.acceptWaveForm(dst, out * 2)) {
                            collectWords(recognizer.getResult(), words);
                        }
                        // Whole consumed samples are dropped and only the fraction is kept, e.g.
                        // 3999 outputs at ratio 3 from phase 0 drop 11997 samples and leave phase
                        // 0.
                        phase += out * ratio;
                        int consumed = (int) phase;
                        if (consumed > 0) {
                            short[] keep = new short[mono.length - consumed];
                            System.arraycopy(mono, consumed, keep, 0, keep.length);
                            phase -= consumed;
                            mono = keep;
                        }
                    }
                    pending = mono;
                    progress.onProgress(done, frames);
                }
            }
            // Flushes words still buffered in the recognizer after the last chunk.
            collectWords(recognizer.getFinalResult(), words);
        }

        return group(words, targetStartMs);
    }

    /**
     * Reads the "result" array of Vosk's JSON and skips entries that are not objects or have a
     * blank word.
     */
    private static void collectWords(String json, List<Word> out) {
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("result");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i);
                if (w == null) continue;
                String text = w.optString("word", "").trim();
                if (!text.isEmpty()) out.add(new Word(text, w.optDouble("start"), w.optDouble("end")));
            }
        } catch (Exception ignored) {
            // A malformed fragment costs one line, not the whole job.
        }
    }

    /**
     * A word starting more than 0.8 s after the current line ends, or one that would push the line
     * past 42 characters with its space, closes the line; a lone word longer than 42 still forms
     * its own cue.
     */
    private static List<Clip> group(List<Word> words, long targetStartMs) {
        List<Clip> cues = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        double lineStart = 0, lineEnd = 0;
        for (Word w : words) {
            boolean pause = line.length() > 0 && (w.start - lineEnd) > GAP_SPLIT_S;
            boolean full = line.length() + 1 + w.text.length() > MAX_CUE_CHARS;
            if (line.length() > 0 && (pause || full)) {
                cues.add(cue(line.toString(), lineStart, lineEnd, targetStartMs));
                line.setLength(0);
            }
            if (line.length() == 0) lineStart = w.start;
            else line.append(' ');
            line.append(w.text);
            // Gives each word at least 0.2 s, so a zero-length word still widens the cue.
            lineEnd = Math.max(w.end, w.start + 0.2);
        }
        if (line.length() > 0) cues.add(cue(line.toString(), lineStart, lineEnd, targetStartMs));
        return cues;
    }

    /**
     * Seconds are truncated to milliseconds and offset, e.g. start 1.25 s with targetStartMs 10000
     * gives 11250; the duration never falls below CueGrouper.MIN_CUE_MS.
     */
    private static Clip cue(String text, double srcStartSec, double srcEndSec, long targetStartMs) {
        Clip c = new Clip();
        c.kind = "subtitle";
        c.text = text;
        c.startMs = targetStartMs + (long) (srcStartSec * 1000);
        c.durationMs = Math.max(CueGrouper.MIN_CUE_MS, (long) ((srcEndSec - srcStartSec) * 1000));
        return c;
    }
}
