/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.util.EnumMap;
import java.util.Map;

public class RenderTarget {

    public enum AttachmentPoint { COLOR, DEPTH }

    private final Map<AttachmentPoint, Texture> attachments;

    RenderTarget(Map<AttachmentPoint, Texture> attachments) {
        this.attachments = attachments;
    }

    public static class Builder {
        private final Map<AttachmentPoint, Texture> attachments = new EnumMap<>(AttachmentPoint.class);

        public Builder texture(AttachmentPoint point, Texture texture) {
            attachments.put(point, texture);
            return this;
        }

        public RenderTarget build(Engine engine) {
            return new RenderTarget(attachments);
        }
    }
}
