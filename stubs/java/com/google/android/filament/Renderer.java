/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.nio.ByteBuffer;

public class Renderer {

    public static class ClearOptions {
        public boolean clear;
        public float[] clearColor = new float[4];
    }

    private ClearOptions clear = new ClearOptions();
    private boolean inFrame;

    public void setClearOptions(ClearOptions options) {
        clear = options;
    }

    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        inFrame = true;
        return true;
    }

    public void render(View view) {
        if (!inFrame) throw new IllegalStateException("render outside a frame");
    }

    /** Reads back the cleared target: the clear colour, since nothing is drawn. */
    public void readPixels(RenderTarget target, int x, int y, int width, int height,
                           Texture.PixelBufferDescriptor descriptor) {
        if (!(descriptor.storage instanceof ByteBuffer)) return;
        ByteBuffer out = (ByteBuffer) descriptor.storage;
        byte[] px = new byte[4];
        for (int i = 0; i < 4; i++) px[i] = (byte) Math.round(Math.max(0, Math.min(1, clear.clear ? clear.clearColor[i] : 0)) * 255);
        for (int o = 0; o + 4 <= out.capacity() && o < width * height * 4; o += 4) {
            for (int i = 0; i < 4; i++) out.put(o + i, px[i]);
        }
    }

    public void endFrame() {
        inFrame = false;
    }
}
