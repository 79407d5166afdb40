package com.pririto.noiseremover.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Multi-lane timeline. Contract:
 *  - ONE finger drag on the ruler, on empty space or on an unselected clip PANS the canvas;
 *    the playhead only moves on TAP.
 *  - Pressing directly on a SELECTED clip's left/right edge TRIMS.
 *  - Dragging a selected clip's body MOVES it, also across lanes.
 *  - Two fingers PINCH to zoom (ScaleGestureDetector).
 *  - Edit gestures mutate the Project then call invalidate(); the Listener informs the host.
 */
public class TimelineView extends View {

    public interface Listener {
        void onSelect(Clip clip);
        void onSeek(long ms);
        void onEdited();
        void onBeginEdit();
    }

    private Project project;
    private Listener listener;
    private long playheadMs;

    private float pxPerMs = 0.04f;   // 40 px per second default
    private float scrollX = 0f;

    // Timeline gesture model (see modeForDown): these constants own every
    // pan-vs-move-vs-trim decision.
    public static final int MODE_NONE = 0;
    public static final int MODE_PAN = 1;
    public static final int MODE_MOVE = 2;
    public static final int MODE_TRIM_L = 3;
    public static final int MODE_TRIM_R = 4;

    private static final int SNAP_DP = 10;

    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Bitmap> thumbs = new HashMap<>();

    // gesturing
    private int mode = MODE_NONE;
    private float downX, downY;
    private long downClipStart, downClipDur, downClipIn;
    /** ms offset between the clip's left edge and where MOVE grabbed it — the
     *  clip keeps tracking the finger wherever it sits instead of snapping to
     *  the pointer's timeline position. */
    private long downGrabOffsetMs;
    private int downLane = -1;
    /** Lane the finger is currently over while moving a clip (MODE_MOVE only); -1 if none. */
    private int hoverLane = -1;
    /** Whether the clip fits the hovered lane (ProjectStore.canHold) — drives preview highlight colour. */
    private boolean hoverLegal;
    private boolean panMoved;
    private boolean editedInGesture;
    /** Playhead auto-follow is suppressed until this time after a manual pan. */
    private long panHoldUntil;
    private boolean undoPushed;
    private Clip selected;
    private Clip touchClip; // captured on ACTION_DOWN; later events never redo hit detection
    private float pressX, pressY; // ACTION_DOWN location for tap-vs-drag, unlike downX/downY which follow pans

    private final ScaleGestureDetector scale;

    public TimelineView(Context c, AttributeSet a) {
        super(c, a);
        dp = c.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(9.5f * dp);
        scale = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Keeps the timeline instant under the pinch focus fixed on screen. For example,
                // with scrollX 100, focusX 200 and pxPerMs 0.04, focus is 7500 ms; scaling by 2
                // gives pxPerMs 0.08 and scrollX 7500*0.08-200 = 400.
                float focus = (scrollX + d.getFocusX()) / pxPerMs;
                // Zoom is held between 4 px and 1200 px per second.
                pxPerMs = Math.max(0.004f, Math.min(1.2f, pxPerMs * d.getScaleFactor()));
                scrollX = clampScroll(focus * pxPerMs - d.getFocusX());
                invalidate();
                return true;
            }
        });
    }

    public void setProject(Project p, Listener l) {
        project = p;
        listener = l;
        // Selection is cleared without calling onSelect.
        selected = null;
        invalidate();
    }

    public void setPlayheadMs(long ms) { playheadMs = ms; invalidate(); }
    /** Current playhead position in ms. */
    public long getPlayheadMs() { return playheadMs; }
    public Clip getSelected() { return selected; }

    public void select(Clip c) {
        selected = c;
        // The listener is called even when the clip is already selected, and with null on
        // deselect.
        if (listener != null) listener.onSelect(c);
        invalidate();
    }

    /** Register a thumbnail bitmap for an asset id. */
    public void registerThumb(String assetId, Bitmap b) {
        thumbs.put(assetId, b);
        postInvalidate();
    }

    public void loadThumb(String assetId, File jpg) {
        // A cached asset is never decoded again. Decoding runs on the calling thread.
        if (jpg == null || thumbs.containsKey(assetId)) return;
        Bitmap b = BitmapFactory.decodeFile(jpg.getAbsolutePath());
        if (b != null) thumbs.put(assetId, b);
    }
     
    /** Keeps the playhead visible during playback by re-anchoring it at 30% of width
     *  once it leaves the view or passes 85% of width.
     *  Skips while the user is gesturing and until the post-pan hold is over. */
    public void followPlayhead() {
        // While a gesture is active or the pan hold runs, nothing is scrolled or redrawn.
        if (!shouldFollowPlayhead(mode != MODE_NONE, System.currentTimeMillis(), panHoldUntil)) return;
        float px = playheadMs * pxPerMs - scrollX;
        // With width 1000, re-anchoring happens when the playhead passes x = 850 or goes left of
        // 0. The new scroll puts it at x = 300.
        if (px < 0 || px > getWidth() * 0.85f) {
            scrollX = clampScroll(playheadMs * pxPerMs - getWidth() * 0.3f);
        }
        invalidate();
    }

    /** Scroll clamp policy: ≥ 0 lower bound, and an upper bound that lets the
     *  canvas scroll until the end of the content sits at edgeFrac of the view width.
     *  Without a usable width or zoom only the lower bound applies. */
    public static float clampScroll(float raw, long durationMs, float pxPerMs,
                                    int viewWidth, float edgeFrac) {
        if (viewWidth <= 0 || pxPerMs <= 0f) return Math.max(0f, raw);
        // With a 60000 ms project at 0.04 px/ms (2400 px), width 1000 and edgeFrac 0.25, maxScroll
        // is 2400+250-1000 = 1650. The content end then stops at x = 750, leaving a quarter of the
        // width blank after it.
        float maxScroll = Math.max(0f, durationMs * pxPerMs + edgeFrac * viewWidth - viewWidth);
        return Math.max(0f, Math.min(raw, maxScroll));
    }

    private float clampScroll(float raw) {
        long dur = project == null ? 0L : project.durationMs();
        return clampScroll(raw, dur, pxPerMs, getWidth(), 0.25f);
    }

    private float rulerH() { return 18f * dp; }

    /** Lane height fills the panel, kept between 20 dp and 52 dp. */
    private float laneH() {
        // Without lanes the height is computed as for one lane.
        int n = project != null ? Math.max(1, project.lanes.size()) : 1;
        float avail = getHeight() - rulerH();
        // For example, with dp 2, height 400 and 3 lanes: (364-8)/3-6 ≈ 112.7 px, clamped to 104
        // px.
        return Math.max(20f * dp, Math.min(52f * dp, (avail - 4f * dp) / n - 3f * dp));
    }

    /**
     * The 3 dp gap here must match the gap passed to laneIndexFor, or hit tests and drawing
     * disagree.
     */
    private float laneTop(int i) { return rulerH() + i * (laneH() + 3f * dp); }

    // --------------------------------------------------------------- drawing

    @Override protected void onDraw(Canvas canvas) {
        if (project == null) return;
        canvas.drawColor(0xFF0B0E14);

        // ruler
        textPaint.setColor(0xFF5E6B7C);
        paint.setStrokeWidth(1f);
        long stepMs = niceStep();
        long firstVisible = 0;
        // Ticks run to at least 5 s past the content end or to the right view edge, whichever is
        // later. Off-screen ticks are skipped, not avoided, so the loop length grows with duration
        // over step.
        long lastVisible = Math.max(project.durationMs() + 5000, (long) ((scrollX + getWidth()) / pxPerMs));
        for (long t = firstVisible; t <= lastVisible; t += stepMs) {
            float x = t * pxPerMs - scrollX;
            if (x < -50 || x > getWidth() + 50) continue;
            paint.setColor(0xFF2A3444);
            canvas.drawLine(x, rulerH() - 6f * dp, x, getHeight(), paint);
            canvas.drawText(fmt(t), x + 3f * dp, rulerH() - 8f * dp, textPaint);
        }

        boolean compactLanes = laneH() < 34f * dp;

        for (int li = 0; li < project.lanes.size(); li++) {
            Lane lane = project.lanes.get(li);
            float top = laneTop(li);
            // The highlight appears only after the drag has started and only on a lane other than
            // the origin lane.
            boolean isHover = mode == MODE_MOVE && editedInGesture && li == hoverLane && li != downLane;
            int laneFill = isHover ? (hoverLegal ? 0xFF1B3326 : 0xFF33191B) : 0xFF131822;
            paint.setColor(laneFill);
            canvas.drawRoundRect(new RectF(0, top, getWidth(), top + laneH()), 3f * dp, 3f * dp, paint);
            if (isHover) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * dp);
                paint.setColor(hoverLegal ? 0xFF3DDC84 : 0xFFE05A5A);
                canvas.drawRoundRect(new RectF(1f * dp, top, getWidth() - 1f * dp, top + laneH()), 3f * dp, 3f * dp, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            for (Clip c : lane.clips) drawClip(canvas, lane, c, top, compactLanes);
        }

        // playhead — drawn last so it sits above the clips
        float px = playheadMs * pxPerMs - scrollX;
        paint.setColor(0xFF4E8DF5);
        paint.setStrokeWidth(2f * dp);
        canvas.drawLine(px, 0, px, getHeight(), paint);
    }

    private void drawClip(Canvas canvas, Lane lane, Clip c, float top, boolean compactLanes) {
        float x0 = c.startMs * pxPerMs - scrollX;
        float x1 = c.endMs() * pxPerMs - scrollX;
        // Clips more than 20 px outside the view are not drawn.
        if (x1 < -20 || x0 > getWidth() + 20) return;

        RectF r = new RectF(x0, top + 2f * dp, x1, top + laneH() - 2f * dp);
        boolean sel = (c == selected);

        // Fill by clip kind: subtitle, sticker, video/image, everything else (audio).
        int fill = c.isSubtitle() ? 0xFFC9A02E
                : c.isSticker() ? 0xFF7A5FB8
                : isVideoish(c) && !c.audioOnly ? 0xFF23405F : 0xFF2C6B4F;
        paint.setColor(fill);
        canvas.drawRoundRect(r, 3f * dp, 3f * dp, paint);

        // thumbnails for video/image clips: the asset's thumbnail tiled along the clip.
        if (isVideoish(c) && !c.audioOnly) {
            Bitmap bmp = thumbs.get(c.assetId);
            if (bmp != null) {
                float tileH = r.height() - 2f;
                // Tiles keep the bitmap aspect ratio at the clip height. Math.max guards against a
                // zero-height bitmap.
                float tileW = bmp.getWidth() * tileH / Math.max(1, bmp.getHeight());
                // The clip keeps tiles and the dimming overlay inside the clip rectangle.
                canvas.save();
                canvas.clipRect(r);
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                for (float tx = r.left + 1f; tx < r.right - 1f; tx += tileW) {
                    canvas.drawBitmap(bmp, src, new RectF(tx, r.top + 1f, tx + tileW,
                            r.bottom - 1f), paint);
                }
                paint.setColor(0x33000000); // soften so the label reads
                canvas.drawRoundRect(r, 3f * dp, 3f * dp, paint);
                canvas.restore();
            }
        }

        // Subtitle clips show their text, stickers their text (or "sticker"),
        // other clips the shortened asset title.
        String label = c.isSubtitle() ? (c.text == null ? "" : c.text.replace('\n', ' '))
                : c.isSticker() ? (c.text != null ? c.text : "sticker") : shortTitle(assetTitle(c));
        textPaint.setColor(c.isSubtitle() ? 0xFF241C04 : 0xCCFFFFFF);
        canvas.save();
        canvas.clipRect(r);
        canvas.drawText(label, r.left + 5f * dp, r.bottom - 4f * dp, textPaint);
        // chips: transition, collage and effect markers — skipped when the lane is too thin
        // to read them.
        if (!compactLanes && (c.effectId != null || c.transitionMs > 0 || c.collageWithAssetId != null)) {
            textPaint.setColor(0xFF9FD0FF);
            String fx = (c.transitionMs > 0 ? "◠ " : "")
                    + (c.collageWithAssetId != null ? "◧ " : "")
                    + (c.effectId != null ? "fx" : "");
            canvas.drawText(fx, r.left + 5f * dp, r.top + 11f * dp, textPaint);
        }
        canvas.restore();

        if (sel) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * dp);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(r, 3f * dp, 3f * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            // trim handles
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(new RectF(r.left, r.top, r.left + 5f * dp, r.bottom), 2f * dp, 2f * dp, paint);
            canvas.drawRoundRect(new RectF(r.right - 5f * dp, r.top, r.right, r.bottom), 2f * dp, 2f * dp, paint);
        }
        // Active MOVE preview: outline + live start time.
        if (c == touchClip && mode == MODE_MOVE && editedInGesture) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * dp);
            paint.setColor(0xFF9FD0FF);
            canvas.drawRoundRect(r, 3f * dp, 3f * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(0xFFDCE9F7);
            canvas.drawText(fmt(c.startMs), r.left + 4f * dp, r.bottom - 3f * dp, textPaint);
        }
    }

    private boolean isVideoish(Clip c) {
        Project.Asset a = project.assetById(c.assetId);
        return a != null && ("video".equals(a.type) || "image".equals(a.type));
    }

    private String assetTitle(Clip c) {
        Project.Asset a = project.assetById(c.assetId);
        return a == null ? "" : a.title;
    }

    private static String shortTitle(String t) {
        if (t == null) return "";
        int dot = t.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole.
        if (dot > 0) t = t.substring(0, dot);
        return t.length() > 24 ? t.substring(0, 24) + "…" : t;
    }

    private long niceStep() {
        float pxPerSec = pxPerMs * 1000f;
        // Each band keeps tick spacing roughly between 80 and 240 px.
        if (pxPerSec > 120) return 1000;
        if (pxPerSec > 45) return 2000;
        if (pxPerSec > 18) return 5000;
        if (pxPerSec > 8) return 10000;
        if (pxPerSec > 3) return 30000;
        return 60000;
    }

    private String fmt(long ms) {
        // Minutes never roll into hours: 3725000 ms prints "62:05". Sub-second parts are
        // truncated.
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // --------------------------------------------------------------- touch

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector must see every event first. While a pinch runs, the one-finger
        // gesture is dropped and its hover cleared.
        scale.onTouchEvent(ev);
        if (scale.isInProgress()) {
            mode = MODE_NONE;
            clearHover();
            return true;
        }
        float x = ev.getX(), y = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN starts a fresh gesture: reset every in-gesture flag here so a
                // stale value can never leak into the next gesture.
                downX = x; downY = y;
                pressX = x; pressY = y;
                panMoved = false;
                editedInGesture = false;
                undoPushed = false;
                touchClip = clipAt(x, y);
                hoverLane = -1; // clear stale targeting from the prior gesture
                // Edge distances matter only for the selected clip. For any other press they are
                // 0, and modeForDown returns PAN before reading them.
                boolean deadSel = touchClip != null && touchClip == selected;
                float dStart, dEnd;
                if (deadSel) {
                    dStart = Math.abs(x - (touchClip.startMs * pxPerMs - scrollX));
                    dEnd = Math.abs(x - (touchClip.endMs() * pxPerMs - scrollX));
                } else { dStart = dEnd = 0f; }
                mode = modeForDown(
                        y <= rulerH(), touchClip != null, deadSel,
                        dStart, dEnd, 14f * dp);
                // A lane is only recorded for MOVE, which makes dropOnHoveredLane a no-op for
                // other modes.
                downLane = mode == MODE_MOVE ? laneIndexAt(y) : -1;
                if (mode != MODE_PAN && touchClip != null) {
                    downClipStart = touchClip.startMs;
                    downClipDur = touchClip.durationMs;
                    downClipIn = touchClip.mediaInMs;
                    // Negative when the finger is right of the clip start. A press at timeline
                    // 6200 ms on a clip starting at 5000 ms stores -1200.
                    downGrabOffsetMs = touchClip.startMs - (long) ((scrollX + x) / pxPerMs);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // In PAN, downX is advanced on every event, so dx is a per-event delta. In edit
                // modes downX stays at the press point, so dx and dms are totals since
                // ACTION_DOWN.
                float dx = x - downX, dy = y - downY;
                if (mode == MODE_PAN) {
                    double dragDist = Math.hypot(x - pressX, y - pressY);
                    // The pan slop is measured from the press origin, not from downX, so small
                    // jitter never starts a pan.
                    if (!panMoved && dragDist < 4f * dp) return true;
                    panMoved = true;
                    // Subtracting the delta makes content follow the finger. Resetting downX makes
                    // the next delta relative to this event.
                    scrollX = clampScroll(scrollX - (x - downX));
                    downX = x;
                    // hold off playhead auto-follow for a while after a manual pan
                    panHoldUntil = System.currentTimeMillis() + 2500;
                    invalidate();
                    return true;
                }
                if (touchClip == null) return true;
                // Ignore movement below the touch slop until an edit has started.
                if (Math.hypot(dx, dy) < 4f * dp && !editedInGesture) return true;
                // onBeginEdit fires once per gesture, before the first change to the clip, and
                // only after the slop is passed.
                if (!undoPushed) {
                    undoPushed = true;
                    if (listener != null) listener.onBeginEdit();
                }
                editedInGesture = true;
                // The cast truncates toward zero, so sub-millisecond drag is dropped.
                long dms = (long) (dx / pxPerMs);
                if (mode == MODE_MOVE) {
                    // The clip keeps the grab offset instead of snapping to the
                    // finger's timeline position, and auto-pans at the viewport edges.
                    autoPan(x);
                    // This uses scrollX after autoPan, so the clip rides along when the canvas
                    // scrolls under a still finger.
                    long target = (long) ((scrollX + x) / pxPerMs) + downGrabOffsetMs;
                    touchClip.startMs = snap(Math.max(0, target), touchClip);
                    // Cross-lane preview: highlight the hovered lane, coloured by
                    // whether canHold() accepts the drop.
                    trackHover(y);
                } else if (mode == MODE_TRIM_R) {
                    // Duration never drops below 100 ms. When the media length is known it cannot
                    // run past the media end: with mediaMs 10000 and mediaInMs 3000 the limit is
                    // 7000 ms. Images have no such limit.
                    long newDur = Math.max(100, downClipDur + dms), maxDur = Long.MAX_VALUE;
                    if (touchClip.assetId != null && touchClip.mediaMs > 0 && !isImage(touchClip)) {
                        maxDur = touchClip.mediaMs - touchClip.mediaInMs;
                        newDur = Math.min(newDur, maxDur);
                    }
                    long snappedEnd = snap(touchClip.startMs + newDur, touchClip);
                    // The 100 ms floor is applied again because snapping can pull the end toward
                    // the start, and the media limit too because it can push the end past it.
                    touchClip.durationMs = Math.min(maxDur, Math.max(100, snappedEnd - touchClip.startMs));
                } else if (mode == MODE_TRIM_L) {
                    long targetStart = snap(Math.max(0, downClipStart + dms), touchClip);
                    long shift = targetStart - downClipStart;
                    // Clamp the shift so a media in-point never goes below 0 (clips without one,
                    // such as captions, stickers and images, stretch freely) and at least 100 ms
                    // of the clip remains.
                    boolean hasIn = touchClip.assetId != null && !isImage(touchClip);
                    shift = Math.min(hasIn ? Math.max(shift, -downClipIn) : shift, downClipDur - 100);
                    touchClip.startMs = downClipStart + shift;
                    // Start plus duration stays equal to the original end, so a left trim never
                    // moves the right edge.
                    touchClip.durationMs = downClipDur - shift;
                    // Only non-image assets have a media in-point that shifts with the left edge.
                    if (hasIn) {
                        touchClip.mediaInMs = downClipIn + shift;
                    }
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // Capture drop target BEFORE clearHover() resets hoverLane to -1 —
                // dropOnHoveredLane reads hoverLane, so clearing first kills every
                // vertical (cross-lane) drop.
                if (mode == MODE_MOVE && editedInGesture && touchClip != null) {
                    // A drop onto the lane the drag started in, or onto no lane, changes nothing
                    // here. The finger has already placed the clip in time.
                    dropOnHoveredLane();
                }
                clearHover();
                // A tap allows at most 6 dp per axis from the press point, and only when nothing
                // panned or edited.
                if (!panMoved && !editedInGesture
                        && Math.abs(x - pressX) < 6f * dp && Math.abs(y - pressY) < 6f * dp) {
                    // Tap on a clip selects it; anywhere else seeks the playhead
                    // and clears the selection. Movement is measured from the tap origin.
                    if (touchClip != null && y > rulerH()) {
                        select(touchClip);
                    } else {
                        // Seeking never goes below 0 and also clears the selection.
                        playheadMs = Math.max(0, (long) ((scrollX + x) / pxPerMs));
                        if (listener != null) listener.onSeek(playheadMs);
                        select(null);
                    }
                } else if (editedInGesture) {
                    // select() notifies onSelect before onEdited.
                    if (touchClip != null) select(touchClip); // keep dragged clip selected
                    if (listener != null) listener.onEdited();
                }
                mode = MODE_NONE;
                panMoved = false;
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                clearHover();
                mode = MODE_NONE;
                panMoved = false;
                invalidate();
                return true;
        }
        return true;
    }

    /** Recompute hoverLane from current finger Y and ProjectStore.canHold(). */
    private void trackHover(float y) {
        int h = laneIndexAt(y);
        hoverLane = h;
        // With no lane under the finger, the drop is never legal.
        hoverLegal = (h >= 0 && h < project.lanes.size())
               && ProjectStore.canHold(project.lanes.get(h), touchClip);
    }

    private void clearHover() {
        hoverLane = -1;
        hoverLegal = false;
    }

    /** Drop touchClip into hoverLane if it is a legal cross-lane move. */
    private void dropOnHoveredLane() {
        if (project == null || touchClip == null || hoverLane < 0 || hoverLane >= project.lanes.size()) return;
        // downLane is -1 unless the gesture began in MODE_MOVE.
        if (downLane < 0 || hoverLane == downLane) return;   // same lane → already placed by finger
        if (!hoverLegal) {
            // Illegal drop: haptic feedback only, no clip state change.
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            return;
        }
        String dstLaneId = project.lanes.get(hoverLane).id;
        // The success tick plays only when moveClip reports the move happened.
        if (ProjectStore.moveClip(project, touchClip.id, dstLaneId, touchClip.startMs)) {
            performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /** Pan by a fixed step toward an edge the dragged clip is pressed against,
     *  so one gesture can reach the whole timeline. */
    private void autoPan(float viewX) {
        float edge = 24f * dp, max = 12f * dp;
        // Each move event near an edge pans by 12 dp, so the speed depends on the touch event
        // rate. The right bound comes from clampScroll.
        if (viewX < edge && scrollX > 0) scrollX = clampScroll(scrollX - max);
        else if (viewX > getWidth() - edge) scrollX = clampScroll(scrollX + max);
    }

    private boolean isImage(Clip c) {
        Project.Asset a = project.assetById(c.assetId);
        return a != null && "image".equals(a.type);
    }

    private Clip clipAt(float x, float y) {
        if (project == null) return null;
        for (int i = 0; i < project.lanes.size(); i++) {
            float top = laneTop(i);
            // A y inside the gap between lanes matches no lane and returns null.
            if (y < top || y > top + laneH()) continue;
            long t = (long) ((scrollX + x) / pxPerMs);
            for (Clip c : project.lanes.get(i).clips) {
                // The interval is half-open, so at a shared boundary the later clip is hit. The
                // first lane and clip that match win.
                if (t >= c.startMs && t < c.endMs()) return c;
            }
        }
        return null;
    }

    private long snap(long ms, Clip self) {
        // The threshold is 10 dp in screen pixels, so its time span shrinks as zoom grows: at 2x
        // density and 0.04 px/ms it is 500 ms. The nearest edge of any other clip in any lane
        // wins.
        float best = SNAP_DP * dp; // px threshold
        long out = ms;
        for (Lane l : project.lanes) {
            for (Clip o : l.clips) {
                if (o == self) continue;
                for (long edge : new long[]{o.startMs, o.endMs()}) {
                    float dx = Math.abs((edge - ms) * pxPerMs);
                    if (dx < best) { best = dx; out = edge; }
                }
            }
        }
        // The playhead replaces a clip edge only when strictly closer.
        if (Math.abs((playheadMs - ms) * pxPerMs) < best) out = playheadMs;
        return out;
    }

    /** Lane index for a canvas y coordinate; -1 above the lanes or without lanes,
     *  y below the last lane maps to the last lane. */
    public static int laneIndexFor(float y, float rulerHeight, float laneH, float gap, int laneCount) {
        if (laneCount <= 0 || laneH <= 0f) return -1;
        if (y < rulerHeight) return -1;
        float rel = y - rulerHeight;
        // The gap below each lane counts toward that lane. With ruler 36, lane 104 and gap 6, y =
        // 150 gives (150-36)/110 = lane 1.
        int idx = (int) (rel / (laneH + gap));
        if (idx < 0) return -1;
        return Math.min(idx, laneCount - 1);
    }

    private int laneIndexAt(float y) {
        int lanes = project == null ? 0 : project.lanes.size();
        return laneIndexFor(y, rulerH(), laneH(), 3f * dp, lanes);
    }

    /** Gesture mode for a finger down: only a press on the selected clip edits it
     *  (trim near an edge, otherwise move); everything else pans. */
    public static int modeForDown(boolean onRuler, boolean hasClip, boolean isSelectedClip,
                                  float dStartPx, float dEndPx, float slopPx) {
        // The ruler, empty space and unselected clips all pan. Selecting takes a separate tap.
        if (onRuler || !hasClip || !isSelectedClip) return MODE_PAN;
        // An edge counts as hit within slopPx. When both edges are in range, the closer one wins
        // and a tie goes to the left edge.
        if (dStartPx <= slopPx && dStartPx <= dEndPx) return MODE_TRIM_L;
        if (dEndPx <= slopPx) return MODE_TRIM_R;
        return MODE_MOVE;
    }

    /** Auto-follow must yield while the user gestures and until the pan hold expires. */
    public static boolean shouldFollowPlayhead(boolean gestureActive, long nowMs, long panHoldUntilMs) {
        return !gestureActive && nowMs >= panHoldUntilMs;
    }
}
