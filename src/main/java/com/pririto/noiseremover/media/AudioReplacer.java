/*
 * Builds an MP4 that copies the source video samples unchanged and takes its audio from the
 * cleaned WAV, re-encoded to AAC-LC, with both tracks written to one muxer. Each loop pass queues
 * one PCM chunk, drains all ready encoder output, then copies video samples up to one second past
 * the last audio sample written. The video track is added first, but the muxer starts only when
 * the encoder reports its format, and no video is written before that. Audio is cut at the video
 * duration plus 100 ms. A missing or empty output file at the end is reported as UNSUPPORTED.
 */
package com.pririto.noiseremover.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.pririto.noiseremover.export.ExportRules;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Writes a new MP4 that keeps the ORIGINAL video track (stream-copied,
 * no re-encoding) and replaces the audio with the cleaned WAV encoded
 * to AAC.
 *
 * <p>If the input's video codec is not AVC, HEVC, MPEG-4 or H.263, or no
 * AAC encoder is available, {@link MediaException} (UNSUPPORTED) is
 * thrown.
 */
public final class AudioReplacer {

    private AudioReplacer() {
    }

    public static void replaceAudio(Context context, Uri videoUri,
                                    File cleanedWav, File out,
                                    ProgressListener listener,
                                    CancelFlag cancelFlag)
            throws MediaException, IOException {
        // Passes 0 as the requested bitrate; what that becomes is decided by
        // ExportRules.clampAacBitrate.
        replaceAudio(context, videoUri, cleanedWav, out, 0, listener,
                cancelFlag);
    }

    /**
     * @param aacBitrateBps requested AAC bitrate, passed through
     *                      {@link ExportRules#clampAacBitrate}.
     */
    public static void replaceAudio(Context context, Uri videoUri,
                                    File cleanedWav, File out,
                                    int aacBitrateBps,
                                    ProgressListener listener,
                                    CancelFlag cancelFlag)
            throws MediaException, IOException {
        WavCodec.WavInfo wav;
        try {
            // A WavException here becomes an UNSUPPORTED MediaException with a message the user
            // can read.
            wav = WavCodec.parse(cleanedWav);
        } catch (WavCodec.WavException e) {
            throw new MediaException(MediaException.Kind.UNSUPPORTED,
                    "The cleaned audio came back in an unexpected format");
        }

        // The extractor holder closes when this try ends, after the finally block below has
        // released the encoder and muxer.
        try (MediaSupport.ExtractorHolder holder =
                     MediaSupport.openExtractor(context, videoUri)) {
            MediaExtractor ex = holder.extractor;
            int videoTrack = MediaSupport.findTrack(ex, "video/");
            if (videoTrack < 0) {
                // No video to preserve.
                throw new MediaException(MediaException.Kind.UNSUPPORTED,
                        "No video track");
            }
            MediaFormat videoFormat = ex.getTrackFormat(videoTrack);
            String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);

            // Only these four video MIME types are allowed to reach the muxer as a stream copy;
            // anything else is rejected before an encoder is created.
            if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoMime)
                    && !MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoMime)
                    && !MediaFormat.MIMETYPE_VIDEO_MPEG4.equals(videoMime)
                    && !MediaFormat.MIMETYPE_VIDEO_H263.equals(videoMime)) {
                throw new MediaException(MediaException.Kind.UNSUPPORTED,
                        "Can't rebuild this video format (" + videoMime
                                + ") — the clean audio is saved instead");
            }

            // -1 marks an unknown duration; then the audio is capped only by the WAV length and no
            // progress is reported. For example, a 10_000_000 µs video and a 12_000_000 µs WAV
            // give a cap of 10_100_000 µs, while a 9_000_000 µs WAV keeps its full length.
            long videoDurationUs = videoFormat.containsKey(
                    MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : -1;
            // Cap the audio at the video duration plus 100 ms.
            long audioCapUs = videoDurationUs > 0
                    ? Math.min(videoDurationUs + 100_000,
                    wav.durationUs()) : wav.durationUs();

            MediaFormat aacFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    wav.sampleRate, wav.channels);
            aacFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The requested bitrate is clamped with the channel count taken into account, before
            // the encoder is configured.
            aacFormat.setInteger(MediaFormat.KEY_BIT_RATE,
                    ExportRules.clampAacBitrate(aacBitrateBps,
                            wav.channels));
            aacFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                    65536);
            MediaCodec encoder;
            try {
                encoder = MediaCodec.createEncoderByType(
                        MediaFormat.MIMETYPE_AUDIO_AAC);
                encoder.configure(aacFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            } catch (Exception e) {
                throw new MediaException(MediaException.Kind.UNSUPPORTED,
                        "This phone cannot encode AAC audio");
            }

            // Starts as null so the catch below can tell whether a muxer was already created and
            // needs releasing.
            MediaMuxer muxer = null;
            InputStream pcmStream;
            try {
                muxer = new MediaMuxer(out.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Opened inside the same try as the muxer, so a failure here also lets go of the
                // muxer and the started encoder.
                pcmStream = WavCodec.openPcm(cleanedWav, wav);
            } catch (IOException | RuntimeException e) {
                // The started encoder, and a muxer already made, are let go before the failure
                // is passed on.
                try { encoder.stop(); } catch (Exception ignored) { }
                encoder.release();
                if (muxer != null) muxer.release();
                throw e;
            }
            boolean muxerStarted = false;
            boolean encoderDone = false;
            boolean videoDone = false;
            int audioTrack = -1;
            // Timestamp of the newest audio sample written; it paces how far the video copy may
            // run ahead.
            long lastAudioPtsUs = 0;

            MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();

            byte[] pcm = new byte[65536];
            boolean pcmEos = false;
            long pcmFramesQueued = 0;
            // Bytes per PCM frame: 2 bytes per sample per channel.
            int frameBytes = wav.channels * 2;
            // Selecting only the video track makes readSampleGrow return video samples alone.
            ex.selectTrack(videoTrack);
            try {
                // The video track must be added before muxer.start, which happens only when the
                // encoder reports its format.
                int videoOutTrack = muxer.addTrack(videoFormat);
                // Keep the original rotation of the input video.
                muxer.setOrientationHint(
                        MediaSupport.readRotationDegrees(context, videoUri,
                                videoFormat));
                // One-element array so readSampleGrow can swap in a bigger buffer; 4 MiB is the
                // size passed when the format gives no maximum input size.
                ByteBuffer[] sample =
                        {ByteBuffer.allocateDirect(MediaSupport.maxInputSize(
                                videoFormat, 4 * 1024 * 1024))};

                // Runs until the encoder has emitted end-of-stream and the video track is
                // exhausted.
                while (!(encoderDone && videoDone)) {
                    cancelFlag.throwIfCancelled();

                    // Feed PCM until the source is drained or the cap is hit.
                    if (!pcmEos) {
                        int idx = encoder.dequeueInputBuffer(10_000);
                        if (idx >= 0) {
                            ByteBuffer buf = encoder.getInputBuffer(idx);
                            // Whole frames only, e.g. 8191 free bytes with stereo 4-byte frames
                            // leaves 8188.
                            int capacity = buf.remaining()
                                    - buf.remaining() % frameBytes;
                            int chunk = Math.min(capacity, pcm.length);
                            long ptsUs = pcmFramesQueued * 1_000_000L
                                    / wav.sampleRate;
                            // Once the next timestamp reaches the cap, no PCM is read and -1
                            // forces end-of-stream; e.g. at 48000 Hz the cap of 10_100_000 µs is
                            // reached after 484_800 frames.
                            int read = ptsUs >= audioCapUs ? -1
                                    : readFully(pcmStream, pcm, chunk);
                            // Both -1 (cap reached) and 0 (WAV exhausted) end the input with one
                            // empty end-of-stream buffer.
                            if (read <= 0) {
                                encoder.queueInputBuffer(idx, 0, 0, ptsUs,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                pcmEos = true;
                            } else {
                                ((Buffer) buf).clear();
                                buf.put(pcm, 0, read);
                                encoder.queueInputBuffer(idx, 0, read,
                                        ptsUs, 0);
                                pcmFramesQueued += read / frameBytes;
                            }
                        }
                    }

                    // Drain encoder output into the muxer.
                    int outIdx;
                    // -1 is the "try again later" code; the loop drains every buffer the encoder
                    // has ready before video is copied.
                    while ((outIdx = encoder.dequeueOutputBuffer(
                            encInfo, 10_000)) != -1) {
                        // The muxer starts here, after both tracks exist; video writing is gated
                        // on muxerStarted for this reason.
                        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            audioTrack = muxer.addTrack(
                                    encoder.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                        } else if (outIdx >= 0) {
                            if (muxerStarted
                                    && (encInfo.flags
                                    & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                    && encInfo.size > 0) {
                                ByteBuffer outBuf =
                                        encoder.getOutputBuffer(outIdx);
                                muxer.writeSampleData(audioTrack, outBuf,
                                        encInfo);
                                // Updated only for samples actually written, so the video pacing
                                // follows real audio progress.
                                lastAudioPtsUs = encInfo.presentationTimeUs;
                            }
                            boolean eos = (encInfo.flags
                                    & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    != 0;
                            encoder.releaseOutputBuffer(outIdx, false);
                            if (eos) {
                                encoderDone = true;
                                break;
                            }
                        } else {
                            // Other negative codes end this drain; the next pass dequeues again.
                            break;
                        }
                    }

                    // Copy video samples up to one second past the last
                    // audio sample written, or all remaining ones once the
                    // encoder is done.
                    while (muxerStarted && !videoDone
                            && (encoderDone || ex.getSampleTime()
                            <= lastAudioPtsUs + 1_000_000L)) {
                        // A negative size means the video track has no more samples. With
                        // lastAudioPtsUs at 2_000_000, samples stamped up to 3_000_000 µs are
                        // copied in this pass.
                        int size = MediaSupport.readSampleGrow(ex, sample);
                        if (size < 0) {
                            videoDone = true;
                            break;
                        }
                        // Timestamp and flags are read before advance, which moves the extractor
                        // to the next sample.
                        sampleInfo.set(0, size, ex.getSampleTime(),
                                MediaSupport.muxerFlags(
                                        ex.getSampleFlags()));
                        muxer.writeSampleData(videoOutTrack, sample[0],
                                sampleInfo);
                        ex.advance();
                        // Progress follows video timestamps against the video duration, and only
                        // when that duration is known.
                        if (videoDurationUs > 0) {
                            listener.onProgress(
                                    Math.max(0, sampleInfo
                                            .presentationTimeUs),
                                    videoDurationUs);
                        }
                    }
                }
            } finally {
                try {
                    // Stop errors are ignored so that release, stream closing and muxer cleanup
                    // still happen.
                    encoder.stop();
                } catch (Exception ignored) {
                }
                encoder.release();
                try {
                    // The PCM stream is closed here because it was opened outside a
                    // try-with-resources.
                    pcmStream.close();
                } catch (IOException ignored) {
                }
                // A muxer that never started must not be stopped; if stopping a started one fails,
                // the unfinished MP4 is deleted.
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        // Broken MP4 — remove it.
                        out.delete();
                    }
                }
                muxer.release();
            }
        }
        // Runs after all cleanup, so a file deleted after a failed muxer stop, or one left empty,
        // is reported as a failed rebuild.
        if (!out.exists() || out.length() == 0) {
            throw new MediaException(MediaException.Kind.UNSUPPORTED,
                    "Rebuilding the video failed");
        }
    }

    /** Reads up to len bytes, stopping early at end of stream; returns the count read. */
    private static int readFully(InputStream in, byte[] buf, int len)
            throws IOException {
        // Returns 0 if the stream is already at its end, and a partial count if it ends before len
        // bytes.
        int read = 0;
        while (read < len) {
            int r = in.read(buf, read, len - read);
            if (r < 0) break;
            read += r;
        }
        return read;
    }
}
