/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class View {

    public enum BlendMode { OPAQUE, TRANSLUCENT }

    private Scene scene;
    private Camera camera;
    private Viewport viewport;
    private BlendMode blendMode = BlendMode.OPAQUE;
    private RenderTarget renderTarget;

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setBlendMode(BlendMode mode) {
        blendMode = mode;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setRenderTarget(RenderTarget target) {
        renderTarget = target;
    }
}
