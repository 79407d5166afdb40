package com.pririto.noiseremover.timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-device editing project.
 * A timeline of {@link Lane}s, the source assets it references (by URI), and the project
 * chrome (name, frame rate, size, the global mask id and the global caption style the
 * program exports with).
 */
public final class Project {

    /**
     * 16 hex chars of a random UUID; overwritten by the stored id on load.
     */
    public String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    public String name = "Untitled";
    public int version = 2;
    public int fps = 30;
    public int width = 1280;
    public int height = 720;
    /** Playhead position, ms — persisted with the project. */
    public long playheadMs;
    public String captionStyle = "boxed";
    /** Caption entrance animation ("none" when unset). */
    public String captionAnim = "none";
    public String maskId = "";   // global tracking-mask overlay (empty = none)
    /** The creator template this project was made from, if any. */
    public String templateId = "";
    /** The brand kit id stored with this project (empty = none). */
    public String brandId = "";
    /** Program log text stored with the project. Empty until set. */
    public String programLog = "";
    public final List<Lane> lanes = new ArrayList<>();
    public final List<Asset> assets = new ArrayList<>();
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = System.currentTimeMillis();

    public static final class Asset {
        public String id = "asset_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public String uri;          // string form of a Uri
        public String type;
        public String title = "";
        public long durationMs;
        public int width, height;
        public int rotation;
        // 3D-model assets: frame count and rate, plus the source GLB id.
        public int frameCount;
        public int frameFps;
        public String sourceGlbId = "";

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("uri", uri);
            o.put("type", type);
            o.put("title", title);
            o.put("duration_ms", durationMs);
            o.put("width", width);
            o.put("height", height);
            o.put("rotation", rotation);
            // Model fields are written only for model3d assets. On load, other types read them
            // back as 0 and "".
            if ("model3d".equals(type)) {
                o.put("frame_count", frameCount);
                o.put("frame_fps", frameFps);
                o.put("source_glb_id", sourceGlbId);
            }
            return o;
        }

        public static Asset fromJson(JSONObject o) {
            Asset a = new Asset();
            a.id = o.optString("id", a.id);
            a.uri = o.optString("uri");
            // A missing type defaults to "video", so such an asset counts as visual media.
            a.type = o.optString("type", "video");
            a.title = o.optString("title", "");
            a.durationMs = o.optLong("duration_ms");
            a.width = o.optInt("width");
            a.height = o.optInt("height");
            a.rotation = o.optInt("rotation");
            a.frameCount = o.optInt("frame_count");
            a.frameFps = o.optInt("frame_fps");
            a.sourceGlbId = o.optString("source_glb_id", "");
            return a;
        }
    }

    public Asset assetById(String id) {
        if (id == null) return null;
        // Linear scan; the first asset with a matching id wins if ids repeat.
        for (Asset a : assets) if (a.id.equals(id)) return a;
        return null;
    }

    /** The lane a clip lives on (null if detached). */
    public Lane laneOfClip(Clip clip) {
        for (Lane lane : lanes) if (lane.clips.contains(clip)) return lane;
        return null;
    }

    /** the end of the last clip across all lanes (0 for an empty project). */
    public long durationMs() {
        long end = 0;
        // Covers every lane, stickers, subtitles and audio included, so the exported program runs
        // to the latest end of any clip.
        for (Lane lane : lanes) for (Clip clip : lane.clips) end = Math.max(end, clip.endMs());
        return end;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject tracks = new JSONObject();
        JSONArray laneArr = new JSONArray();
        for (Lane lane : lanes) laneArr.put(lane.toJson());
        tracks.put("lanes", laneArr);

        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("version", version);
        o.put("fps", fps);
        o.put("width", width);
        o.put("height", height);
        o.put("playhead_ms", playheadMs);
        o.put("caption_style", captionStyle);
        // "none" is the default, so it is left out and restored as "none" on load.
        if (captionAnim != null && !captionAnim.isEmpty() && !"none".equals(captionAnim)) {
            o.put("caption_anim", captionAnim);
        }
        o.put("mask_id", maskId);
        o.put("template_id", templateId);
        // An empty brand id is omitted and read back as "".
        if (brandId != null && !brandId.isEmpty()) {
            o.put("brand_id", brandId);
        }
        if (programLog != null && !programLog.isEmpty()) {
            o.put("program_log", programLog);
        }
        o.put("tracks", tracks);
        o.put("groups", new JSONArray());  // always written empty
        JSONArray assetArr = new JSONArray();
        for (Asset a : assets) assetArr.put(a.toJson());
        o.put("assets", assetArr);
        o.put("created_at", createdAt);
        o.put("updated_at", updatedAt);
        return o;
    }

    public static Project fromJson(JSONObject o) {
        Project p = new Project();
        // Missing keys keep the same defaults as a new Project. A missing id keeps this fresh
        // random one.
        p.id = o.optString("id", p.id);
        p.name = o.optString("name", "Untitled");
        p.version = o.optInt("version", 2);
        p.fps = o.optInt("fps", 30);
        p.width = o.optInt("width", 1280);
        p.height = o.optInt("height", 720);
        p.playheadMs = o.optLong("playhead_ms");
        p.captionStyle = o.optString("caption_style", "boxed");
        p.captionAnim = o.optString("caption_anim", "none");
        p.maskId = o.optString("mask_id", "");
        p.templateId = o.optString("template_id", "");
        p.brandId = o.optString("brand_id", "");
        p.programLog = o.optString("program_log", "");
        // Missing timestamps fall back to the time of loading.
        p.createdAt = o.optLong("created_at", p.createdAt);
        p.updatedAt = o.optLong("updated_at", p.updatedAt);

        // Lanes are nested under "tracks", matching toJson. A missing "tracks" object leaves no
        // lanes.
        JSONObject tracks = o.optJSONObject("tracks");
        JSONArray laneArr = tracks != null ? tracks.optJSONArray("lanes") : null;
        if (laneArr != null) {
            for (int i = 0; i < laneArr.length(); i++) {
                JSONObject lo = laneArr.optJSONObject(i);
                if (lo != null) p.lanes.add(Lane.fromJson(lo));
            }
        }
        // Assets sit at top level; non-object entries are skipped.
        JSONArray assetArr = o.optJSONArray("assets");
        if (assetArr != null) {
            for (int i = 0; i < assetArr.length(); i++) {
                JSONObject ao = assetArr.optJSONObject(i);
                if (ao != null) p.assets.add(Asset.fromJson(ao));
            }
        }
        return p;
    }
}
