package com.pririto.noiseremover.captions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-word timing sidecar for subtitle clips.
 *
 * The per-word list travels as ONE compact string on Clip.words:
 *      "word1|startMs|endMs;word2|startMs|endMs;..."
 *
 * Everything here is pure (no Android) so it is unit-testable on the JVM.
 */
public final class WordTimings {

    /**
     * Static helpers only; never instantiated.
     */
    private WordTimings() {}

    /** One spoken word inside a cue, times in MILLISECONDS. */
    public static final class Word {
        public final String text;
        public final long startMs;
        public final long endMs;
        public Word(String text, long startMs, long endMs) {
            // Text is never null, and endMs is never before startMs.
            this.text = text == null ? "" : text;
            this.startMs = startMs;
            this.endMs = Math.max(startMs, endMs);
        }
        @Override public String toString() {
            return text + "@" + startMs + "-" + endMs;
        }
    }

    /** Encode a word list to the compact sidecar string. Empty list -> "". */
    public static String encode(List<Word> words) {
        if (words == null || words.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Word w : words) {
            // ';' goes only between items, so the output has no trailing separator.
            if (sb.length() > 0) sb.append(';');
            // Strip the two separators FROM THE WORD TEXT so decode stays unambiguous.
            sb.append(w.text.replace('|', ' ').replace(';', ' '))
                    .append('|').append(w.startMs).append('|').append(w.endMs);
        }
        return sb.toString();
    }

    /** Decode the sidecar string back to words. Blank/malformed -> empty list (NEVER throws).*/
    public static List<Word> decode(String sidecar) {
        List<Word> out = new ArrayList<>();
        if (sidecar == null || sidecar.isEmpty()) return out;
        String[] items = sidecar.split(";");
        for (String it : items) {
            String[] parts = it.split("\\|");
            // Items with fewer than three fields are dropped. Fields after the third are ignored.
            if (parts.length < 3) continue;
            try {
                out.add(new Word(parts[0], Long.parseLong(parts[1].trim()), Long.parseLong(parts[2].trim())));
            } catch (NumberFormatException ignore) {
                // One bad number -> skip that word, KEEP THE REST OF SIDECAR.
            }
        }
        return out;
    }

    /**
     * Sub-divide one cue's [startMs, startMs+durationMs) across its words,
     * proportional to character length (longer words get a longer slot).
     * Each word occupies 92% of its slot.
     *
     * @param cueText     the cue's full text (words separated by whitespace).
     * @param startMs     cue start (ms).
     * @param durationMs  cue duration (ms).
     * @return words in order.
     */
    public static List<Word> distributeByChars(String cueText, long startMs, long durationMs) {
        List<Word> out = new ArrayList<>();
        if (cueText == null) return out;
        String[] toks = cueText.trim().split("\\s+");
        int total = 0;
        List<String> words = new ArrayList<>();
        for (String t : toks) {
            if (t.isEmpty()) continue;
            words.add(t);
            // The last word also counts a space, so the slots add up to exactly durationMs.
            total += t.length() + 1;            // +1 for the separating space
        }
        if (words.isEmpty() || total == 0) return out;

        // A negative duration counts as 0, which puts every word at startMs.
        double msPerChar = (double) Math.max(0, durationMs) / total;
        double cursor = startMs;
        for (String t : words) {
            double slot = msPerChar * (t.length() + 1);
            long s = Math.round(cursor);
            // Example: "hi there" at 1000 for 1000 ms. total = 9 and each char is about 111.1 ms.
            // "hi" gets 1000..1307 and "there" gets 1333..1947.
            long e = Math.round(cursor + slot * 0.92);   // leave a tiny inter-word gap
            out.add(new Word(t, s, Math.max(s, e)));
            cursor += slot;
        }
        return out;
    }

    /** Time-shift every word by {@code deltaMs}. */
    public static List<Word> shift(List<Word> words, long deltaMs) {
        List<Word> out = new ArrayList<>();
        if (words == null) return out;
        // The Word constructor still keeps end >= start. A negative delta can move words before
        // zero.
        for (Word w : words) out.add(new Word(w.text, w.startMs + deltaMs, w.endMs + deltaMs));
        return out;
    }

    /** Join words back to the cue's display text. */
    public static String join(List<Word> words) {
        StringBuilder sb = new StringBuilder();
        if (words == null) return sb.toString();
        for (Word w : words) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.text);
        }
        return sb.toString();
    }

    /** Format a ms duration as e.g. "2.4 s". */
    public static String seconds(long ms) {
        // Locale.ROOT makes the decimal separator '.'. Example: 2400 gives "2.4 s".
        return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
    }
}
