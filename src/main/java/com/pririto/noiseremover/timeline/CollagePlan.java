package com.pririto.noiseremover.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Derives the collage windows of a lane. A clip sets {@code collageWithAssetId}
 * to pair a video or image partner asset with that clip's span.
 *
 * <p>Windows never overlap: clips are taken in start order, and a clip that starts
 * inside an earlier window only gets the part after that window's end. A window is
 * also cut short where the partner's source runs out.
 */
public final class CollagePlan {

    /** One windowed collage span (project time, ms). */
    public static final class Window {
        public final long fromMs;
        public final long toMs;
        /** The partner asset of the collage. */
        public final String partnerAssetId;
        /** Where in the partner's source the window starts at {@link #fromMs}. */
        public final long partnerInMs;

        Window(long fromMs, long toMs, String partnerAssetId, long partnerInMs) {
            this.fromMs = fromMs;
            this.toMs = toMs;
            this.partnerAssetId = partnerAssetId;
            this.partnerInMs = partnerInMs;
        }

        public long durationMs() { return Math.max(0L, toMs - fromMs); }
    }

    private final List<Window> windows;

    private CollagePlan(List<Window> windows) {
        this.windows = Collections.unmodifiableList(windows);
    }

    public static CollagePlan of(Project project, Lane lane) {
        List<Window> out = new ArrayList<>();
        if (project == null || lane == null) return new CollagePlan(out);

        // Sorts a copy so the lane's own clip order is left untouched.
        List<Clip> order = new ArrayList<>(lane.clips);
        Collections.sort(order, (a, b) -> Long.compare(a.startMs, b.startMs));
        long cursor = 0L; // end of the last window; later windows start no earlier

        for (Clip c : order) {
            if (c.collageWithAssetId == null || c.collageWithAssetId.isEmpty()
                    || c.collageWithAssetId.equals(c.assetId) || c.durationMs <= 0L) continue;
            Project.Asset partner = project.assetById(c.collageWithAssetId);
            if (partner == null || (!"video".equals(partner.type) && !"image".equals(partner.type))) continue;

            long from = c.startMs;
            long to = c.endMs();
            // Trims a clip that starts inside the previous window. With the last window ending at
            // 5000 and a clip spanning 4000..9000, the window starts at 5000.
            if (from < cursor) from = cursor;
            if (to <= from) continue;

            // The partner advances with the trimmed start: mediaIn 1000 plus 1000 trimmed gives
            // 2000.
            long partnerIn = c.mediaInMs + (from - c.startMs);
            // A partner duration of 0 or less puts no limit on the window.
            if (partner.durationMs > 0L) {
                if (partnerIn >= partner.durationMs) continue;
                // A 6000 ms partner entered at 2000 allows at most 4000 ms.
                to = Math.min(to, from + (partner.durationMs - partnerIn));
            }
            if (to <= from) continue;
            out.add(new Window(from, to, partner.id, partnerIn));
            cursor = to;
        }
        return new CollagePlan(out);
    }

    public List<Window> windows() { return windows; }

    public boolean isEmpty() { return windows.isEmpty(); }

    /**
     * Windows are half-open, so toMs itself is not active.
     */
    public boolean activeAt(long tMs) {
        for (Window w : windows) {
            if (tMs >= w.fromMs && tMs < w.toMs) return true;
        }
        return false;
    }
}
