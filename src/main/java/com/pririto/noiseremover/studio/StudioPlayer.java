/*
 * Plays all stems mixed live: play() starts a daemon worker that reads one chunk from each stem,
 * sums them with MixEngine.mixN at the current gains and writes the result to an AudioTrack. After
 * each write the worker posts the playhead to the main thread. The UI thread and the worker share
 * state only through volatile fields. A seek is handed over in seekToFrame, which seekFrames sets
 * and the worker takes and clears under the object's lock, then reopens every stream at the new
 * offset.
 */
package com.pririto.noiseremover.studio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.pririto.noiseremover.wav.WavCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the tracks mixed in real time on a worker thread feeding an
 * {@link AudioTrack}, publishing the playhead position back to the UI thread.
 * Seek/gain/mute changes land at the next buffer write via volatiles, and seeks
 * reopen the streams at the target offset.
 */
public final class StudioPlayer {

    /** Called on the main thread with the current playhead position. */
    public interface PositionListener {
        void onPosition(long mixFrame, long totalFrames, boolean playing);
    }

    /**
     * Bytes read per stem on each pass, so the playhead is published once per chunk; for 16-bit
     * stereo that is 2048 frames.
     */
    private static final int CHUNK_BYTES = 8192;

    private final List<MixEngine.Track> tracks;
    private final WavCodec.WavInfo info;
    private final long totalFrames;
    private final PositionListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile boolean playing;
    private volatile long frame;
    /**
     * -1 means no seek is pending; any value of 0 or more is a frame the worker still has to jump
     * to.
     */
    private volatile long seekToFrame = -1;
    /**
     * Stays 0 until a worker has built its AudioTrack, so latencyMs() reports 0 before the first
     * play().
     */
    private volatile int bufferFrames;
    private volatile Thread worker;

    public StudioPlayer(List<MixEngine.Track> tracks, PositionListener listener) throws IOException {
        this.tracks = tracks;
        this.info = MixEngine.validate(tracks);
        long total = 0;
        for (MixEngine.Track t : tracks) {
            // The total is the longest stem; shorter stems are padded with silence during
            // playback.
            total = Math.max(total, WavCodec.parse(t.wav).frameCount());
        }
        this.totalFrames = total;
        this.listener = listener;
    }

    public long totalFrames() {
        return totalFrames;
    }

    public int sampleRate() {
        return info.sampleRate;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        Thread t = new Thread(this::run, "studio-player");
        t.setDaemon(true);
        worker = t;   // a worker from before a quick pause sees it is no longer the one and ends
        t.start();
    }

    public void pause() {
        playing = false;
    }

    public synchronized void seekFrames(long f) {
        // Clamped to the track, so with 1000 total frames a request for -5 becomes 0 and one for
        // 2000 becomes 1000. frame is set at once so a paused UI shows the target; the next worker
        // pass reopens the streams there.
        seekToFrame = Math.max(0, Math.min(totalFrames, f));
        frame = seekToFrame;
        publish();
    }

    public long currentFrame() {
        return frame;
    }

    public int latencyMs() {
        // For example, 4096 buffered frames at 48000 Hz give 4096 * 1000 / 48000 = 85 ms.
        return (int) (bufferFrames * 1000L / Math.max(1, info.sampleRate));
    }

    /**
     * Only stops the loop; the worker's finally block stops and releases the AudioTrack and closes
     * the streams.
     */
    public void release() {
        playing = false;
    }

    private void run() {
        int mask = info.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBytes = AudioTrack.getMinBufferSize(info.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(info.sampleRate)
                        .setChannelMask(mask)
                        .build())
                .setBufferSizeInBytes(Math.max(minBytes, 16384))
                .build();
        bufferFrames = track.getBufferSizeInFrames();

        int frameBytes = info.channels * 2;
        byte[][] bufs = new byte[tracks.size()][CHUNK_BYTES];
        byte[] outBuf = new byte[CHUNK_BYTES];
        float[] gains = new float[tracks.size()];
        InputStream[] ins = new InputStream[tracks.size()];
        try {
            openAll(ins, frame, frameBytes);
            track.play();
            // Ends on pause() or when play() has already installed a newer worker.
            while (playing && worker == Thread.currentThread()) {
                // Taken and cleared at once; a seek posted while the streams reopen stays pending
                // for the next pass.
                long s;
                synchronized (this) { s = seekToFrame; seekToFrame = -1; }
                if (s >= 0) {
                    closeAll(ins);
                    openAll(ins, s, frameBytes);
                    frame = s;
                    // Pause and flush drop audio still queued from the old position, so the jump
                    // is heard right away.
                    track.pause();
                    track.flush();
                    track.play();
                }
                int read = 0;
                for (int i = 0; i < ins.length; i++) {
                    int r = readFully(ins[i], bufs[i]);
                    if (r < CHUNK_BYTES) {
                        Arrays.fill(bufs[i], Math.max(r, 0), CHUNK_BYTES, (byte) 0);
                    }
                    read = Math.max(read, r);
                }
                // Every stream is exhausted; returning still runs the finally block, which
                // publishes with playing false.
                if (read <= 0) {
                    // Reached the end of all streams.
                    playing = false;
                    frame = totalFrames;
                    return;
                }
                for (int i = 0; i < gains.length; i++) {
                    gains[i] = tracks.get(i).effectiveGain();
                }
                MixEngine.mixN(bufs, outBuf, read, gains);
                // Only whole 16-bit samples are written, and the playhead moves by whole frames,
                // e.g. 8192 stereo bytes advance it 2048 frames.
                track.write(outBuf, 0, (read / 2) * 2);
                frame += read / frameBytes;
                publish();
            }
        } catch (IOException ignored) {
            // A read or open failure ends playback quietly; the finally block still cleans up and
            // publishes.
            playing = false;
        } finally {
            try {
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
            closeAll(ins);
            publish();
        }
    }

    private void openAll(InputStream[] ins, long atFrame, int frameBytes) throws IOException {
        for (int i = 0; i < tracks.size(); i++) {
            WavCodec.WavInfo ti = WavCodec.parse(tracks.get(i).wav);
            ins[i] = WavCodec.openPcm(tracks.get(i).wav, ti);
            // The byte offset is frames times frame size, e.g. frame 1000 in stereo skips 4000
            // bytes. skip() may stop short, so it loops, and it gives up when a shorter stem has
            // no more data.
            long skip = frameBytes * atFrame;
            while (skip > 0) {
                long s = ins[i].skip(skip);
                if (s <= 0) {
                    break;
                }
                skip -= s;
            }
        }
    }

    private void closeAll(InputStream[] ins) {
        for (int i = 0; i < ins.length; i++) {
            try {
                if (ins[i] != null) {
                    ins[i].close();
                }
            } catch (IOException ignored) {
            }
            // Clearing the slot lets the finally block call closeAll again without closing a
            // stream twice.
            ins[i] = null;
        }
    }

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

    private void publish() {
        // The values are copied before posting so the listener gets them as they were at this
        // moment, not when the post runs.
        long f = frame;
        boolean p = playing;
        main.post(() -> listener.onPosition(f, totalFrames, p));
    }
}
