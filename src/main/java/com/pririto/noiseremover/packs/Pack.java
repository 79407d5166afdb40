/*
 * Turns a pack manifest object into flat public fields and two typed lists. fromJson reads the
 * optional "counts" and "stats" objects, copies the sample ids, and parses each "items" and
 * "templates" entry through PackItem.fromJson and PackTemplate.fromJson. toJson does not rebuild
 * anything from the fields, so later edits to them never reach the mirror. The label helpers and
 * the id lookups then read only the parsed values.
 */
package com.pririto.noiseremover.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pack. A <em>template</em> pack carries typed {@link PackTemplate}s;
 * other packs carry media rows ({@link PackItem}).
 *
 * The counts come either from {@code counts} or, when absent, from the parsed
 * lists. We keep the raw JSON for the offline mirror.
 */
public final class Pack {

    public String packId = "";           // _id on the server
    public String kind = "template";
    public String category = "";
    public String title = "";
    public String blurb = "";
    public int priceCredits;
    public boolean free;
    public int version;
    public boolean published;
    public long publishedAt;
    public long updatedAt;
    public boolean hasCover;

    public int countTemplates;
    public int countItems;
    public long bytes;
    public int sales;
    public int makes;

    /** Template ids marked as samples. */
    public final List<String> sampleIds = new ArrayList<>();

    public final List<PackItem> items = new ArrayList<>();
    public final List<PackTemplate> templates = new ArrayList<>();

    /** Raw manifest, kept verbatim for the offline mirror. */
    public JSONObject raw = new JSONObject();

    public static Pack fromJson(JSONObject o) {
        Pack p = new Pack();
        if (o == null) return p;
        p.raw = o;
        // The id is taken from "packId", then "_id", then left empty.
        p.packId = o.optString("packId", o.optString("_id", ""));
        p.kind = Vocab.or(Vocab.PACK_KINDS, o.optString("kind"), "template");
        p.category = o.optString("category", "");
        p.title = o.optString("title", "Pack");
        p.blurb = o.optString("blurb", "");
        // A negative price is clamped to 0, so -5 becomes 0, and the next line then marks the pack
        // free.
        p.priceCredits = Math.max(0, o.optInt("priceCredits", 0));
        // The pack is free when it is flagged free or costs 0. A 50-credit pack sent with
        // "free":true still counts as free and is labelled "Free".
        p.free = o.optBoolean("free", false) || p.priceCredits == 0;
        p.licence = o.optString("licence", "");
        p.edition = o.optString("edition", "");
        p.version = o.optInt("version", 0);
        p.published = o.optBoolean("published", true);
        p.publishedAt = o.optLong("publishedAt", 0);
        p.updatedAt = o.optLong("updatedAt", 0);
        p.hasCover = o.optBoolean("hasCover", false);

        JSONObject counts = o.optJSONObject("counts");
        if (counts != null) {
            p.countTemplates = counts.optInt("templates", 0);
            p.countItems = counts.optInt("items", 0);
            p.bytes = counts.optLong("bytes", 0);
        }
        JSONObject stats = o.optJSONObject("stats");
        if (stats != null) {
            p.sales = stats.optInt("sales", 0);
            p.makes = stats.optInt("makes", 0);
        }
        JSONArray samples = o.optJSONArray("sampleIds");
        if (samples != null) for (int i = 0; i < samples.length(); i++) p.sampleIds.add(samples.optString(i));

        JSONArray items = o.optJSONArray("items");
        // optJSONObject gives null for an entry that is not an object, and PackItem.fromJson turns
        // that into a default item with an empty id, so such entries are kept rather than dropped.
        if (items != null) for (int i = 0; i < items.length(); i++) p.items.add(PackItem.fromJson(items.optJSONObject(i)));
        JSONArray templates = o.optJSONArray("templates");
        if (templates != null) for (int i = 0; i < templates.length(); i++) p.templates.add(PackTemplate.fromJson(templates.optJSONObject(i)));

        p.sample = o.optBoolean("sample", false);
        // An explicit count of 0 is treated like a missing one and replaced by the list size, so
        // "templates":0 with three parsed templates reports 3.
        if (p.countTemplates == 0) p.countTemplates = p.templates.size();
        if (p.countItems == 0) p.countItems = p.items.size();
        return p;
    }

    /** The verbatim manifest, for the offline mirror. */
    public JSONObject toJson() { return raw; }

    public String licence = "";
    public String edition = "";
    public boolean sample;

    /**
     * The price is checked again here, not just the flag, because the public fields can change
     * after parsing.
     */
    public boolean isFree() { return free || priceCredits == 0; }

    public String priceLabel() {
        return isFree() ? "Free" : priceCredits + " credits";
    }

    public String sizeLabel() {
        // A size of zero or less gives an empty label, so callers can leave the size out.
        if (bytes <= 0) return "";
        // Below 1 MiB the label is whole kilobytes, truncated, so 1536 bytes shows "1 KB". Above
        // that it is one decimal, so 1572864 shows "1.5 MB". Locale.ROOT keeps the decimal point a
        // dot.
        return bytes < (1 << 20) ? (bytes / 1024) + " KB"
            : String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public PackTemplate templateById(String id) {
        // This is a linear scan that returns the first template with that id, or null when none
        // matches.
        for (PackTemplate t : templates) if (t.id.equals(id)) return t;
        return null;
    }

    public PackItem itemById(String id) {
        for (PackItem i : items) if (i.id.equals(id)) return i;
        return null;
    }

    /** Whether the template is listed among the pack's samples. */
    public boolean isSampleTemplate(String templateId) { return sampleIds.contains(templateId); }

    public String kindLabel() {
        // Any kind without a case here, "template" included, falls to the Templates label.
        switch (kind) {
            case "sticker": return "✨ Stickers";
            case "sound": return "🎵 Sounds";
            case "video": return "🎬 Clips";
            case "font": return "🔤 Fonts";
            case "filter": return "🎨 Filters";
            default: return "🧩 Templates";
        }
    }
}
