/*
 * Draws one caption cue into a caption band on a canvas. drawBand works out how long the cue has
 * been showing, trims the text for typewriter, builds a fill paint and an outline paint from the
 * theme, wraps the text to the band width and centres it, applies the pop scale or bounce lift,
 * and draws any box before drawing word by word so the karaoke word can take the highlight colour.
 */
package com.pririto.noiseremover.effect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.pririto.noiseremover.captions.WordTimings;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one caption into the band at the bottom of a frame, in a {@link CaptionTheme}'s look and
 * with the project's caption animation: pop and bounce move the caption in over its first
 * moments, typewriter reveals it letter by letter, karaoke lights up the word being spoken.
 */
public final class CaptionPainter {

    /**
     * Pop grows the caption over this time; bounce uses twice this, 600 ms.
     */
    private static final long ENTRANCE_MS = 300;

    private CaptionPainter() {}

    /** Height of the caption band for a frame: a quarter of it. */
    public static int bandHeight(int frameHeight) {
        // At least 1 so very short frames still get a band; a 1080-high frame gives 270.
        return Math.max(1, frameHeight / 4);
    }

    /** What stays the same for every caption of an export. */
    public static final class Spec {
        public final int width, height;
        public final CaptionTheme theme;
        public final Typeface typeface;
        public final String anim;
        public final int highlightColour;

        public Spec(int width, int height, CaptionTheme theme, Typeface typeface, String anim, int highlightColour) {
            this.width = width;
            this.height = height;
            this.theme = theme;
            this.typeface = typeface;
            // A null animation is stored as "none", so it draws as plain text.
            this.anim = anim == null ? "none" : anim;
            this.highlightColour = highlightColour;
        }
    }

    /**
     * Draws {@code text} into a band {@code bandH} high. {@code words} carry the spoken timing
     * (empty for SRT cues, which get it spread over their length by letters).
     */
    public static void drawBand(Canvas c, int width, int bandH, Spec spec, String text,
                                List<WordTimings.Word> words, long cueStartMs, long cueDurationMs,
                                long timelineMs) {
        CaptionTheme th = spec.theme;
        // Time into the cue, clamped to 0 so a frame slightly before the cue start draws as its
        // start.
        long t = Math.max(0, timelineMs - cueStartMs);
        String shown = text.trim();
        if ("typewriter".equals(spec.anim)) {
            // Full reveal time is 60 ms per character, capped at 60% of the cue and at least 1 to
            // avoid dividing by zero; 20 characters in a 2000 ms cue gives min(1200, 1200) = 1200
            // ms.
            long full = Math.max(1, Math.min(cueDurationMs * 6 / 10, shown.length() * 60L));
            // Ceiling division of length * t by the reveal time: at t = 300 that is (6000 + 1199)
            // / 1200 = 5 characters, and at t = 0 it is none.
            shown = shown.substring(0, (int) Math.min(shown.length(), (shown.length() * t + full - 1) / full));
            if (shown.isEmpty()) return;
        }

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(spec.typeface != null ? spec.typeface : Typeface.DEFAULT_BOLD);
        // Text size follows the spec's frame height, not the band height, and is never below 8.
        fill.setTextSize(Math.max(8f, spec.height / th.sizeDivisor));
        fill.setColor(th.fill);
        if (th.shadow) fill.setShadowLayer(fill.getTextSize() / 10f, 0, fill.getTextSize() / 16f, 0xCC000000);
        // A Paint holds one shadow layer, so when the theme has both, the glow replaces the drop
        // shadow.
        if (th.glow != 0) fill.setShadowLayer(fill.getTextSize() / 4f, 0, 0, th.glow);
        // The outline copies the fill's typeface and size but drops the shadow so it doesn't cast
        // one of its own.
        Paint stroke = new Paint(fill);
        stroke.clearShadowLayer();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(2f, fill.getTextSize() / 9f));
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setColor(th.outline);

        // Wrapping to 88% of the width leaves a 6% margin on each side.
        List<String> lines = wrap(shown, fill, width * 0.88f);
        float lineH = fill.getFontSpacing();
        float blockH = lineH * lines.size();
        // Centres the text block in the band; with many lines top goes negative and the block
        // overflows.
        float top = (bandH - blockH) / 2f;

        // Saved so the lift and scale below are undone by the restore at the end.
        c.save();
        float scale = 1f, lift = 0f;
        // Linear from 0.6 to 1, so t = 150 gives 0.8.
        if ("pop".equals(spec.anim) && t < ENTRANCE_MS) scale = 0.6f + 0.4f * t / ENTRANCE_MS;
        if ("bounce".equals(spec.anim) && t < 2 * ENTRANCE_MS) {
            double p = t / (2.0 * ENTRANCE_MS);
            // Decaying bounce: lift starts at 30% of the band, touches down at p = 0.2 and 0.6,
            // peaks again at p = 0.4 (18%) and 0.8 (6%), and is 0 at p = 1.
            lift = (float) (Math.abs(Math.cos(p * Math.PI * 2.5)) * (1 - p) * bandH * 0.3);
        }
        c.translate(0, -lift);
        c.scale(scale, scale, width / 2f, bandH / 2f);

        // Box kind 2 is one full-width bar behind all lines, padded a quarter line and kept inside
        // the band; kind 1 is a rounded plate per line, drawn below.
        if (th.boxKind == 2) {
            Paint bar = new Paint();
            bar.setColor(th.box);
            c.drawRect(0, Math.max(0, top - lineH * 0.25f), width, Math.min(bandH, top + blockH + lineH * 0.25f), bar);
        }

        String highlight = null;
        int highlightIndex = -1;
        if ("karaoke".equals(spec.anim)) {
            // SRT cues without word timings get timings spread over the cue by character count.
            List<WordTimings.Word> timed = words == null || words.isEmpty()
                    ? WordTimings.distributeByChars(text, cueStartMs, cueDurationMs) : words;
            for (int i = 0; i < timed.size(); i++) {
                WordTimings.Word w = timed.get(i);
                // A zero-length word still gets 1 ms; the loop doesn't stop at a match, so with
                // overlapping words the last one wins.
                if (w.startMs <= timelineMs && timelineMs < Math.max(w.endMs, w.startMs + 1)) {
                    highlight = w.text;
                    highlightIndex = i;
                }
            }
        }

        // Counts words across all lines so it matches the index in the timing list; a word is lit
        // only if both index and text match.
        int wordIndex = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float lineW = fill.measureText(line);
            float x = (width - lineW) / 2f;
            // ascent() is negative, so this puts the baseline one ascent below the line top.
            float baseline = top + i * lineH - fill.ascent();
            if (th.boxKind == 1) {
                Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
                plate.setColor(th.box);
                float pad = fill.getTextSize() * 0.3f;
                c.drawRoundRect(new RectF(x - pad, top + i * lineH, x + lineW + pad, top + (i + 1) * lineH),
                        pad, pad, plate);
            }
            for (String word : line.split(" ")) {
                if (word.isEmpty()) continue;
                boolean lit = highlight != null && wordIndex == highlightIndex && word.equals(highlight);
                // Outline first so the fill is drawn over it.
                if (th.outlined) c.drawText(word, x, baseline, stroke);
                int normal = fill.getColor();
                // A highlight equal to the fill colour would not show, so white is used instead.
                if (lit) fill.setColor(spec.highlightColour == th.fill ? 0xFFFFFFFF : spec.highlightColour);
                c.drawText(word, x, baseline, fill);
                fill.setColor(normal);
                x += fill.measureText(word + " ");
                wordIndex++;
            }
        }
        c.restore();
    }

    /** Greedy word wrap to {@code maxWidth}. */
    private static List<String> wrap(String text, Paint paint, float maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Leading whitespace gives an empty first token, skipped below; empty text yields no lines
        // and nothing is drawn.
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) continue;
            String next = line.length() == 0 ? word : line + " " + word;
            // The check needs a non-empty line, so a word wider than maxWidth still gets a line of
            // its own.
            if (line.length() > 0 && paint.measureText(next) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
