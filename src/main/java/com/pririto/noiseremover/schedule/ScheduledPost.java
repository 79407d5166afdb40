/*
 * Holds one scheduled post as mutable public fields and converts it to and from a JSON object.
 * toJson writes every field and turns the two platform lists into arrays. fromJson starts from a
 * fresh instance and fills each field through opt* lookups, so a missing key gives the same
 * default as the field initializer. The exception is the id: a missing id keeps the random one the
 * new instance generated.
 */
package com.pririto.noiseremover.schedule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One planned post: a video, when it goes out, on which channel and to which platforms. */
public final class ScheduledPost {

    /**
     * The default id is "post_" plus the first 12 hex digits of a random UUID with its dashes
     * removed, 17 characters in all.
     */
    public String id = "post_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    public String channelId = "";
    public String videoUri = "";
    public String mimeType = "video/mp4";
    public String title = "";
    public String caption = "";
    public long scheduledAtMs;
    /** scheduled, done or skipped; PostRules.statusFor derives "due". */
    public String status = "scheduled";
    public final List<String> platforms = new ArrayList<>();
    public final List<String> postedPlatforms = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("channelId", channelId).put("videoUri", videoUri)
                .put("mimeType", mimeType).put("title", title).put("caption", caption)
                .put("scheduledAtMs", scheduledAtMs).put("status", status)
                .put("platforms", new JSONArray(platforms)).put("postedPlatforms", new JSONArray(postedPlatforms));
    }

    public static ScheduledPost fromJson(JSONObject o) {
        ScheduledPost p = new ScheduledPost();
        p.id = o.optString("id", p.id);
        p.channelId = o.optString("channelId", "");
        p.videoUri = o.optString("videoUri", "");
        p.mimeType = o.optString("mimeType", "video/mp4");
        p.title = o.optString("title", "");
        p.caption = o.optString("caption", "");
        // optLong yields 0 when the key is absent or not numeric.
        p.scheduledAtMs = o.optLong("scheduledAtMs");
        p.status = o.optString("status", "scheduled");
        read(o.optJSONArray("platforms"), p.platforms);
        read(o.optJSONArray("postedPlatforms"), p.postedPlatforms);
        return p;
    }

    /**
     * Appends the array's strings to into, skipping empty entries and values already present, so
     * lists read back hold no duplicates. A null array adds nothing.
     */
    private static void read(JSONArray a, List<String> into) {
        for (int i = 0; a != null && i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty() && !into.contains(s)) into.add(s);
        }
    }
}
