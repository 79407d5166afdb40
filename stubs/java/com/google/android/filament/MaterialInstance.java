/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaterialInstance {
    private final String name;
    private final Set<String> parameters;
    private final Map<String, Float> values = new HashMap<>();

    public MaterialInstance(String name, Set<String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    /** Throws for a parameter the material does not have. */
    public void setParameter(String parameter, float value) {
        if (!parameters.contains(parameter)) {
            throw new IllegalStateException("No parameter " + parameter + " in " + name);
        }
        values.put(parameter, value);
    }

    public String getName() {
        return name;
    }
}
