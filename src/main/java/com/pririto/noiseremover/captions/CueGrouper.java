package com.pririto.noiseremover.captions;

import com.pririto.noiseremover.timeline.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * Group a flat word stream into short, readable transcript cues
 * (by default at most about 42 chars per cue, split on pauses longer than 0.8 s).
 *
 * Each cue carries the packed per-word timings in `Clip.words`.
 */
public final class CueGrouper {

    /** Max characters per cue. KEEPS EVERY BLOCK SMALL. */
    public static final int MAX_CUE_CHARS = 42;
    /** A silence/gap longer than this ends the cue, even if under the char budget. */
    public static final long GAP_SPLIT_MS = 800;
    /** Minimum on-screen duration for a cue (so single-word blocks still read). */
    public static final long MIN_CUE_MS = 300;

    /**
     * Static helpers only; never instantiated.
     */
    private CueGrouper() {}

    /** Convert a word stream into subtitle clips ready for the timeline. */
    public static List<Clip> group(List<WordTimings.Word> words) {
        return group(words, MAX_CUE_CHARS, GAP_SPLIT_MS);
    }

    public static List<Clip> group(List<WordTimings.Word> words, int maxChars, long gapSplitMs) {
        List<Clip> out = new ArrayList<>();
        if (words == null || words.isEmpty()) return out;

        List<WordTimings.Word> cur = new ArrayList<>();
        int len = 0;
        long lastEnd = 0;
        for (WordTimings.Word w : words) {
            if (w == null || w.text == null || w.text.isEmpty()) continue;
            // The 1 is the space that join puts before every word but the first. Example: len 38
            // plus "hello" gives 38+1+5 = 44 > 42, so a new cue starts.
            int wouldLen = len + (len == 0 ? 0 : 1) + w.text.length();
            boolean gap = !cur.isEmpty() && (w.startMs - lastEnd) > gapSplitMs;
            // A cue is only closed when it already holds a word, so a single word longer than
            // maxChars still becomes its own cue.
            if (!cur.isEmpty() && (wouldLen > maxChars || gap)) {
                out.add(cue(cur));
                cur = new ArrayList<>();
                len = 0;
            }
            cur.add(w);
            len += (len == 0 ? 0 : 1) + w.text.length();
            // The same 200 ms floor as the cue end, so a zero-length word does not make the next
            // gap look larger.
            lastEnd = Math.max(w.endMs, w.startMs + 200);
        }
        if (!cur.isEmpty()) out.add(cue(cur));
        return out;
    }

    private static Clip cue(List<WordTimings.Word> ws) {
        Clip c = new Clip();
        c.kind = "subtitle";
        c.text = WordTimings.join(ws);
        long start = ws.get(0).startMs;
        long end = Math.max(ws.get(ws.size() - 1).endMs, ws.get(ws.size() - 1).startMs + 200);
        c.startMs = start;
        // Example: one word at 1000..1100 gives end 1200 and a duration of max(300, 200) = 300.
        c.durationMs = Math.max(MIN_CUE_MS, end - start);
        c.words = WordTimings.encode(ws);
        return c;
    }
}
