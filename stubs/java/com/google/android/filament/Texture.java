/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.nio.Buffer;

public class Texture {

    public static final class Usage {
        public static final int COLOR_ATTACHMENT = 0x1;
        public static final int DEPTH_ATTACHMENT = 0x2;
        public static final int SAMPLEABLE = 0x10;

        private Usage() {
        }
    }

    public enum InternalFormat { RGBA8, DEPTH24 }

    public enum Format { RGBA }

    public enum Type { UBYTE }

    /** Where readPixels writes. */
    public static class PixelBufferDescriptor {
        public final Buffer storage;
        public final Format format;
        public final Type type;

        public PixelBufferDescriptor(Buffer storage, Format format, Type type) {
            this.storage = storage;
            this.format = format;
            this.type = type;
        }
    }

    final int width, height;

    Texture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class Builder {
        private int width, height;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder levels(int levels) {
            return this;
        }

        public Builder usage(int usage) {
            return this;
        }

        public Builder format(InternalFormat format) {
            return this;
        }

        public Texture build(Engine engine) {
            return new Texture(width, height);
        }
    }
}
