package com.pririto.noiseremover.capture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What was on air during a multicam take: a run of segments, each with the live angle ids (one,
 * or two for a collage), the camera the sound comes from, and whether the auto director chose
 * it. Times are ms since the take started. The JSON form is read back by {@link ProgramLogApply}.
 */
public final class ProgramLog {

    public static final class Segment {
        public long fromMs;
        public long toMs;
        public final List<String> live = new ArrayList<>();
        public String mic;
        public boolean automatic;
    }

    public final List<Segment> segments = new ArrayList<>();

    /** One sample of the programme at {@code tMs}: extends the current segment or starts a new one. */
    public void record(long tMs, List<String> liveIds, String micSourceId, boolean automatic) {
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        if (last != null && last.live.equals(liveIds) && eq(last.mic, micSourceId) && last.automatic == automatic) {
            last.toMs = Math.max(last.toMs, tMs);
            return;
        }
        if (last != null) last.toMs = Math.max(last.fromMs, tMs);
        Segment s = new Segment();
        s.fromMs = last == null ? 0 : tMs;
        s.toMs = tMs;
        s.live.addAll(liveIds);
        s.mic = micSourceId;
        s.automatic = automatic;
        segments.add(s);
    }

    /** Ends the last segment with the take. */
    public void finish(long totalMs) {
        if (!segments.isEmpty()) {
            Segment last = segments.get(segments.size() - 1);
            last.toMs = Math.max(last.toMs, totalMs);
        }
    }

    public String toJson() {
        try {
            JSONArray arr = new JSONArray();
            for (Segment s : segments) {
                arr.put(new JSONObject().put("from", s.fromMs).put("to", s.toMs)
                        .put("live", new JSONArray(s.live)).put("mic", s.mic == null ? "" : s.mic)
                        .put("auto", s.automatic));
            }
            return new JSONObject().put("segments", arr).toString();
        } catch (JSONException e) {
            return "{\"segments\":[]}";
        }
    }

    /** A log read back from {@link #toJson()}; empty for null or unreadable text. */
    static ProgramLog fromJson(String json) {
        ProgramLog log = new ProgramLog();
        if (json == null || json.isEmpty()) return log;
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("segments");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Segment s = new Segment();
                s.fromMs = o.optLong("from");
                s.toMs = o.optLong("to");
                JSONArray live = o.optJSONArray("live");
                for (int k = 0; live != null && k < live.length(); k++) s.live.add(live.getString(k));
                s.mic = o.optString("mic", "");
                s.automatic = o.optBoolean("auto");
                if (s.toMs > s.fromMs) log.segments.add(s);
            }
        } catch (JSONException ignored) {
            log.segments.clear();
        }
        return log;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
