package com.pririto.noiseremover.brand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Local persistence for the brand kit + its media assets + cloud mirroring.
 *
 * Only the kit JSON is mirrored to the server; logo and intro/outro media stay on the device.
 */
public final class BrandStore {
    private BrandStore() {}

    public static File dir(Context c) {
        // The directory is created on every call. Callers can assume it exists, though the mkdirs
        // result is not checked.
        File d = new File(c.getFilesDir(), "brand");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    private static File kitFile(Context c) { return new File(dir(c), "kit.json"); }

    /**
     * Any failure (no file, unreadable, bad JSON) yields the defaults. This never throws.
     */
    public static BrandKit load(Context c) {
        try {
            String json = new String(Files.readAllBytes(kitFile(c).toPath()), StandardCharsets.UTF_8);
            return BrandKit.fromJson(new JSONObject(json));
        } catch (Exception e) {
            return BrandKit.defaults();
        }
    }

    public static boolean exists(Context c) { return kitFile(c).isFile(); }

    /** Save locally (always) and mirror to the server in the background when signed in; a failed local save throws. */
    public static void save(Context c, BrandKit kit) throws IOException {
        try {
            // Writing to a temp file and renaming means a half-written file never takes kit.json's
            // name.
            File tmp = new File(dir(c), "kit.json.tmp");
            try (OutputStream os = new FileOutputStream(tmp)) {
                // The disk copy uses the full form, including local media paths.
                os.write(kit.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(kitFile(c))) throw new IOException("Could not save the brand kit");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        // Mirror to the server. Fire-and-forget — offline must never block the local truth,
        // and a failed mirror just means it syncs next save.
        String bearer = AuthManager.get().bearer();
        // Signed out: the local save above has already happened, and only the mirror is skipped.
        if (bearer == null) return;
        Thread t = new Thread(() -> {
            // The server only ever receives the form without device paths.
            try { ServerClient.putBrand(bearer, kit.toServerJson()); }
            catch (Exception ignored) {}
        }, "brand-sync");
        // As a daemon, the sync thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Pull the mirrored kit down when this install has none (signed-in roaming). Returns true if
     * a kit was pulled. No-op when not signed in.
     */
    public static boolean pullIfMissing(Context c) {
        // An existing local kit is never overwritten by the server copy.
        if (exists(c)) return false;
        String bearer = AuthManager.get().bearer();
        if (bearer == null) return false;
        try {
            JSONObject o = ServerClient.getBrand(bearer);
            if (o == null) return false;
            // Server values pass through the same clamping as local loads. The paths come back
            // empty because the server form omits them.
            BrandKit kit = BrandKit.fromJson(o);
            File tmp = new File(dir(c), "kit.json.tmp");
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(kit.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(kitFile(c));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Copy a picked image into the brand dir as the logo (downscaled, transparent PNG). */
    public static File importLogo(Context c, Uri uri) throws Exception {
        Bitmap src;
        try (InputStream is = c.getContentResolver().openInputStream(uri)) {
            src = BitmapFactory.decodeStream(is);
        }
        // decodeStream returns null for unsupported data, which is reported as "not an image".
        if (src == null) throw new IllegalArgumentException("not an image");
        // Cap the longest side at 1024 px.
        int max = Math.max(src.getWidth(), src.getHeight());
        if (max > 1024) {
            // Example: 4000×3000 gives k = 0.256, so the logo is 1024×768. The max(1) stops a thin
            // image collapsing to zero.
            float k = 1024f / max;
            src = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * k)),
                    Math.max(1, Math.round(src.getHeight() * k)), true);
        }
        File out = new File(dir(c), "logo.png");
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect here.
            src.compress(Bitmap.CompressFormat.PNG, 100, os); // PNG keeps transparency
        }
        return out;
    }

    /** Copy a media file (intro/outro) into the brand dir so the kit is self-contained. */
    public static File importFile(Context c, Uri uri, String name) throws Exception {
        // The name is used as given inside the brand dir, and an existing file of that name is
        // replaced.
        File out = new File(dir(c), name);
        try (InputStream is = c.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }

    /**
     * Resolve the kit's media paths to project assets, reusing assets this project already
     * carries and importing the rest. End card is rendered to a PNG on demand at the project's
     * canvas size.
     */
    public static BrandApplier.Assets assetsFor(Context c, Project p, BrandKit kit) {
        BrandApplier.Assets a = new BrandApplier.Assets();
        if (kit.hasLogo()) {
            File f = new File(kit.logoPath);
            if (f.isFile()) a.logo = reuseOrImport(c, p, f, "image", "Brand logo");
        }
        if (kit.introPath != null && !kit.introPath.isEmpty()) {
            File f = new File(kit.introPath);
            if (f.isFile()) a.intro = reuseOrImport(c, p, f, "video", "Intro");
        }
        if (kit.outroPath != null && !kit.outroPath.isEmpty()) {
            File f = new File(kit.outroPath);
            if (f.isFile()) a.outro = reuseOrImport(c, p, f, "video", "Outro");
        }
        if (kit.endCard) {
            try {
                // With no canvas size set, the card is rendered at 1080×1920.
                File png = renderEndCard(c, kit, p.width > 0 ? p.width : 1080,
                        p.height > 0 ? p.height : 1920);
                a.endCard = reuseOrImport(c, p, png, "image", "End card");
            } catch (Exception ignored) {}
        }
        return a;
    }

    /** Reuse a project asset with the same title, type, file name and size, else import it. */
    private static Project.Asset reuseOrImport(Context c, Project p, File f, String type, String title) {
        for (Project.Asset a : p.assets) {
            // A match needs the same title, type, file name suffix and byte length. A changed file
            // of the same name is imported again.
            if (title.equals(a.title) && type.equals(a.type) && a.uri != null && a.uri.endsWith(f.getName())) {
                File existing = new File(Uri.parse(a.uri).getPath());
                if (existing.isFile() && existing.length() == f.length()) return a;
            }
        }
        try {
            return ProjectStore.importLocalFile(
                    c, p, f, type, title, "video".equals(type) ? probeMs(f) : 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Probe a media file's duration (ms) via MediaMetadataRetriever. */
    public static long probeMs(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing metadata or a probe failure gives 0, and apply() then skips an intro or
            // outro with no duration.
            return s != null ? Long.parseLong(s) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            // The retriever is released on every path, including failures.
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Render the end card PNG: gradient background, logo, end card text and the primary
     * handle, in the brand font/colours. Pure Canvas — no server, no asset.
     */
    public static File renderEndCard(Context c, BrandKit kit, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, w, h,
                kit.primary, kit.secondary, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, bg);
        // Darken a touch so white type stays legible on any brand colour.
        Paint dim = new Paint();
        // Alpha 0x66 is about 40 % black over the gradient.
        dim.setColor(0x66000000);
        cv.drawRect(0, 0, w, h, dim);

        Typeface boldTf = Fonts.bold(c, kit.fontId);

        // Logo, centred just above the middle.
        float cy = h * 0.5f;
        if (kit.hasLogo()) {
            Bitmap logo = BitmapFactory.decodeFile(kit.logoPath);
            if (logo != null) {
                float target = h * 0.18f;
                // The logo is 18 % of the card height, with width kept in proportion. Example: h =
                // 1920 gives a target of 345.6, so a 512×256 logo is drawn 691.2 wide. max(1)
                // guards a zero-height decode.
                float lw = logo.getWidth() * target / Math.max(1, logo.getHeight());
                // The logo's bottom edge sits 4 % of the height above centre.
                cv.drawBitmap(logo, null, new RectF((w - lw) / 2f, cy - target - h * 0.04f,
                        (w + lw) / 2f, cy - h * 0.04f), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(boldTf);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        // Example: 1080×1920 gives a size of about 98.2 px.
        text.setTextSize(Math.min(w, h) / 11f);
        text.setShadowLayer(8f, 0f, 4f, 0x80000000);
        String msg = kit.endCardText != null && !kit.endCardText.isEmpty() ? kit.endCardText : "Follow for more";
        // The baseline sits 0.9 × text size below centre, just under the logo.
        cv.drawText(msg, w / 2f, cy + text.getTextSize() * 0.9f, text);
        String handle = kit.primaryHandle();
        if (!handle.isEmpty()) {
            // Example: 1080 / 18 = 60 px, with the baseline 192 px below centre.
            text.setTextSize(Math.min(w, h) / 18f);
            // 230 of 255 slightly softens the handle against the message.
            text.setAlpha(230);
            cv.drawText(handle, w / 2f, cy + text.getTextSize() * 3.2f, text);
        }

        // The fixed name means each render replaces the last. reuseOrImport then matches it by
        // name and size.
        File out = new File(dir(c), "endcard.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
