package com.pririto.noiseremover.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.OverlaySettings;
import androidx.media3.common.VideoCompositorSettings;
import androidx.media3.common.util.Size;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;

import com.google.common.collect.ImmutableList;
import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.BrandStore;
import com.pririto.noiseremover.effect.AdjustmentEffects;
import com.pririto.noiseremover.effect.ClipEffects;
import com.pririto.noiseremover.effect.EntranceMotion;
import com.pririto.noiseremover.effect.FadeTransitionOverlay;
import com.pririto.noiseremover.effect.KenBurns;
import com.pririto.noiseremover.effect.LutEffects;
import com.pririto.noiseremover.effect.MaskOverlay;
import com.pririto.noiseremover.effect.Model3DOverlay;
import com.pririto.noiseremover.effect.StickerOverlay;
import com.pririto.noiseremover.effect.SubtitleOverlay;
import com.pririto.noiseremover.export.ExportRules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Media3 {@link Composition} from this project.
 *
 * <p>The first lane holding visual clips is the master {@link EditedMediaItemSequence};
 * when its clips don't touch, a black still fills the gap so the output runs to
 * {@link Project#durationMs()}. When the project has a collage plan, a partner sequence is
 * composited side by side with the master inside the plan's windows only, without audio.
 * Clip effects, fade transitions, the mask overlay, subtitles and stickers all bake
 * from the project data.
 */
public final class CompositionBuilder {

    private CompositionBuilder() {
    }

    /** The first lane holding visual clips — the master track — independent of its slot. */
    public static Lane videoLane(Project project) {
        // Sticker and subtitle lanes are skipped outright. The first lane, in list order, with at
        // least one non-audio clip whose asset is a video or image wins. Clips whose asset id
        // doesn't resolve never count.
        for (Lane lane : project.lanes) {
            if ("sticker".equals(lane.kind) || "subtitle".equals(lane.kind)) continue;
            for (Clip clip : lane.clips) {
                if (clip.isSticker() || clip.isSubtitle() || clip.audioOnly) continue;
                Project.Asset a = project.assetById(clip.assetId);
                if (a != null && ("video".equals(a.type) || "image".equals(a.type))) {
                    return lane;
                }
            }
        }
        // Null means no visual clip anywhere; build() turns that into an IOException.
        return null;
    }

    /** Every subtitle clip across all lanes. */
    public static List<Clip> allSubtitles(Project project) {
        List<Clip> out = new ArrayList<>();
        for (Lane lane : project.lanes)
            for (Clip clip : lane.clips)
                if (clip.isSubtitle()) out.add(clip);
        return out;
    }

    /** Every sticker clip across all lanes. */
    public static List<Clip> allStickers(Project project) {
        List<Clip> out = new ArrayList<>();
        for (Lane lane : project.lanes)
            for (Clip clip : lane.clips)
                if (clip.isSticker()) out.add(clip);
        return out;
    }

    /** Every 3D-model clip across all lanes (baked by {@link Model3DOverlay}). */
    public static List<Clip> allModel3d(Project project) {
        List<Clip> out = new ArrayList<>();
        for (Lane lane : project.lanes)
            for (Clip clip : lane.clips) {
                Project.Asset a = project.assetById(clip.assetId);
                if (a != null && "model3d".equals(a.type)) out.add(clip);
            }
        return out;
    }

    /** Composition without a frame-rate cap. */
    public static Composition build(Context context, Project project,
                                    int outWidth, int outHeight) throws IOException {
        return build(context, project, outWidth, outHeight, 0);
    }

    /**
     * @param outWidth/outHeight when set (> 0) every visual clip is presented to this size
     *        before the mask + subtitle overlays run; otherwise overlays use the project size.
     * @param maxFps when set (> 0) video items are capped to this frame rate.
     */
    public static Composition build(Context context, Project project,
                                    int outWidth, int outHeight, int maxFps) throws IOException {
        // Only this one lane feeds the master sequence. Visual clips on any other lane are not
        // added to it.
        Lane videoLane = videoLane(project);
        if (videoLane == null) {
            throw new IOException("Add a video or image to the timeline first");
        }
        // Every visual clip of the master lane, in time order.
        List<Clip> clips = new ArrayList<>();
        for (Clip clip : videoLane.clips) {
            if (clip.audioOnly) continue;   // audio-only clips carry no picture
            Project.Asset a = project.assetById(clip.assetId);
            if (a != null && ("video".equals(a.type) || "image".equals(a.type))) clips.add(clip);
        }
        // Gap filling below relies on ascending start times, since each gap is measured from where
        // the previous clip ended.
        clips.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        if (clips.isEmpty()) {
            throw new IOException("Add a video or image to the timeline first");
        }
        List<Clip> subtitles = allSubtitles(project);
        List<Clip> stickers = allStickers(project);
        // Overlays always need a concrete size, so without an output size they rasterize at the
        // project size.
        int targetW = outWidth > 0 ? outWidth : project.width;
        int targetH = outHeight > 0 ? outHeight : project.height;
        BrandKit brand = BrandStore.load(context);
        // One black PNG file is reused for every gap, so each export writes at most one file.
        File black = blackStill(context);

        EditedMediaItemSequence.Builder master = new EditedMediaItemSequence.Builder();
        long cursor = 0;
        int visualIndex = 0;
        for (Clip clip : clips) {
            // Counts visual clips only, not gaps: the first clip gets false, the second true, and
            // so on. The value only reaches KenBurns.
            boolean zoomOut = visualIndex++ % 2 == 1;   // true on every other clip
            // Black still over any gap before this clip.
            if (clip.startMs > cursor) {
                master.addItem(stillItem(context, project, Uri.fromFile(black),
                    clip.startMs - cursor, cursor, null, 0, "black", false, false,
                    outWidth, outHeight, targetW, targetH, subtitles, stickers, maxFps, null,
                    brand));
            }
            // Never null here, because clips were filtered on a resolvable asset.
            Project.Asset asset = project.assetById(clip.assetId);
            if ("image".equals(asset.type)) {
                // An IOException from preparing the image aborts the whole build, unlike the
                // partner lane, which falls back to black.
                master.addItem(stillItem(context, project,
                    StillPrep.prepare(context, Uri.parse(asset.uri), targetW, targetH),
                    clip.durationMs, clip.startMs, clip.effectId, clip.transitionMs,
                    clip.transitionKind, clip.kenBurns, zoomOut, outWidth, outHeight, targetW,
                    targetH, subtitles, stickers, maxFps, clip, brand));
            } else {
                // The source window is mediaInMs to mediaInMs + durationMs. Example: in 1000,
                // duration 4000 reads source 1000–5000 ms.
                MediaItem media = new MediaItem.Builder()
                    .setUri(Uri.parse(asset.uri))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.mediaInMs)
                        .setEndPositionMs(clip.mediaInMs + clip.durationMs)
                        .build())
                    .build();
                // Master items carry picture only; audio is stripped from every video clip.
                master.addItem(new EditedMediaItem.Builder(media)
                    .setRemoveAudio(true)
                    .setEffects(new Effects(ImmutableList.of(),
                        ImmutableList.copyOf(itemEffects(context, project, clip.startMs,
                            clip.durationMs, clip.effectId, clip.transitionMs,
                            clip.transitionKind, clip.kenBurns, zoomOut, outWidth, outHeight,
                            targetW, targetH, subtitles, stickers, maxFps, false, clip, brand))))
                    .build());
            }
            // max keeps the cursor from moving back when a clip ends inside an earlier one, so no
            // black gap is added then.
            cursor = Math.max(cursor, clip.endMs());
        }
        // Trailing gap up to the end of the longest lane.
        long programEnd = project.durationMs();
        // Tails of 40 ms or less are dropped, matching the 40 ms floor on still durations.
        // Example: end 10030, cursor 10000 adds no tail.
        boolean hasTail = programEnd > cursor + 40;
        if (hasTail) {
            master.addItem(stillItem(context, project, Uri.fromFile(black),
                programEnd - cursor, cursor, null, 0, "black", false, false, outWidth, outHeight,
                targetW, targetH, subtitles, stickers, maxFps, null, brand));
        }
        // The partner sequence is padded to this end so both sequences run equally long.
        long windowEnd = hasTail ? programEnd : cursor;

        // Collage windows: a partner sequence composites side by side with the master.
        CollagePlan collage = CollagePlan.of(project, videoLane);
        if (collage.isEmpty()) {
            return new Composition.Builder(master.build()).build();
        }
        // The master must stay first: SplitScreen treats input 0 as the master.
        return new Composition.Builder(
            Arrays.asList(
                master.build(),
                partnerSequence(context, project, collage, black, windowEnd,
                    outWidth, outHeight, maxFps)))
            .setVideoCompositorSettings(new SplitScreen(collage))
            .build();
    }

    /** The partner sequence: black stills between windows, the partner asset (image or
     *  clipped video) inside each window. */
    private static EditedMediaItemSequence partnerSequence(Context context, Project project,
                                                           CollagePlan plan, File black,
                                                           long windowEndMs, int outWidth,
                                                           int outHeight, int maxFps) {
        EditedMediaItemSequence.Builder seq = new EditedMediaItemSequence.Builder();
        long cursor = 0;
        for (CollagePlan.Window w : plan.windows()) {
            // Assumes windows arrive in time order. A window starting before the cursor gets no
            // black lead-in.
            if (w.fromMs > cursor) {
                seq.addItem(plainStill(project, Uri.fromFile(black), w.fromMs - cursor,
                    outWidth, outHeight, maxFps));   // black before this window
            }
            Project.Asset asset = project.assetById(w.partnerAssetId);
            // An unresolved partner asset still occupies the window with black, so the later
            // windows stay in step.
            if (asset == null) {
                seq.addItem(plainStill(project, Uri.fromFile(black), w.durationMs(),
                    outWidth, outHeight, maxFps));
            } else if ("image".equals(asset.type)) {
                Uri img;
                // A partner image that can't be prepared turns into black instead of failing the
                // export.
                try {
                    img = StillPrep.prepare(context, Uri.parse(asset.uri), outWidth,
                        outHeight);
                } catch (IOException e) {
                    img = Uri.fromFile(black);
                }
                seq.addItem(plainStill(project, img, w.durationMs(), outWidth, outHeight,
                    maxFps));
            } else {
                MediaItem media = new MediaItem.Builder()
                    .setUri(Uri.parse(asset.uri))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(w.partnerInMs)
                        .setEndPositionMs(w.partnerInMs + w.durationMs())
                        .build())
                    .build();
                seq.addItem(new EditedMediaItem.Builder(media)
                    .setRemoveAudio(true)
                    .setEffects(new Effects(ImmutableList.of(),
                        ImmutableList.copyOf(sizingEffects(outWidth, outHeight, maxFps,
                            false))))
                    .build());
            }
            // Set, not max'ed, to the window end; the next window's lead-in black is measured from
            // here.
            cursor = w.toMs;
        }
        // Black after the last window, up to the master's end.
        if (windowEndMs > cursor) {
            seq.addItem(plainStill(project, Uri.fromFile(black), windowEndMs - cursor,
                outWidth, outHeight, maxFps));   // black after the last window
        }
        return seq.build();
    }

    /** A partner-lane still (no clip effects or overlays), presented to the output size. */
    private static EditedMediaItem plainStill(Project project, Uri uri, long durationMs,
                                              int outWidth, int outHeight, int maxFps) {
        // Milliseconds become microseconds with a 40 ms floor. Example: a 25 ms gap lasts 40 ms
        // (40000 µs).
        return new EditedMediaItem.Builder(stillMedia(uri, durationMs))
            .setDurationUs(Math.max(40, durationMs) * 1000)
            .setFrameRate(ExportRules.stillFrameRate(maxFps, project.fps))
            .setEffects(new Effects(ImmutableList.of(),
                ImmutableList.copyOf(sizingEffects(outWidth, outHeight, maxFps, true))))
            .build();
    }

    /** Frame-rate cap (not for stills) + resize for partner items. */
    private static List<Effect> sizingEffects(int outWidth, int outHeight, int maxFps,
                                              boolean isPartnerStill) {
        List<Effect> out = new ArrayList<>();
        // Stills get their rate from setFrameRate instead, so they get no frame-drop effect.
        if (maxFps > 0 && !isPartnerStill) {
            out.add(FrameDropEffect.createDefaultFrameDropEffect(maxFps));
        }
        // Resizing needs both dimensions set; with either at 0 the item keeps its own size.
        if (outWidth > 0 && outHeight > 0) {
            out.add(Presentation.createForWidthAndHeight(outWidth, outHeight,
                Presentation.LAYOUT_SCALE_TO_FIT));
        }
        return out;
    }

    /** Effects for one master clip at absolute project time {@code clipStartMs}: the
     *  clip effect + resize + fade transition + mask + subtitles + stickers. */
    private static List<Effect> itemEffects(Context context, Project project, long clipStartMs,
                                            long clipDurationMs, String effectId,
                                            long transitionMs, String transitionKind,
                                            boolean kenBurns, boolean zoomOut, int outWidth,
                                            int outHeight, int targetW, int targetH,
                                            List<Clip> subtitles, List<Clip> stickers, int maxFps,
                                            boolean isStill, Clip clip, BrandKit brand) {
        List<Effect> effects = new ArrayList<>();
        // Stills (isStill) are rated through setFrameRate, so only video gets frame dropping.
        if (maxFps > 0 && !isStill) {
            effects.add(FrameDropEffect.createDefaultFrameDropEffect(maxFps));
        }

        // Clip effect, then the clip's LUT and adjustments.
        effects.addAll(ClipEffects.forId(effectId));
        // Black gap stills pass a null clip. They get no LUT or adjustments and are never
        // cover-cropped.
        if (clip != null) {
            Effect lut = LutEffects.forId(context, clip.lutId, clip.lutIntensity);
            if (lut != null) effects.add(lut);
            effects.addAll(AdjustmentEffects.forAdjust(clip.adjust));
        }
        // "Pan & zoom" becomes the clip's Ken Burns drift.
        if (kenBurns) {
            effects.add(new KenBurns(clipDurationMs, zoomOut));
        }

        // Resize before the overlays so they rasterize onto the output-resolution frame;
        // a cover clip crops edge-to-edge.
        if (outWidth > 0 && outHeight > 0) {
            boolean cover = clip != null && clip.isCover();
            effects.add(Presentation.createForWidthAndHeight(outWidth, outHeight,
                cover ? Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP : Presentation.LAYOUT_SCALE_TO_FIT));
        }

        // Scene transitions: kinds that EntranceMotion handles move the picture in;
        // any other transition is a plain fade flash.
        boolean entrance = transitionMs > 0 && EntranceMotion.handles(transitionKind);
        if (entrance) {
            effects.add(new EntranceMotion(transitionKind, transitionMs));
        }

        List<TextureOverlay> overlays = new ArrayList<>();
        if (entrance) {
            // With an entrance motion, the flash is shortened to a brief beat.
            long flashDur = Math.min(140, transitionMs / 3);
            overlays.add(new FadeTransitionOverlay(clipDurationMs, flashDur, false, true));
        } else if (transitionMs > 0) {
            // The third argument is true only for the "white" kind.
            overlays.add(new FadeTransitionOverlay(clipDurationMs, transitionMs,
                "white".equals(transitionKind)));
        }
        // An empty or null mask id means no mask.
        if (project.maskId != null && !project.maskId.isEmpty()) {
            overlays.add(new MaskOverlay(project.maskId, targetW, targetH));
        }
        // 3D models compose over this clip's span.
        for (Clip m3 : allModel3d(project)) {
            Project.Asset a = project.assetById(m3.assetId);
            if (a != null) {
                overlays.add(new Model3DOverlay(project, m3, a, targetW, targetH, clipStartMs));
            }
        }
        // Stickers first, captions last, so captions draw over graphics.
        if (!stickers.isEmpty()) {
            // Each item receives the project-wide sticker list and its own start time, not only
            // the stickers that overlap it.
            overlays.add(new StickerOverlay(context, project, stickers, targetW, targetH,
                clipStartMs, brand));
        }
        if (!subtitles.isEmpty()) {
            overlays.add(new SubtitleOverlay(context, subtitles, targetW, targetH, clipStartMs,
                project.captionStyle, project.captionAnim, brand));
        }
        // The overlay effect is only added when there is something to draw.
        if (!overlays.isEmpty()) {
            effects.add(new OverlayEffect(ImmutableList.copyOf(overlays)));
        }
        return effects;
    }

    /**
     * A master-lane still: full clip effects and overlays like video, but no frame-drop, and a
     * duration floor of 40 ms.
     */
    private static EditedMediaItem stillItem(Context context, Project project, Uri uri,
                                             long durationMs, long clipStartMs, String effectId,
                                             long transitionMs, String transitionKind,
                                             boolean kenBurns, boolean zoomOut, int outWidth,
                                             int outHeight, int targetW, int targetH,
                                             List<Clip> subtitles, List<Clip> stickers, int maxFps,
                                             Clip clip, BrandKit brand) {
        EditedMediaItem.Builder item = new EditedMediaItem.Builder(stillMedia(uri, durationMs))
            .setDurationUs(Math.max(40, durationMs) * 1000)
            .setFrameRate(ExportRules.stillFrameRate(maxFps, project.fps));
        item.setEffects(new Effects(ImmutableList.of(),
            ImmutableList.copyOf(itemEffects(context, project, clipStartMs, durationMs, effectId,
                transitionMs, transitionKind, kenBurns, zoomOut, outWidth, outHeight,
                targetW, targetH, subtitles, stickers, maxFps, true, clip, brand))));
        return item.build();
    }

    /** A still as a MediaItem with an explicit image mime type, picked from the path's
     *  extension (PNG, otherwise JPEG). */
    private static MediaItem stillMedia(Uri uri, long durationMs) {
        // A null path falls back to "" and so to JPEG. Lower-casing with Locale.ROOT makes ".PNG"
        // match too.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // Any path not ending in ".png" is declared JPEG.
        String mime = path.endsWith(".png") ? MimeTypes.IMAGE_PNG : MimeTypes.IMAGE_JPEG;
        return new MediaItem.Builder()
            .setUri(uri)
            .setMimeType(mime)
            .setImageDurationMs(Math.max(40, durationMs))
            .build();
    }

    /** A 64px black PNG shared by every gap. */
    public static File blackStill(Context context) throws IOException {
        // An existing file is reused as-is; the bitmap is only drawn when the file is absent.
        File out = new File(context.getFilesDir(), "black.png");
        if (out.isFile()) return out;
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Fully opaque black: alpha FF.
        bmp.eraseColor(0xFF000000);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // The ".png" name is what makes stillMedia declare this file as PNG.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /**
     * The split-screen settings: the MASTER (placement 0) is the background — full frame
     * while no collage window is live, shifted to the left half while one is — and the
     * partner takes the right half for live windows only; outside them it is fully
     * transparent (alpha 0 composites nothing).
     */
    private static final class SplitScreen implements VideoCompositorSettings {

        /**
         * Default settings: full frame, full opacity.
         */
        private static final OverlaySettings FULL =
            new StaticOverlaySettings.Builder().build();
        /**
         * Zero alpha scale makes the partner contribute nothing outside live windows.
         */
        private static final OverlaySettings HIDDEN =
            new StaticOverlaySettings.Builder().setAlphaScale(0f).build();
        // Each side is scaled to half and anchored to its side of the frame.
        private static final OverlaySettings LEFT =
            new StaticOverlaySettings.Builder()
                .setScale(.5f, .5f).setBackgroundFrameAnchor(-.5f, 0f).build();
        /**
         * Each half is anchored at x = ±0.5 of the background frame and scaled to half size.
         */
        private static final OverlaySettings RIGHT =
            new StaticOverlaySettings.Builder()
                .setScale(.5f, .5f).setBackgroundFrameAnchor(.5f, 0f).build();

        private final CollagePlan plan;

        SplitScreen(CollagePlan plan) {
            this.plan = plan;
        }

        @Override
        public Size getOutputSize(List<Size> inputSizes) {
            // Output takes the first input's size, i.e. the master's size.
            return inputSizes.isEmpty() ? Size.UNKNOWN : inputSizes.get(0);
        }

        @Override
        public OverlaySettings getOverlaySettings(int inputId, long presentationTimeUs) {
            // Integer division truncates µs to ms. Example: 1999999 µs checks 1999 ms.
            boolean live = plan.activeAt(presentationTimeUs / 1000);
            // Input 0 is the master because build() passes it first.
            if (!live) return inputId == 0 ? FULL : HIDDEN;
            return inputId == 0 ? LEFT : RIGHT;
        }
    }
}
