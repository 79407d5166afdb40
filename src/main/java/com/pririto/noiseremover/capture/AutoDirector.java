package com.pririto.noiseremover.capture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The PURE "who is going live" decision for a multi-stream capture.
 *
 * From a motion score per source it picks one source (solo) or two sources (split/collage)
 * to be live, unless the user pinned a source. Takes plain values and no Android types,
 * so it is deterministic and unit-testable on the JVM.
 */
public final class AutoDirector {

    /** Tunables. */
    public static final class Settings {
        /** Minimum time (ms) the live set must hold before it may switch. Stops flicker on a brief spike. */
        public long dwellMs = 2500L;

        /** A source below this motion is never switched to solo. */
        public float motionThreshold = 0.08f;

        /** A new solo leader must beat the current live source by this much. */
        public float margin = 0.05f;

        /** Only sources at or above this motion are split candidates. */
        public float collageThreshold = 0.14f;

        /** Two leading candidates this close (absolute) are shown as a split. */
        public float collageCloseness = 0.10f;

        /** Maximum time (ms) a split may run before a switch is forced to be considered. */
        public long maxCollageMs = 8000L;

        public static Settings defaults() { return new Settings(); }
    }

    /** Motion score of one source. */
    public static final class Score {
        public final String sourceId;
        public final float motion;
        public Score(String sourceId, float motion) {
            this.sourceId = sourceId;
            this.motion = motion;
        }
    }

    // ── State ──────────────────────────────────────────────────────────────
    private final Settings cfg;

    /** SourceIDs currently LIVE. Empty = no decision taken yet. */
    private List<String> live = new ArrayList<>();

    /** Capture-clock ms when the CURRENT live set was entered (drives dwell + collage cap) */
    private long liveSinceMs = Long.MIN_VALUE;

    /** If non-null, the user pinned this source and automatic direction is off. */
    private String pinned = null;

    public AutoDirector(Settings cfg) {
        // A null Settings means the defaults.
        this.cfg = cfg == null ? Settings.defaults() : cfg;
    }

    /** Pin a source (overrides auto-direction). Null to unpin. */
    public void pin(String sourceId) { this.pinned = sourceId; }

    /** Un-pin and resume automatic direction. The current live set holds until the next decision. */
    public void unpin() { this.pinned = null; }

    /** The currently pinned source, or null if Auto. */
    public String pinnedSource() { return pinned; }

    /** Whether direction is currently automatic (not user-pinned). */
    public boolean isAutomatic() { return pinned == null; }

    /** A copy of the current live set: 1 id = solo, 2 sorted ids = split. */
    public List<String> liveSources() { return new ArrayList<>(live); }

    /**
     * TAKE a DECISION from the latest per-source scores and the current time.
     * @param scores one Score per candidate source (order irrelevant).
     * @param nowMs  capture-clock ms (monotonic across the recording).
     * @return the (possibly updated) LIVE set now, SPLIT = a 2-element SORTED list.
     */
    public List<String> decide(List<Score> scores, long nowMs) {
        // No scores means no new information: the current set is returned unchanged.
        if (scores == null || scores.isEmpty()) return liveSources();

        // A pinned source always wins, because auto is OFF, and the live set is just that source.
        if (pinned != null) {
            List<String> pin = new ArrayList<>();
            pin.add(pinned);
            // The timer restarts only when the live set actually changes. Repeated decisions with
            // the same pin keep it running.
            if (!pin.equals(live)) { live = pin; liveSinceMs = nowMs; }
            return liveSources();
        }

        // Cold start: the very first decision seeds the live set with the single best candidate.
        if (live.isEmpty()) {
            Score best = best(scores);
            live = new ArrayList<>();
            live.add(best.sourceId);
            liveSinceMs = nowMs;
            return liveSources();
        }

        // The same id (or pair) chosen again does not reset liveSinceMs, so held keeps growing
        // toward dwell and the split cap.
        long held = nowMs - liveSinceMs;
        boolean pastDwell = held >= cfg.dwellMs;
        // The live set is currently a split if it has MORE than one id.
        boolean isSplit = live.size() > 1;
        // An expired split skips the dwell wait and is barred from re-forming a split in this
        // decision.
        boolean collageExpired = isSplit && held >= cfg.maxCollageMs;

        // Neither past dwell nor an expired split -> hold steady.
        if (!pastDwell && !collageExpired) return liveSources();

        // Split candidates, sorted by motion descending.
        List<Score> sorted = new ArrayList<>();
        for (Score s : scores) {
            if (s.motion >= cfg.collageThreshold) sorted.add(s);
        }
        Collections.sort(sorted, (a, b) -> Float.compare(b.motion, a.motion));

        // Example with defaults: A=0.30 and B=0.25 both reach 0.14 and differ by 0.05 <= 0.10, so
        // the live set becomes [A, B].
        boolean twoAboutEqual =
                sorted.size() >= 2
                        && (sorted.get(0).motion - sorted.get(1).motion) <= cfg.collageCloseness;

        if (twoAboutEqual && !collageExpired) {
            List<String> split = new ArrayList<>();
            split.add(sorted.get(0).sourceId);
            split.add(sorted.get(1).sourceId);
            // Sorting the ids makes [A,B] and [B,A] compare equal, so a split of the same pair
            // does not restart the timer.
            Collections.sort(split);
            if (!split.equals(live)) { live = split; liveSinceMs = nowMs; }
            return liveSources();
        }

        // SOLO decision
        Score top = best(scores);
        // When nothing moves enough, the current set holds, even a split past its cap.
        if (top.motion < cfg.motionThreshold) {
            return liveSources();
        }

        // Only used for a solo live set. For a split, any top source above motionThreshold wins.
        float liveMotion = motionOf(scores, live.get(0));
        boolean clearlyBetter = isSplit
                ? top.motion >= cfg.motionThreshold
                : top.motion >= liveMotion + cfg.margin;
        boolean alreadySolo = live.contains(top.sourceId) && live.size() == 1;
        if (clearlyBetter && !alreadySolo) {
            List<String> solo = new ArrayList<>();
            solo.add(top.sourceId);
            if (!solo.equals(live)) { live = solo; liveSinceMs = nowMs; }
            return liveSources();
        }
        return liveSources();
    }

    /** Highest-scoring candidate. */
    private static Score best(List<Score> scores) {
        Score b = scores.get(0);
        // Ties keep the earliest entry in the list.
        for (Score s : scores) if (s.motion > b.motion) b = s;
        return b;
    }

    /** Motion of the given source, or 0 if it has no score. */
    private static float motionOf(List<Score> scores, String sourceId) {
        for (Score s : scores) if (s.sourceId.equals(sourceId)) return s.motion;
        return 0f;
    }

    /** Convenience: turn a map keyed by sourceId into a Score list. */
    public static List<Score> scoresOf(Map<String, Float> byId) {
        List<Score> out = new ArrayList<>();
        for (Map.Entry<String, Float> e : byId.entrySet()) {
            Float v = e.getValue();
            // A null score counts as no motion.
            out.add(new Score(e.getKey(), v == null ? 0f : v));
        }
        return out;
    }
}
