/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    private final Set<Integer> entities = new LinkedHashSet<>();
    private IndirectLight indirectLight;

    public void addEntity(int entity) {
        entities.add(entity);
    }

    public void addEntities(int[] list) {
        for (int e : list) entities.add(e);
    }

    public void removeEntity(int entity) {
        entities.remove(entity);
    }

    public void removeEntities(int[] list) {
        for (int e : list) entities.remove(e);
    }

    public void setIndirectLight(IndirectLight light) {
        indirectLight = light;
    }
}
