package com.pririto.noiseremover.brand;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Applies / strips a {@link BrandKit} over a {@link Project}. All branding is tagged so the
 * whole thing is removable and re-applicable without ever accumulating duplicates.
 *
 * Watermark and handle are placed with a margin from the frame edges.
 */
public final class BrandApplier {
    public static final String TAG_INTRO = "brand:intro";
    public static final String TAG_OUTRO = "brand:outro";
    public static final String TAG_ENDCARD = "brand:endcard";
    public static final String TAG_WATERMARK = "brand:watermark";
    public static final String TAG_HANDLE = "brand:handle";
    /** Any branding we add carries this prefix — that's how strip() finds everything. */
    private static final String BRAND_PREFIX = "brand:";
    /** Margin from the frame edge for branding, as a fraction of the frame. */
    public static final float EDGE = 0.07f; // + half the logo size comes off before this

    /** Resolved assets the applier needs, imported into the project by the caller. */
    public static final class Assets {
        public Project.Asset logo;
        public Project.Asset intro;
        public Project.Asset outro;
        /** Rendered end card PNG. */
        public Project.Asset endCard;
    }

    private BrandApplier() {}

    /**
     * Remove every piece of branding from the project. Intro is cut out of the timeline and the
     * body closes the gap (so removing the brand kit never desyncs captions / scenes).
     */
    public static void strip(Project p) {
        // Intro shifts the whole timeline — measure it first, then shift back by the same amount.
        long introMs = 0;
        // Only brand-tagged clips are removed. Clips with a null tag or any other tag stay where
        // they are.
        for (Lane lane : p.lanes) {
            for (Iterator<Clip> it = lane.clips.iterator(); it.hasNext(); ) {
                Clip c = it.next();
                if (c.tag == null || !c.tag.startsWith(BRAND_PREFIX)) continue;
                // Only an intro at 0 ms shifted the timeline, so only that one counts. Taking the
                // longest copy keeps the shift-back correct even if there are several.
                if (TAG_INTRO.equals(c.tag) && c.startMs == 0) introMs = Math.max(introMs, c.durationMs);
                it.remove();
            }
        }
        // This undoes the shift that apply() made, so captions and scenes return to their
        // unbranded times.
        if (introMs > 0) ProjectStore.shiftAll(p, -introMs);
        // Drop the now-empty sticker lane we may have created, but only if it's ours.
        p.lanes.removeIf(l -> l.clips.isEmpty() && "sticker".equals(l.kind)
                && l.id.startsWith("lane_brand"));
        // An empty brandId means no kit is applied. apply() always sets a non-empty name.
        p.brandId = "";
    }

    /**
     * Apply a brand kit. Returns the list of clips it placed.
     */
    public static List<Clip> apply(Project p, BrandKit kit, Assets a) {
        // Stripping first makes apply idempotent. Re-applying replaces earlier branding instead of
        // stacking a second copy.
        strip(p);
        List<Clip> placed = new ArrayList<>();
        // A null kit still strips, so apply(p, null, a) works as "remove branding".
        if (kit == null) return placed;
        // Null assets are treated as "no assets". Logo, intro, outro and end card are then all
        // skipped.
        if (a == null) a = new Assets();

        Lane video = ProjectStore.videoLaneOf(p);

        // INTRO — prepended at 0, so EVERYTHING shifts right (captions, scenes, voiceover — all of
        // it moves together, which is the whole point of doing it on a timeline).
        if (a.intro != null && a.intro.durationMs > 0) {
            // With no video lane, one is created at index 0 to hold the intro.
            if (video == null) { video = new Lane(); p.lanes.add(0, video); }
            // The shift must happen before the intro clip is inserted, or the intro itself would
            // move off 0.
            ProjectStore.shiftAll(p, a.intro.durationMs);
            Clip c = new Clip();
            c.assetId = a.intro.id;
            c.startMs = 0; c.durationMs = a.intro.durationMs; c.mediaMs = a.intro.durationMs;
            c.tag = TAG_INTRO;
            // Inserting at index 0 keeps the lane's clips in start order.
            video.clips.add(0, c);
            placed.add(c);
        }
        // OUTRO — appended to the end.
        if (a.outro != null && a.outro.durationMs > 0) {
            Clip c = ProjectStore.addClipForAsset(p, a.outro);
            c.tag = TAG_OUTRO;
            placed.add(c);
        }
        // END CARD — appended after the outro, held as still media.
        if (kit.endCard && a.endCard != null) {
            Clip c = ProjectStore.addClipForAsset(p, a.endCard);
            // The end card is held for at least 500 ms, even if the kit asks for less.
            c.durationMs = Math.max(500, kit.endCardMs);
            c.tag = TAG_ENDCARD;
            placed.add(c);
        }

        // Length is measured after the outro and end card are added, so the overlays cover them
        // too.
        long len = p.durationMs();
        if (len > 0) {
            // WATERMARK logo — own brand sticker lane spanning the video.
            if (kit.watermark && kit.hasLogo() && a.logo != null) {
                Clip w = new Clip();
                w.kind = "sticker"; w.assetId = a.logo.id;
                w.startMs = 0; w.durationMs = len;
                // Sticker scale is six times the kit scale, with a floor. Example: 0.18 gives
                // 1.08, and anything below 0.05 gives 0.3.
                w.stickerScale = Math.max(0.3f, kit.watermarkScale * 6f);
                w.opacity = kit.watermarkOpacity;
                // Placement uses the raw kit scale, not the sticker scale computed above.
                float[] xy = position(kit.watermarkPos, kit.watermarkScale);
                w.stickerX = xy[0]; w.stickerY = xy[1];
                w.tag = TAG_WATERMARK;
                stickerLane(p).clips.add(w);
                placed.add(w);
            }

            // HANDLE — text sticker spanning the video.
            String handle = kit.primaryHandle();
            // The handle needs only the watermark flag, not a logo.
            if (!handle.isEmpty() && kit.watermark) {
                Clip h = new Clip();
                h.kind = "sticker"; h.text = handle;
                h.startMs = 0; h.durationMs = len;
                h.stickerScale = 0.35f;
                // The handle is 0.2 more opaque than the logo, capped at 1. Example: 0.6 becomes
                // 0.8.
                h.opacity = Math.min(1f, kit.watermarkOpacity + 0.2f);
                // Same row as the logo, opposite horizontal corner, so they never stack.
                boolean top = kit.watermarkPos.startsWith("t");
                boolean right = kit.watermarkPos.endsWith("r");
                // "t…" puts the handle near the top at 0.09, otherwise near the bottom at 0.91. A
                // right-corner logo puts the handle on the left at 0.19.
                h.stickerY = top ? 0.09f : 0.91f;
                h.stickerX = right ? 0.19f : 0.81f;
                h.tag = TAG_HANDLE;
                stickerLane(p).clips.add(h);
                placed.add(h);
            }
        }

        // Caption look defaults from the kit replace the project's when set.
        if (kit.captionStyle != null && !kit.captionStyle.isEmpty()) p.captionStyle = kit.captionStyle;
        if (kit.captionAnim != null && !kit.captionAnim.isEmpty()) p.captionAnim = kit.captionAnim;

        // The "brand" fallback keeps brandId non-empty for unnamed kits.
        p.brandId = kit.name != null && !kit.name.isEmpty() ? kit.name : "brand";
        return placed;
    }

    /** Normalised centre for a watermark position: corners with a safe margin. */
    public static float[] position(String pos, float scale) {
        // Half-size never drops below 0.03. Example: scale 0.18 gives half 0.09, so top y is 0.16
        // and bottom y is 0.84 (0.93 = 1 - EDGE).
        float half = Math.max(0.03f, scale / 2f);
        float x, y;
        if (pos.startsWith("t")) { float base = half + EDGE; y = base; }
        else                      y = 0.93f - half;
        if (pos.endsWith("l"))    x = half + EDGE;
        else                      x = 0.93f - half;
        return new float[]{x, y};
    }

    /** A new sticker lane for one brand piece: a lane allows no overlap, and each piece spans the
     *  whole video. strip() drops these lanes by their lane_brand id. */
    private static Lane stickerLane(Project p) {
        Lane l = new Lane();
        // This relies on a new Lane's id having at least five characters.
        l.id = "lane_brand_" + l.id.substring(5);
        l.kind = "sticker";
        p.lanes.add(l);
        return l;
    }
}
