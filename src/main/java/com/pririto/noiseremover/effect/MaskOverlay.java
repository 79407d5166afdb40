/*
 * Draws one full-frame bitmap for a mask id from MASKS and returns that same bitmap to the overlay
 * pipeline on every frame. The instance stores the id, with null stored as the empty id, and the
 * output size. getBitmap calls the static draw on the first request and keeps the result in bmp,
 * so later frames do no drawing. draw picks a branch by id and paints strokes, even-odd cut-out
 * paths, radial gradients or point grain onto a transparent canvas. An unknown or empty id leaves
 * the bitmap fully transparent.
 */
package com.pririto.noiseremover.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.media3.effect.BitmapOverlay;

import java.util.Random;

/**
 * Full-frame procedural masks (vignette, film look, light leak, frames, cut-outs).
 * The bitmap is drawn once and reused for every frame.
 */
public final class MaskOverlay extends BitmapOverlay {

    /** id → label. */
    public static final String[][] MASKS = {
            {"", "None"},
            {"vignette", "Vignette"},
            {"film", "Film look (grain + vignette)"},
            {"leak", "Light leak"},
            {"border_white", "White frame"},
            {"border_black", "Black frame"},
            {"circle", "Circle window"},
            {"rounded", "Rounded corners"},
    };

    private final String id;
    private final int width;
    private final int height;

    public MaskOverlay(String maskId, int width, int height) {
        // Storing null as the empty id makes draw take its default branch, which leaves the frame
        // transparent.
        this.id = maskId == null ? "" : maskId;
        this.width = width;
        this.height = height;
    }

    /**
     * Scans MASKS comparing the id column, with null treated as the empty id; an unknown id also
     * gets "None".
     */
    public static String labelOf(String id) {
        for (String[] m : MASKS) if (m[0].equals(id == null ? "" : id)) return m[1];
        return "None";
    }

    /**
     * Built once on the first getBitmap call and never rebuilt, because the presentation time is
     * ignored.
     */
    private Bitmap bmp;

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        if (bmp == null) bmp = draw(id, width, height);
        return bmp;
    }

    public static Bitmap draw(String mask, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // r is the shorter side, so stroke widths and radii scale with the smaller dimension in
        // either orientation; at 1920x1080, r is 1080 and the border stroke is 48.6 px.
        float r = Math.min(w, h);
        switch (mask == null ? "" : mask) {
            case "border_white":
            case "border_black":
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(r * 0.045f);
                p.setColor("border_white".equals(mask) ? 0xFFFFFFFF : 0xFF000000);
                // The inset is half the stroke width (0.0225 is 0.045/2), so the outer edge of the
                // stroke lands on the bitmap border and the whole band stays visible.
                c.drawRect(r * 0.0225f, r * 0.0225f, w - r * 0.0225f, h - r * 0.0225f, p);
                break;
            case "circle": {
                // Transparent circle window on a black field; the rest of the frame is cut.
                p.setColor(0xFF000000);
                Path full = new Path();
                full.addRect(0, 0, w, h, Path.Direction.CW);
                Path hole = new Path();
                hole.addCircle(w / 2f, h / 2f, r * 0.48f, Path.Direction.CCW);
                full.addPath(hole);
                // The rect winds clockwise and the circle counter-clockwise; under EVEN_ODD the
                // overlap counts twice and stays unfilled, which makes the hole. At 1920x1080 the
                // hole has radius 518.4 and is centred at (960, 540).
                full.setFillType(Path.FillType.EVEN_ODD);
                c.drawPath(full, p);
                break;
            }
            case "rounded": {
                p.setColor(0xFF000000);
                Path full = new Path();
                full.addRect(0, 0, w, h, Path.Direction.CW);
                Path hole = new Path();
                // Same cut-out as the circle, but the hole is the whole frame with corners rounded
                // by 0.08·r, so only the four corner slivers are painted black.
                hole.addRoundRect(new RectF(0, 0, w, h), r * 0.08f, r * 0.08f, Path.Direction.CCW);
                full.addPath(hole);
                full.setFillType(Path.FillType.EVEN_ODD);
                c.drawPath(full, p);
                break;
            }
            case "vignette":
                vignette(c, w, h, 0.62f, 0xAA000000);
                break;
            case "leak":
                // Warm top-right light leak.
                RadialGradient g = new RadialGradient(w * 0.92f, h * 0.08f, r * 0.9f,
                        new int[]{0x66FFB84D, 0x33FF5E3A, 0x00000000}, new float[]{0f, 0.45f, 1f},
                        Shader.TileMode.CLAMP);
                // The gradient is centred near the top-right corner with radius 0.9·r; CLAMP keeps
                // its last, fully transparent stop for every pixel beyond that radius.
                p.setShader(g);
                c.drawRect(0, 0, w, h, p);
                break;
            case "film":
                // The vignette is drawn first and the grain second, so grain points sit on top and
                // are not darkened by the vignette.
                vignette(c, w, h, 0.6f, 0x99000000);
                grain(c, w, h, 0x16);
                break;
            default:
                break;
        }
        return bmp;
    }

    private static void vignette(Canvas c, int w, int h, float edge, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The radius is half the diagonal, so the last stop reaches the corners exactly; at
        // 1920x1080 the radius is about 1101 px and, with edge 0.62, the tint starts about 683 px
        // from the centre.
        float r = (float) Math.hypot(w, h) / 2f;
        RadialGradient g = new RadialGradient(w / 2f, h / 2f, r,
                new int[]{0x00000000, 0x00000000, color},
                new float[]{0f, edge, 1f}, Shader.TileMode.CLAMP);
        p.setShader(g);
        c.drawRect(0, 0, w, h, p);
    }

    private static void grain(Canvas c, int w, int h, int alpha) {
        Paint p = new Paint();
        // The fixed seed gives the same grain pattern on every draw. There is one point per 220
        // pixels (9425 at 1920x1080), each randomly black or white at the given alpha.
        Random rnd = new Random(7);
        int n = (w * h) / 220;
        for (int i = 0; i < n; i++) {
            boolean light = rnd.nextBoolean();
            p.setColor(Color.argb(alpha, light ? 255 : 0, light ? 255 : 0, light ? 255 : 0));
            c.drawPoint(rnd.nextInt(w), rnd.nextInt(h), p);
        }
    }
}
