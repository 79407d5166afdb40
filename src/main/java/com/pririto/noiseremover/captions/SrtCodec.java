package com.pririto.noiseremover.captions;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt) import / export for subtitle lanes.
 *
 * IMPORT turns each block of an .srt file into one subtitle Clip (startMs, durationMs, text).
 * Word timings are not set on imported clips.
 *
 * EXPORT writes the subtitle clips of the given lanes as a standard SubRip document.
 */
public final class SrtCodec {

    /**
     * Groups 1-4 hold the start time and groups 5-8 the end time: h, m, s and a 1-3 digit
     * fraction. The fraction may follow ',' or '.'.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})");

    /** Parse an .srt file's text into subtitle Clips. Tolerant of CRLF / missing indices / multi-line text. */
    public static List<Clip> parse(String srt) {
        List<Clip> out = new ArrayList<>();
        String s = srt.replace("\r\n", "\n");
        // Blocks are split on one or more blank lines after CRLF has been turned into LF.
        String[] blocks = s.split("\n\n+");
        for (String block : blocks) {
            String[] lines = block.trim().split("\n");
            int ti = -1; Matcher m = null;
            // The timing line must be among the first three lines of a block.
            for (int i = 0; i < lines.length && i < 3; i++) {
                Matcher mm = TIME.matcher(lines[i]);
                if (mm.find()) { ti = i; m = mm; break; }
            }
            // Blocks without a timing line (headers, stray text) are skipped.
            if (m == null) continue;
            long s0 = toMs(m, 1);
            long s1 = toMs(m, 5);
            StringBuilder txt = new StringBuilder();
            for (int i = ti + 1; i < lines.length; i++) {
                if (txt.length() > 0) txt.append('\n');
                txt.append(lines[i].trim());
            }
            // Cues with no text, or with an end not after their start, produce no clip.
            if (txt.length() == 0) continue;
            if (s1 <= s0) continue;
            Clip c = new Clip();
            c.kind = "subtitle";
            c.text = txt.toString();
            c.startMs = s0;
            c.durationMs = Math.max(200, s1 - s0);
            out.add(c);
        }
        // Output is sorted by start time no matter what order the blocks were in.
        out.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        return out;
    }

    /** groups[h, m, sec, ms] starting at index {@code base}. */
    private static long toMs(Matcher m, int base) {
        long h  = Long.parseLong(m.group(base));
        long mi = Long.parseLong(m.group(base + 1));
        long se = Long.parseLong(m.group(base + 2));
        String frac = m.group(base + 3);
        long ms = Long.parseLong(frac);
        // The fraction is scaled to milliseconds: "4" and "40" both become 400. Example:
        // 01:02:03,4 gives 3723400.
        if (frac.length() == 1) ms *= 100; else if (frac.length() == 2) ms *= 10;  // .5 -> 500
        return ((h * 60 + mi) * 60 + se) * 1000 + ms;
    }

    /** Serialize the subtitle clips on the given lanes as a .srt document. */
    public static String serialize(List<Lane> lanes) {
        List<Clip> subs = new ArrayList<>();
        for (Lane l : lanes) {
            for (Clip c : l.clips) {
                // Clips from all lanes are merged into one sequence, so numbering runs across
                // lanes.
                if (c.isSubtitle() && c.text != null && !c.text.isEmpty()) subs.add(c);
            }
        }
        subs.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        StringBuilder sb = new StringBuilder();
        // SubRip indices start at 1 and follow start-time order.
        int n = 1;
        for (Clip c : subs) {
            sb.append(n++).append('\n')
                    .append(stamp(c.startMs)).append(" --> ").append(stamp(c.endMs())).append('\n')
                    .append(c.text.trim()).append("\n\n");
        }
        return sb.toString();
    }

    private static String stamp(long ms) {
        long h = ms / 3_600_000; ms %= 3_600_000;
        long m = ms / 60_000;    ms %= 60_000;
        long s = ms / 1_000;     ms %= 1_000;
        // Locale.ROOT keeps ASCII digits. Example: 3723400 gives "01:02:03,400". Hours above 99
        // print wider than two digits.
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", h, m, s, ms);
    }
}
