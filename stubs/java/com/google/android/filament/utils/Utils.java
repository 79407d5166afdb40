/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament.utils;

/** Would load Filament's native libraries; the stand-in has none. */
public final class Utils {
    private Utils() {
    }

    public static void init() {
    }
}
