package com.pririto.noiseremover.packs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One file inside an item pack, mirroring the server's item record. */
public final class PackItem {

    public String id = "";
    public String kind = "image";
    public String ext = "";
    public String title = "";
    public final List<String> tags = new ArrayList<>();
    public long bytes;
    public boolean sample;
    public long durationMs;

    public static PackItem fromJson(JSONObject o) {
        PackItem it = new PackItem();
        if (o == null) return it;
        it.id = o.optString("id", "");
        it.kind = o.optString("kind", "image");
        it.ext = o.optString("ext", "");
        // A missing title falls back to the id.
        it.title = o.optString("title", it.id);
        it.bytes = o.optLong("bytes", 0);
        it.sample = o.optBoolean("sample", false);
        it.durationMs = o.optLong("durationMs", 0);
        JSONArray tags = o.optJSONArray("tags");
        // Tags are optional. A missing array leaves the list empty.
        if (tags != null) for (int i = 0; i < tags.length(); i++) it.tags.add(tags.optString(i));
        return it;
    }

    /** Whether this item is an image, video or audio file. */
    public boolean isMedia() { return "image".equals(kind) || "video".equals(kind) || "audio".equals(kind); }

    /** The library type to file it under: audio|video|image. */
    public String libraryType() {
        // Every kind other than video or audio, including unknown ones, is filed as image.
        switch (kind) {
            case "video": return "video";
            case "audio": return "audio";
            default: return "image";
        }
    }
}
