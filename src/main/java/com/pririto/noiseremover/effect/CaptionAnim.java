package com.pririto.noiseremover.effect;

/** Caption entrance animations for the export; ids as in Vocab.CAPTION_ANIMS. */
public final class CaptionAnim {

    /** {id, label}; "none" first. */
    public static final String[][] ANIMS = {
            {"none", "None"},
            {"pop", "Pop in"},
            {"karaoke", "Karaoke (word by word)"},
            {"typewriter", "Typewriter"},
            {"bounce", "Bounce"},
    };

    /** Frames of an animated caption change every 40 ms (25 per second). */
    static final long STEP_MS = 40;

    private CaptionAnim() {}

    /** Whether the caption looks different from frame to frame. */
    public static boolean animated(String anim) {
        if (anim == null || "none".equals(anim)) return false;
        for (String[] a : ANIMS) if (a[0].equals(anim)) return true;
        return false;
    }

    /** The animation step a timeline time falls in. */
    public static long stepOf(long timelineMs) {
        return Math.floorDiv(timelineMs, STEP_MS);
    }
}
