package com.pririto.noiseremover.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Minimal dependency-free GIF89a encoder. Takes pre-rendered ARGB frames,
 * quantizes to a fixed 6×7×6 = 252-color palette and LZW-encodes. Optional
 * 4x4 ordered (Bayer) dither reduces the 256-level → 6/7/6-level banding.
 * Every frame carries its own local color table with the same palette.
 */
public final class GifEncoder {

    /** loopCount: 0 = loop forever, 1 = play once, N = N plays. */
    public static final int LOOP_FOREVER = 0;
    public static final int LOOP_ONCE = 1;

    private final OutputStream out;
    private final int width;
    private final int height;
    private final int delayCs;
    private final int loopCount;
    private final boolean dither;
    private boolean headerDone;

    public GifEncoder(OutputStream out, int width, int height, int fps) throws IOException {
        this(out, width, height, fps, LOOP_FOREVER, false);
    }

    public GifEncoder(OutputStream out, int width, int height, int fps,
                      int loopCount, boolean dither) throws IOException {
        this.out = out;
        this.width = width;
        this.height = height;
        // GIF frame delay is in 1/100 s; some decoders treat <2 as 10ms.
        this.delayCs = Math.max(2, Math.round(100f / Math.max(1, fps)));
        this.loopCount = loopCount;
        this.dither = dither;
    }

    /** Add one frame of width*height ARGB pixels. */
    public void addFrame(int[] argb) throws IOException {
        if (!headerDone) {
            headerDone = true;
            writeHeader();
        }
        byte[] indices = quantize(argb);

        // Graphic Control Extension (frame delay; no transparency).
        out.write(0x21); out.write(0xF9); out.write(0x04);
        // Packed byte 0 means no disposal method, no user input and no transparent color.
        out.write(0x00);
        writeShort(delayCs);
        // Transparent color index (unused) followed by the block terminator.
        out.write(0x00); out.write(0x00);
        // Image Descriptor.
        out.write(0x2C); writeShort(0); writeShort(0);
        writeShort(width); writeShort(height);
        // 0x80 flags a local color table and the low bits 7 give 2^(7+1) = 256 entries; the
        // interlace bit stays clear.
        out.write(0x87); // local 256-entry color table, not interlaced
        // Local color table (256 entries; only 252 used).
        int[] pal = buildCubePalette();
        for (int i = 0; i < 256; i++) {
            int c = i < pal.length ? pal[i] : 0;
            out.write((c >> 16) & 0xFF);
            out.write((c >> 8) & 0xFF);
            out.write(c & 0xFF);
        }
        lzw(indices);
    }

    public void finish() throws IOException {
        out.write(0x3B); // trailer
        out.flush();
    }

    private void writeHeader() throws IOException {
        writeAscii("GIF89a");
        writeShort(width);
        writeShort(height);
        // 0x70 leaves the global-table bit clear and sets the color resolution bits to 7, i.e. 8
        // bits per primary.
        out.write(0x70); // no global table, 8-bit color resolution
        out.write(0);    // bg color index
        out.write(0);    // pixel aspect
        if (loopCount != LOOP_ONCE) {
            // Netscape application extension (loop count). 0 = infinite; for
            // play-once we omit it entirely so decoders play a single pass.
            out.write(0x21); out.write(0xFF); out.write(11);
            writeAscii("NETSCAPE2.0");
            out.write(3); out.write(1);
            // The field counts repeats after the first pass, so N plays write N - 1; it is 16-bit,
            // and GifOptions keeps loop counts at or below 65535.
            writeShort(loopCount == LOOP_FOREVER ? 0 : loopCount - 1);
            out.write(0);
        }
    }

    private static final int[] BAYER4 = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5};

    /** 6R x 7G x 6B = 252 entries, RGB, built orthogonally. */
    private static int[] buildCubePalette() {
        int[] p = new int[6 * 7 * 6];
        int n = 0;
        for (int r = 0; r < 6; r++)
            for (int g = 0; g < 7; g++)
                for (int b = 0; b < 6; b++)
                    p[n++] = (levelOf(r, 6) << 16)
                            | (levelOf(g, 7) << 8) | levelOf(b, 6);
        return p;
    }

    private static int levelOf(int i, int steps) {
        // Six steps give 0, 51, 102, 153, 204, 255; seven steps give 0, 43, 85, 128, 170, 213,
        // 255.
        return Math.min(255, Math.round(i * 255f / (steps - 1)));
    }

    private static int clamp8(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private byte[] quantize(int[] argb) {
        byte[] idx = new byte[argb.length];
        final int GR = 6, GG = 7, GB = 6; // 252 colors
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The Bayer cell is picked by row i / width and column i % width, each taken mod 4; a
            // width below 1 counts as 1.
            if (dither) {
                // Offset each channel by the Bayer threshold, scaled to about
                // one quantisation step (51 for red/blue, 42 for green).
                int t = BAYER4[((i / Math.max(1, width)) & 3) * 4
                        + ((i % Math.max(1, width)) & 3)] - 8;
                // With t in -8..7 the offset runs -25..22 for red and blue and -21..18 for green;
                // integer division truncates toward zero.
                int off = t * 51 / 16;
                r = clamp8(r + off);
                int gOff = t * 42 / 16;
                g = clamp8(g + gOff);
                b = clamp8(b + off);
            }
            // Each channel maps to an equal-width bin: 255*6/256 = 5 and 255*7/256 = 6, so indices
            // never reach entries 252..255.
            int qr = r * GR / 256, qg = g * GG / 256, qb = b * GB / 256;
            // Index order is red-major, then green, then blue, matching the loop nesting in
            // buildCubePalette; e.g. bins (5,6,5) give 5*42 + 6*6 + 5 = 251, the last palette
            // entry.
            idx[i] = (byte) (qr * (GG * GB) + qg * GB + qb);
        }
        return idx;
    }

    // --- LZW (GIF flavour) ---

    private void lzw(byte[] indices) throws IOException {
        // Eight-bit root codes cover indices 0..251, which puts clear at 256, end-of-information
        // at 257 and the first free code at 258.
        final int minCodeSize = 8;
        out.write(minCodeSize);

        final int clear = 1 << minCodeSize;       // 256
        final int eoi = clear + 1;                // 257

        // String table as packed (prefix << 9) | suffix keys for speed.
        HashMap<Long, Integer> table = new HashMap<>();
        int nextCode = eoi + 1;
        int codeSize = minCodeSize + 1;           // 9 bits

        BitPacker bits = new BitPacker(out);
        bits.write(clear, codeSize);

        int prefix = indices.length > 0 ? (indices[0] & 0xFF) : 0;
        for (int i = 1; i < indices.length; i++) {
            int suffix = indices[i] & 0xFF;
            // Prefix codes stay below 4096 and suffixes below 256, so the 9-bit shift keeps every
            // pair distinct.
            long key = ((long) prefix << 9) | suffix;
            Integer found = table.get(key);
            if (found != null) {
                prefix = found;
            } else {
                bits.write(prefix, codeSize);
                table.put(key, nextCode++);
                // Widen once the code equal to 2^codeSize has been assigned: at 9 bits, adding
                // code 512 switches to 10 bits. Width stops at 12.
                if (nextCode == (1 << codeSize) + 1 && codeSize < 12) codeSize++;
                // The table is full at 4096 codes, so the clear code goes out at the current width
                // and both sides restart at 9 bits with code 258.
                if (nextCode >= 4096) {
                    bits.write(clear, codeSize);
                    table.clear();
                    nextCode = eoi + 1;
                    codeSize = minCodeSize + 1;
                }
                prefix = suffix;
            }
        }
        bits.write(prefix, codeSize);
        bits.write(eoi, codeSize);
        bits.flush();
    }

    private void writeShort(int v) throws IOException {
        // GIF stores 16-bit fields little-endian.
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private void writeAscii(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    /** Streams LZW codes LSB-first, grouping output into <=255-byte sub-blocks. */
    private static final class BitPacker {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockLen;
        private int cur;
        private int curBits;

        BitPacker(OutputStream out) { this.out = out; }

        void write(int code, int size) throws IOException {
            // Codes are packed LSB-first; at most 7 pending bits plus a 12-bit code fit in an int.
            cur |= code << curBits;
            curBits += size;
            while (curBits >= 8) {
                block[blockLen++] = (byte) (cur & 0xFF);
                cur >>= 8;
                curBits -= 8;
                // A GIF data sub-block has a one-byte length, so the block is emitted as soon as
                // it reaches 255 bytes.
                if (blockLen == 255) flushBlock();
            }
        }

        void flush() throws IOException {
            // Pad the last partial byte with zero bits, flush the final sub-block, then write the
            // zero-length terminator.
            if (curBits > 0) {
                block[blockLen++] = (byte) (cur & 0xFF);
                cur = 0;
                curBits = 0;
                if (blockLen == 255) flushBlock();
            }
            flushBlock();
            out.write(0); // block terminator
        }

        private void flushBlock() throws IOException {
            if (blockLen > 0) {
                out.write(blockLen);
                out.write(block, 0, blockLen);
                blockLen = 0;
            }
        }
    }
}
