package com.pririto.noiseremover.wav;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Changes the channel count of a 16-bit PCM WAV, e.g. a stereo mix down to mono. */
public final class WavChannels {

    private WavChannels() {
    }

    /**
     * Writes {@code inWav} with {@code channels} channels to {@code outWav} and returns the file to
     * use: {@code inWav} itself when it already has that many. Down to mono, the channels are
     * averaged; otherwise each output channel takes the input channel of its index (the last one
     * where the input has fewer). The frame count stays the same.
     */
    public static File convert(File inWav, File outWav, int channels, ProgressListener progress,
                               CancelFlag cancel) throws IOException {
        WavCodec.WavInfo info = WavCodec.parse(inWav);
        if (info.channels == channels) return inWav;
        int inCh = info.channels;
        int inFrame = inCh * 2, outFrame = channels * 2;
        int frames = 16 * 1024;
        byte[] in = new byte[frames * inFrame];
        byte[] out = new byte[frames * outFrame];
        long done = 0;
        boolean ok = false;
        try (InputStream pcm = WavCodec.openPcm(inWav, info);
             WavCodec.Writer w = new WavCodec.Writer(outWav, info.sampleRate, channels)) {
            int n;
            while ((n = readFully(pcm, in)) > 0) {
                if (cancel != null) cancel.throwIfCancelled();
                int count = n / inFrame;
                for (int f = 0; f < count; f++) {
                    int src = f * inFrame;
                    if (channels == 1) {
                        int sum = 0;
                        for (int c = 0; c < inCh; c++) sum += sample(in, src + c * 2);
                        put(out, f * 2, Math.round(sum / (float) inCh));
                    } else {
                        for (int c = 0; c < channels; c++) {
                            put(out, f * outFrame + c * 2, sample(in, src + Math.min(c, inCh - 1) * 2));
                        }
                    }
                }
                w.write(out, 0, count * outFrame);
                done += count;
                if (progress != null) progress.onProgress(done, info.frameCount());
            }
            ok = true;
        } finally {
            if (!ok) outWav.delete();
        }
        return outWav;
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0, n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) total += n;
        return total;
    }

    private static int sample(byte[] b, int i) {
        return (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
    }

    private static void put(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }
}
