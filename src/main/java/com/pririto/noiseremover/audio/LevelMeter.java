package com.pririto.noiseremover.audio;

/**
 * A peak/RMS meter for the studio capture path.
 *
 * <p>Kept pure — no Android imports — and driven by the same PCM bytes the
 * writer persists, so the meter agrees with the file.
 *
 * <p>It shows a held peak and a smoothed RMS with asymmetric smoothing; it does
 * not model inter‑sample overshoot and does not compute a loudness (LUFS) value.
 */
public final class LevelMeter {

    /** Lowest level reported, in dB; anything quieter reads as this. */
    public static final float FLOOR_DB = -60f;

    /** Peak‑hold decay, in full‑scale per second. A held peak that snaps back
     *  hides the event the user wanted to see. */
    private static final float PEAK_DECAY_PER_SEC = 1.7f;

    /** RMS smoothing: attack fast, release slow. */
    private static final float RMS_ATTACK = 0.5f;
    private static final float RMS_RELEASE = 0.12f;

    /** Sample magnitudes at or above this count as clipped. */
    private static final int CLIP_THRESHOLD = 32700;

    private float peak;      // held peak, full‑scale 0..1
    private float rms;       // smoothed RMS, full‑scale 0..1
    private boolean clipped;
    private long clippedAtMs;

    /** One block of measurements from a buffer. */
    public static final class Reading {
        public final float peak;   // 0..1
        public final float rms;    // 0..1
        public final boolean clipped;
        public final int samples;

        Reading(float peak, float rms, boolean clipped, int samples) {
            this.peak = peak; this.rms = rms;
            this.clipped = clipped; this.samples = samples;
        }
    }

    /** Decode little‑endian PCM16 and measure. */
    public static Reading measure(byte[] pcm, int len) {
        if (pcm == null || len < 2) return new Reading(0f, 0f, false, 0);
        // An odd trailing byte is ignored.
        int n = len / 2;
        int peakAbs = 0;
        double sumSq = 0;
        boolean clip = false;
        for (int i = 0; i < n; i++) {
            int lo = pcm[i * 2] & 0xff;
            int hi = pcm[i * 2 + 1];
            // hi keeps the sign of its byte, so bytes 0x00,0x80 decode to -32768.
            int s = (hi << 8) | lo;          // sign‑extended little‑endian
            // Math.abs(-32768) is 32768, one above the positive limit, so it is mapped to 32767
            // and keeps the peak at or below 1.0.
            int a = s == Short.MIN_VALUE ? Short.MAX_VALUE : Math.abs(s);
            if (a > peakAbs) peakAbs = a;
            if (a >= CLIP_THRESHOLD) clip = true;
            // A double holds the sum of squares without overflow; one full-scale sample alone is
            // about 1.07e9.
            sumSq += (double) s * s;
        }
        float p = peakAbs / (float) Short.MAX_VALUE;
        float r = (float) (Math.sqrt(sumSq / n) / Short.MAX_VALUE);
        if (p > 1f) p = 1f;
        if (r > 1f) r = 1f;
        return new Reading(p, r, clip, n);
    }

    /** Feed one block and advance the smoothing. {@code elapsedMs} drives the
     *  peak‑hold decay. */
    public void feed(byte[] pcm, int len, long elapsedMs) {
        Reading r = measure(pcm, len);
        // An empty block neither decays the peak nor moves the RMS.
        if (r.samples == 0) return;
        if (elapsedMs > 0) {
            // At 1.7 per second, 50 ms drops 0.085, so a full-scale peak falls to zero in about
            // 0.59 s.
            float drop = PEAK_DECAY_PER_SEC * (elapsedMs / 1000f);
            peak = Math.max(0f, peak - drop);
        }
        if (r.peak > peak) peak = r.peak;
        // Rising RMS closes half the gap per block. Falling RMS closes 12%, e.g. 0.5 toward 0
        // reads 0.44 after one block.
        float a = r.rms > rms ? RMS_ATTACK : RMS_RELEASE;
        rms += (r.rms - rms) * a;
        if (r.clipped) {
            clipped = true;
            clippedAtMs = System.currentTimeMillis();
        }
    }

    public float peak() { return peak; }
    public float rms() { return rms; }

    /** Peak in dB, floored at {@link #FLOOR_DB}. */
    public float peakDb() { return toDb(peak); }

    /** RMS in dB, floored at {@link #FLOOR_DB}. */
    public float rmsDb() { return toDb(rms); }

    public boolean clipped() { return clipped; }

    /** When the last clip was seen, or 0 after a reset. */
    public long clippedAtMs() { return clippedAtMs; }

    public void resetClip() { clipped = false; clippedAtMs = 0; }

    public void reset() { peak = 0; rms = 0; resetClip(); }

    /** 20·log10(v), clamped to {@link #FLOOR_DB}..0. */
    public static float toDb(float v) {
        if (v <= 0f) return FLOOR_DB;
        // E.g. 0.5 gives about -6.02 dB and 0.001 gives -60 dB.
        float db = (float) (20.0 * Math.log10(v));
        if (db < FLOOR_DB) return FLOOR_DB;
        if (db > 0f) return 0f;
        return db;
    }

    /** Plain advice for the on‑set strip — never a guarantee. */
    public static String advice(float peakDb, boolean clipped) {
        // Clipping is checked first, so it is reported even after the peak has decayed.
        if (clipped) return "Too loud — it will distort. Move back or turn the gain down.";
        if (peakDb <= FLOOR_DB) return "No sound reaching the mic.";
        if (peakDb < -30f) return "Very quiet — move closer.";
        if (peakDb < -18f) return "A little quiet.";
        if (peakDb > -3f) return "Close to clipping.";
        return "Good level.";
    }

    /** A 0..1 bar fraction across the {@link #FLOOR_DB}..0 range, for the UI. */
    public static float barFraction(float db) {
        if (db <= FLOOR_DB) return 0f;
        if (db >= 0f) return 1f;
        // E.g. -18 dB gives 42 / 60 = 0.7.
        return (db - FLOOR_DB) / (0f - FLOOR_DB);
    }
}
