package com.pririto.noiseremover.ai;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Noise-gate silence finder: reads a WAV from disk, marks 50 ms windows
 * whose RMS does not exceed a configurable threshold as silence, and turns
 * the marks into the ranges worth <em>keeping</em>. Nothing is cut here.
 *
 * <p>The PCM is streamed one window at a time, so the clip is never held
 * in memory.
 */
public final class SilenceCutter {

    private SilenceCutter() {}

    /** Detection tuning. Defaults are the "normal" tier; see {@link #normal()}. */
    public static final class Params {
        /** Windows at or below this level (dBFS) register as silence. */
        public double noiseDb = -30.0;
        /** Shortest silence that may be cut, seconds. */
        public double minSilenceS = 0.6;
        /** Audio retained around detected silence, seconds. */
        public double padS = 0.12;
        /** Kept ranges shorter than this are dropped. */
        public double minKeepS = 0.2;

        public static Params gentle() {
            Params g = new Params();
            g.noiseDb = -35;
            g.minSilenceS = 0.8;
            return g;
        }

        public static Params normal() {
            return new Params();
        }

        public static Params aggressive() {
            Params a = new Params();
            a.noiseDb = -25;
            a.minSilenceS = 0.4;
            return a;
        }
    }

    /** A contiguous span to KEEP, in milliseconds from the analysed start, [start,end). */
    public static final class Range {
        public final long startMs;
        public final long endMs;

        Range(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public long durMs() {
            return endMs - startMs;
        }
    }

    /** Analysis outcome; {@code removedMs} is 0 unless {@link #changed}. */
    public static final class Result {
        public final List<Range> keep;
        public final long totalMs;
        public final long removedMs;
        public final int cuts;
        /**
         * False when the pass changes nothing worth applying: no cut at all,
         * 250 ms or less removed, or less than a fifth of the clip kept.
         */
        public final boolean changed;

        Result(List<Range> keep, long totalMs, long removedMs, boolean changed) {
            this.keep = keep;
            this.totalMs = totalMs;
            this.removedMs = removedMs;
            // One cut per removed span: between kept ranges, and before the first or after the
            // last. A fallback single range removes nothing → 0 cuts.
            this.cuts = keep.isEmpty() ? 0 : keep.size() - 1 + (keep.get(0).startMs > 0 ? 1 : 0)
                    + (keep.get(keep.size() - 1).endMs < totalMs ? 1 : 0);
            this.changed = changed;
        }
    }

    /**
     * Analyse the window {@code [startMs,endMs)} of {@code wav} and
     * return the ranges to keep.
     */
    public static Result analyze(File wav, long startMs, long endMs, Params p, CancelFlag cancel)
            throws IOException {
        WavCodec.WavInfo info = WavCodec.parse(wav);
        int sr = info.sampleRate;
        int ch = info.channels;
        // For example, 1500 ms at 44100 Hz starts at frame 66150.
        long startFrame = startMs * sr / 1000L;
        long spanFrames = Math.max(0L,
                Math.min(info.frameCount(), endMs * sr / 1000L) - startFrame);
        long totalMs = 1000L * spanFrames / sr;

        // 50 ms analysis windows (20 per second).
        int win = sr / 20;
        // This rounds up, so the last window may be partial. 100000 frames at 44100 Hz give win
        // 2205 and 46 windows.
        int nWin = (int) ((spanFrames + win - 1) / win);
        // The array has at least one slot, so indexing is valid even for an empty span.
        boolean[] voiced = new boolean[Math.max(1, nWin)];

        // ── phase 1: per-window voiced flags from the window RMS ──
        int winBytes = win * 2 * ch;
        try (InputStream in = WavCodec.openPcm(wav, info)) {
            // The skip is counted in PCM bytes. A short skip is retried, and a skip returning 0
            // stops the loop.
            long skipPCM = startFrame * 2 * ch;
            while (skipPCM > 0) {
                long s = in.skip(skipPCM);
                if (s <= 0) break;
                skipPCM -= s;
            }
            byte[] buf = new byte[winBytes];
            long energy = 0;
            for (int w = 0; w < nWin; w++) {
                // cancel must not be null here.
                cancel.throwIfCancelled();
                int filled = 0;
                while (filled < winBytes) {
                    int r = in.read(buf, filled, winBytes - filled);
                    if (r <= 0) break;
                    filled += r;
                }
                // If the stream ends early, the remaining windows keep voiced = false and count as
                // silent.
                if (filled <= 0) break;
                // every channel's samples count toward the window energy
                int samples = filled / 2;
                for (int f = 0; f < samples; f++) {
                    int o = f * 2;
                    short v = (short) ((buf[o] & 0xff) | (buf[o + 1] << 8));
                    energy += v * (long) v;
                }
                // A partial last window is averaged over its own sample count.
                double rms = Math.sqrt(energy / (double) Math.max(1, samples)) / 32768.0;
                double rmsDb = 20.0 * Math.log10(Math.max(1e-9, rms));
                voiced[w] = rmsDb > p.noiseDb;
                energy = 0;
            }
        }

        // ── phase 2: silent runs → gaps → kept ranges ──
        long minSilent = (long) (p.minSilenceS * 1000 / 50); // windows (50 ms each)
        List<long[]> gaps = new ArrayList<>(); // [startWin, endWin) silent runs
        int run = -1;
        // The extra pass at w = nWin counts as non-silent and closes a run that reaches the end.
        for (int w = 0; w <= nWin; w++) {
            boolean silent = w < nWin && !voiced[w];
            if (silent && run < 0) run = w;
            if (!silent && run >= 0) {
                if (w - run >= minSilent) gaps.add(new long[] {run, w});
                run = -1;
            }
        }

        List<Range> keep = new ArrayList<>();
        long padMs = (long) (p.padS * 1000);
        long cursor = 0;
        for (long[] g : gaps) {
            // For windows 20..40 with 120 ms padding, the cut is 1120..1880 ms.
            long gs = g[0] * 50 + padMs;
            long ge = g[1] * 50 - padMs;
            if (ge <= gs) continue; // gap too short after padding
            if (gs > cursor) keep.add(new Range(cursor, gs));
            cursor = ge;
        }
        // A last gap built from a partial window can reach past totalMs. In that case no tail
        // range is added.
        if (cursor < totalMs) keep.add(new Range(cursor, totalMs));

        // Drop slivers, then size-guard: if the pass carved (nearly)
        // nothing out, or the carve reduced the clip to under a fifth,
        // report the whole clip unchanged.
        List<Range> sub = new ArrayList<>();
        long minKeep = (long) (p.minKeepS * 1000);
        for (Range r : keep) if (r.durMs() >= minKeep) sub.add(r);
        if (sub.isEmpty()) sub.add(new Range(0, totalMs)); // nothing worth keeping
        long keptMs = 0;
        for (Range r : sub) keptMs += r.durMs();
        long removed = totalMs - keptMs;
        // For example, a 10000 ms clip keeping 1900 ms is under a fifth and is reported unchanged.
        boolean noop = (sub.size() == 1 && sub.get(0).startMs == 0 && sub.get(0).endMs >= totalMs)
                || removed <= 250
                || keptMs < (totalMs / 5); // don't reduce the take by >80%

        if (noop) {
            List<Range> whole = new ArrayList<>();
            whole.add(new Range(0, totalMs));
            return new Result(whole, totalMs, 0, false);
        }
        return new Result(sub, totalMs, removed, true);
    }
}
