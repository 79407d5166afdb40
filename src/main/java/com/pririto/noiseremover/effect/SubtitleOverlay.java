package com.pririto.noiseremover.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.media3.common.OverlaySettings;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.StaticOverlaySettings;

import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.Fonts;
import com.pririto.noiseremover.captions.WordTimings;
import com.pririto.noiseremover.timeline.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * The animated + brand-themed subtitle layer over the rendered timeline, bottom-anchored. It is timed
 * on the output clock by shifting: {@code timelineMs = timelineOffsetMs + (baseUs - firstPts)/1000}.
 * The caption active at that time is the one whose [startMs, endMs()) contains it. The bitmap is cached
 * on (clip id, frame step), so a static caption is drawn only once.
 */
public final class SubtitleOverlay extends BitmapOverlay {

    /** Caption styles: {id, label}; "boxed" is the default. */
    public static final String[][] STYLES = {
            {"boxed", "Boxed (default)"}, {"bar", "Clean bar"}, {"karaoke", "Karaoke highlight"},
            {"outline", "Outline pop"}, {"minimal", "Minimal"}, {"neon", "Neon"}
    };

    /**
     * Anchors (0, -1) on both frames put the bottom edge of the band on the bottom edge of the
     * video, centred horizontally.
     */
    private static final OverlaySettings BOTTOM = new StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(0f, -1f).setOverlayFrameAnchor(0f, -1f).build();

    /** Captionable clips, start-sorted. */
    private final List<Clip> cues = new ArrayList<>();
    /**
     * Two bitmaps used in turn, so the one returned last is never the one erased by the next draw.
     */
    private final Bitmap[] pool = new Bitmap[2];
    private final int width, height, bandH;
    private final long timelineOffsetMs;
    private final CaptionPainter.Spec spec;

    private long baseUs = Long.MIN_VALUE;   // cue clock anchor (first bitmap pts)
    private int poolIdx;
    private Bitmap current;
    private String currentKey = null;       // clip id + frame step — only redraw on change (static caption = 1 draw)

    public SubtitleOverlay(Context ctx, List<Clip> clips, int width, int height,
                           long timelineOffsetMs, String style, String anim, BrandKit brand) {
        cues.addAll(clips);
        // Sorted by start, so where cues overlap the earliest-starting one wins the scan in
        // getBitmap. Equal starts keep their input order.
        cues.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        this.width = width;
        this.height = height;
        this.bandH = CaptionPainter.bandHeight(height);
        this.timelineOffsetMs = timelineOffsetMs;
        CaptionTheme th = CaptionTheme.of(style, brand);
        // With no Context the typeface stays null.
        Typeface typeface = ctx != null ? Fonts.bold(ctx, th.fontId) : null;
        this.spec = new CaptionPainter.Spec(width, height, th, typeface, anim,
                th.highlightColour(brand));
    }

    /** Without a Context (no custom typeface), no animation and no brand kit. */
    public SubtitleOverlay(List<Clip> clips, int width, int height, long timelineOffsetMs, String style) {
        this(null, clips, width, height, timelineOffsetMs, style, "none", null);
    }

    @Override
    public OverlaySettings getOverlaySettings(long presentationTimeUs) {
        return BOTTOM;
    }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        // The first frame seen fixes the anchor, so that frame maps to exactly timelineOffsetMs
        // and later frames count from it.
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        long timelineMs = timelineOffsetMs + (presentationTimeUs - baseUs) / 1000L;

        // Active cue: the first one whose span holds the output clock.
        Clip active = null;
        // End is exclusive: at a shared boundary the cue ending there yields to the one starting
        // there.
        for (Clip c : cues)
            if (c.startMs <= timelineMs && timelineMs < c.endMs()) {
                active = c;
                break;
            }

        // Redraw only when the caption OR its frame step changes — animated styles need one bitmap per
        // step, so the key is {id, step}. The step part is empty for static styles, so they are
        // redrawn only on caption change.
        String step = CaptionAnim.animated(spec.anim) ? ("@" + CaptionAnim.stepOf(timelineMs)) : "";
        // With no active cue the key is "", so a gap is drawn once as a transparent band. The
        // first call always draws, because currentKey starts null.
        String key = active != null ? (active.id + step) : "";
        if (key.equals(currentKey) && current != null) return current;
        currentKey = key;
        current = draw(active, timelineMs);
        return current;
    }

    private Bitmap draw(Clip clip, long timelineMs) {
        Bitmap b = pool[poolIdx];
        if (b == null) {
            b = Bitmap.createBitmap(width, bandH, Bitmap.Config.ARGB_8888);
            pool[poolIdx] = b;
        }
        // Advance now so the next draw takes the other pool slot.
        poolIdx = (poolIdx + 1) % pool.length;
        b.eraseColor(Color.TRANSPARENT);
        // Null or empty caption text leaves the band fully transparent.
        if (clip != null && clip.text != null && !clip.text.isEmpty()) {
            Canvas c = new Canvas(b);
            List<WordTimings.Word> words = WordTimings.decode(clip.words);
            CaptionPainter.drawBand(c, width, bandH, spec, clip.text, words,
                    clip.startMs, clip.durationMs, timelineMs);
        }
        return b;
    }
}
