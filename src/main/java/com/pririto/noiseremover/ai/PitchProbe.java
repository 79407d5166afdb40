package com.pririto.noiseremover.ai;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Estimates a clip's median fundamental frequency (F0) with a YIN-style
 * cumulative-mean-normalised difference (CMND) search.
 *
 * <p>The input is box-filter decimated to about 8 kHz and capped at the first
 * {@value #MAX_ANALYSIS_MS} ms. Frames below an adaptive energy gate are
 * skipped; the per-frame pitches of the voiced frames are folded by octaves
 * around their median before the spread check, so octave errors do not count
 * as spread.
 *
 * <p>Algorithm per frame: 40 ms window, lag search over the 60–400 Hz band,
 * the first CMND dip below 0.15 wins, with the global minimum as fallback if
 * it stays at or below 0.35; the chosen lag is refined parabolically.
 */
public final class PitchProbe {

    /** Search band. */
    public static final int MIN_HZ = 60;
    public static final int MAX_HZ = 400;

    /** Analysis cap: only the first this many ms are probed. */
    public static final int MAX_ANALYSIS_MS = 4000;

    /**
     * Male/female separation. Pitches between the two limits are reported
     * as undecided.
     */
    public static final double MALE_MAX_HZ = 145.0;
    public static final double FEMALE_MIN_HZ = 180.0;

    // ── YIN tuning ─────────────────────────────────────────────────

    /** Analysis frame length, seconds. */
    private static final double FRAME_S = 0.04;

    /** Decimation target. */
    private static final int TARGET_RATE = 8000;

    /** Lowest energy gate, dBFS. */
    private static final double FLOOR_DB = -45.0;

    /** Frames more than this far below the loudest frame are not analysed. */
    private static final double PEAK_DROP_DB = 25.0;

    /** CMND first-dip acceptance threshold (classic YIN). */
    private static final double CMND_ACCEPT = 0.15;

    /** A fallback global minimum above this is rejected. */
    private static final double CMND_REJECT = 0.35;

    /** Maximum octave steps {@link #foldToOctave} applies per direction and frame. */
    private static final int MAX_FOLD_STEPS = 8;

    /** Spread (IQR ÷ median) above which the estimate is rejected. */
    private static final double MAX_SPREAD = 0.45;
    /** Loudest frame must reach this level or the clip counts as silence. */
    private static final double MIN_PEAK_DB = -35.0;
    /**
     * Minimum voiced frames for a usable reading (in addition to at least a
     * fifth of all frames being voiced).
     */
    public static final int MIN_VOICED_FRAMES = 12;

    private static final double DB_SENTINEL = -200.0;
    private static final double SQRT2 = 1.4142135623730951;

    private PitchProbe() {}

    /** Probe result — {@link #medianHz} is 0 when no reliable reading exists. */
    public static final class Result {
        public final double medianHz;
        public final int voicedFrames;
        public final int totalFrames;
        /** (q75 − q25) ÷ median over the folded voiced frames; 0 when rejected. */
        public final double spreadRatio;
        /**
         * Hash of the analysed span, a 16-point energy envelope and the
         * median pitch.
         */
        public final long fingerprint;

        Result(double medianHz, int voicedFrames, int totalFrames, double spreadRatio,
               long fingerprint) {
            this.medianHz = medianHz;
            this.voicedFrames = voicedFrames;
            this.totalFrames = totalFrames;
            this.spreadRatio = spreadRatio;
            this.fingerprint = fingerprint;
        }

        public boolean usable() {
            return medianHz > 0;
        }
    }

    private static final Result EMPTY = new Result(0, 0, 0, 0, 0);

    /**
     * Probe mono signed 16-bit PCM. A runtime failure inside the analysis
     * yields {@link #EMPTY} instead of an exception.
     */
    public static Result estimate(short[] pcm, int sampleRate) {
        try {
            return estimateCore(pcm, sampleRate);
        } catch (RuntimeException e) {
            return EMPTY;
        }
    }

    private static Result estimateCore(short[] pcm, int sampleRate) {
        // Rates outside 6–96 kHz are refused; the upper bound keeps the decimation factor at most
        // 12.
        if (pcm == null || sampleRate < 6000 || sampleRate > 96000) return EMPTY;

        // ── decimate to TARGET_RATE (box filter), ≤ MAX_ANALYSIS_MS ──
        int factor = Math.max(1, (int) Math.floor(sampleRate / (double) TARGET_RATE));
        // Worked numbers: 44100 Hz gives factor 5 and eff 8820; 48000 Hz gives factor 6 and eff
        // exactly 8000.
        int eff = sampleRate / factor;
        long maxSrcFrames = (long) sampleRate * MAX_ANALYSIS_MS / 1000L;
        int srcFrames = (int) Math.min(pcm.length, maxSrcFrames);
        int n = srcFrames / factor;
        short[] x = new short[n];
        for (int i = 0; i < n; i++) {
            int base = i * factor;
            int sum = 0;
            // The int sum cannot overflow, since at most 12 samples of ±32768 are added.
            for (int f = 0; f < factor; f++) sum += pcm[base + f];
            x[i] = (short) Math.round((double) sum / factor);
        }

        // At eff 8820: w 353, hop 176, tauMin 22 (400 Hz), tauMax 147 (60 Hz).
        int w = (int) Math.round(FRAME_S * eff);   // integration window
        int hop = Math.max(1, w / 2);
        int tauMin = Math.max(2, (int) Math.floor(eff / (double) MAX_HZ));
        int tauMax = (int) Math.ceil(eff / (double) MIN_HZ);
        // Too short for one frame plus the longest lag: no frames at all.
        int totalFrames = n < w + tauMax ? 0 : (n - (w + tauMax)) / hop + 1;

        // ── per-frame energy (dB) then adaptive voicing gate ──
        double[] db = new double[totalFrames];
        // This sits below the −180 dB floor that the 1e-9 clamp allows. With no frames it stays
        // here and fails MIN_PEAK_DB.
        double peakDb = DB_SENTINEL;
        for (int fr = 0; fr < totalFrames; fr++) {
            int t0 = fr * hop;
            long e = 0;
            // The cast to long keeps squares and their sum from overflowing int.
            for (int i = 0; i < w; i++) e += x[t0 + i] * (long) x[t0 + i];
            double rms = Math.sqrt(e / (double) w) / 32768.0;
            db[fr] = 20.0 * Math.log10(Math.max(1e-9, rms));
            if (db[fr] > peakDb) peakDb = db[fr];
        }
        // A peak of −10 dB gates at −35 dB. A peak of −30 dB would give −55, which the floor
        // raises to −45.
        double gate = Math.max(FLOOR_DB, peakDb - PEAK_DROP_DB);

        double[] f0 = new double[totalFrames];
        int voiced = 0;
        // The scratch arrays are reused by every frame. frameF0 overwrites indices 0..tauMax
        // before reading them.
        long[] dLag = new long[tauMax + 2];
        double[] cmnd = new double[tauMax + 2];

        for (int fr = 0; fr < totalFrames; fr++) {
            if (db[fr] <= gate) continue;
            double hz = frameF0(x, fr * hop, w, tauMin, tauMax, eff, dLag, cmnd);
            // Only accepted pitches are stored, packed at the front of f0.
            if (hz > 0) f0[voiced++] = hz;
        }

        double medianHz = 0.0;
        double foldedSpread = 0.0;
        // A full 4 s at eff 8820 yields 198 frames, so at least 40 frames must be voiced (max of
        // 12 and 39.6).
        if (peakDb >= MIN_PEAK_DB && voiced >= MIN_VOICED_FRAMES
                && voiced >= totalFrames * 0.2) {
            double[] sel = Arrays.copyOf(f0, voiced);
            // Fold once around the raw median, then refold around the updated one.
            double median = median(sel);
            for (int pass = 0; pass < 2; pass++) {
                foldToOctave(sel, median);
                median = median(sel);
            }
            double iqr = iqr(sel);
            if (median > 0) {
                foldedSpread = iqr / median;
                if (foldedSpread <= MAX_SPREAD) {
                    medianHz = median;
                } else {
                    // A rejected spread is reported as 0, matching Result.spreadRatio.
                    foldedSpread = 0.0;
                }
            }
        }
        // The span of the frame starts in 10 ms units: 198 × 176 × 100 ÷ 8820 rounds to 395.
        long analysedCs = Math.round((double) totalFrames * hop * 100.0 / eff);
        return new Result(medianHz, voiced, totalFrames, foldedSpread,
                fingerprint(analysedCs, db, totalFrames, medianHz));
    }

    /** One YIN analysis: returns pitch Hz, or 0 if no dip clears the gates. */
    private static double frameF0(short[] x, int t0, int w, int tauMin, int tauMax,
                                  int eff, long[] diff, double[] d) {
        // Lags start at 1, not tauMin, because the cumulative mean in d needs every lag from 1.
        // The reads reach x[t0 + w − 1 + tauMax], which the totalFrames bound keeps inside x.
        for (int tau = 1; tau <= tauMax; tau++) {
            long acc = 0;
            int limit = t0 + w;
            for (int i = t0; i < limit; i++) {
                int delta = x[i] - x[i + tau];
                acc += (long) delta * delta;
            }
            diff[tau] = acc;
        }
        d[0] = 1.0;
        long run = 0;
        for (int tau = 1; tau <= tauMax; tau++) {
            run += diff[tau];
            // When all differences so far are zero, the lag gets 1.0 to avoid dividing by zero.
            d[tau] = run > 0 ? (double) diff[tau] * tau / (double) run : 1.0;
        }

        // First dip below the absolute threshold, walked to its local valley.
        int bestTau = -1;
        // The search stops at tauMax − 1 so that d[tau + 1] stays in range.
        for (int tau = tauMin; tau < tauMax; tau++) {
            // Requiring d[tau] ≤ d[tau + 1] moves past a still-falling slope to the bottom of the
            // first sub-threshold dip.
            if (d[tau] < CMND_ACCEPT && d[tau] <= d[tau + 1]) { bestTau = tau; break; }
        }
        if (bestTau < 0) {
            // Nothing dipped low enough — fall back to the global minimum,
            // but only trust it if it clears the looser admission gate.
            double bestVal = Double.MAX_VALUE;
            for (int tau = tauMin; tau < tauMax; tau++) {
                if (d[tau] < bestVal) { bestVal = d[tau]; bestTau = tau; }
            }
        }
        // This also rejects the case where tauMin ≥ tauMax leaves bestTau at −1.
        if (bestTau < tauMin || d[bestTau] > CMND_REJECT) return 0;

        // Parabolic refinement around the dip for sub-sample period.
        double tau = bestTau;
        if (bestTau > 1 && bestTau < tauMax) {
            double y0 = d[bestTau - 1], y1 = d[bestTau], y2 = d[bestTau + 1];
            double denom = y0 - 2.0 * y1 + y2;
            // A vertex is used only when the three points curve upward. Otherwise it would be a
            // maximum or undefined.
            if (denom > 1e-12) {
                double refine = 0.5 * (y0 - y2) / denom;
                // The shift is clamped to one sample either side of the integer lag.
                tau += Math.max(-1.0, Math.min(1.0, refine));
            }
        }
        if (tau <= 0) return 0;
        double hz = eff / tau;
        // Refinement can push a band-edge pitch just outside 60–400 Hz, and such a pitch is
        // dropped.
        return hz < MIN_HZ || hz > MAX_HZ ? 0 : hz;
    }

    /**
     * Fold each frame's pitch by octaves into [{@code ref}/√2, {@code ref}·√2),
     * at most {@link #MAX_FOLD_STEPS} steps in each direction.
     */
    private static void foldToOctave(double[] hz, double ref) {
        // The negated test also returns on a NaN reference.
        if (!(ref > 0)) return;
        double loCut = ref / SQRT2, hiCut = ref * SQRT2;
        for (int i = 0; i < hz.length; i++) {
            double v = hz[i];
            // With ref 120, the band is [84.9, 169.7): 70 Hz folds up to 140 and 250 Hz folds down
            // to 125.
            for (int s = 0; s < MAX_FOLD_STEPS && v < loCut; s++) v *= 2;
            for (int s = 0; s < MAX_FOLD_STEPS && v >= hiCut; s++) v /= 2;
            hz[i] = v;
        }
    }

    private static double median(double[] v) {
        if (v.length == 0) return 0;
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length;
        // For an even count, the two middle values are averaged.
        return n % 2 == 1 ? s[n / 2] : 0.5 * (s[n / 2 - 1] + s[n / 2]);
    }

    private static double iqr(double[] v) {
        if (v.length < 4) return 0;
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length;
        // The quartiles are plain order statistics without interpolation. For n = 12 this is s[9]
        // − s[3].
        return s[Math.min(n - 1, 3 * n / 4)] - s[n / 4];
    }

    /**
     * FNV-1a over the analysed span (10 ms units), 16 frame levels sampled
     * evenly across the frames, and the median pitch.
     */
    private static long fingerprint(long analysedCs, double[] db, int totalFrames, double medianHz) {
        long h = 0xcbf29ce484222325L;                // FNV-1a offset basis
        h = mix(h, analysedCs);
        for (int i = 0; i < 16 && totalFrames > 0; i++) {
            // Indices run evenly from the first frame to the last. With 198 frames, i = 1 maps to
            // 13 and i = 15 maps to 197.
            int idx = totalFrames == 1 ? 0 : (int) ((long) i * (totalFrames - 1) / 15);
            // Levels are quantised to 1.5 dB steps before hashing.
            h = mix(h, Math.round(db[idx] / 1.5));
        }
        return mix(h, Math.round(medianHz / 2.0));    // ~2 Hz buckets
    }

    private static long mix(long h, long v) {
        for (int i = 0; i < 8; i++) {
            // All 8 bytes are hashed, least significant first. Negative values contribute their
            // sign-extended high bytes.
            h ^= (v >>> (i * 8)) & 0xff;
            h *= 0x100000001b3L;                     // FNV prime
        }
        return h;
    }

    /**
     * Probe the first {@link #MAX_ANALYSIS_MS} ms of a WAV file, down-mixed
     * to mono while streaming.
     */
    public static Result estimateWav(File wav, CancelFlag cancel) throws IOException {
        WavCodec.WavInfo info = WavCodec.parse(wav);
        int ch = info.channels;
        long maxFrames = (long) info.sampleRate * MAX_ANALYSIS_MS / 1000L;
        // The cap is at most 384000 frames for 96 kHz, so the int cast is exact.
        int capFrames = (int) Math.min(info.frameCount(), maxFrames);
        short[] mono = new short[Math.max(0, capFrames)];
        int filled = 0;
        try (InputStream in = WavCodec.openPcm(wav, info)) {
            // Each sample is read as 2 bytes, so this buffer holds 4096 interleaved frames.
            int bufBytes = ch * 8192;
            byte[] buf = new byte[bufBytes];
            while (filled < capFrames) {
                if (cancel != null) cancel.throwIfCancelled();
                // want is always a whole number of frames, because both the remainder and bufBytes
                // are multiples of 2 × ch.
                int want = (int) Math.min(bufBytes, (capFrames - filled) * 2L * ch);
                int got = 0;
                while (got < want) {
                    int r = in.read(buf, got, want - got);
                    if (r <= 0) break;
                    got += r;
                }
                if (got <= 0) break;
                // A trailing partial frame is dropped.
                int frames = got / (2 * ch);
                for (int f = 0; f < frames; f++) {
                    int s = 0;
                    for (int c = 0; c < ch; c++) {
                        int z = f * ch + c;
                        // Little-endian, with the sign taken from the high byte.
                        s += (short) ((buf[2 * z] & 0xFF) | (buf[2 * z + 1] << 8));
                    }
                    // The channels are averaged. Integer division truncates toward zero.
                    mono[filled + f] = (short) (s / ch);
                }
                filled += frames;
                // A short read means the PCM data has ended.
                if (got < want) break;
            }
        }
        // Only the decoded samples reach the probe.
        short[] samples = filled < mono.length ? Arrays.copyOf(mono, filled) : mono;
        // Only runtime failures inside the analysis become EMPTY. I/O errors from reading
        // propagate.
        return estimate(samples, info.sampleRate);
    }

    /** "male", "female", or "" when the pitch is out of band or undecided. */
    public static String genderForHz(double hz) {
        // Pitches between MALE_MAX_HZ and FEMALE_MIN_HZ fall through to "".
        if (hz <= 0 || hz < MIN_HZ || hz > MAX_HZ) return "";
        if (hz <= MALE_MAX_HZ) return "male";
        if (hz >= FEMALE_MIN_HZ) return "female";
        return "";
    }

}
