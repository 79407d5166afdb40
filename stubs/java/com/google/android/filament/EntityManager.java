/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.util.concurrent.atomic.AtomicInteger;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private final AtomicInteger next = new AtomicInteger(1);

    public static EntityManager get() {
        return INSTANCE;
    }

    public int create() {
        return next.getAndIncrement();
    }

    public void destroy(int entity) {
    }
}
