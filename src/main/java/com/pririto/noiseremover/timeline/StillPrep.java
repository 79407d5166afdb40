/*
 * Prepares a photo URI as a cached local image file sized for a target box. prepare first looks
 * for a cached PNG or JPEG named from the source string's hash and the longest side. On a miss it
 * reads only the bounds to pick a power-of-two sample size, decodes, reads the EXIF rotation,
 * scales and rotates in one matrix pass, and writes through a ".part" file renamed into place.
 * Each of the three reads reopens the source through open, which turns a null stream into an
 * IOException.
 */
package com.pririto.noiseremover.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a photo (content:// or file://) into a local still for the export: no larger than it
 * needs to be for the output size, upright per its EXIF orientation, PNG when it has
 * transparency and JPEG otherwise. Results are cached by source and size.
 */
public final class StillPrep {

    /** The longest side kept when the output size is not known. */
    private static final int DEFAULT_MAX = 1920;

    private StillPrep() {}

    public static Uri prepare(Context ctx, Uri source, int targetW, int targetH) throws IOException {
        // For example, a 1280×720 target gives max 1280, and a 0×0 target falls back to
        // DEFAULT_MAX.
        int max = Math.max(targetW, targetH) > 0 ? Math.max(targetW, targetH) : DEFAULT_MAX;
        File dir = new File(ctx.getCacheDir(), "stills");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no cache folder");
        String key = Integer.toHexString(source.toString().hashCode()) + "-" + max;
        for (String ext : new String[]{".png", ".jpg"}) {
            File hit = new File(dir, key + ext);
            // Only a non-empty file counts as a hit, since length() is 0 for a missing file.
            if (hit.length() > 0) return Uri.fromFile(hit);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(ctx, source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image: " + source);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= max) opts.inSampleSize *= 2;
        Bitmap bmp;
        try (InputStream in = open(ctx, source)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) throw new IOException("could not decode " + source);

        int degrees;
        try (InputStream in = open(ctx, source)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (IOException e) {
            degrees = 0;
        }
        // In the example, 1280/2000 = 0.64 brings the longest side down to 1280. Bitmaps already
        // within max keep a scale of 1.
        float scale = Math.min(1f, max / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
        if (degrees != 0 || scale < 1f) {
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postRotate(degrees);
            Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can hand back the same bitmap, so the original is recycled only when a
            // new one was made.
            if (turned != bmp) bmp.recycle();
            bmp = turned;
        }
        // Alpha or a PNG source keeps PNG so transparency survives. This is why the cache lookup
        // tries both extensions.
        boolean png = bmp.hasAlpha() || "image/png".equals(bounds.outMimeType);
        File out = new File(dir, key + (png ? ".png" : ".jpg"));
        // Because the still is written under another name and renamed at the end, the lookup above
        // never finds a half-written still.
        File part = new File(dir, out.getName() + ".part");
        try (FileOutputStream os = new FileOutputStream(part)) {
            if (!bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, os)) {
                throw new IOException("could not write the still");
            }
        } finally {
            bmp.recycle();
        }
        if (!part.renameTo(out)) {
            part.delete();
            throw new IOException("could not save the still");
        }
        return Uri.fromFile(out);
    }

    private static InputStream open(Context ctx, Uri uri) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }
}
