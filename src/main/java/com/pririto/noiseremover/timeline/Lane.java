package com.pririto.noiseremover.timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ordered row of clips. The first lane holding visual clips (video/image) is the main
 * program; {@code sticker} and {@code subtitle} lanes hold overlay clips that bake over it.
 */
public final class Lane {
    /**
     * An 8-hex-char random id, replaced by the stored id when loaded from JSON.
     */
    public String id = "lane_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    /** Null for a normal media lane, otherwise the lane kind (e.g. {@code "subtitle"}, {@code "sticker"}). */
    public String kind;
    public final List<Clip> clips = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        // kind is omitted when null, so reloading yields null again.
        if (kind != null) o.put("kind", kind);
        JSONArray arr = new JSONArray();
        for (Clip c : clips) arr.put(c.toJson());
        o.put("clips", arr);
        return o;
    }

    public static Lane fromJson(JSONObject o) {
        Lane lane = new Lane();
        lane.id = o.optString("id", lane.id);
        // kind is only set when the key is present; absent means a normal media lane.
        lane.kind = o.has("kind") ? o.optString("kind") : null;
        JSONArray arr = o.optJSONArray("clips");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject co = arr.optJSONObject(i);
                // Entries that aren't JSON objects are skipped silently.
                if (co != null) lane.clips.add(Clip.fromJson(co));
            }
        }
        return lane;
    }
}
