/* Stand-in for Google's Filament gltfio (not served here): a renderer is not rebuilt. It reads what
 * ai/Model3DRenderer asks of a GLB (nodes, bounds, animations, materials) and draws nothing. */
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;

public class FilamentAsset {
    private final int[] entities;
    private final Box box;
    private final FilamentInstance instance;

    FilamentAsset(int[] entities, Box box, FilamentInstance instance) {
        this.entities = entities;
        this.box = box;
        this.instance = instance;
    }

    public int[] getEntities() {
        return entities;
    }

    /** Punctual lights are not read. */
    public int[] getLightEntities() {
        return new int[0];
    }

    public Box getBoundingBox() {
        return box;
    }

    public FilamentInstance getInstance() {
        return instance;
    }
}
