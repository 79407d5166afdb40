/* Stand-in for Google's Filament gltfio (not served here): a renderer is not rebuilt. It reads what
 * ai/Model3DRenderer asks of a GLB (nodes, bounds, animations, materials) and draws nothing. */
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class UbershaderProvider {
    public UbershaderProvider(Engine engine) {
    }

    public void destroyMaterials() {
    }

    public void destroy() {
    }
}
