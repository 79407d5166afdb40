package com.pririto.noiseremover.studio;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Mixes separated stem WAVs down to one PCM WAV with per-track gain. Streams in
 * fixed buffers in lockstep, so memory stays small even on long stems.
 */
public final class MixEngine {

    private MixEngine() {
    }

    /** A stem: its WAV plus gain and mute controls. */
    public static final class Track {
        public final File wav;
        /**
         * Changed on the UI thread while the mixer thread reads it.
         */
        public volatile float gain;
        public volatile boolean muted;

        public Track(File wav, float gain) {
            this.wav = wav;
            this.gain = gain;
        }

        /**
         * Muting leaves gain untouched, so unmuting restores the previous level.
         */
        public float effectiveGain() {
            return muted ? 0f : gain;
        }
    }

    /** Parses the first stem and checks every other one matches its shape. */
    public static WavCodec.WavInfo validate(List<Track> tracks) throws IOException {
        // The list must not be empty. Only sample rate and channel count must agree; stems may
        // differ in length. The first stem is parsed twice and checked against itself.
        WavCodec.WavInfo first = WavCodec.parse(tracks.get(0).wav);
        for (Track t : tracks) {
            WavCodec.WavInfo info = WavCodec.parse(t.wav);
            if (info.sampleRate != first.sampleRate || info.channels != first.channels) {
                throw new WavCodec.WavException("The tracks don't match — re-run the separation");
            }
        }
        return first;
    }

    /**
     * Writes the gain-weighted sum of all tracks to {@code outWav} as 16-bit
     * PCM. Sums in float and clamps per sample, so several loud stems can't wrap.
     */
    public static void mixToWav(List<Track> tracks, File outWav, ProgressListener progress,
                                CancelFlag cancel) throws IOException {
        WavCodec.WavInfo info = validate(tracks);
        int n = tracks.size();
        InputStream[] ins = new InputStream[n];
        long totalFrames = 0;
        try (WavCodec.Writer out = new WavCodec.Writer(outWav, info.sampleRate, info.channels)) {
            for (int i = 0; i < tracks.size(); i++) {
                WavCodec.WavInfo ti = WavCodec.parse(tracks.get(i).wav);
                // Progress compares bytes written against the longest stem's dataLength.
                totalFrames = Math.max(totalFrames, ti.dataLength);
                ins[i] = WavCodec.openPcm(tracks.get(i).wav, ti);
            }
            // Every stem reads into a buffer of the same size, so all streams advance in lockstep
            // at the same byte offset.
            byte[][] bufs = new byte[tracks.size()][MIX_BUF_BYTES];
            byte[] outBuf = new byte[MIX_BUF_BYTES];
            float[] gains = new float[tracks.size()];
            long written = 0;
            while (true) {
                if (cancel != null) {
                    cancel.throwIfCancelled();
                }
                int read = 0;
                for (int i = 0; i < ins.length; i++) {
                    int s = readFully(ins[i], bufs[i]);
                    // Zero-filling the unread tail stops the previous chunk's bytes from
                    // replaying.
                    if (s < bufs[i].length) {
                        // A shorter stem just falls silent once it runs out.
                        Arrays.fill(bufs[i], Math.max(s, 0), bufs[i].length, (byte) 0);
                    }
                    // The chunk length is the longest stem's read, so the loop ends only once
                    // every stem is exhausted.
                    read = Math.max(read, s);
                }
                if (read <= 0) {
                    break;
                }
                // Gains are read again for each chunk, so gain and mute changes made during an
                // export apply from the next 64 KiB chunk.
                for (int i = 0; i < tracks.size(); i++) {
                    gains[i] = tracks.get(i).effectiveGain();
                }
                mixN(bufs, outBuf, read, gains);
                // Rounds down to whole 16-bit samples; a stream ending on an odd byte drops that
                // byte.
                out.write(outBuf, 0, (read / 2) * 2);
                written += read;
                if (progress != null) {
                    progress.onProgress(written, totalFrames);
                }
            }
        } finally {
            for (InputStream in : ins) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static final int MIX_BUF_BYTES = 64 * 1024;

    /** N-input, per-track-gain mixer; defined for N=1, a passthrough with gain. */
    public static void mixN(byte[][] ins, byte[] out, int bytes, float[] gains) {
        // Samples are 16-bit little-endian. A trailing odd byte is skipped.
        for (int i = 0; i + 1 < bytes; i += 2) {
            float sum = 0f;
            for (int t = 0; t < ins.length; t++) {
                // For example, bytes 0x00, 0x80 give 0x8000, which the short cast turns into
                // -32768.
                int s = (short) ((ins[t][i] & 0xFF) | (ins[t][i + 1] << 8));
                sum += s * gains[t];
            }
            // For example, two stems at 20000 with gain 1 sum to 40000, which clamps to 32767
            // instead of wrapping negative.
            int m = Math.round(sum);
            if (m > 32767) {
                m = 32767;
            }
            if (m < -32768) {
                m = -32768;
            }
            out[i] = (byte) (m & 0xFF);
            out[i + 1] = (byte) ((m >> 8) & 0xFF);
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Returns less than buf.length only at
     * end of stream, and 0 if the stream is already exhausted.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Downsamples to at most {@code columns} peak values (the loudest sample
     * across all channels per column) for a waveform strip without loading the
     * full file into memory.
     */
    public static float[] peaks(File wav, int columns) throws IOException {
        WavCodec.WavInfo info = WavCodec.parse(wav);
        float[] result = new float[columns];
        // The floor of 1 keeps an empty file from dividing by zero.
        long totalFrames = Math.max(1, info.frameCount());
        // For example, 1000 frames over 300 columns gives a hop of 3, so the last 100 frames land
        // in no column. With fewer frames than columns, the hop is 1 and the trailing columns stay
        // 0.
        long hopFrames = Math.max(1, totalFrames / columns);
        int frameBytes = info.channels * 2;
        try (InputStream in = WavCodec.openPcm(wav, info)) {
            // One hop of bytes, capped at 64 KiB.
            byte[] buf = new byte[(int) Math.min(64 * 1024, hopFrames * frameBytes)];
            long framesInCol = 0;
            int col = 0;
            int peak = 0;
            while (col < columns) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                // Channels are interleaved, so the peak covers all of them.
                for (int i = 0; i + 1 < n; i += 2) {
                    int s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                    peak = Math.max(peak, Math.abs(s));
                }
                framesInCol += n / frameBytes;
                while (framesInCol >= hopFrames && col < columns) {
                    // Dividing by 32768 maps -32768 to exactly 1.0.
                    result[col++] = peak / 32768f;
                    peak = 0;
                    framesInCol -= hopFrames;
                }
            }
        }
        return result;
    }
}
