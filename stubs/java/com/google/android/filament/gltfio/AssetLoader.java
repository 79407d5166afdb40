/* Stand-in for Google's Filament gltfio (not served here): a renderer is not rebuilt. It reads what
 * ai/Model3DRenderer asks of a GLB (nodes, bounds, animations, materials) and draws nothing. */
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.MaterialInstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

public class AssetLoader {
    private static final int GLB_MAGIC = 0x46546C67, JSON_CHUNK = 0x4E4F534A;
    private final EntityManager entities;

    /**
     * The engine and material provider are ignored in this stub, while gltfio uses the provider to
     * create the asset's materials.
     */
    public AssetLoader(Engine engine, UbershaderProvider materials, EntityManager entities) {
        this.entities = entities;
    }

    /** Reads a binary glTF: one entity per node, bounds from the POSITION accessors. Null if it is not one. */
    public FilamentAsset createAsset(Buffer buffer) {
        try {
            ByteBuffer b = ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN);
            // Only binary glTF is read here, so a JSON .gltf buffer gives null, whereas Filament's
            // loader also accepts that form.
            if (b.remaining() < 20 || b.getInt(0) != GLB_MAGIC) return null;
            int len = b.getInt(12);
            if (b.getInt(16) != JSON_CHUNK || 20 + len > b.remaining()) return null;
            byte[] json = new byte[len];
            b.position(20);
            b.get(json);
            JSONObject gltf = new JSONObject(new String(json, StandardCharsets.UTF_8));

            JSONArray nodes = gltf.optJSONArray("nodes");
            int[] ids = new int[nodes == null ? 0 : nodes.length()];
            for (int i = 0; i < ids.length; i++) ids[i] = entities.create();

            JSONArray accessors = gltf.optJSONArray("accessors");
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            JSONArray meshes = gltf.optJSONArray("meshes");
            for (int m = 0; meshes != null && m < meshes.length(); m++) {
                JSONArray prims = meshes.getJSONObject(m).optJSONArray("primitives");
                for (int p = 0; prims != null && p < prims.length(); p++) {
                    int acc = prims.getJSONObject(p).getJSONObject("attributes").optInt("POSITION", -1);
                    JSONObject a = acc < 0 || accessors == null ? null : accessors.optJSONObject(acc);
                    if (a == null || !a.has("min") || !a.has("max")) continue;
                    for (int k = 0; k < 3; k++) {
                        min[k] = Math.min(min[k], (float) a.getJSONArray("min").getDouble(k));
                        max[k] = Math.max(max[k], (float) a.getJSONArray("max").getDouble(k));
                    }
                }
            }
            float[] centre = new float[3], half = new float[3];
            if (min[0] <= max[0]) {
                for (int k = 0; k < 3; k++) {
                    centre[k] = (min[k] + max[k]) / 2f;
                    half[k] = (max[k] - min[k]) / 2f;
                }
            }

            JSONArray anims = gltf.optJSONArray("animations");
            String[] names = new String[anims == null ? 0 : anims.length()];
            float[] durations = new float[names.length];
            for (int i = 0; i < names.length; i++) {
                JSONObject anim = anims.getJSONObject(i);
                names[i] = anim.optString("name", "");
                JSONArray samplers = anim.optJSONArray("samplers");
                for (int s = 0; samplers != null && s < samplers.length(); s++) {
                    JSONObject in = accessors == null ? null
                            : accessors.optJSONObject(samplers.getJSONObject(s).optInt("input", -1));
                    JSONArray inMax = in == null ? null : in.optJSONArray("max");
                    if (inMax != null) durations[i] = Math.max(durations[i], (float) inMax.getDouble(0));
                }
            }

            JSONArray mats = gltf.optJSONArray("materials");
            MaterialInstance[] materials = new MaterialInstance[mats == null ? 0 : mats.length()];
            for (int i = 0; i < materials.length; i++) {
                // Every material gets the same fixed set of four parameters in this stub, whatever
                // the material in the file.
                materials[i] = new MaterialInstance(mats.getJSONObject(i).optString("name", "material" + i),
                        new HashSet<>(Arrays.asList("baseColorFactor", "metallicFactor", "roughnessFactor",
                                "emissiveFactor")));
            }
            return new FilamentAsset(ids, new Box(centre, half),
                    new FilamentInstance(new Animator(names, durations), materials));
        } catch (RuntimeException | org.json.JSONException e) {
            return null;
        }
    }

    public void destroyAsset(FilamentAsset asset) {
        for (int e : asset.getEntities()) entities.destroy(e);
    }

    /**
     * The body is empty in this stub, whereas Filament's destroy frees the native loader.
     */
    public void destroy() {
    }
}
