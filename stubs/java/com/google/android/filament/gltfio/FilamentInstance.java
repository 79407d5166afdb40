/* Stand-in for Google's Filament gltfio (not served here): a renderer is not rebuilt. It reads what
 * ai/Model3DRenderer asks of a GLB (nodes, bounds, animations, materials) and draws nothing. */
package com.google.android.filament.gltfio;

import com.google.android.filament.MaterialInstance;

public class FilamentInstance {
    private final Animator animator;
    private final MaterialInstance[] materials;

    FilamentInstance(Animator animator, MaterialInstance[] materials) {
        this.animator = animator;
        this.materials = materials;
    }

    public Animator getAnimator() {
        return animator;
    }

    public MaterialInstance[] getMaterialInstances() {
        return materials;
    }
}
