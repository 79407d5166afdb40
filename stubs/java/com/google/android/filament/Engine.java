/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class Engine {
    public static Engine create() {
        return new Engine();
    }

    public SwapChain createSwapChain(int width, int height, long flags) {
        return new SwapChain(width, height);
    }

    public Renderer createRenderer() {
        return new Renderer();
    }

    public Scene createScene() {
        return new Scene();
    }

    public View createView() {
        return new View();
    }

    public Camera createCamera(int entity) {
        return new Camera(entity);
    }

    /** Nothing runs asynchronously here. */
    public void flushAndWait() {
    }

    public void destroyRenderTarget(RenderTarget target) {
    }

    public void destroyTexture(Texture texture) {
    }

    public void destroyView(View view) {
    }

    public void destroyScene(Scene scene) {
    }

    public void destroyIndirectLight(IndirectLight light) {
    }

    public void destroySwapChain(SwapChain swapChain) {
    }

    public void destroyRenderer(Renderer renderer) {
    }

    public void destroyCameraComponent(int entity) {
    }

    public void destroyEntity(int entity) {
    }

    public void destroy() {
    }
}
