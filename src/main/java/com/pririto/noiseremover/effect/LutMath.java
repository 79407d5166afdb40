/*
 * Works on colour cubes held as flat opaque ARGB int arrays of size³ entries in the order given by
 * index. A cube read from an image can be pulled toward the do-nothing identity cube by a
 * strength, checked for near-identity so that it can be skipped, and then used to map pixels with
 * trilinear interpolation. sizeOf checks an image's shape before any cube is read from it.
 */
package com.pririto.noiseremover.effect;

public final class LutMath {

    private LutMath() {}

    /**
     * Each entry maps its own grid point to itself; for size 2, index(2,1,0,1)=5 holds 0xFFFF00FF.
     */
    public static int[] identity(int size) {
        int[] t = new int[size * size * size];
        for (int r = 0; r < size; r++)
            for (int g = 0; g < size; g++)
                for (int b = 0; b < size; b++)
                    t[index(size, r, g, b)] = 0xFF000000
                            | (level(r, size) << 16)
                            | (level(g, size) << 8)
                            | level(b, size);
        return t;
    }

    /** An identity channel value for a 0-based index, on the 0–255 scale. */
    public static int level(int i, int size) {
        // For example, size 33 and i=16 give round(127.5)=128. A size of 0 or 1 returns 0, so
        // there is no division by zero.
        return size <= 1 ? 0 : Math.round(i * 255f / (size - 1));
    }

    public static int[] blendWithIdentity(int[] table, int size, float strength) {
        // A NaN strength counts as full strength, and any other value is clamped to [0,1].
        float s = Float.isNaN(strength) ? 1f : Math.max(0f, Math.min(1f, strength));
        int[] id = identity(size);
        // Full strength returns a clone, so the result never shares its array with the input.
        if (s >= 1f) return table.clone();
        if (s <= 0f) return id;
        int[] out = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            int a = id[i], b = table[i];
            // Each channel is a linear mix from the identity value to the table value; identity
            // 100, table 200 and s=0.25 give 125. The alpha of the result is always opaque.
            int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * s);
            int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * s);
            int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * s);
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | bb;
        }
        return out;
    }

    /** Trilinear lookup of one ARGB pixel in the cube; alpha is kept. */
    public static int applyPixel(int argb, int[] table, int size) {
        int top = size - 1;
        // Maps 0–255 onto grid positions 0..top; for size 33, a value of 128 becomes 16.06, so
        // r0=16, r1=17 and fr≈0.06.
        float rf = ((argb >> 16) & 0xFF) * (top / 255f);
        float gf = ((argb >> 8) & 0xFF) * (top / 255f);
        float bf = (argb & 0xFF) * (top / 255f);

        int r0 = (int) rf, g0 = (int) gf, b0 = (int) bf;
        // The upper corner is clamped, so a value of 255 (rf=top, fraction 0) never indexes past
        // the cube.
        int r1 = Math.min(top, r0 + 1), g1 = Math.min(top, g0 + 1), b1 = Math.min(top, b0 + 1);
        float fr = rf - r0, fg = gf - g0, fb = bf - b0;

        int c000 = table[index(size, r0, g0, b0)], c001 = table[index(size, r0, g0, b1)];
        int c010 = table[index(size, r0, g1, b0)], c011 = table[index(size, r0, g1, b1)];
        int c100 = table[index(size, r1, g0, b0)], c101 = table[index(size, r1, g0, b1)];
        int c110 = table[index(size, r1, g1, b0)], c111 = table[index(size, r1, g1, b1)];

        // The input alpha is carried through, and red, green and blue are ORed in from shift 16
        // down to 0.
        int outA = argb & 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            // Interpolates along blue first, then green, then red, over the eight corners read
            // above.
            float c00 = lerp(ch(c000, shift), ch(c001, shift), fb);
            float c01 = lerp(ch(c010, shift), ch(c011, shift), fb);
            float c10 = lerp(ch(c100, shift), ch(c101, shift), fb);
            float c11 = lerp(ch(c110, shift), ch(c111, shift), fb);
            // Rounded and clamped so that each channel fits in its 8 bits.
            int v = Math.max(0, Math.min(255, Math.round(lerp(lerp(c00, c01, fg), lerp(c10, c11, fg), fr))));
            outA |= v << shift;
        }
        return outA;
    }

    public static void applyHald(int[] argb, int[] table, int size) {
        for (int i = 0; i < argb.length; i++) argb[i] = applyPixel(argb[i], table, size);
    }

    /** Whether every entry is within a summed channel difference of 3 from the identity. */
    public static boolean isIdentity(int[] table, int size) {
        // One channel off by 3, or three channels each off by 1, still counts as identity; a table
        // whose length differs from size³ never does.
        int[] id = identity(size);
        if (table.length != id.length) return false;
        for (int i = 0; i < table.length; i++) {
            int d = Math.abs(((table[i] >> 16) & 0xFF) - ((id[i] >> 16) & 0xFF))
                  + Math.abs(((table[i] >> 8) & 0xFF) - ((id[i] >> 8) & 0xFF))
                  + Math.abs((table[i] & 0xFF) - (id[i] & 0xFF));
            if (d > 3) return false;
        }
        return true;
    }

    // Hald layout: blue varies fastest, then green, then red.
    public static int index(int size, int r, int g, int b) {
        // With rows of width size, the row is r*size+g and the column is b; for size 2, (1,1,0)
        // gives 6.
        return (r * size + g) * size + b;
    }

    private static float ch(int argb, int shift) {
        return (argb >> shift) & 0xFF;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Cube size of a hald image whose height is the square of its width, else -1. */
    public static int sizeOf(int w, int h) {
        // The square is computed in long so that large widths can't overflow; for example, 64×4096
        // gives 64, while 64×4095 gives -1.
        if (w <= 1 || (long) w * w != h) return -1;
        return w;
    }
}
