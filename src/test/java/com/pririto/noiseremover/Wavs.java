package com.pririto.noiseremover;

import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.util.function.IntToDoubleFunction;

/** Writes the WAV files the tests read, through the app's own writer. */
public final class Wavs {

    private Wavs() {
    }

    /** A WAV whose every channel holds {@code signal(frame)} (-1..1) for {@code frames} frames. */
    public static File write(File f, int rate, int channels, int frames, IntToDoubleFunction signal)
            throws IOException {
        byte[] buf = new byte[frames * channels * 2];
        for (int i = 0, o = 0; i < frames; i++) {
            int s = (int) Math.round(Math.max(-1, Math.min(1, signal.applyAsDouble(i))) * 32767);
            for (int c = 0; c < channels; c++) {
                buf[o++] = (byte) s;
                buf[o++] = (byte) (s >> 8);
            }
        }
        try (WavCodec.Writer w = new WavCodec.Writer(f, rate, channels)) {
            w.write(buf, 0, buf.length);
        }
        return f;
    }

    /** A sine of {@code hz} at {@code amp}. */
    public static IntToDoubleFunction sine(double hz, double amp, int rate) {
        return i -> amp * Math.sin(2 * Math.PI * hz * i / rate);
    }

    /** The 16-bit sample at {@code index} (counted in samples) of a WAV's data. */
    public static int sampleAt(File wav, long index) throws IOException {
        WavCodec.WavInfo info = WavCodec.parse(wav);
        try (java.io.InputStream in = WavCodec.openPcm(wav, info)) {
            if (in.skip(index * 2) != index * 2) throw new IOException("short");
            int lo = in.read(), hi = in.read();
            return (short) (lo | hi << 8);
        }
    }
}
