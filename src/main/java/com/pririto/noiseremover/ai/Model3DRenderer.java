package com.pririto.noiseremover.ai;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.google.android.filament.Box;
import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.IndirectLight;
import com.google.android.filament.LightManager;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderTarget;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.SwapChain;
import com.google.android.filament.Texture;
import com.google.android.filament.View;
import com.google.android.filament.Viewport;
import com.google.android.filament.gltfio.AssetLoader;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.android.filament.gltfio.FilamentInstance;
import com.google.android.filament.gltfio.ResourceLoader;
import com.google.android.filament.gltfio.UbershaderProvider;
import com.google.android.filament.utils.Utils;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a GLB model, lights it and renders it off-screen with Filament, writing
 * the frames out as PNG files.
 *
 * <p>An off-screen {@link SwapChain} plus {@code readPixels} works with no Surface
 * at all, and the animator lets the bake walk the rig forward without a real clock.
 */
public final class Model3DRenderer implements AutoCloseable {

    private static final String TAG = "Model3D";

    static {
        // Runs once when the class loads, so Filament's native libraries are in place before any
        // constructor calls Engine.create().
        Utils.init();
    }

    private final int size;
    private final Engine engine;
    private final SwapChain swapChain;
    private final Renderer renderer;
    private final Scene scene;
    private final View view;
    private final Camera camera;
    private final int cameraEntity;
    private final Texture colour;
    private final Texture depth;
    private final RenderTarget target;
    private final int sunEntity;
    private final int fillEntity;
    private final IndirectLight indirect;

    private UbershaderProvider materials;
    private AssetLoader assetLoader;
    private FilamentAsset asset;
    private ResourceLoader resourceLoader;

    // Last frame's measurements.
    private volatile int lastCoveragePct;
    private volatile int lastLitPct;

    /** Builds the engine, the scene and the camera at the requested size. */
    public Model3DRenderer(int sizePx) {
        size = sizePx;
        engine = Engine.create();

        // Headless: no Surface, so the swap chain is created with a size.
        swapChain = engine.createSwapChain(size, size, 0);
        renderer = engine.createRenderer();

        // Transparent clear, so the frames keep their alpha channel.
        Renderer.ClearOptions clear = new Renderer.ClearOptions();
        // With alpha 0 in the clear colour, pixels the model does not cover read back with alpha
        // 0, and measure() counts them as not covered.
        clear.clear = true;
        clear.clearColor[0] = 0f;
        clear.clearColor[1] = 0f;
        clear.clearColor[2] = 0f;
        clear.clearColor[3] = 0f;
        renderer.setClearOptions(clear);

        scene = engine.createScene();
        view = engine.createView();
        view.setScene(scene);
        // TRANSLUCENT keeps the clear alpha in the output instead of drawing an opaque background.
        view.setBlendMode(View.BlendMode.TRANSLUCENT);
        view.setViewport(new Viewport(0, 0, size, size));

        cameraEntity = EntityManager.get().create();
        camera = engine.createCamera(cameraEntity);
        // This is only a starting projection; frameCamera() replaces the near and far planes to
        // fit the loaded model.
        camera.setProjection(45.0, 1.0, 0.05, 1000.0, Camera.Fov.VERTICAL);
        view.setCamera(camera);

        // Render into a texture we can read back.
        colour = new Texture.Builder()
                .width(size).height(size).levels(1)
                .usage(Texture.Usage.COLOR_ATTACHMENT | Texture.Usage.SAMPLEABLE)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine);
        // The depth attachment lets nearer surfaces of the model hide farther ones.
        depth = new Texture.Builder()
                .width(size).height(size).levels(1)
                .usage(Texture.Usage.DEPTH_ATTACHMENT)
                .format(Texture.InternalFormat.DEPTH24)
                .build(engine);
        target = new RenderTarget.Builder()
                .texture(RenderTarget.AttachmentPoint.COLOR, colour)
                .texture(RenderTarget.AttachmentPoint.DEPTH, depth)
                .build(engine);
        // The view draws into this target, and renderFrame() reads pixels from the target, not
        // from the swap chain.
        view.setRenderTarget(target);

        // Lighting: a warm key light, a cool fill light and a small SH probe.
        sunEntity = EntityManager.get().create();
        // The key light is about 2.6 times as strong as the fill (90,000 against 35,000). Neither
        // light casts shadows.
        new LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .color(1.0f, 0.98f, 0.95f)
                .intensity(90_000f)
                .direction(0.4f, -0.8f, -0.6f)
                .castShadows(false)
                .build(engine, sunEntity);
        scene.addEntity(sunEntity);

        fillEntity = EntityManager.get().create();
        new LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .color(0.9f, 0.94f, 1.0f)
                .intensity(35_000f)
                .direction(-0.5f, -0.2f, 0.7f)
                .castShadows(false)
                .build(engine, fillEntity);
        scene.addEntity(fillEntity);

        // With 3 bands the probe needs 9 RGB coefficients, so 27 floats.
        indirect = new IndirectLight.Builder()
                .irradiance(3, new float[]{
                        0.62f, 0.64f, 0.68f,
                        0.22f, 0.23f, 0.26f,
                        0.05f, 0.05f, 0.05f,
                        0.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 0.0f,
                        -0.03f, -0.03f, -0.03f,
                        0.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 0.0f})
                .intensity(45_000f)
                .build(engine);
        scene.setIndirectLight(indirect);
    }

    /**
     * Parses the GLB into an engine asset, uploads its textures and puts it in the
     * scene.
     *
     * <p>The bytes are copied into a direct buffer, which is what
     * {@link AssetLoader#createAsset(ByteBuffer)} reads from.
     */
    public boolean load(byte[] glb) {
        try {
            materials = new UbershaderProvider(engine);
            assetLoader = new AssetLoader(engine, materials, EntityManager.get());
            // put() leaves the position at the end of the buffer; rewind() sets it back to 0 so
            // the whole GLB remains to be read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(glb.length).order(ByteOrder.nativeOrder());
            buffer.put(glb);
            buffer.rewind();
            // Null means the bytes did not parse. The loaders stay assigned so close() can still
            // destroy them.
            asset = assetLoader.createAsset(buffer);
            if (asset == null) {
                return false;
            }
            resourceLoader = new ResourceLoader(engine);
            resourceLoader.loadResources(asset);
            // Fully-metallic textured models render dark; clear their metallic factor
            // so the baseColor texture shows.
            fixFakeMetal(glb);
            scene.addEntities(asset.getLightEntities());
            scene.addEntities(asset.getEntities());
            // Framing at yaw 0 means a renderFrame() without bake() already shows the model.
            frameCamera(0f);
            Box box = asset.getBoundingBox();
            Log.i(TAG, "loaded: entities=" + asset.getEntities().length
                    + " centre=" + Arrays.toString(box.getCenter())
                    + " halfExtent=" + Arrays.toString(box.getHalfExtent()));
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "load failed", t);
            return false;
        }
    }

    /**
     * The animation clips baked into this GLB, in the order gltfio indexes them.
     * Unnamed clips are labelled "Clip N". Empty when there are none or they
     * cannot be read.
     */
    public List<String> animationNames() {
        List<String> out = new ArrayList<>();
        try {
            // When load() was never called or failed, asset is null. The exception is caught and
            // the list comes back empty.
            int count = asset.getInstance().getAnimator().getAnimationCount();
            for (int i = 0; i < count; i++) {
                String name = asset.getInstance().getAnimator().getAnimationName(i);
                // Labels are 1-based while indices are 0-based: an unnamed clip at index 1 becomes
                // "Clip 2".
                if (name == null || name.isEmpty()) name = "Clip " + (i + 1);
                out.add(name);
            }
        } catch (Throwable ignored) {
            // No clips / unreadable — a still render still works.
        }
        return out;
    }

    /**
     * Sets the rig to the pose {@code timeSeconds} into clip {@code clipIndex}.
     * No-op when the pose cannot be applied.
     */
    public void applyPose(int clipIndex, float timeSeconds) {
        try {
            asset.getInstance().getAnimator().applyAnimation(clipIndex, timeSeconds);
            // Skinned meshes follow the new pose only after the bone matrices are recomputed.
            asset.getInstance().getAnimator().updateBoneMatrices();
        } catch (Throwable ignored) {
            // Not animatable through this API — the still is still good.
        }
    }

    /** Length of a clip in seconds, 0 when it cannot be read. */
    public float animationDuration(int clipIndex) {
        try {
            return asset.getInstance().getAnimator().getAnimationDuration(clipIndex);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Renders {@code frameCount} frames of the rig and writes each to
     * {@code dir} as {@code fNNN.png}.
     *
     * <p>When the GLB carries an animation ({@code clipIndex >= 0}), the frames play
     * the clip while the camera holds still. Without one (or when the clip cannot
     * be read) it falls back to a turntable around the model.
     *
     * @param clipIndex  animation clip to play, or {@code -1} for a turntable
     * @param startYaw   starting yaw in degrees
     * @param listener   progress, may be {@code null}
     * @return how many frames were written
     */
    public int bake(File dir, int frameCount, int width, int clipIndex, float startYaw,
                    ProgressListener listener, CancelFlag cancel) throws IOException {
        dir.mkdirs();
        // Sampling the clip as a ring (t = i/N of the clip) makes the last frame
        // flow back into the first.
        float clipLen = (clipIndex >= 0) ? animationDuration(clipIndex) : 0f;
        // A clip of 0.01 s or less, or one whose length cannot be read, falls back to the
        // turntable.
        boolean danceLoop = clipIndex >= 0 && clipLen > 0.01f;

        int written = 0;
        for (int i = 0; i < frameCount; i++) {
            // Cancelling stops between frames; frames already written stay in dir.
            if (cancel != null) cancel.throwIfCancelled();

            // Phase around the clip for a dance loop; around the circle for a
            // turntable.
            float t = (frameCount <= 1) ? 0f : (float) i / frameCount;
            if (danceLoop) {
                applyPose(clipIndex, t * clipLen);
                // Hold the camera still while the rig moves.
                frameCamera(startYaw);
            } else {
                float stageYaw = startYaw + (t * 360f);
                frameCamera(stageYaw);
            }

            Bitmap frame = renderFrame();
            // A refused frame is skipped, so written can be less than frameCount and the file
            // numbers have a gap. For example, f002 is followed by f004.
            if (frame == null) continue;

            // Locale.ROOT keeps ASCII digits whatever the device locale. i = 7 gives f007.png;
            // from 1000 on the number widens to four digits.
            File out = new File(dir, String.format(Locale.ROOT, "f%03d.png", i));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            frame.recycle();
            written++;
            if (listener != null) {
                // The count passed here is the frame index reached, including any skipped frames,
                // not the count written.
                listener.onProgress(i + 1, frameCount);
            }
        }
        return written;
    }

    /** Renders the current scene to a bitmap, or {@code null} when Filament refuses the frame. */
    public Bitmap renderFrame() {
        try {
            // RGBA8 uses 4 bytes per pixel, so size 512 needs 1,048,576 bytes.
            int bytes = size * size * 4;
            ByteBuffer pixels = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            Texture.PixelBufferDescriptor descriptor =
                    new Texture.PixelBufferDescriptor(pixels, Texture.Format.RGBA, Texture.Type.UBYTE);

            // When beginFrame() returns false nothing is rendered, so there is nothing to read
            // back.
            if (!renderer.beginFrame(swapChain, 0)) {
                Log.w(TAG, "beginFrame refused this frame");
                return null;
            }
            renderer.render(view);
            renderer.readPixels(target, 0, 0, size, size, descriptor);
            renderer.endFrame();
            // readPixels() fills the buffer asynchronously. Waiting here guarantees the bytes are
            // present before measure() reads them.
            engine.flushAndWait();

            measure(pixels);
            // copyPixelsFromBuffer() reads from the current position, so the position must be 0.
            pixels.rewind();

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // ARGB_8888 stores bytes in R, G, B, A order in memory, which matches the RGBA/UBYTE
            // read-back.
            bitmap.copyPixelsFromBuffer(pixels);
            // The read-back rows start at the bottom; flip vertically.
            Matrix flip = new Matrix();
            // Scaling about the centre keeps the flipped image inside 0..size.
            flip.postScale(1f, -1f, size / 2f, size / 2f);
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, size, size, flip, true);
            // createBitmap() may hand back the same bitmap. It is recycled only when a new one was
            // made.
            if (oriented != bitmap) bitmap.recycle();
            return oriented;
        } catch (Throwable t) {
            Log.e(TAG, "renderFrame failed", t);
            return null;
        }
    }

    /** How much of the last frame is drawn, in percent. */
    public int lastCoveragePct() {
        return lastCoveragePct;
    }

    /** How much of the drawn part of the last frame is lit, in percent. */
    public int lastLitPct() {
        return lastLitPct;
    }

    /**
     * Reads how much of the frame holds geometry and how much of that is actually
     * lit, so a solid-black model can be told apart from an empty frame.
     */
    private void measure(ByteBuffer rgba) {
        try {
            rgba.rewind();
            // Sample about 4096 pixels rather than every one.
            int total = size * size;
            // For size 512, total is 262,144 and the stride is 64, giving 4,096 samples. Frames of
            // 64×64 or smaller give a stride of 1, so every pixel is sampled.
            int stride = Math.max(1, total / 4096);
            int sampled = 0;
            int covered = 0;
            int lit = 0;
            for (int i = 0; i < total; i += stride) {
                int o = i * 4;
                int r = rgba.get(o) & 0xFF;
                int g = rgba.get(o + 1) & 0xFF;
                int b = rgba.get(o + 2) & 0xFF;
                int a = rgba.get(o + 3) & 0xFF;
                sampled++;
                // Near-transparent pixels count as empty. A covered pixel counts as lit when any
                // channel exceeds 12.
                if (a > 8) {
                    covered++;
                    if (r > 12 || g > 12 || b > 12) lit++;
                }
            }
            // Lit is a share of the covered pixels, not of the whole frame. 1000 sampled, 400
            // covered and 100 lit gives 40% covered and 25% lit.
            lastCoveragePct = sampled == 0 ? 0 : (covered * 100) / sampled;
            lastLitPct = covered == 0 ? 0 : (lit * 100) / covered;
            Log.i(TAG, "frame: " + lastCoveragePct + "% covered, "
                    + lastLitPct + "% of that lit");
        } catch (Throwable t) {
            Log.w(TAG, "measure failed", t);
        }
    }

    /**
     * Removes the metallic factor from a textured GLB's materials so its baseColor
     * texture renders. Reads the GLB's own JSON to detect a material at full
     * metallic that has a baseColor texture, then clears the metallic parameter
     * on the loaded instances.
     */
    private void fixFakeMetal(byte[] glb) {
        try {
            JSONObject json = glbJson(glb);
            if (json == null) return;
            JSONArray materials = json.optJSONArray("materials");
            if (materials == null || materials.length() == 0) return;
            boolean fullyMetallicTextured = false;
            for (int i = 0; i < materials.length(); i++) {
                JSONObject m = materials.optJSONObject(i);
                JSONObject pbr = (m == null) ? null : m.optJSONObject("pbrMetallicRoughness");
                // When metallicFactor is absent it defaults to 1.0, as in glTF, so a textured
                // material with no factor also counts.
                if (pbr != null && pbr.optDouble("metallicFactor", 1.0) >= 0.9
                        && pbr.has("baseColorTexture")) {
                    fullyMetallicTextured = true;
                    // One matching material is enough; metallic is then cleared on every material
                    // instance, not only on the matching one.
                    break;
                }
            }
            if (!fullyMetallicTextured) return;

            FilamentInstance inst = asset.getInstance();
            if (inst == null) {
                Log.w(TAG, "asset has no instance — cannot reach its materials");
                return;
            }
            MaterialInstance[] mis = inst.getMaterialInstances();
            int fixed = 0;
            for (MaterialInstance mi : mis) {
                // Stop probing as soon as one parameter name is accepted.
                boolean set = false;
                // Names are tried in order, and the first one the material accepts ends the
                // probing.
                for (String p : new String[]{"metallicFactor", "metallic"}) {
                    try {
                        mi.setParameter(p, 0.0f);
                        // This counts material instances changed, not parameter names tried.
                        fixed++;
                        set = true;
                        break;
                    } catch (Throwable ignored) {
                        // No such parameter on this material — try the next name.
                    }
                }
                if (!set) {
                    Log.w(TAG, "no metallic parameter on " + mi.getName());
                }
            }
            Log.i(TAG, "fully-metallic textured model: cleared metallic on "
                    + fixed + "/" + mis.length + " material(s)");
        } catch (Throwable t) {
            Log.e(TAG, "fixFakeMetal failed", t);
        }
    }

    /** The GLB's own JSON chunk as an object, or {@code null} if it cannot be read. */
    private static JSONObject glbJson(byte[] glb) {
        try {
            // 20 bytes is the 12-byte file header plus one 8-byte chunk header, the least that can
            // hold a chunk.
            if (glb == null || glb.length < 20) return null;
            ByteBuffer b = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN);
            // The glTF binary container is little-endian throughout.
            if (b.getInt(0) != 0x46546C67) return null; // not a binary GLB
            int off = 12; // skip the 12-byte header, then walk the chunks
            while (off + 8 <= glb.length) {
                int len = b.getInt(off);
                int type = b.getInt(off + 4);
                // A negative length or a chunk that runs past the end stops the walk.
                if (len < 0 || off + 8 + len > glb.length) return null;
                if (type == 0x4E4F534A) { // "JSON"
                    return new JSONObject(new String(glb, off + 8, len, "UTF-8"));
                }
                // Chunks are padded to 4 bytes: a length of 13 pads by 3, so the next chunk starts
                // at off + 24.
                off += 8 + len + ((4 - len % 4) % 4); // chunks are 4-byte aligned
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Points the camera at the model's centre from {@code yawDegrees} around it,
     * slightly above, at a distance scaled to the model's size.
     */
    public void frameCamera(float yawDegrees) {
        try {
            Box box = asset.getBoundingBox();
            float[] centre = box.getCenter();
            float[] half = box.getHalfExtent();
            // This is the half-diagonal of the box, the radius of a sphere that encloses it.
            // Half-extents (1, 2, 2) give a radius of 3.
            float radius = (float) Math.sqrt(half[0] * half[0] + half[1] * half[1] + half[2] * half[2]);
            // An empty box, or a box without valid numbers, is treated as having radius 1.
            if (radius <= 0f || Float.isNaN(radius)) radius = 1f;

            double yaw = Math.toRadians(yawDegrees);
            // asin(1/2.6) ≈ 22.6°, close to the 22.5° half-angle of the 45° field of view, so the
            // bounding sphere roughly fills the frame height.
            double distance = radius * 2.6;
            // Near and far planes scale with the model so it always sits inside the frustum.
            camera.setProjection(45.0, 1.0, radius * 0.02, distance + (radius * 4.0), Camera.Fov.VERTICAL);
            // Yaw 0 puts the eye on +Z of the centre; yaw 90 puts it on +X.
            double eyeX = centre[0] + Math.sin(yaw) * distance;
            double eyeY = centre[1] + radius * 0.35;
            double eyeZ = centre[2] + Math.cos(yaw) * distance;
            camera.lookAt(
                    eyeX, eyeY, eyeZ,
                    centre[0], centre[1], centre[2],
                    0.0, 1.0, 0.0);
        } catch (Throwable t) {
            Log.e(TAG, "frameCamera failed", t);
        }
    }

    @Override
    public void close() {
        try {
            if (asset != null) {
                // The entities leave the scene before the asset that owns them is destroyed.
                scene.removeEntities(asset.getEntities());
                assetLoader.destroyAsset(asset);
            }
            // Order: the asset, then the resource loader, then the materials, then the asset
            // loader that created the asset, then the material provider itself.
            if (resourceLoader != null) resourceLoader.destroy();
            if (materials != null) materials.destroyMaterials();
            if (assetLoader != null) assetLoader.destroy();
            if (materials != null) materials.destroy();

            // The lights are detached before the scene is destroyed, and each component is
            // destroyed before its entity.
            scene.removeEntity(sunEntity);
            scene.removeEntity(fillEntity);
            scene.setIndirectLight(null);
            engine.destroyRenderTarget(target);
            engine.destroyTexture(colour);
            engine.destroyTexture(depth);
            engine.destroyView(view);
            engine.destroyScene(scene);
            engine.destroyCameraComponent(cameraEntity);
            EntityManager.get().destroy(cameraEntity);
            engine.destroyEntity(sunEntity);
            EntityManager.get().destroy(sunEntity);
            engine.destroyEntity(fillEntity);
            EntityManager.get().destroy(fillEntity);
            if (indirect != null) engine.destroyIndirectLight(indirect);
            engine.destroySwapChain(swapChain);
            engine.destroyRenderer(renderer);
            // The engine is destroyed last because every object above belongs to it. close()
            // itself never throws; failures are only logged.
            engine.destroy();
        } catch (Throwable t) {
            Log.e(TAG, "close failed", t);
        }
    }
}
