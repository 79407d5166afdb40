package com.pririto.noiseremover.studio;

import android.content.Context;
import android.net.Uri;

import com.pririto.noiseremover.media.MediaException;
import com.pririto.noiseremover.media.MediaSupport;
import com.pririto.noiseremover.media.PcmDecoder;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deterministic renderer for a {@link Project}: every audio/video-backed clip
 * on every lane (except an optionally excluded lane) is decoded to 44.1 kHz
 * stereo, trimmed to its [mediaInMs, mediaInMs + durationMs] window, scaled by
 * gain with a short fade-in/out, and summed into one output WAV. Subtitle
 * clips are skipped.
 *
 * All audio is normalised to {@value #OUT_RATE} Hz stereo before summation so
 * clips from sources with differing rates line up; conversion is linear-
 * interpolating. Intermediate segments are spooled to the session cache and
 * mixed one chunk at a time.
 */
public final class TimelineMixer {

    /** Normalised mix format: 44.1 kHz stereo. */
    public static final int OUT_RATE = 44100;
    public static final int OUT_CH = 2;

    private static final int FADE_MIN_MS = 10;

    private TimelineMixer() {}

    /** Decodes an asset to a cached PCM WAV, reusing an existing decode. */
    public static File decodeAsset(Context context, Project project, Project.Asset asset,
                                   CancelFlag cancel) throws IOException {
        // Same cache directory that render() uses, so decodes are keyed by asset id per project.
        File cacheDir = new File(ProjectStore.dirOf(context, project.id), "cache");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        File out = new File(cacheDir, asset.id + ".wav");
        // Reuse a cached decode that holds more than a bare WAV header.
        if (out.isFile() && out.length() > WavCodec.HEADER_BYTES) return out;
        try {
            MediaSupport.ExtractorHolder ex = MediaSupport.openExtractor(context,
                    Uri.parse(asset.uri));
            try {
                int track = MediaSupport.findTrack(ex.extractor, "audio/");
                if (track < 0) throw new IOException("No audio in " + asset.title);
                PcmDecoder.decodeToWav(ex.extractor, track, out, (done, total) -> {
                }, cancel);
            } finally {
                ex.close();
            }
        } catch (MediaException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out;
    }

    /** True if this clip contributes audio to the mix (supports video extraction). */
    public static boolean hasAudio(Project project, Clip clip) {
        if (clip.isSubtitle() || clip.assetId == null) return false;
        Project.Asset a = project.assetById(clip.assetId);
        return a != null && ("audio".equals(a.type) || "video".equals(a.type));
    }

    /** Mixes every audible clip into {@code out}. */
    public static void render(Context context, Project project, File out,
                              ProgressListener progress, CancelFlag cancel) throws IOException {
        render(context, project, out, null, progress, cancel);
    }

    /**
     * Mixes every audible clip into {@code out}, skipping clips on one
     * specific lane.
     */
    public static void render(Context context, Project project, File out, Lane excludeLane,
                              ProgressListener progress, CancelFlag cancel) throws IOException {
        // Clamped to at least 1 ms so the mix always writes some frames; 1 ms gives 44 frames at
        // 44.1 kHz.
        long durMs = Math.max(1, project.durationMs());
        List<Seg> segs = new ArrayList<>();
        List<Clip> clips = new ArrayList<>();
        for (Lane lane : project.lanes) {
            if (lane == excludeLane) continue;
            for (Clip c : lane.clips) if (hasAudio(project, c)) clips.add(c);
        }
        File cacheDir = new File(ProjectStore.dirOf(context, project.id), "cache");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        try {
            // Floored at 1 so the progress scale is never zero when no clip is audible.
            int total = Math.max(1, clips.size());
            int done = 0;
            for (Clip c : clips) {
                cancel.throwIfCancelled();
                Project.Asset a = project.assetById(c.assetId);
                File pcm;
                try {
                    pcm = decodeAsset(context, project, a, cancel);
                } catch (IOException e) {
                    continue; // an unreadable source is skipped, not fatal
                }
                File seg = new File(cacheDir, "seg-" + c.id + ".pcm");
                renderSegment(pcm, c, seg, cancel);
                segs.add(new Seg(seg, c.startMs));
                // Progress runs to total * 2: the first half covers per-clip decoding, the second
                // half covers mixing.
                progress.onProgress(++done, total * 2L);
            }
            cancel.throwIfCancelled();
            // Mix progress d/t is mapped into [total, 2 * total]. With 3 clips, a half-done mix
            // reports 4.5 of 6 in integer steps.
            mixSegments(segs, durMs, out,
                    (d, t) -> progress.onProgress(total + d * total / Math.max(1, t), total * 2L),
                    cancel);
        } finally {
            // Segment files are deleted even on cancel or failure, while decoded asset WAVs stay
            // cached for reuse.
            for (Seg s : segs) //noinspection ResultOfMethodCallIgnored
                s.file.delete();
        }
    }

    /** One clip rendered to 44.1 kHz stereo 16-bit PCM with its timeline start. */
    private static final class Seg {
        final File file;
        final long startMs;
        Seg(File f, long s) { file = f; startMs = s; }
    }

    /**
     * Trims, gains and fades one clip into 44.1 kHz stereo, streaming the
     * output as raw PCM to {@code dest}.
     */
    private static void renderSegment(File src, Clip clip, File dest, CancelFlag cancel)
            throws IOException {
        WavCodec.WavInfo in = WavCodec.parse(src);
        final int sr = in.sampleRate, ch = in.channels;
        // For example, mediaInMs 1500 at 48000 Hz starts 72000 frames into the source.
        long srcInFrames = clip.mediaInMs * sr / 1000L;
        // Capped at the frames left after the in-point, and 0 if the in-point is past the end.
        long srcOutFrames = Math.min(clip.durationMs * sr / 1000L,
                Math.max(0, in.frameCount() - srcInFrames));
        // Output length depends only on durationMs: 2000 ms gives 88200 frames, whatever the
        // source rate.
        long outFrames = clip.durationMs * OUT_RATE / 1000L;
        // Half the transition, at least 10 ms (441 frames), and never over half the clip so the
        // two fades cannot overlap.
        long fadeFrames = Math.min(outFrames / 2,
                Math.max(FADE_MIN_MS, clip.transitionMs / 2L) * OUT_RATE / 1000L);

        // Read the needed window into memory (bounded by the clip length) so the
        // linear resampler can do random access.
        int cap = (int) Math.min(srcOutFrames, (Integer.MAX_VALUE / (ch * 2L)) - 1);
        // cap keeps the byte count within int range; winLen counts interleaved samples.
        int winLen = cap * ch;
        // At least 2 bytes so an empty window still allocates and reads safely.
        byte[] bb = new byte[Math.max(2, winLen * 2)];
        int got = 0;
        try (InputStream is = WavCodec.openPcm(src, in)) {
            // Offsets are in bytes, assuming 16-bit samples. Skipping stops when the stream makes
            // no progress.
            long skip = srcInFrames * 2L * ch;
            while (skip > 0) {
                long s = is.skip(skip);
                if (s <= 0) break;
                skip -= s;
            }
            // A short read leaves the tail zeroed, which plays as silence.
            while (got < bb.length) {
                int r = is.read(bb, got, bb.length - got);
                if (r <= 0) break;
                cancel.throwIfCancelled();
                got += r;
            }
        }
        int samples = got / 2;
        short[] s16 = new short[Math.max(1, winLen)];
        for (int i = 0; i < samples && i < s16.length; i++)
            s16[i] = (short) ((bb[i * 2] & 0xFF) | (bb[i * 2 + 1] << 8));

        // setLength(0) drops bytes left from an earlier render of the same clip id.
        try (RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
            raf.setLength(0);
            byte[] out = new byte[32768];
            int oi = 0;
            for (long o = 0; o < outFrames; o++) {
                // Source rate 48000 maps output frame 441 to source frame 480.
                double pos = (double) o * sr / OUT_RATE; // src frame (fractional)
                int i0 = (int) pos;
                double frac = pos - i0;
                float l, r;
                // Past the loaded window the output is silence, so the segment is always outFrames
                // long.
                if (i0 >= cap) {
                    l = 0f; r = 0f;
                } else {
                    int i1 = Math.min(cap - 1, i0 + 1);
                    // Mono is copied to both sides. Wider sources use only their first two
                    // channels.
                    if (ch == 1) {
                        float s = lerp(s16[i0], s16[i1], frac);
                        l = r = s;
                    } else {
                        l = lerp(s16[i0 * ch], s16[i1 * ch], frac);
                        r = lerp(s16[i0 * ch + 1], s16[i1 * ch + 1], frac);
                    }
                }
                float env = clip.gain;
                if (o < fadeFrames) env *= (float) o / fadeFrames;
                // The envelope reaches 0 at the last frame.
                if (outFrames - 1 - o < fadeFrames)
                    env *= (float) (outFrames - 1 - o) / fadeFrames;
                int li = clampS16((int) (l * env));
                int ri = clampS16((int) (r * env));
                out[oi++] = (byte) li; out[oi++] = (byte) (li >> 8);
                out[oi++] = (byte) ri; out[oi++] = (byte) (ri >> 8);
                // 32768 is a multiple of 4, so a frame is never split across writes.
                if (oi == out.length) { raf.write(out, 0, oi); oi = 0; }
            }
            if (oi > 0) raf.write(out, 0, oi);
        }
    }

    /**
     * Sums the segments chunk-by-chunk (bounded memory) into the final WAV.
     * Accumulates in int and clamps to int16 at write time.
     */
    private static void mixSegments(List<Seg> segs, long durMs, File out,
                                    ProgressListener progress, CancelFlag cancel) throws IOException {
        final int CHUNK = 8192; // frames per mix pass
        // For example, 1000 ms gives 44100 frames.
        long totalFrames = durMs * OUT_RATE / 1000L;
        // int sums let overlapping clips exceed int16 without wrapping before the clamp.
        int[] acc = new int[CHUNK * OUT_CH];
        byte[] outb = new byte[CHUNK * OUT_CH * 2];
        byte[] rb = new byte[CHUNK * OUT_CH * 2];
        List<RandomAccessFile> rafs = new ArrayList<>();
        try (WavCodec.Writer writer = new WavCodec.Writer(out, OUT_RATE, OUT_CH)) {
            for (Seg s : segs) rafs.add(new RandomAccessFile(s.file, "r"));
            long written = 0;
            while (written < totalFrames) {
                cancel.throwIfCancelled();
                int frames = (int) Math.min(CHUNK, totalFrames - written);
                int n = frames * OUT_CH;
                Arrays.fill(acc, 0, n, 0);
                for (int si = 0; si < segs.size(); si++) {
                    Seg s = segs.get(si);
                    RandomAccessFile raf = rafs.get(si);
                    // 4 bytes per frame: stereo, 16-bit.
                    long segFrames = raf.length() / 4;
                    long segStartF = s.startMs * OUT_RATE / 1000L;
                    long segEndF = segStartF + segFrames;
                    // Skips segments that cannot overlap this chunk, in frames so a segment a few
                    // frames across a chunk boundary still counts. The exact overlap follows.
                    if (segEndF <= written || segStartF >= written + frames) continue;
                    long ov0 = Math.max(written, segStartF);
                    long ov1 = Math.min(written + frames, segEndF);
                    if (ov1 <= ov0) continue;
                    raf.seek((ov0 - segStartF) * 4L);
                    // Never more than CHUNK * 4 bytes, which is the size of rb.
                    int want = (int) (ov1 - ov0) * 4, have = 0;
                    while (have < want) {
                        int r = raf.read(rb, have, want - have);
                        if (r <= 0) break;
                        have += r;
                    }
                    int oStart = (int) (ov0 - written) * OUT_CH;
                    // A short read simply adds fewer samples.
                    int sm = have / 2;
                    for (int k = 0; k < sm; k++) {
                        acc[oStart + k] += (short) ((rb[k * 2] & 0xFF) | (rb[k * 2 + 1] << 8));
                    }
                }
                for (int k = 0; k < n; k++) {
                    int v = clampS16(acc[k]);
                    outb[k * 2] = (byte) v; outb[k * 2 + 1] = (byte) (v >> 8);
                }
                // The final pass may hold fewer than CHUNK frames.
                writer.write(outb, 0, frames * OUT_CH * 2);
                written += frames;
                progress.onProgress(written, totalFrames);
            }
        } finally {
            for (RandomAccessFile r : rafs) { try { r.close(); } catch (IOException ignore) {} }
        }
    }

    private static int clampS16(int v) {
        return v > Short.MAX_VALUE ? Short.MAX_VALUE : (v < -32768 ? -32768 : v);
    }

    /**
     * t = 0 yields a, and t = 1 yields b.
     */
    private static float lerp(short a, short b, double t) {
        return (float) (a + (b - a) * t);
    }
}
