package com.pririto.noiseremover.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;

/**
 * Studio capture engine: records one uninterrupted 48 kHz PCM16 WAV via
 * {@link WavCodec.Writer}, using the unprocessed
 * audio source when the device advertises it and the plain mic otherwise.
 *
 * <p>The recorder meters what it writes: every block goes to the file first,
 * then to the {@link LevelMeter}.
 */
public final class StudioRecorder {

    public static final int SAMPLE_RATE = 48000;

    public interface Listener {
        /** ~20Hz meter callbacks, on the recorder thread. */
        void onLevel(float peak, float rms, boolean clipped, long elapsedMs);
        void onError(String message);
        void onStopped(File wav, long durationMs);
    }

    private final Listener listener;
    private final LevelMeter meter = new LevelMeter();
    private final int channels;          // 1 = mono, 2 = stereo

    private volatile boolean recording;
    private Thread thread;

    public StudioRecorder(int channels, Listener listener) {
        // Any value other than 1 selects stereo.
        this.channels = channels == 1 ? 1 : 2;
        this.listener = listener;
    }

    public boolean isRecording() { return recording; }

    public LevelMeter meter() { return meter; }

    /** Whether the device advertises support for the unprocessed audio source;
     *  false if it cannot be determined. */
    public static boolean unprocessedAvailable(Context ctx) {
        try {
            AudioManager am = (AudioManager)
                    ctx.getSystemService(Context.AUDIO_SERVICE);
            return am != null && "true".equals(
                    am.getProperty(AudioManager
                            .PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        } catch (Exception e) {
            return false;
        }
    }

    /** Start writing one WAV to {@code out} on a background thread. No‑op if
     *  already recording; reports an error if the device can't record at 48 kHz. */
    public void start(Context ctx, File out) {
        if (recording) return;
        int chCfg = channels == 1
                ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, chCfg,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for a configuration the device rejects.
        if (minBuf <= 0) {
            // Some phones won't do 48 kHz on this path.
            listener.onError("This phone will not record at 48 kHz");
            return;
        }
        int source = unprocessedAvailable(ctx)
                ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.MIC;
        // SAMPLE_RATE * channels bytes is half a second of 16-bit audio. E.g. a minBuf of 3840
        // mono gives max(15360, 48000) = 48000.
        int buf = Math.max(minBuf * 4, (SAMPLE_RATE * channels));
        // Set before the thread starts, so a second start() is a no-op and stop() ends the loop
        // even before the first read.
        recording = true;
        meter.reset();
        thread = new Thread(() -> {
            long t0 = System.currentTimeMillis();
            AudioRecord rec = null;
            WavCodec.Writer w = null;
            try {
                rec = new AudioRecord(source, SAMPLE_RATE, chCfg,
                        AudioFormat.ENCODING_PCM_16BIT, buf);
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    listener.onError("The microphone is in use by another app");
                    // The finally block still runs, so onStopped follows this error.
                    recording = false;
                    return;
                }
                w = new WavCodec.Writer(out, SAMPLE_RATE, channels);
                rec.startRecording();
                // Reads are only minBuf bytes, smaller than the record buffer, so blocks arrive
                // often enough for ~20 Hz metering.
                byte[] chunk = new byte[minBuf];
                long lastLevel = 0, lastFeed = 0;
                while (recording) {
                    int n = rec.read(chunk, 0, chunk.length);
                    if (n < 0) throw new IOException("The microphone stopped working (error " + n + ")");
                    if (n == 0) continue;
                    // What we persist and what we meter are the same bytes.
                    w.write(chunk, 0, n);
                    long now = System.currentTimeMillis();
                    // Peak decay is measured from the last block, so each moment decays once.
                    meter.feed(chunk, n, lastFeed == 0 ? 0 : now - lastFeed);
                    lastFeed = now;
                    // Emit at ~20Hz.
                    if (now - lastLevel >= 50) {
                        listener.onLevel(meter.peak(), meter.rms(),
                                meter.clipped(), now - t0);
                        lastLevel = now;
                    }
                }
            } catch (Throwable t) {
                listener.onError(String.valueOf(t.getMessage()));
            } finally {
                // Cleared here too, so isRecording() turns false after errors.
                recording = false;
                if (rec != null) {
                    try { rec.stop(); } catch (Exception ignored) { }
                    rec.release();
                }
                if (w != null) {
                    try { w.close(); } catch (IOException ignored) { }
                }
                // Fires only after the writer is closed, so the file is complete when the listener
                // sees it.
                listener.onStopped(out, System.currentTimeMillis() - t0);
            }
        }, "studio-rec");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stop recording; the capture thread closes the WAV before
     *  {@code onStopped} fires. Blocks briefly on the thread. */
    public void stop() {
        recording = false;
        if (thread != null) {
            // If the thread is still busy after 1.5 s, stop returns anyway and onStopped arrives
            // later on the capture thread.
            try { thread.join(1500); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }
}
