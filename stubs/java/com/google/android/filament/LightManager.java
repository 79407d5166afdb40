/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class LightManager {

    public enum Type { DIRECTIONAL, POINT, SPOT, SUN }

    public static class Builder {
        private final Type type;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder color(float r, float g, float b) {
            return this;
        }

        public Builder intensity(float intensity) {
            return this;
        }

        public Builder direction(float x, float y, float z) {
            return this;
        }

        public Builder castShadows(boolean enable) {
            return this;
        }

        public void build(Engine engine, int entity) {
        }
    }
}
