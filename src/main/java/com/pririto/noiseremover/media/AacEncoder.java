/*
 * Converts a WAV file into AAC-LC audio inside an MPEG-4 container using one loop that alternates
 * between feeding PCM chunks to a platform encoder and draining its output into a muxer. The muxer
 * gets its track and starts only when the encoder reports its output format. The loop ends when an
 * output buffer carries the end-of-stream flag. The finally block stops and releases both native
 * objects. A failed muxer stop deletes the file and is reported as an IOException only after that
 * cleanup.
 */
package com.pririto.noiseremover.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes a WAV file to an .m4a (AAC) file via the platform
 * {@link MediaCodec}/{@link MediaMuxer} pair. Throws
 * {@link MediaException} (UNSUPPORTED) when the device has no usable
 * AAC encoder.
 */
public final class AacEncoder {

    private AacEncoder() {
    }

    public static void encodeWavToM4a(File wav, File out, int bitrateBps,
                                      ProgressListener listener,
                                      CancelFlag cancelFlag)
            throws IOException, MediaException {
        // Sample rate and channel count from the header drive both the encoder format and the
        // timestamp math below.
        WavCodec.WavInfo info = WavCodec.parse(wav);
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, info.sampleRate, info.channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps);
        // Matches the 64 KiB PCM staging array, so no chunk handed to the encoder exceeds what it
        // was configured for.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);

        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(
                    MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            // Any failure while creating, configuring or starting the encoder becomes UNSUPPORTED,
            // so callers can tell "no AAC encoder" apart from I/O errors.
            throw new MediaException(MediaException.Kind.UNSUPPORTED,
                    "This phone cannot encode AAC audio");
        }

        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(out.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            // The started encoder is let go before the failure is passed on.
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
            // Rethrows the original exception unchanged, keeping its IOException or
            // RuntimeException type for the caller.
            throw e;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int trackIndex = -1;
        boolean muxerStarted = false, stopFailed = false;
        boolean sawInputEos = false;
        boolean done = false;
        long pcmFramesQueued = 0;
        byte[] pcm = new byte[65536];
        // Bytes per PCM frame: 2 bytes per sample per channel.
        int frameBytes = info.channels * 2;

        // The PCM stream closes when this try ends, before the finally block releases the codec
        // and muxer.
        try (InputStream in = WavCodec.openPcm(wav, info)) {
            while (!done) {
                cancelFlag.throwIfCancelled();

                if (!sawInputEos) {
                    // Waits up to 10 ms for a free input buffer; a negative index skips feeding
                    // this pass, and output is still drained so the encoder can free buffers.
                    int idx = codec.dequeueInputBuffer(10_000);
                    if (idx >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(idx);
                        // Rounds the buffer space down to whole frames, e.g. 8191 bytes of stereo
                        // (4-byte frames) gives 8188, so no frame is split across buffers.
                        int capacity = buf.remaining() - buf.remaining()
                                % frameBytes;
                        int chunk = Math.min(capacity, pcm.length);
                        int read = 0;
                        // Loops because one read may return fewer bytes than asked; only end of
                        // stream stops it short of the chunk size.
                        while (read < chunk) {
                            int r = in.read(pcm, read, chunk - read);
                            if (r < 0) break;
                            read += r;
                        }
                        // Timestamp comes from frames queued so far, e.g. 44100 frames at 44100 Hz
                        // gives 1_000_000 µs.
                        long ptsUs = pcmFramesQueued * 1_000_000L
                                / info.sampleRate;
                        // Zero bytes means the file is exhausted; an empty buffer flagged
                        // end-of-stream is queued once, and later passes only drain output.
                        if (read <= 0) {
                            codec.queueInputBuffer(idx, 0, 0, ptsUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEos = true;
                        } else {
                            ((Buffer) buf).clear();
                            buf.put(pcm, 0, read);
                            codec.queueInputBuffer(idx, 0, read, ptsUs, 0);
                            pcmFramesQueued += read / frameBytes;
                            // Progress is counted in PCM frames against the file's total frame
                            // count.
                            listener.onProgress(pcmFramesQueued,
                                    info.frameCount());
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000);
                // The muxer cannot take the AAC track until the encoder has published its output
                // format, so adding the track and starting the muxer happen here.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIdx >= 0) {
                    // Codec-config buffers are skipped because that data already reached the muxer
                    // through the output format; empty buffers and anything before the muxer
                    // starts are not written.
                    if (muxerStarted
                            && (bufferInfo.flags
                            & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && bufferInfo.size > 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        muxer.writeSampleData(trackIndex, outBuf,
                                bufferInfo);
                    }
                    // End of stream is checked even when the buffer was not written, so a flagged
                    // empty buffer still ends the loop.
                    done = (bufferInfo.flags
                            & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Hands the buffer back to the encoder; false because no surface is rendered.
                    codec.releaseOutputBuffer(outIdx, false);
                }
            }
        } finally {
            try {
                // Stop may throw if the codec is in an error state; it is ignored so that release
                // still runs.
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            // The muxer may be stopped only after start. If stop fails, the output is deleted and
            // the encoding fails.
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    out.delete();
                    stopFailed = true;
                }
            }
            muxer.release();
        }
        // Raised after the finally block, so the codec and muxer are already released when the
        // caller sees the failure.
        if (stopFailed) throw new IOException("The M4A file could not be finished");
    }
}
