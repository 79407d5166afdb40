/*
 * Draws the peaks array as one vertical bar per pixel column centred on the mid-height, with a
 * playhead line over it. Both setters call invalidate so the next onDraw reflects the new state.
 * Touches report a clamped position fraction to the seek listener.
 */
package com.pririto.noiseremover.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Draws a peak-bucket waveform with a playhead line; tap/drag to seek. */
public class WaveformView extends View {

    /** Callback with a fraction in [0..1] along the waveform. */
    public interface SeekListener { void onSeek(float fraction); }

    private final Paint wave = new Paint();
    private final Paint head = new Paint();
    private float[] peaks;
    private float playhead;
    private SeekListener seekListener;

    public WaveformView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        wave.setColor(0xFF93C5FD);
        wave.setStrokeWidth(2f);
        head.setColor(0xFF2563EB);
        head.setStrokeWidth(3f);
    }

    public void setPeaks(float[] p) { peaks = p; invalidate(); }

    /** Position the playhead line, fraction [0..1]. */
    public void setPlayhead(float fraction) {
        // Out-of-range fractions pin the line to the left or right edge.
        playhead = Math.max(0, Math.min(1, fraction));
        invalidate();
    }

    public void setSeekListener(SeekListener l) { seekListener = l; }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        c.drawColor(0x00000000);
        if (peaks != null && peaks.length > 0) {
            float mid = h / 2f;
            for (int x = 0; x < w; x++) {
                // Maps each column proportionally onto a bucket, e.g. w=200 with 50 peaks gives
                // x=199 → 199*50/200 = 49, the last bucket.
                int idx = Math.min(peaks.length - 1, x * peaks.length / Math.max(1, w));
                // Scales to half the height minus a 2px margin, never below 1px, e.g. peak 0.5
                // with h=100 gives 24px each side.
                float amp = Math.max(1f, peaks[idx] * (h / 2f - 2f));
                c.drawLine(x, mid - amp, x, mid + amp, wave);
            }
        }
        float px = playhead * w;
        c.drawLine(px, 0, px, h, head);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (seekListener != null && (e.getAction() == MotionEvent.ACTION_DOWN
                || e.getAction() == MotionEvent.ACTION_MOVE)) {
            // Width is floored at 1 to avoid dividing by zero before layout, and the result is
            // clamped because a drag can leave the view.
            float f = Math.max(0, Math.min(1, e.getX() / Math.max(1, getWidth())));
            seekListener.onSeek(f);
            // Consuming ACTION_DOWN keeps the following ACTION_MOVE events arriving here.
            return true;
        }
        return super.onTouchEvent(e);
    }
}
