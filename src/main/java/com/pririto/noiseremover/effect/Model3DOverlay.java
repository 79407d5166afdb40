/*
 * Plays a numbered sequence of PNG frames from a directory as an overlay while the edited time is
 * inside the clip's range, and returns a transparent bitmap outside it. getBitmap measures edited
 * time from the first presentation time it receives, plus timelineOffsetMs, and turns it into a
 * frame index using the asset's frame rate. Only when the index changes does it decode that file,
 * scale it onto a full-size canvas with place, and recycle the previous bitmap. The result is held
 * in current and shownIndex between calls.
 */
package com.pririto.noiseremover.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.media3.effect.BitmapOverlay;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Project;

import java.io.File;
import java.util.Locale;

/**
 * Overlay that flip-books the clip's pre-rendered frames during the clip's visible
 * window. Frames are decoded lazily and only the current one is held, so memory
 * stays at one bitmap regardless of clip length.
 */
public final class Model3DOverlay extends BitmapOverlay {

    private final Clip clip;
    private final File framesDir;
    private final int frameCount;
    private final int frameFps;
    private final int outW;
    private final int outH;
    private final long timelineOffsetMs;

    /**
     * Sentinel until the first getBitmap call, which records that call's presentation time as
     * edited time timelineOffsetMs.
     */
    private long baseUs = Long.MIN_VALUE;
    private int shownIndex = -1;
    private Bitmap current;
    private Bitmap blank;

    public Model3DOverlay(Project p, Clip clip, Project.Asset asset, int width, int height,
                          long timelineOffsetMs) {
        this.clip = clip;
        // The path of asset.uri is used as the directory that holds the numbered frame files.
        this.framesDir = new File(Uri.parse(asset.uri).getPath());
        // The count is at least 1, so the modulo in getBitmap never divides by zero; the rate
        // falls back to 12 fps when it is zero or negative.
        this.frameCount = Math.max(1, asset.frameCount);
        this.frameFps = asset.frameFps > 0 ? asset.frameFps : 12;
        this.outW = width;
        this.outH = height;
        this.timelineOffsetMs = timelineOffsetMs;
    }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        // Example: with an offset of 5000 ms, a frame 1.5 s after the first one maps to edited
        // time 6500 ms.
        long editedMs = (presentationTimeUs - baseUs) / 1000L + timelineOffsetMs;
        if (editedMs < clip.startMs || editedMs >= clip.endMs()) return blank();

        long localMs = editedMs - clip.startMs;
        // Example: 2500 ms into the clip at 12 fps gives index 30; with 24 frames it wraps to 6,
        // so the sequence loops.
        int idx = (int) (localMs * frameFps / 1000L);
        if (frameCount > 0) idx = idx % frameCount;
        if (idx != shownIndex || current == null) {
            Bitmap raw = decode(idx);
            // A missing or undecodable frame returns blank but leaves shownIndex unchanged, so the
            // next call tries that frame again.
            if (raw == null) return blank();
            Bitmap placed = place(raw);
            // raw is no longer needed once drawn into placed, and the old placed bitmap is
            // recycled before it is replaced, so only one full-size frame is held.
            raw.recycle();
            if (current != null && !current.isRecycled()) current.recycle();
            current = placed;
            shownIndex = idx;
        }
        return current;
    }

    private Bitmap decode(int idx) {
        // Frame names are zero-padded to three digits, for example index 7 reads f007.png.
        File f = new File(framesDir, String.format(Locale.ROOT, "f%03d.png", idx));
        if (!f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scale + position the sprite onto a full-size transparent canvas,
     *  honouring the clip's stickerX/stickerY/stickerScale (same model as stickers). */
    private Bitmap place(Bitmap sprite) {
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // The sprite's height is half the output height times the scale, which is floored at 0.1,
        // and its width keeps the sprite's aspect ratio; at 1080 px tall and scale 1 the sprite is
        // 540 px high.
        float scale = Math.max(0.1f, clip.stickerScale);
        float h = outH * 0.5f * scale;
        float w = h * sprite.getWidth() / Math.max(1, sprite.getHeight());
        float cx = outW * clip.stickerX;
        float cy = outH * clip.stickerY;
        RectF dst = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        c.drawBitmap(sprite, new Rect(0, 0, sprite.getWidth(), sprite.getHeight()), dst, null);
        return out;
    }

    private Bitmap blank() {
        // Allocated once and never drawn on, so it stays fully transparent.
        if (blank == null) blank = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        return blank;
    }
}
