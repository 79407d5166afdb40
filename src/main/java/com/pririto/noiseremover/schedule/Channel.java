/*
 * Channel holds one posting account's settings: name and emoji, a mark colour, per-platform
 * handles and component overrides, the chosen platforms, hashtags, a WhatsApp package and a
 * confirm flag. toJson and fromJson carry it to and from a JSONObject. Both directions drop empty
 * strings from the two maps, and fromJson also drops empty platform entries. fromJson keeps the
 * field defaults for emoji and whatsappPackage when the saved value is missing or empty.
 */
package com.pririto.noiseremover.schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel: the account a post goes out under. {@link #whatsappPackage} picks which WhatsApp
 * app is used, and {@link #componentFor(String)} returns a per-platform component override;
 * empty means defer to the platform app.
 */
public final class Channel {

    /**
     * PostRules.sharePackages offers the stored package first and then the other one of these two.
     */
    public static final String WHATSAPP = "com.whatsapp";
    public static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

    /**
     * id may be null: fromJson sets null for a missing or empty id, and toJson writes null as "".
     */
    public String id;
    public String name = "";
    public String emoji = "📺";

    /** ARGB colour for the small mark beside the name. */
    public int colour = 0xFF4E8DF5;

    public final Map<String, String> handles = new LinkedHashMap<>();
    public final List<String> platforms = new ArrayList<>();

    /** Appended to the caption by {@link PostRules#captionFor}. */
    public String hashtags = "";

    /** "com.whatsapp" or "com.whatsapp.w4b". */
    public String whatsappPackage = WHATSAPP;

    /** Per-platform component overrides. */
    public final Map<String, String> components = new LinkedHashMap<>();

    /** Whether to ask for confirmation before sharing. */
    public boolean confirmBeforeShare = true;

    public Channel() {}

    public Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns "" for a platform with no handle, whereas componentFor returns null.
     */
    public String handleFor(String platform) {
        String h = handles.get(platform);
        return h == null ? "" : h;
    }

    /** @return the component to pin on, or null when none is set. */
    public String componentFor(String platform) {
        String c = components.get(platform);
        return (c == null || c.isEmpty()) ? null : c;
    }

    public String label() {
        // Example: name "  Cooking " with emoji "🍳" gives "🍳 Cooking"; a blank name gives "📺
        // Untitled channel", and an empty emoji drops the prefix and its space.
        String n = name == null || name.trim().isEmpty() ? "Untitled channel" : name.trim();
        return (emoji == null || emoji.isEmpty() ? "" : emoji + " ") + n;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id == null ? "" : id);
        o.put("name", name == null ? "" : name);
        o.put("emoji", emoji == null ? "" : emoji);
        o.put("colour", colour);
        o.put("handles", mapToJson(handles));
        o.put("platforms", new JSONArray(platforms));
        o.put("hashtags", hashtags == null ? "" : hashtags);
        // A null package is saved as WHATSAPP, so a reloaded channel always has a concrete
        // package.
        o.put("whatsappPackage", whatsappPackage == null ? WHATSAPP : whatsappPackage);
        o.put("components", mapToJson(components));
        o.put("confirmBeforeShare", confirmBeforeShare);
        return o;
    }

    public static Channel fromJson(JSONObject o) {
        Channel c = new Channel();
        // opt maps an empty id back to null, so a null id survives a save and reload.
        c.id = opt(o, "id");
        c.name = o.optString("name", "");
        String emoji = o.optString("emoji", "");
        if (!emoji.isEmpty()) c.emoji = emoji;
        // A missing colour keeps the default 0xFF4E8DF5 instead of becoming 0.
        c.colour = o.optInt("colour", c.colour);
        readMap(o.optJSONObject("handles"), c.handles);
        readList(o.optJSONArray("platforms"), c.platforms);
        c.hashtags = o.optString("hashtags", "");
        String pkg = o.optString("whatsappPackage", "");
        if (!pkg.isEmpty()) c.whatsappPackage = pkg;
        readMap(o.optJSONObject("components"), c.components);
        // A missing flag defaults to true, the same as the field's own default.
        c.confirmBeforeShare = o.optBoolean("confirmBeforeShare", true);
        return c;
    }

    private static JSONObject mapToJson(Map<String, String> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : m.entrySet()) {
            // Skipping empty values means an override cleared to "" vanishes from the saved JSON,
            // which componentFor already treats as unset.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            o.put(e.getKey(), e.getValue());
        }
        return o;
    }

    /**
     * Clears the target first, so the result holds only the non-empty saved entries.
     */
    private static void readMap(JSONObject o, Map<String, String> into) {
        into.clear();
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            String v = o.optString(k, "");
            if (!v.isEmpty()) into.put(k, v);
        }
    }

    private static void readList(JSONArray a, List<String> into) {
        into.clear();
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            String p = a.optString(i, "");
            if (!p.isEmpty()) into.add(p);
        }
    }

    private static String opt(JSONObject o, String key) {
        String v = o.optString(key, "");
        return v.isEmpty() ? null : v;
    }
}
