/*
 * Holds one pack category read from server JSON and written back by toJson. fromJson accepts the
 * id under either "_id" or "id" and uses defaults for missing keys, while toJson always writes the
 * id as "_id".
 */
package com.pririto.noiseremover.packs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community pack category.
 */
public final class Category {

    public String id = "";
    public String title = "";
    public String emoji = "🎬";
    public String blurb = "";
    public int order;
    public int defaultPriceCredits;
    public boolean published = true;

    public static Category fromJson(JSONObject o) {
        Category c = new Category();
        // A null object yields the defaults: empty id, title and blurb, the film emoji, order and
        // price 0, published true.
        if (o == null) return c;
        c.id = o.optString("_id", o.optString("id", ""));
        // The title falls back to the id, so {"_id":"luts"} gets the title "luts".
        c.title = o.optString("title", c.id);
        c.emoji = o.optString("emoji", "🎬");
        c.blurb = o.optString("blurb", "");
        c.order = o.optInt("order", 0);
        c.defaultPriceCredits = o.optInt("defaultPriceCredits", 0);
        c.published = o.optBoolean("published", true);
        return c;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("_id", id).put("title", title).put("emoji", emoji).put("blurb", blurb)
            .put("order", order).put("defaultPriceCredits", defaultPriceCredits).put("published", published);
    }

    /** The title, prefixed with the emoji when there is one, e.g. "🎬 LUTs". */
    public String label() {
        return (emoji.isEmpty() ? "" : emoji + " ") + title;
    }
}
