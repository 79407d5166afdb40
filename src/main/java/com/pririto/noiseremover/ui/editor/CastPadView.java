package com.pririto.noiseremover.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pririto.noiseremover.cast.CastController;

/**
 * Touch pad that drives a cursor on the cast screen. Drag moves it, tap
 * clicks, hold-drag presses the button while moving, two fingers scroll and
 * zoom the timeline. The cursor is sent as unit coordinates.
 */
public class CastPadView extends View {
    /**
     * The cursor is in unit coordinates and starts at the screen centre. It stays in 0..1 via
     * clamp and persists across gestures.
     */
    private float cx = 0.5f, cy = 0.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private CastController cast;
    private float downX, downY;
    private long downAt;
    private float lastX, lastY;
    private boolean dragging, moved;
    // Two-finger scrolls the timeline instead of moving the cursor.
    private boolean twoFinger;
    private float twoLastDist, twoLastX;
    private boolean connected = true;

    public CastPadView(Context c, AttributeSet a) {
        super(c, a);
        dp = c.getResources().getDisplayMetrics().density;
    }

    public void bind(CastController controller) {
        this.cast = controller;
    }

    /** When false the pad shows that the screen is disconnected. */
    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xF20B0E14);
        paint.setColor(0xFF2A3444);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        float m = 14 * dp;
        canvas.drawRoundRect(m, m, getWidth() - m, getHeight() - m, 10 * dp, 10 * dp, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (connected) {
            paint.setColor(0xFF5E6B7C);
            paint.setTextSize(12 * dp);
            canvas.drawText("Controlling the big screen", getWidth() / 2f,
                    getHeight() / 2f - 8 * dp, paint);
            paint.setTextSize(10 * dp);
            canvas.drawText("move = cursor · tap = click · hold = drag · two fingers = timeline",
                    getWidth() / 2f, getHeight() / 2f + 10 * dp, paint);
        } else {
            paint.setColor(0xFFE0B23C);
            paint.setTextSize(13 * dp);
            canvas.drawText("Screen disconnected — waiting for it to come back…",
                    getWidth() / 2f, getHeight() / 2f - 8 * dp, paint);
            paint.setColor(0xFF5E6B7C);
            paint.setTextSize(10 * dp);
            canvas.drawText("the TV page reconnects by itself · ✕ Stop remote to exit",
                    getWidth() / 2f, getHeight() / 2f + 10 * dp, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With no controller bound, touches are still consumed so the view keeps receiving the
        // gesture, but nothing is sent.
        if (cast == null) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture resets its slop, hold and two-finger state; the cursor position
                // carries over.
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                downAt = System.currentTimeMillis();
                dragging = false;
                moved = false;
                twoFinger = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into timeline control until the final
                // ACTION_UP.
                twoFinger = true;
                if (dragging) {
                    cast.padEvent("up"); // release a half-dragged click first
                    dragging = false;
                }
                twoLastDist = dist(e);
                twoLastX = mid(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (twoFinger && e.getPointerCount() >= 2) {
                    // Horizontal motion scrolls, the pinch ratio zooms.
                    float mx = mid(e);
                    float sx = mx - twoLastX;
                    twoLastX = mx;
                    float d = dist(e);
                    // The zoom is the ratio to the previous move, not to the gesture start,
                    // because twoLastDist is overwritten below. Example: fingers going from 200px
                    // to 220px apart send 1.1. A zero baseline, from coincident pointers, sends 1
                    // (no zoom).
                    float zoom = twoLastDist > 0 ? (d / twoLastDist) : 1f;
                    twoLastDist = d;
                    // The sign is flipped: fingers moving right by 30px send -30.
                    cast.scroll(-sx, zoom);
                    return true;
                }
                float dx = e.getX() - lastX, dy = e.getY() - lastY;
                lastX = e.getX();
                lastY = e.getY();
                // The slop is 6dp from the down point. Once exceeded, the gesture counts as moved
                // until the next ACTION_DOWN, so it can no longer click or start a hold-drag.
                if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > 6 * dp)
                    moved = true;
                // Hold still → press & drag; not on the finger left from a two-finger gesture, whose
                // lift sends no pad event.
                if (!dragging && !moved && !twoFinger && System.currentTimeMillis() - downAt > 300) {
                    // The hold is detected only when a MOVE arrives after 300ms without leaving
                    // the slop. A finger that produces no move events starts no drag.
                    dragging = true;
                    cast.padEvent("down");
                    performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
                // Motion is relative: a full pad-width swipe moves the cursor one full screen
                // width. Math.max(1, …) avoids dividing by zero before layout.
                cx = clamp(cx + dx / Math.max(1, getWidth()));
                cy = clamp(cy + dy / Math.max(1, getHeight()));
                cast.cursor(cx, cy);
                return true;
            case MotionEvent.ACTION_UP:
                // Ending a two-finger gesture sends no pad event.
                if (twoFinger) {
                    twoFinger = false;
                } else if (dragging) {
                    cast.padEvent("up");
                    dragging = false;
                } else if (!moved && System.currentTimeMillis() - downAt < 250) {
                    cast.padEvent("click");
                } else if (dragging) {
                    cast.padEvent("up");
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture must still release a pressed button on the screen.
                if (dragging) cast.padEvent("up");
                dragging = false;
                twoFinger = false;
                return true;
        }
        return true;
    }

    private static float dist(MotionEvent e) {
        // With fewer than two pointers the distance is 0, which the zoom step treats as no zoom.
        if (e.getPointerCount() < 2) return 0;
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float mid(MotionEvent e) {
        // With one pointer this falls back to that pointer's x.
        if (e.getPointerCount() < 2) return e.getX(0);
        return (e.getX(0) + e.getX(1)) / 2f;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
