package com.pririto.noiseremover.packs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fold a pack sync response into a {@link State}: catalogue, categories and owned ids come from the new frame, and previously acquired packs are
 * carried forward while their ids are still owned.
 *
 * Pure over a {@link JSONObject} (no Android/IO).
 */
public final class SyncMerge {

    public static final class State {
        public long since;
        public boolean pro;
        public final List<Category> categories = new ArrayList<>();
        public final List<Pack> catalogue = new ArrayList<>();   // the browsable shelf
        public final Set<String> ownedIds = new LinkedHashSet<>();   // ids of packs the viewer owns
        public final Map<String, Pack> owned = new LinkedHashMap<>();   // acquired packs by packId

        /**
         * Linear search of the catalogue; null when the id is not listed.
         */
        public Pack card(String packId) {
            for (Pack p : catalogue) if (p.packId.equals(packId)) return p;
            return null;
        }

        /** Does the viewer own this pack. */
        public boolean usable(String packId) { return ownedIds.contains(packId); }

        /** The acquired template for {@code templateId} (null when no acquired pack holds it). */
        public PackTemplate template(String templateId) {
            // Packs are checked in insertion order, and the first pack holding the id wins.
            for (Pack p : owned.values()) {
                PackTemplate t = p.templateById(templateId);
                if (t != null) return t;
            }
            return null;
        }

        /** The acquired pack that holds library item {@code itemId} (null when not owned). */
        public Pack packOfItem(String itemId) {
            for (Pack p : owned.values()) if (p.itemById(itemId) != null) return p;
            return null;
        }
    }

    private SyncMerge() {}

    /** Merge {@code serverFrame} over {@code prev}: {@code since} takes the frame's {@code now} (else the prior value), acquired packs still listed in
     *  {@code ownedIds} are kept, and packs in the frame's {@code owned} array are added or replaced. */
    public static State apply(State prev, JSONObject serverFrame) {
        State next = new State();
        // serverFrame must be non-null. prev may be null, which makes the fallback 0.
        next.since = serverFrame.optLong("now", prev == null ? 0 : prev.since);
        // pro is not carried over from prev; it is false when the frame omits it.
        next.pro = serverFrame.optBoolean("pro", false);

        // Categories and catalogue are replaced, not merged. A missing array leaves them empty
        // rather than keeping prev's.
        JSONArray catJson = serverFrame.optJSONArray("categories");
        if (catJson != null) for (int i = 0; i < catJson.length(); i++) next.categories.add(Category.fromJson(catJson.optJSONObject(i)));
        JSONArray incomingItems = serverFrame.optJSONArray("catalogue");
        if (incomingItems != null) for (int i = 0; i < incomingItems.length(); i++) next.catalogue.add(Pack.fromJson(incomingItems.optJSONObject(i)));

        JSONArray idsJson = serverFrame.optJSONArray("ownedIds");
        // A frame without ownedIds empties the set, so no acquired pack is carried forward below.
        if (idsJson != null) for (int i = 0; i < idsJson.length(); i++) next.ownedIds.add(idsJson.optString(i));

        // Carry acquired packs forward, keeping only still-owned ids.
        if (prev != null) {
            for (Map.Entry<String, Pack> e : prev.owned.entrySet()) {
                if (next.ownedIds.contains(e.getKey())) next.owned.put(e.getKey(), e.getValue());
            }
        }
        JSONArray ownedJson = serverFrame.optJSONArray("owned");
        if (ownedJson != null) for (int i = 0; i < ownedJson.length(); i++) {
            Pack pack = Pack.fromJson(ownedJson.optJSONObject(i));
            // Frame packs are added whether or not ownedIds lists them. Packs with an empty packId
            // are dropped.
            if (!pack.packId.isEmpty()) next.owned.put(pack.packId, pack);
        }
        return next;
    }

    /** Persist a {@link State} as one blob — since, pro, categories, catalogue cards and owned ids. Acquired packs are not written. */
    public static JSONObject toJson(State state) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("since", state.since);
        out.put("pro", state.pro);
        JSONArray cats = new JSONArray();
        for (Category c : state.categories) cats.put(c.toJson());
        out.put("categories", cats);
        JSONArray catalogue = new JSONArray();
        for (Pack p : state.catalogue) catalogue.put(p.toJson());
        out.put("catalogue", catalogue);
        // owned is not written, so a State read back by fromJson holds no acquired packs until a
        // frame resends them.
        out.put("ownedIds", new JSONArray(state.ownedIds));
        return out;
    }

    /** Read back a blob written by {@link #toJson}. A null frame gives an empty {@link State} (never throws). */
    public static State fromJson(JSONObject frame) {
        State state = new State();
        if (frame == null) return state;
        // A missing since reads as 0.
        state.since = frame.optLong("since", 0);
        state.pro = frame.optBoolean("pro", false);
        JSONArray catJson = frame.optJSONArray("categories");
        if (catJson != null) for (int i = 0; i < catJson.length(); i++) state.categories.add(Category.fromJson(catJson.optJSONObject(i)));
        JSONArray items = frame.optJSONArray("catalogue");
        if (items != null) for (int i = 0; i < items.length(); i++) state.catalogue.add(Pack.fromJson(items.optJSONObject(i)));
        JSONArray idsJson = frame.optJSONArray("ownedIds");
        if (idsJson != null) for (int i = 0; i < idsJson.length(); i++) state.ownedIds.add(idsJson.optString(i));
        return state;
    }
}
