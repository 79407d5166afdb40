package com.pririto.noiseremover.effect;

import com.pririto.noiseremover.brand.BrandKit;

/**
 * A named caption look, resolved against the project's {@link BrandKit}.
 *
 * <p>When the kit asks for brand colours in captions, they are used like this:
 * <ul>
 *   <li>{@code bar} — the plate behind the text is the brand's secondary colour.</li>
 *   <li>{@code outline} — the stroke is the brand's secondary colour.</li>
 *   <li>{@code neon} — the primary colour becomes the fill and the glow.</li>
 *   <li>{@code karaoke} — the text uses the primary colour.</li>
 * </ul>
 */
public final class CaptionTheme {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    public static final int KARAOKE_YELLOW = 0xFFFFE34D;
    public static final int NEON_TEAL      = 0xFF52E8D5;

    public final String styleId;
    public final int fill;
    public final int outline;
    public final int box;           // drawn behind the glyphs; 0 = no box
    public final int boxKind;       // 0 none, 1 tight plate, 2 bar
    public final boolean outlined;  // drawn with a stroke
    public final boolean shadow;
    public final int glow;          // 0 = none
    public final float sizeDivisor;
    public final String fontId;     // "" = none chosen

    private CaptionTheme(String styleId, int fill, int outline, int box, int boxKind,
                         boolean outlined, boolean shadow, int glow, float sizeDivisor,
                         String fontId) {
        this.styleId = styleId; this.fill = fill; this.outline = outline; this.box = box;
        this.boxKind = boxKind; this.outlined = outlined; this.shadow = shadow;
        this.glow = glow; this.sizeDivisor = sizeDivisor;
        // A null font id is stored as "", so fontId is never null.
        this.fontId = fontId == null ? "" : fontId;
    }

    public static CaptionTheme of(String styleId) { return of(styleId, null); }

    /** Resolve a style id against a brand kit (null = plain). Unknown ids fall back to "boxed". */
    public static CaptionTheme of(String styleId, BrandKit kit) {
        // Null and empty ids resolve as "boxed". Unknown ids reach the default branch and are also
        // stored as "boxed", so styleId is always one of the six known ids.
        String s = styleId == null || styleId.isEmpty() ? "boxed" : styleId;
        // brand is true only with a non-null kit, so every kit read guarded by it below has a kit.
        boolean brand = kit != null && kit.brandColoursInCaptions;
        final String fontId = kit == null ? "" : kit.fontId;
        final int primary = brand ? kit.primary : 0;
        switch (s) {
            // Alpha 200 equals the 0xC8 alpha of the unbranded bar, so branding changes the hue
            // but keeps the opacity.
            case "bar": return new CaptionTheme(s, WHITE, BLACK, brand ? withAlpha(kit.secondary, 200) : 0xC80C0E14, 2, true, false, 0, 13, fontId);
            case "karaoke": return new CaptionTheme(s, brand ? primary : KARAOKE_YELLOW, BLACK, 0, 0, true, false, 0, 13, fontId);
            case "outline": return new CaptionTheme(s, WHITE, brand ? kit.secondary : BLACK, 0, 0, true, false, 0, 11, fontId);
            case "minimal": return new CaptionTheme(s, WHITE, BLACK, 0, 0, false, true, 0, 17, fontId);
            case "neon": {
                int colour = brand ? primary : NEON_TEAL;
                return new CaptionTheme(s, colour, BLACK, 0, 0, true, false, colour, 13, fontId);
            }
            case "boxed":
            default:
                return new CaptionTheme("boxed", WHITE, BLACK, 0x96000000, 1, true, false, 0, 13, fontId);
        }
    }

    /** The colour for a highlighted word, for the given kit. */
    public int highlightColour(BrandKit kit) {
        // Depends only on the kit, not on this theme's style or fields.
        return kit != null && kit.brandColoursInCaptions ? kit.primary : KARAOKE_YELLOW;
    }

    /** Same colour at a different alpha. */
    static int withAlpha(int color, int alpha) {
        // alpha must be 0–255, and the old alpha byte is dropped. Example: withAlpha(0xFF123456,
        // 200) = 0xC8123456.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
