/*
 * Decodes one extractor track into a 16-bit PCM WAV. decodeToWav loops feeding extractor samples
 * into a MediaCodec decoder and draining its output, checking the cancel flag on each pass; each
 * output buffer goes through toPcm16 and into a WavCodec.Writer. The writer is created at the
 * first output buffer, so it uses the rate and channel count from any earlier output format
 * change, and that channel count stays fixed for the rest of the file.
 */
package com.pririto.noiseremover.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Decodes one track of an extractor to a 16-bit PCM WAV with MediaCodec. */
public final class PcmDecoder {

    /**
     * Short waits keep the loop returning to the cancel check often.
     */
    private static final long TIMEOUT_US = 10_000;

    private PcmDecoder() {
    }

    /**
     * Selects {@code track}, decodes it from the start and writes it to {@code outWav} at the
     * decoder's output rate and channel count (float output is converted to 16-bit). A later
     * change of the channel count is mapped onto the first one. On failure or cancel the partial
     * file is deleted, so a cache never keeps half a decode.
     */
    public static void decodeToWav(MediaExtractor ex, int track, File outWav,
                                   ProgressListener listener, CancelFlag cancel)
            throws IOException, MediaException {
        MediaFormat format = ex.getTrackFormat(track);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // -1 when the track has no duration; progress is then not reported.
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) : -1;
        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            throw new MediaException(MediaException.Kind.UNSUPPORTED,
                    "This phone can't decode this audio (" + mime + ")");
        }
        ex.selectTrack(track);
        // Decoding always starts from the beginning, even if the extractor was read before.
        ex.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // 16-bit is assumed until an output format change reports a PCM encoding.
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int outChannels = -1;
        WavCodec.Writer writer = null;
        boolean ok = false;
        // Scratch buffer, grown on demand from the size toPcm16 reports.
        byte[] pcm = new byte[0];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            boolean inputDone = false;
            while (true) {
                if (cancel != null) cancel.throwIfCancelled();
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(in);
                        int size = ex.readSampleData(buf, 0);
                        // A negative size means input is exhausted; end of stream is queued once,
                        // after which the loop only drains output.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long t = ex.getSampleTime();
                            codec.queueInputBuffer(in, 0, size, t, 0);
                            ex.advance();
                            if (listener != null && durationUs > 0) listener.onProgress(Math.max(0, t), durationUs);
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // A change after the writer exists updates the input layout only; toPcm16 maps
                    // it onto outChannels.
                    encoding = f.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? f.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
                } else if (out >= 0) {
                    if (writer == null) {
                        outChannels = channels;
                        writer = new WavCodec.Writer(outWav, rate, outChannels);
                    }
                    ByteBuffer buf = codec.getOutputBuffer(out);
                    if (buf != null && info.size > 0) {
                        buf.position(info.offset);
                        buf.limit(info.offset + info.size);
                        // The slice covers only the valid bytes with position 0, read
                        // little-endian.
                        int n = toPcm16(buf.slice().order(ByteOrder.LITTLE_ENDIAN), encoding, channels,
                                outChannels, pcm);
                        // When the scratch is too small the first call writes nothing and returns
                        // the needed size, so it is converted again into a new array of that size.
                        if (n > pcm.length) {
                            pcm = new byte[n];
                            n = toPcm16(buf.slice().order(ByteOrder.LITTLE_ENDIAN), encoding, channels,
                                    outChannels, pcm);
                        }
                        writer.write(pcm, 0, n);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // The buffer is released before the end check so the last one is also returned
                    // to the codec.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // A decoder that produced no output buffer still yields an empty WAV with the track's
            // rate and channels.
            if (writer == null) writer = new WavCodec.Writer(outWav, rate, channels);
            writer.close();
            ok = true;
        } catch (IllegalStateException e) {
            throw new MediaException(MediaException.Kind.UNREADABLE, "This audio could not be decoded");
        } finally {
            try {
                // stop() can throw in an error state; ignoring it lets release() still run.
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            if (!ok) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
                outWav.delete();
            }
        }
    }

    /**
     * Converts one output buffer to interleaved 16-bit samples with {@code outCh} channels and
     * returns the byte count; when {@code dst} is too small nothing is written and the needed
     * size is returned.
     */
    private static int toPcm16(ByteBuffer src, int encoding, int inCh, int outCh, byte[] dst) {
        boolean isFloat = encoding == AudioFormat.ENCODING_PCM_FLOAT;
        // Trailing bytes short of a full frame are ignored; a 4096-byte 16-bit stereo buffer gives
        // 1024 frames, needing 2048 bytes as mono.
        int frames = src.remaining() / ((isFloat ? 4 : 2) * inCh);
        int need = frames * outCh * 2;
        if (need > dst.length) return need;
        int o = 0;
        for (int f = 0; f < frames; f++) {
            int base = src.position() + f * inCh * (isFloat ? 4 : 2);
            for (int c = 0; c < outCh; c++) {
                int s;
                // Several channels to mono are averaged; otherwise channel c is copied from
                // channel min(c, inCh - 1), so mono to stereo duplicates it and 6 to 2 keeps the
                // first two.
                if (outCh < inCh && outCh == 1) {
                    float sum = 0;
                    for (int k = 0; k < inCh; k++) sum += sampleAt(src, base, k, isFloat);
                    s = Math.round(sum / inCh);
                } else {
                    s = Math.round(sampleAt(src, base, Math.min(c, inCh - 1), isFloat));
                }
                // Clamped to the 16-bit range, so float samples beyond ±1.0 clip; bytes go low
                // first, as WAV needs.
                s = Math.max(-32768, Math.min(32767, s));
                dst[o++] = (byte) s;
                dst[o++] = (byte) (s >> 8);
            }
        }
        return need;
    }

    private static float sampleAt(ByteBuffer src, int base, int channel, boolean isFloat) {
        // Float samples scale so 1.0 becomes 32767; 16-bit samples pass through as read.
        return isFloat ? src.getFloat(base + channel * 4) * 32767f : src.getShort(base + channel * 2);
    }
}
