/* Stand-in for Google's Filament gltfio (not served here): a renderer is not rebuilt. It reads what
 * ai/Model3DRenderer asks of a GLB (nodes, bounds, animations, materials) and draws nothing. */
package com.google.android.filament.gltfio;

/** The GLB's animation clips by name and length; a pose changes nothing that is drawn. */
public class Animator {
    private final String[] names;
    private final float[] durations;

    Animator(String[] names, float[] durations) {
        this.names = names;
        this.durations = durations;
    }

    public int getAnimationCount() {
        return names.length;
    }

    public String getAnimationName(int index) {
        return names[index];
    }

    public float getAnimationDuration(int index) {
        return durations[index];
    }

    public void applyAnimation(int index, float time) {
        if (index < 0 || index >= names.length) throw new IndexOutOfBoundsException("No clip " + index);
    }

    public void updateBoneMatrices() {
    }
}
