package com.pririto.noiseremover.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Pulls the audio track out of an input video on-device, using only the
 * platform MediaExtractor/MediaCodec classes.
 *
 * <p>AAC audio is stream-copied into an .m4a container (no decode, no
 * re-encode); every other codec, or AAC whose copy fails, is decoded to
 * PCM and wrapped in WAV.
 */
public final class AudioExtractor {

    /** Result of extraction: the produced file and its container kind. */
    public static final class Result {
        public final File file;
        /** True when the AAC stream was copied without re-encoding. */
        public final boolean passthrough;

        Result(File file, boolean passthrough) {
            this.file = file;
            this.passthrough = passthrough;
        }
    }

    private AudioExtractor() {
    }

    /**
     * Opens the media at uri and picks its first audio track. The output goes next to outBase as
     * its name plus ".m4a" (AAC copy) or ".wav" (decoded PCM), so "clip" becomes "clip.m4a" or
     * "clip.wav". Throws NO_AUDIO when there is no audio track.
     */
    public static Result extract(Context context, Uri uri, File outBase,
                                 ProgressListener listener,
                                 CancelFlag cancelFlag)
            throws MediaException, IOException {
        try (MediaSupport.ExtractorHolder holder =
                     MediaSupport.openExtractor(context, uri)) {
            MediaExtractor ex = holder.extractor;
            int track = MediaSupport.findTrack(ex, "audio/");
            if (track < 0) {
                throw new MediaException(MediaException.Kind.NO_AUDIO,
                        "This video has no audio track");
            }
            MediaFormat format = ex.getTrackFormat(track);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                File m4a = new File(outBase.getParentFile(),
                        outBase.getName() + ".m4a");
                try {
                    copyAac(ex, track, format, m4a, listener, cancelFlag);
                    return new Result(m4a, true);
                } catch (MediaException e) {
                    throw e;
                } catch (Exception ignored) {
                    // Muxing failed for some reason — fall back to PCM.
                    m4a.delete();
                }
            }

            File wav = new File(outBase.getParentFile(),
                    outBase.getName() + ".wav");
            // After a failed copy, this reuses the same extractor that copyAac selected and
            // unselected.
            PcmDecoder.decodeToWav(ex, track, wav, listener, cancelFlag);
            return new Result(wav, false);
        }
    }

    /**
     * Writes every sample of the AAC track, unchanged, into a single-track MPEG-4 file. The track
     * format comes straight from the extractor.
     */
    private static void copyAac(MediaExtractor ex, int track,
                                MediaFormat format, File out,
                                ProgressListener listener,
                                CancelFlag cancelFlag)
            throws IOException, MediaException {
        ex.selectTrack(track);
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean started = false, stopFailed = false;
        try {
            int outTrack = muxer.addTrack(format);
            muxer.start();
            started = true;

            // One-element array so readSampleGrow can swap in a bigger
            // buffer when a sample does not fit.
            ByteBuffer[] buffer =
                    {ByteBuffer.allocateDirect(
                            MediaSupport.maxInputSize(format, 256 * 1024))};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long durationUs = format.containsKey(
                    MediaFormat.KEY_DURATION)
                    ? format.getLong(MediaFormat.KEY_DURATION) : -1;
            int size;
            // A negative size from readSampleGrow ends the copy.
            while ((size = MediaSupport.readSampleGrow(ex, buffer)) >= 0) {
                cancelFlag.throwIfCancelled();
                info.set(0, size, ex.getSampleTime(),
                        MediaSupport.muxerFlags(ex.getSampleFlags()));
                muxer.writeSampleData(outTrack, buffer[0], info);
                ex.advance();
                // Progress is reported in microseconds of media time, and only when the track
                // states a duration.
                if (durationUs > 0) {
                    listener.onProgress(
                            Math.max(0, info.presentationTimeUs),
                            durationUs);
                }
            }
        } finally {
            if (started) {
                try {
                    muxer.stop();
                } catch (Exception stopEx) {
                    // A failed stop means the file is unplayable —
                    // never hand a broken .m4a downstream; the copy fails.
                    out.delete();
                    stopFailed = true;
                }
            }
            muxer.release();
            // Leaves the extractor with no track selected, because extract may hand it on to the
            // PCM decoder.
            ex.unselectTrack(track);
        }
        if (stopFailed) throw new IOException("The AAC copy could not be finished");
    }
}
