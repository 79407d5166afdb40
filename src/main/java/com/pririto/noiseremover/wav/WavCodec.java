/*
 * Reads and writes 16-bit little-endian PCM WAV files. parse walks the RIFF chunks from byte 12,
 * takes the rate and channel count from the fmt chunk and returns a WavInfo as soon as it reaches
 * the data chunk; openPcm then uses that WavInfo's offset and length to return a stream limited to
 * the PCM bytes. Writer puts a 44-byte header with zero sizes first, streams samples after it, and
 * on close reopens the file to overwrite that header with the real sizes, so a written file is
 * complete only after close.
 */
package com.pririto.noiseremover.wav;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 16-bit little-endian PCM WAV: reading the header of any RIFF/WAVE file (extra chunks such as
 * LIST or fact and WAVE_FORMAT_EXTENSIBLE are passed over), streaming its samples, and writing
 * one with sizes patched in on close. Every reader in the app assumes this sample format.
 */
public final class WavCodec {

    private static final int FORMAT_PCM = 1;
    /**
     * When the format tag is this value, the real sample format is read from the sub-format field
     * at offset 24 of the fmt body.
     */
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;
    /**
     * 12 bytes of RIFF header, 8 + 16 for the fmt chunk and 8 for the data chunk header, so PCM
     * written by Writer always starts at byte 44.
     */
    public static final int HEADER_BYTES = 44;

    private WavCodec() {
    }

    /** What a WAV holds: its rate, channels and the size and place of its PCM data. */
    public static final class WavInfo {
        public final int sampleRate;
        public final int channels;
        /** PCM bytes in the data chunk. */
        public final long dataLength;
        /** Where the PCM data starts in the file. */
        final long dataOffset;

        WavInfo(int sampleRate, int channels, long dataLength, long dataOffset) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.dataLength = dataLength;
            this.dataOffset = dataOffset;
        }

        /**
         * A frame is 2 bytes per channel, e.g. 176400 data bytes of stereo give 44100 frames.
         */
        public long frameCount() {
            return dataLength / (2L * channels);
        }

        /**
         * Multiplies before dividing so fractions of a second survive, e.g. 44100 frames at 22050
         * Hz give 2,000,000 µs; any remainder below a microsecond is dropped.
         */
        public long durationUs() {
            return frameCount() * 1_000_000L / sampleRate;
        }
    }

    /** A file that is not a readable 16-bit PCM WAV. */
    public static class WavException extends IOException {
        public WavException(String message) {
            super(message);
        }
    }

    public static WavInfo parse(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long fileLength = in.length();
            byte[] head = new byte[12];
            // Bytes 4 to 7, the RIFF size, are not checked; the file's real length bounds the
            // chunk walk instead.
            if (fileLength < 12 || in.read(head) != 12
                    || !"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                throw new WavException("Not a WAV file");
            }
            int sampleRate = 0, channels = 0;
            boolean haveFormat = false;
            byte[] chunk = new byte[8];
            long pos = 12;
            // A chunk is read only when its whole 8-byte id-and-size header fits in the file.
            while (pos + 8 <= fileLength) {
                in.seek(pos);
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Masked to unsigned so sizes of 2 GiB and more don't turn negative.
                long size = le32(chunk, 4) & 0xFFFFFFFFL;
                long body = pos + 8;
                if ("fmt ".equals(id)) {
                    if (size < 16) throw new WavException("Broken WAV format chunk");
                    // At most 40 bytes are read, enough to reach the extensible sub-format; the
                    // rest of a longer chunk is passed over by the position step below.
                    byte[] fmt = new byte[(int) Math.min(size, 40)];
                    in.readFully(fmt);
                    int format = le16(fmt, 0);
                    // Only an extensible chunk long enough to hold the sub-format field is looked
                    // into; a shorter one keeps the 0xFFFE tag and fails the PCM check.
                    if (format == FORMAT_EXTENSIBLE && fmt.length >= 26) format = le16(fmt, 24);
                    channels = le16(fmt, 2);
                    sampleRate = le32(fmt, 4);
                    int bits = le16(fmt, 14);
                    if (format != FORMAT_PCM || bits != 16) {
                        throw new WavException("Only 16-bit PCM WAV is supported");
                    }
                    if (channels < 1 || sampleRate <= 0) throw new WavException("Broken WAV format chunk");
                    haveFormat = true;
                } else if ("data".equals(id)) {
                    // The channel count is needed to trim the data to whole frames, so a data
                    // chunk met before fmt is refused.
                    if (!haveFormat) throw new WavException("WAV data comes before its format");
                    // Streaming writers leave the size 0 or at its maximum: the file's end bounds it.
                    long length = Math.min(size == 0 ? Long.MAX_VALUE : size, fileLength - body);
                    // Drops a trailing partial frame, e.g. 1003 stereo bytes become 1000.
                    length -= length % (2L * channels);
                    return new WavInfo(sampleRate, channels, length, body);
                }
                // Chunks are padded to an even size.
                pos = body + size + (size & 1);
            }
            throw new WavException(haveFormat ? "WAV file has no audio data" : "WAV file has no format");
        }
    }

    /** The PCM samples of {@code file}, from the start of the data to its end. */
    public static InputStream openPcm(File file, WavInfo info) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // If positioning fails, the stream is closed before the exception goes on, so the file
            // handle is not left open.
            in.getChannel().position(info.dataOffset);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        // Bounded ends the stream at dataLength, so chunks after the data are never read as
        // samples.
        return new Bounded(in, info.dataLength);
    }

    /** Writes a 16-bit PCM WAV; the header's sizes are filled in on close. */
    public static final class Writer implements Closeable {
        private final File file;
        private final int sampleRate;
        private final int channels;
        private final OutputStream out;
        private long dataLength;
        private boolean closed;

        public Writer(File file, int sampleRate, int channels) throws IOException {
            this.file = file;
            this.sampleRate = sampleRate;
            this.channels = channels;
            out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
            // The zero-size header reserves the first 44 bytes, so samples land at byte 44 and
            // close can overwrite the header in place.
            out.write(header(0));
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            out.write(buf, off, len);
            dataLength += len;
        }

        @Override public void close() throws IOException {
            // A second close is a no-op, so the header is rewritten once.
            if (closed) return;
            closed = true;
            // The buffered stream is closed first so every sample is on disk before the header
            // rewrite at position 0.
            out.close();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(header(dataLength));
            }
        }

        private byte[] header(long data) {
            byte[] h = new byte[HEADER_BYTES];
            ascii(h, 0, "RIFF");
            // The RIFF size is the data plus the 36 header bytes after it, e.g. 1000 data bytes
            // give 1036; sizes beyond 32 bits are clamped to 0xFFFFFFFF, which the int cast and
            // put32 write as four 0xFF bytes.
            put32(h, 4, (int) Math.min(0xFFFFFFFFL, 36 + data));
            ascii(h, 8, "WAVE");
            ascii(h, 12, "fmt ");
            put32(h, 16, 16);
            put16(h, 20, FORMAT_PCM);
            put16(h, 22, channels);
            put32(h, 24, sampleRate);
            // Byte rate is rate × channels × 2, e.g. 44100 Hz stereo gives 176400; block align
            // below is 4.
            put32(h, 28, sampleRate * channels * 2);
            put16(h, 32, channels * 2);
            put16(h, 34, 16);
            ascii(h, 36, "data");
            put32(h, 40, (int) Math.min(0xFFFFFFFFL, data));
            return h;
        }
    }

    /** A stream that ends after {@code remaining} bytes. */
    private static final class Bounded extends InputStream {
        private final InputStream in;
        private long remaining;

        Bounded(InputStream in, long remaining) {
            this.in = in;
            this.remaining = remaining;
        }

        @Override public int read() throws IOException {
            if (remaining <= 0) return -1;
            int b = in.read();
            if (b >= 0) remaining--;
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (remaining <= 0) return -1;
            // The request is cut to what remains; the cast fits in an int because the minimum is
            // at most len.
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) remaining -= n;
            return n;
        }

        @Override public long skip(long n) throws IOException {
            // A negative skip is treated as 0, and only bytes really skipped are taken off
            // remaining.
            long s = in.skip(Math.min(Math.max(0, n), remaining));
            remaining -= s;
            return s;
        }

        @Override public int available() throws IOException {
            return (int) Math.min(in.available(), remaining);
        }

        @Override public void close() throws IOException {
            in.close();
        }
    }

    private static int le16(byte[] b, int i) {
        // Both bytes are masked, so the result is unsigned, 0 to 65535.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int i) {
        // Values of 2^31 and above come out negative as an int, which is why parse masks the chunk
        // size.
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int i, int v) {
        put16(b, i, v);
        // Low half first, then high half: little-endian, keeping only the low 32 bits of v.
        put16(b, i + 2, v >> 16);
    }

    private static void ascii(byte[] b, int i, String s) {
        // Copies exactly four characters, each taken as one byte.
        for (int k = 0; k < 4; k++) b[i + k] = (byte) s.charAt(k);
    }
}
