package com.pririto.noiseremover.packs;

/**
 * Closed vocabularies used to validate a served doc so unknown enum values never reach the player.
 *
 * One class holds all of them — they are tiny and several are needed at once.
 */
public final class Vocab {

    private Vocab() {}

    // Closed vocabularies.
    public static final String[] CAPTION_STYLES = {"boxed", "bar", "karaoke", "outline", "minimal", "neon"};
    public static final String[] CAPTION_ANIMS = {"none", "pop", "karaoke", "typewriter", "bounce"};
    public static final String[] LOOKS = {"vlog", "cinema", "retro", "party", "memories", "mono", "social", "clean"};
    public static final String[] LUTS = {
            "teal_orange", "film", "matte", "cinema", "vintage", "mono_fade", "cyberpunk", "golden_hour", "cool_steel",
            "punch", "crisp", "sepia", "bw_contrast", "pastel", "noir", "forest", "pop_pink", "arctic", "tokyo_night", "sun_bleach"};
    /**
     * "" is a member, so an explicitly empty effect passes validation.
     */
    public static final String[] EFFECTS = {"", "bw", "vivid", "warm", "cool", "bright", "fade"};   // "" = none
    public static final String[] TRANSITIONS = {"cut", "fade_black", "fade_white", "dissolve", "slide", "zoom"};
    // {@code footage} = an external stock clip referenced by URL.
    public static final String[] SHOT_SOURCES = {"user_clip", "library_query", "text_card", "footage"};
    public static final String[] TEXT_CARD_STYLES = {"dark", "brand", "light"};
    public static final String[] ASPECTS = {"9:16", "1:1", "16:9"};      // canvas 1080x1920 / 1080x1080 / 1920x1080
    public static final String[] WINDOWS = {"Morning", "Afternoon", "Evening"};
    public static final String[] VOICE_MODES = {"device_tts", "none"};
    public static final String[] PACK_KINDS = {"template", "sound", "video", "filter", "font", "sticker"};

    public static boolean has(String[] vocab, String v) {
        // Null never matches. Matching is exact and case-sensitive.
        if (v == null) return false;
        for (String s : vocab) if (s.equals(v)) return true;
        return false;
    }

    /** Clamp a possibly-unknown value to {@code set}, defaulting to {@code dflt}. */
    public static String or(String[] set, String v, String dflt) {
        // dflt is returned without checking it against the set, e.g. or(ASPECTS, "4:3", "9:16") ->
        // "9:16".
        return has(set, v) ? v : dflt;
    }

    /** Aspect -> canvas {W,H}. */
    public static int[] canvas(String aspect) {
        if ("1:1".equals(aspect)) return new int[]{1080, 1080};
        if ("16:9".equals(aspect)) return new int[]{1920, 1080};
        // Null, unknown values and "9:16" all give the portrait canvas.
        return new int[]{1080, 1920};   // 9:16 default
    }
}
