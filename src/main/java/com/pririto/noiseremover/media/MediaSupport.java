package com.pririto.noiseremover.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Helpers shared by the extractor-based media paths (probe, extract, decode, remux). */
public final class MediaSupport {

    private MediaSupport() {
    }

    /** Which kinds of track a file holds. */
    public static final class ProbeResult {
        public boolean hasVideo;
        public boolean hasAudio;
    }

    /** An extractor together with the descriptor it reads from; closing releases both. */
    public static final class ExtractorHolder implements AutoCloseable {
        public final MediaExtractor extractor;
        private final AssetFileDescriptor descriptor;

        ExtractorHolder(MediaExtractor extractor, AssetFileDescriptor descriptor) {
            this.extractor = extractor;
            this.descriptor = descriptor;
        }

        @Override public void close() {
            extractor.release();
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static ProbeResult probe(Context context, Uri uri) throws IOException {
        ProbeResult r = new ProbeResult();
        try (ExtractorHolder h = openExtractor(context, uri)) {
            r.hasVideo = findTrack(h.extractor, "video/") >= 0;
            r.hasAudio = findTrack(h.extractor, "audio/") >= 0;
        }
        return r;
    }

    /** Opens a content:// or file:// (or plain path) uri in a new extractor. */
    public static ExtractorHolder openExtractor(Context context, Uri uri) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        AssetFileDescriptor afd = null;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                ex.setDataSource(uri.getPath());
            } else {
                afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd == null) throw new IOException("Can't open " + uri);
                if (afd.getDeclaredLength() < 0) ex.setDataSource(afd.getFileDescriptor());
                else ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            return new ExtractorHolder(ex, afd);
        } catch (IOException | RuntimeException e) {
            ex.release();
            if (afd != null) afd.close();
            throw e instanceof IOException ? (IOException) e : new IOException("Can't read this file", e);
        }
    }

    /** Index of the first track whose MIME type starts with {@code mimePrefix}, or -1. */
    public static int findTrack(MediaExtractor ex, String mimePrefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    public static int maxInputSize(MediaFormat format, int fallback) {
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            int size = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            if (size > 0) return size;
        }
        return fallback;
    }

    /**
     * Reads the current sample into {@code holder[0]}, swapping in a bigger direct buffer when it
     * does not fit. Returns its size, or a negative value at the end. Does not advance.
     */
    public static int readSampleGrow(MediaExtractor ex, ByteBuffer[] holder) {
        while (true) {
            ByteBuffer buf = holder[0];
            buf.clear();
            try {
                return ex.readSampleData(buf, 0);
            } catch (IllegalArgumentException tooSmall) {
                if (buf.capacity() >= 256 * 1024 * 1024) throw tooSmall;
                holder[0] = ByteBuffer.allocateDirect(buf.capacity() * 2);
            }
        }
    }

    /** Extractor sample flags as muxer buffer flags. */
    public static int muxerFlags(int extractorFlags) {
        int flags = 0;
        if ((extractorFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        return flags;
    }

    /** The video's rotation for MediaMuxer.setOrientationHint: 0, 90, 180 or 270. */
    public static int readRotationDegrees(Context context, Uri uri, MediaFormat format) {
        int degrees = 0;
        if (format != null && format.containsKey(MediaFormat.KEY_ROTATION)) {
            degrees = format.getInteger(MediaFormat.KEY_ROTATION);
        } else {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(context, uri);
                String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (s != null) degrees = Integer.parseInt(s.trim());
            } catch (RuntimeException ignored) {
            } finally {
                try {
                    r.release();
                } catch (Exception ignored) {
                }
            }
        }
        degrees = ((degrees % 360) + 360) % 360;
        return degrees - degrees % 90;
    }
}
