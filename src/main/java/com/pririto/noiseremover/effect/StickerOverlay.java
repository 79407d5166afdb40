/*
 * Paints every sticker clip that is active at the current edited time, either an image or text,
 * into one full-frame bitmap, with a short scale-and-fade entrance. The constructor copies the
 * clips, sorts them by start time and decodes each referenced image asset once into images, keyed
 * by asset id. getBitmap builds a key from the visible clip ids and their quantised entrance
 * progress, and calls draw only when that key changes; otherwise it returns the cached bitmap.
 * Text uses the brand kit's bold font when a kit is given, and the default bold typeface
 * otherwise.
 */
package com.pririto.noiseremover.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.media3.effect.BitmapOverlay;

import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.Fonts;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Project;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StickerOverlay extends BitmapOverlay {
    /**
     * Sorted by startMs, and draw paints in this order, so a sticker that starts later is painted
     * over one that starts earlier.
     */
    private final List<Clip> stickers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final int width;
    private final int height;
    private final long timelineOffsetMs;
    private final Typeface face;

    private long baseUs = Long.MIN_VALUE;
    private String currentKey = null;
    private Bitmap current;

    public StickerOverlay(Context context, Project project, List<Clip> stickerClips,
                          int width, int height, long timelineOffsetMs) {
        this(context, project, stickerClips, width, height, timelineOffsetMs, null);
    }

    public StickerOverlay(Context context, Project project, List<Clip> stickerClips,
                          int width, int height, long timelineOffsetMs, BrandKit kit) {
        this.timelineOffsetMs = timelineOffsetMs;
        this.face = kit == null ? Typeface.DEFAULT_BOLD : Fonts.bold(context, kit.fontId);
        stickers.addAll(stickerClips);
        stickers.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        this.width = width;
        this.height = height;
        for (Clip clip : stickerClips) {
            // Clips that share an asset decode it only once.
            if (clip.assetId == null || images.containsKey(clip.assetId)) continue;
            Project.Asset asset = project.assetById(clip.assetId);
            if (asset == null) continue;
            // Any open or decode failure is swallowed; such a clip then falls back to its text, if
            // it has any.
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(asset.uri))) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) images.put(clip.assetId, bitmap);
            } catch (Exception ignored) {
            }
        }
    }

    /** Entrance motion timing. */
    public static final long POP_MS = 280L;
    /**
     * Progress is rounded to ninths, so an entrance produces at most ten distinct keys and
     * repaints.
     */
    private static final int POP_STEPS = 9;

    /** Manual stickers pop in; imported brand marks (tag "brand:") stay put. */
    public static boolean animates(Clip clip) {
        return clip.tag == null || !clip.tag.startsWith("brand:");
    }

    /** Entrance progress in [0, 1], derived from edited time. Quantised so the
     *  overlay repaints a handful of times instead of every frame. */
    public static float popAt(Clip clip, long editedMs) {
        if (!animates(clip)) return 1f;
        // Example: 140 ms after the start, t is 0.5, which rounds to 5/9 ≈ 0.556; before the start
        // t is negative and is clamped to 0.
        float t = (editedMs - clip.startMs) / (float) POP_MS;
        if (t >= 1f) return 1f;
        return Math.max(0f, Math.round(t * POP_STEPS) / (float) POP_STEPS);
    }

    /** Scale factor during the pop. */
    public static float popScale(float pop) {
        // Progress 0 gives 0.6 plus 0.4 times easeOutBack(0), and progress 1 gives 0.6 plus 0.4
        // times easeOutBack(1).
        return 0.6f + 0.4f * EntranceMotion.easeOutBack(pop);
    }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        // Same time mapping as the frame overlay: the first presentation time seen counts as
        // edited time timelineOffsetMs.
        long editedTimeMs = (presentationTimeUs - baseUs) / 1000L + timelineOffsetMs;
        List<Clip> visible = new ArrayList<>();
        List<Float> pops = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        for (Clip clip : stickers) {
            // The range is half-open, so a sticker disappears exactly at endMs.
            if (editedTimeMs < clip.startMs || editedTimeMs >= clip.endMs()) continue;
            visible.add(clip);
            float pop = popAt(clip, editedTimeMs);
            pops.add(pop);
            // Key on the quantised step, not the raw time, so a static sticker keeps
            // its cached bitmap and moving ones only repaint when they visibly change.
            key.append(clip.id).append(pop < 1f ? "@" + pop : "").append(';');
        }
        String keyText = key.toString();
        // When no sticker is visible the key is empty, so a single transparent bitmap is drawn and
        // then reused until a sticker appears.
        if (keyText.equals(currentKey) && current != null) return current;
        currentKey = keyText;
        current = draw(visible, pops);
        return current;
    }

    private Bitmap draw(List<Clip> visible, List<Float> pops) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With nothing visible the transparent bitmap is returned without creating a canvas.
        if (visible.isEmpty()) return bitmap;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        for (int i = 0; i < visible.size(); i++) {
            Clip clip = visible.get(i);
            float pop = pops.get(i);
            // The base height is one sixth of the frame height times stickerScale, for example 180
            // px at 1080 tall and scale 1; stickerX and stickerY are fractions of the frame that
            // give the centre.
            float baseHeight = height / 6f * clip.stickerScale;
            float cx = clip.stickerX * width;
            float cy = clip.stickerY * height;

            // Opacity ramps in faster than the scale.
            int alpha = Math.round(Math.max(0f, Math.min(1f, clip.opacity)) * 255f
                    * Math.min(1f, pop * 1.6f));

            // restoreToCount with this saved count undoes this clip's translate and scale, even
            // after the nested save in the text-box branch.
            int save = canvas.save();
            if (pop < 1f) {
                // Example: at pop 0 the sticker is shifted down by 3% of the frame height, and the
                // shift shrinks to nothing as pop reaches 1.
                float s = popScale(pop);
                // Rise slightly as it lands.
                canvas.translate(0f, height * 0.03f * (1f - pop));
                canvas.scale(s, s, cx, cy);
            }

            Bitmap image = clip.assetId != null ? images.get(clip.assetId) : null;
            if (image != null) {
                // The image's aspect ratio is kept; the height is fixed at baseHeight and the
                // width follows.
                float drawWidth = baseHeight * image.getWidth() / Math.max(1, image.getHeight());
                RectF dest = new RectF(cx - drawWidth / 2f, cy - baseHeight / 2f,
                        cx + drawWidth / 2f, cy + baseHeight / 2f);
                paint.setAlpha(alpha);
                canvas.drawBitmap(image, null, dest, paint);
            } else if (clip.text != null && !clip.text.isEmpty()) {
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setTextSize(baseHeight);
                text.setTextAlign(Paint.Align.CENTER);
                // Text of at most two code points that is not made only of word characters, @, #
                // or dots counts as emoji; it gets no custom typeface, colour or shadow. "OK" is
                // therefore styled text, while a single pictograph is not.
                boolean emoji = clip.text.codePointCount(0, clip.text.length()) <= 2
                        && !clip.text.matches("[\\w@#.]+");
                if (!emoji) {
                    text.setTypeface(face);
                    text.setColor(android.graphics.Color.WHITE);
                    text.setShadowLayer(baseHeight / 8f, 0, baseHeight / 16f, 0xAA000000);
                }
                text.setAlpha(alpha);
                // Non-emoji text longer than 14 chars wraps. The wrap width is twice the distance
                // from the centre to the nearer side, minus 8, kept between 30% and 88% of the
                // frame width; at width 1080 and centre x 100 that is 192, raised to 324.
                if (!emoji && clip.text.length() > 14) {
                    // Long labels wrap into a centred chip so they stay inside the frame.
                    int wrapWidth = (int) Math.max(width * 0.3f,
                            Math.min(width * 0.88f,
                                    2f * Math.min(cx, width - cx) - 8f));
                    TextPaint tp = new TextPaint(text);
                    tp.setTextSize(baseHeight * 0.72f);
                    // Left alignment on the paint lets the layout's ALIGN_CENTER do the centring
                    // within wrapWidth.
                    tp.setTextAlign(Paint.Align.LEFT);
                    StaticLayout layout = StaticLayout.Builder
                            .obtain(clip.text, 0, clip.text.length(), tp, wrapWidth)
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setLineSpacing(0f, 1.05f)
                            .setIncludePad(false).build();
                    // The box is sized to the widest laid-out line instead of the full wrap width.
                    float maxLine = 0f;
                    for (int j = 0; j < layout.getLineCount(); j++) {
                        maxLine = Math.max(maxLine, layout.getLineWidth(j));
                    }
                    float pad = baseHeight * 0.35f;
                    float vPad = baseHeight * 0.22f;
                    Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
                    box.setColor(0x80000000);
                    // The box alpha follows clip opacity up to 0x80 and replaces the alpha from
                    // setColor; it does not use the entrance fade.
                    box.setAlpha(Math.round(clip.opacity * 0x80));
                    RectF boxRect = new RectF(cx - maxLine / 2f - pad, cy - layout.getHeight() / 2f - vPad,
                            cx + maxLine / 2f + pad, cy + layout.getHeight() / 2f + vPad);
                    canvas.drawRoundRect(boxRect, baseHeight * .3f, baseHeight * .3f, box);
                    canvas.save();
                    // Lines are centred within the wrapWidth-wide layout, so shifting its left
                    // edge to cx − wrapWidth/2 centres them on cx inside the box.
                    canvas.translate(cx - wrapWidth / 2f, cy - layout.getHeight() / 2f);
                    layout.draw(canvas);
                    canvas.restore();
                } else {
                    // The baseline is moved down by 0.35·baseHeight so the glyphs sit roughly
                    // centred on cy.
                    canvas.drawText(clip.text, cx, cy + baseHeight * .35f, text);
                }
            }
            canvas.restoreToCount(save);
        }
        return bitmap;
    }
}
