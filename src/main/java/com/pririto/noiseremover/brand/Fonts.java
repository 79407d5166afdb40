package com.pririto.noiseremover.brand;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Font selection with an "always bold" rendering.
 *
 * Every font is loaded with its weight axis set to 700 and, if the resulting Typeface
 * is still not bold, a bold derivative is created from it.
 *
 * TWO SOURCES:
 *  - BUNDLED: a few fonts shipped in assets/fonts/.
 *  - USER:    a font file referenced by its absolute path ("user:" + path).
 */
public final class Fonts {
    /**
     * Static helpers only; never instantiated.
     */
    private Fonts() {}

    /** id -> {label, asset path} for bundled fonts. asset "" = system bold font. */
    public static final String[][] BUNDLED = {
            {"archivo", "Archivo",        "fonts/Archivo.ttf"},
            {"bebas",   "Bebas Neue",     "fonts/BebasNeue.ttf"},
            {"oswald",  "Oswald",         "fonts/Oswald.ttf"},
            {"mono",    "JetBrains Mono", "fonts/JetBrainsMono.ttf"},
            {"system",  "System",         ""}
    };
    public static final String DEFAULT = "archivo";

    /** Display label for a fontId (bundled name, or the user file name). */
    public static String labelOf(String fontId) {
        // Bundled ids are checked before the "user:" prefix, so a bundled id always gets its fixed
        // label.
        for (String[] f : BUNDLED) if (f[0].equals(fontId)) return f[1];
        // Everything after the five-character "user:" prefix is the path. A ".ttf" suffix in any
        // letter case is dropped, so "user:/x/My.TTF" is shown as "My".
        if (fontId != null && fontId.startsWith("user:"))
            return new File(fontId.substring(5)).getName().replaceAll("\\.[tT][tT][fF]$", "");
        // Unknown or null ids get the label of the DEFAULT font.
        return "Archivo";
    }

    public static String userId(File file) { return "user:" + file.getAbsolutePath(); }

    /**
     * Keyed by font id after the empty/null id is mapped to DEFAULT. Guarded by the class lock
     * through the synchronized methods.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    /** The BOLD Typeface for a font id; cached. Never returns null. */
    public static synchronized Typeface bold(Context ctx, String fontId) {
        if (fontId == null || fontId.isEmpty()) fontId = DEFAULT;
        Typeface t = cache.get(fontId);
        if (t != null) return t;
        // load never returns null, so a cached entry is always usable.
        t = load(ctx, fontId);
        // A failed load is cached as the system bold font and is retried only after reset().
        cache.put(fontId, t);
        return t;
    }

    private static Typeface load(Context ctx, String fontId) {
        try {
            if (fontId.startsWith("user:")) {
                // A missing or deleted user file falls back to the system bold font instead of
                // failing.
                File f = new File(fontId.substring(5));
                if (f.isFile())
                    return bolden(new Typeface.Builder(f).setFontVariationSettings("'wght' 700").build());
                return systemBold();
            }
            for (String[] f : BUNDLED) {
                if (!f[0].equals(fontId)) continue;
                if (f[2].isEmpty()) return systemBold();
                Typeface t = new Typeface.Builder(ctx.getAssets(), f[2])
                        .setFontVariationSettings("'wght' 700").build();
                if (t == null) return systemBold();
                return bolden(t);
            }
        } catch (Throwable ignored) { }
        return systemBold();
    }

    /** Returns the Typeface itself if it is already bold, otherwise a bold derivative
     * (weight 700 on API 28+, Typeface.BOLD style on older APIs). */
    private static Typeface bolden(Typeface base) {
        if (base.isBold()) return base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return Typeface.create(base, 700, false);
        return Typeface.create(base, Typeface.BOLD);
    }

    private static Typeface systemBold() {
        return Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    }

    /** Clear the cache (call after adding/removing a user font). */
    public static synchronized void reset() { cache.clear(); }
}
