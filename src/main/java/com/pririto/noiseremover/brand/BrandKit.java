package com.pririto.noiseremover.brand;

import com.pririto.noiseremover.ai.VoiceCatalog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reusable kit of brand defaults — logo, colours, font, caption look, handles, intro/outro,
 * end card, voiceover defaults, tone.
 *
 * Stored locally; when signed in it is also pushed to the server on save and pulled down on
 * installs where no kit exists yet.
 */
public final class BrandKit {
    public String name = "";
    /** Absolute path of the logo PNG inside the app's brand dir. Empty = no logo. */
    public String logoPath = "";
    /** Brand colours, packed ARGB. */
    public int primary = 0xFF57D6CF;
    public int secondary = 0xFF4B9DF5;
    public String fontId = Fonts.DEFAULT;
    /** Caption look + animation defaults applied to the project's captions. */
    public String captionStyle = "boxed";
    public String captionAnim = "none";
    /** Whether captions use the brand colours. */
    public boolean brandColoursInCaptions = true;
    /** Corner watermark. Position is a corner name. */
    public boolean watermark = true;
    /**
     * fromJson() maps any other value to "br".
     */
    public String watermarkPos = "br"; // br, bl, tr, tl
    public float watermarkOpacity = 0.6f;
    public float watermarkScale = 0.18f;
    /** Handles keyed by platform, e.g. "instagram". */
    public final Map<String, String> handles = new LinkedHashMap<>();
    public final List<String> hashtags = new ArrayList<>();
    /** Absolute path to the intro / outro media, or empty. */
    public String introPath = "";
    public String outroPath = "";
    public boolean endCard = false;
    public String endCardText = "Follow for more";
    public long endCardMs = 2500;
    /** Default voiceover channel id + voice. */
    public String channelId = "";
    public String voiceName = "";
    public float voicePitch = 1.0f;
    public float voiceRate = 1.0f;
    /** Default tone id. */
    public String tone = "";

    public static final String WM_TL = "tl";
    public static final String WM_TR = "tr";
    public static final String WM_BL = "bl";
    public static final String WM_BR = "br";

    /**
     * Each call returns a fresh instance, so callers may mutate it.
     */
    public static BrandKit defaults() { return new BrandKit(); }

    public boolean hasLogo() { return logoPath != null && !logoPath.isEmpty(); }

    /** A single "primary" handle line for compact uses (end card, lower third), or "". */
    public String primaryHandle() {
        // "instagram" wins. Otherwise the first non-empty handle in insertion order is used,
        // because the map is a LinkedHashMap.
        String ig = handles.get("instagram");
        if (ig != null && !ig.isEmpty()) return ig;
        for (String v : handles.values()) if (v != null && !v.isEmpty()) return v;
        return "";
    }

    /** "#RRGGBB" for a packed colour (alpha dropped — kits are always opaque). */
    public static String hex(int argb) {
        // Locale.ROOT keeps the digits ASCII. Example: 0xFF57D6CF gives "#57D6CF".
        return String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF);
    }

    /**
     * Accepts exactly six hex digits with an optional "#" and surrounding whitespace. Example: "
     * #57d6cf " gives 0xFF57D6CF. Three- or eight-digit forms return the fallback.
     */
    public static int parseHex(String s, int fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) return fallback;
        try { return 0xFF000000 | Integer.parseInt(t, 16); } catch (NumberFormatException e) { return fallback; }
    }

    /** Full form: everything, incl. local-only asset paths. Used to back the kit up on disk. */
    public JSONObject toJson() throws JSONException {
        // This is the server form plus the three device paths. Keep both forms in step when adding
        // fields.
        JSONObject o = toServerJson();
        o.put("logoPath", logoPath == null ? "" : logoPath);
        o.put("introPath", introPath == null ? "" : introPath);
        o.put("outroPath", outroPath == null ? "" : outroPath);
        return o;
    }

    /**
     * Server form: same JSON minus the local-only paths.
     */
    public JSONObject toServerJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name == null ? "" : name);
        o.put("primary", hex(primary));
        o.put("secondary", hex(secondary));
        o.put("fontId", fontId == null ? "" : fontId);
        // Null caption look fields are written as their defaults.
        o.put("captionStyle", captionStyle == null ? "boxed" : captionStyle);
        o.put("captionAnim", captionAnim == null ? "none" : captionAnim);
        o.put("brandColoursInCaptions", brandColoursInCaptions);

        JSONObject wm = new JSONObject();
        wm.put("enabled", watermark);
        wm.put("pos", watermarkPos);
        wm.put("opacity", watermarkOpacity);
        wm.put("scale", watermarkScale);
        o.put("watermark", wm);

        JSONObject ec = new JSONObject();
        ec.put("enabled", endCard);
        ec.put("text", endCardText == null ? "" : endCardText);
        ec.put("durationMs", endCardMs);
        o.put("endCard", ec);

        JSONObject h = new JSONObject();
        for (Map.Entry<String, String> e : handles.entrySet()) h.put(e.getKey(), e.getValue());
        o.put("handles", h);

        o.put("hashtags", new JSONArray(hashtags));
        o.put("channelId", channelId == null ? "" : channelId);
        o.put("voiceName", voiceName == null ? "" : voiceName);
        o.put("voicePitch", voicePitch);
        o.put("voiceRate", voiceRate);
        o.put("tone", tone == null ? "" : tone);
        return o;
    }

    /**
     * Null input or missing sections leave the field defaults in place. Numeric fields are clamped
     * to their working ranges.
     */
    public static BrandKit fromJson(JSONObject o) {
        BrandKit b = new BrandKit();
        if (o == null) return b;
        b.name = o.optString("name", "");
        b.logoPath = o.optString("logoPath", "");
        b.primary = parseHex(o.optString("primary", ""), b.primary);
        b.secondary = parseHex(o.optString("secondary", ""), b.secondary);
        b.fontId = o.optString("fontId", b.fontId);
        b.captionStyle = o.optString("captionStyle", "boxed");
        b.captionAnim = o.optString("captionAnim", "none");
        b.brandColoursInCaptions = o.optBoolean("brandColoursInCaptions", true);

        JSONObject wm = o.optJSONObject("watermark");
        if (wm != null) {
            b.watermark = wm.optBoolean("enabled", true);
            String pos = wm.optString("pos", "br");
            // Any unrecognised corner name becomes bottom-right.
            b.watermarkPos = pos.equals(WM_TL) || pos.equals(WM_TR) || pos.equals(WM_BL) ? pos : WM_BR;
            // Opacity is limited to 0–1 and scale to 0.05–0.5.
            b.watermarkOpacity = clamp((float) wm.optDouble("opacity", 0.6), 0f, 1f);
            b.watermarkScale = clamp((float) wm.optDouble("scale", 0.18), 0.05f, 0.5f);
        }
        b.introPath = o.optString("introPath", "");
        b.outroPath = o.optString("outroPath", "");
        JSONObject ec = o.optJSONObject("endCard");
        if (ec != null) {
            b.endCard = ec.optBoolean("enabled", false);
            b.endCardText = ec.optString("text", b.endCardText);
            // Duration is limited to 500–6000 ms. Example: 10000 becomes 6000.
            b.endCardMs = Math.max(500, Math.min(6000, ec.optLong("durationMs", 2500)));
        }
        JSONObject h = o.optJSONObject("handles");
        if (h != null) {
            Iterator<String> it = h.keys();
            while (it.hasNext()) {
                String k = it.next();
                b.handles.put(k, h.optString(k, ""));
            }
        }
        JSONArray tags = o.optJSONArray("hashtags");
        if (tags != null) for (int i = 0; i < tags.length(); i++) {
            // Empty or non-string-convertible entries are dropped instead of stored as "".
            String t = tags.optString(i, "");
            if (!t.isEmpty()) b.hashtags.add(t);
        }
        b.channelId = o.optString("channelId", "");
        b.voiceName = o.optString("voiceName", "");
        b.voicePitch = clamp((float) o.optDouble("voicePitch", 1.0), VoiceCatalog.MIN_PITCH, VoiceCatalog.MAX_PITCH);
        b.voiceRate = clamp((float) o.optDouble("voiceRate", 1.0), VoiceCatalog.MIN_RATE, VoiceCatalog.MAX_RATE);
        b.tone = o.optString("tone", "");
        return b;
    }

    private static float clamp(float v, float lo, float hi) {
        // Math.max/min would pass NaN straight through, so NaN is mapped to the lower bound
        // explicitly.
        if (Float.isNaN(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }
}
