package com.pririto.noiseremover.timeline;

import com.pririto.noiseremover.effect.Adjustments;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placed piece of media on a track: a re-used asset instance with its own
 * window in the timeline and trim within the source.
 */
public final class Clip {

    public String id;            // clip id: "clip_" followed by 12 hex characters
    public String assetId;       // source asset (null for text/sticker-only clips)
    public long startMs;         // position on the timeline
    public long durationMs;      // length on the timeline
    public long mediaInMs;       // trim point within the source
    public long mediaMs;         // source window
    public long transitionMs;    // transition length
    public String text;          // overlay caption (null if none)

    public String kind;          // null/"text" text overlay, "sticker" asset overlay, "subtitle"
    public float gain = 1f;      // this clip's loudness multiplier when mixed
    public String transitionKind = "black"; // transition style, "black" by default
    public String effectId;      // visual effect id (null = none)

    // Sticker placement — frame fraction + size scale.
    public float stickerX = 0.5f;
    public float stickerY = 0.5f;
    public float stickerScale = 1f;
    public boolean audioOnly;    // keep audio, no video frame

    public String collageWithAssetId;    // partner asset shown in a collage over this clip
    public boolean kenBurns;             // slow zoom+pan across a photo clip
    public String lutId;                 // colour grade pinned to this clip (null = none)
    public float lutIntensity = 1f;      // grade strength 0..1 when lutId is set
    public Adjustments adjust;           // per-clip colour sliders (null = none)
    public float opacity = 1f;    // this clip's overall opacity, 0..1
    public String words;          // per-word captions for a timed subtitle (null = none)
    public String tag;            // free-form marker on the clip (null = none)
    public float speed = 1f;      // playback speed, clamped to 0.1..4 when loaded; >1 faster, <1 slow-mo
    public String fit = "fit";    // frame fit: "fit" or "cover"

    public boolean isCover() { return "cover".equals(fit); }

    public long endMs() { return startMs + durationMs; }

    public boolean isSubtitle() { return "subtitle".equals(kind); }

    public boolean isSticker() { return "sticker".equals(kind); }

    {
        // Runs before any constructor body, so every new Clip, including the one inside fromJson,
        // starts with a fresh id of "clip_" plus 12 hex characters.
        id = "clip_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public Clip copy() {
        Clip c = new Clip();
        // The copy keeps the same id, so it stands for the same clip, not a new one.
        c.id = id;
        c.assetId = assetId;
        c.startMs = startMs;
        c.durationMs = durationMs;
        c.mediaInMs = mediaInMs;
        c.mediaMs = mediaMs;
        c.transitionMs = transitionMs;
        c.text = text;
        c.kind = kind;
        c.gain = gain;
        c.transitionKind = transitionKind;
        c.effectId = effectId;
        c.stickerX = stickerX;
        c.stickerY = stickerY;
        c.stickerScale = stickerScale;
        c.audioOnly = audioOnly;
        c.collageWithAssetId = collageWithAssetId;
        c.kenBurns = kenBurns;
        c.lutId = lutId;
        c.lutIntensity = lutIntensity;
        // Adjustments is the only field copied through its own copy(); the other object fields are
        // assigned directly.
        c.adjust = adjust != null ? adjust.copy() : null;
        c.opacity = opacity;
        c.words = words;
        c.tag = tag;
        c.speed = speed;
        c.fit = fit;
        return c;
    }

    /**
     * A grade at zero strength, or with an empty id, counts as no grade.
     */
    public boolean hasLut() { return lutId != null && !lutId.isEmpty() && lutIntensity > 0f; }

    public boolean hasAdjust() { return adjust != null && !adjust.isIdentity(); }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        if (assetId != null) o.put("asset_id", assetId);
        o.put("start_ms", startMs);
        o.put("duration_ms", durationMs);
        o.put("media_in_ms", mediaInMs);
        o.put("media_ms", mediaMs);
        o.put("transition_ms", transitionMs);
        if (text != null) o.put("text", text);
        if (kind != null) o.put("kind", kind);
        // Fields at their default are left out, and fromJson restores the same defaults, so
        // defaults here and there must stay in step.
        if (gain != 1f) o.put("gain", gain);
        if (!"black".equals(transitionKind)) o.put("transition_kind", transitionKind);
        if (collageWithAssetId != null) o.put("collage_with", collageWithAssetId);
        if (effectId != null) o.put("effect", effectId);
        // Placement is written only for stickers; other kinds read back as 0.5, 0.5 and scale 1.
        if (isSticker()) {
            o.put("sticker_x", stickerX);
            o.put("sticker_y", stickerY);
            o.put("sticker_scale", stickerScale);
        }
        if (audioOnly) o.put("audio_only", true);
        if (kenBurns) o.put("ken_burns", true);
        // The lut id is kept even at zero strength, so hasLut can be false for a saved grade.
        if (lutId != null && !lutId.isEmpty()) {
            o.put("lut", lutId);
            if (lutIntensity != 1f) o.put("lut_strength", lutIntensity);
        }
        // Identity sliders are not written, and fromJson also turns identity sliders into null.
        if (hasAdjust()) o.put("adjust", adjust.toJson());
        if (opacity != 1f) o.put("opacity", opacity);
        if (words != null && !words.isEmpty()) o.put("words", words);
        if (tag != null && !tag.isEmpty()) o.put("tag", tag);
        if (speed != 1f) o.put("speed", speed);
        if (isCover()) o.put("fit", "cover");
        return o;
    }

    /**
     * Missing time fields load as 0. Out-of-range values are clamped here only, not when set
     * directly or written out.
     */
    public static Clip fromJson(JSONObject o) {
        Clip c = new Clip();
        // With no "id" key, the fresh id from the initializer is kept.
        c.id = o.optString("id", c.id);
        c.assetId = o.has("asset_id") ? o.optString("asset_id") : null;
        c.startMs = o.optLong("start_ms");
        c.durationMs = o.optLong("duration_ms");
        c.mediaInMs = o.optLong("media_in_ms");
        c.mediaMs = o.optLong("media_ms");
        c.transitionMs = o.optLong("transition_ms");
        c.text = o.has("text") ? o.optString("text") : null;
        c.kind = o.has("kind") ? o.optString("kind") : null;
        c.gain = (float) o.optDouble("gain", 1d);
        c.transitionKind = o.optString("transition_kind", "black");
        c.collageWithAssetId = o.has("collage_with") ? o.optString("collage_with") : null;
        c.effectId = o.has("effect") ? o.optString("effect") : null;
        c.stickerX = (float) o.optDouble("sticker_x", 0.5d);
        c.stickerY = (float) o.optDouble("sticker_y", 0.5d);
        c.stickerScale = (float) o.optDouble("sticker_scale", 1d);
        c.audioOnly = o.optBoolean("audio_only");
        c.kenBurns = o.optBoolean("ken_burns");
        c.lutId = o.has("lut") ? o.optString("lut") : null;
        // Clamped to 0..1; a stored 1.5 loads as 1.
        c.lutIntensity = (float) Math.max(0d, Math.min(1d, o.optDouble("lut_strength", 1d)));
        JSONObject adj = o.optJSONObject("adjust");
        if (adj != null) {
            Adjustments a = Adjustments.fromJson(adj);
            c.adjust = a.isIdentity() ? null : a;
        }
        c.opacity = (float) Math.max(0d, Math.min(1d, o.optDouble("opacity", 1d)));
        c.words = o.has("words") ? o.optString("words") : null;
        c.tag = o.has("tag") ? o.optString("tag") : null;
        // Clamped to 0.1..4; a stored 10 loads as 4 and 0.05 as 0.1.
        c.speed = (float) Math.max(0.1d, Math.min(4d, o.optDouble("speed", 1d)));
        // Any value other than "cover" loads as "fit".
        c.fit = "cover".equals(o.optString("fit", "fit")) ? "cover" : "fit";
        return c;
    }
}
