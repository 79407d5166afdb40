/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class Box {
    private final float[] center;
    private final float[] halfExtent;

    public Box(float[] center, float[] halfExtent) {
        this.center = center;
        this.halfExtent = halfExtent;
    }

    public float[] getCenter() {
        return center;
    }

    public float[] getHalfExtent() {
        return halfExtent;
    }
}
