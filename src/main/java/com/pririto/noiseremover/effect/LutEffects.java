package com.pririto.noiseremover.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.media3.common.Effect;
import androidx.media3.effect.SingleColorLut;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A look-up-table catalog reader + cache. */
public final class LutEffects {

    private LutEffects() {}

    /** One entry of the catalog. */
    public static final class Look {
        public final String id;     // "" = None
        public final String label;
        public final boolean free;

        Look(String id, String label, boolean free) {
            this.id = id; this.label = label; this.free = free;
        }
    }

    private static List<Look> catalog;

    /** The catalog, with "None" first. Never null; only "None" if the index can't be read. */
    public static synchronized List<Look> catalog(Context ctx) {
        // The result is cached even when the index was unreadable, so a failed read is not retried
        // in this process.
        if (catalog != null) return catalog;
        List<Look> out = new ArrayList<>();
        // "None" is always present, even without the index.
        out.add(new Look("", "None", true));
        try (InputStream in = ctx.getAssets().open(DIR + "/index.tsv");
             BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Columns are id, label and an optional free flag. split drops trailing empty
                // fields, so "id\tlabel\t" has two columns and counts as free. Rows with fewer
                // than two columns or an empty id are skipped.
                String[] t = line.split("\t");
                if (t.length < 2 || t[0].isEmpty()) continue;
                // free column is optional; absent ⇒ free.
                boolean free = t.length < 3 || "1".equals(t[2]);
                out.add(new Look(t[0], t[1], free));
            }
        } catch (Exception e) {
            // An unreadable index leaves just "None".
        }
        catalog = Collections.unmodifiableList(out);
        return catalog;
    }

    /** Display label for a look id ("" → "None"). */
    public static String labelOf(Context ctx, String id) {
        String want = id == null ? "" : id;
        for (Look l : catalog(ctx)) if (l.id.equals(want)) return l.label;
        return "None";
    }

    /** Whether {@code id} is in the catalog. */
    public static boolean exists(Context ctx, String id) {
        if (id == null || id.isEmpty()) return false;
        for (Look l : catalog(ctx)) if (l.id.equals(id)) return true;
        return false;
    }

    private static final String DIR = "luts";

    /** Small access-ordered LRU of decoded cubes. */
    private static final Map<String, int[]> tables = new LinkedHashMap<String, int[]>(8, 0.75f, true) {
        // Access order makes get() refresh an entry, and putting a seventh cube evicts the least
        // recently used one. At size 32 each cube is 32,768 ints (128 KiB).
        @Override protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > 6;   // keep at most six cubes
        }
    };

    /**
     * The decoded cube for a look, read from a hald PNG whose height is the
     * square of its width, and cached.
     *
     * @return null if the look is missing or malformed.
     */
    public static synchronized int[] table(Context ctx, String lutId) {
        if (lutId == null || lutId.isEmpty()) return null;
        int[] hit = tables.get(lutId);
        if (hit != null) return hit;
        try (InputStream in = ctx.getAssets().open(DIR + "/" + lutId + ".png")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;      // never let density remap the pixels we read back
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap png = BitmapFactory.decodeStream(in, null, o);
            // A stream BitmapFactory cannot decode yields null rather than an exception.
            if (png == null) return null;
            int size = LutMath.sizeOf(png.getWidth(), png.getHeight());
            if (size < 2) return null;
            int[] table = new int[size * size * size];
            // Rows of width size are read in order, so pixel (x, y) lands at y×size + x. Here x is
            // blue and y is red×size + green, matching LutMath.index. Size 32 means a 32×1024
            // image.
            png.getPixels(table, 0, size, 0, 0, size, size * size);
            png.recycle();
            tables.put(lutId, table);
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A {@link SingleColorLut} for a look and strength, or {@code null} when
     * there is nothing to apply: no look, no strength, an unreadable cube, or a
     * blend that ends up as the identity.
     */
    public static Effect forId(Context ctx, String lutId, float strength) {
        // Null or empty ids and non-positive strength return before any asset is read.
        if (lutId == null || lutId.isEmpty() || strength <= 0f) return null;
        final int[] cube = table(ctx, lutId);
        if (cube == null) return null;
        final int size = (int) Math.round(Math.cbrt(cube.length));   // this cube's own size
        int[] table = LutMath.blendWithIdentity(cube, size, strength);
        // A blend within the identity tolerance returns null instead of an effect with no visible
        // change.
        if (LutMath.isIdentity(table, size)) return null;
        // The blended cube is written back in the same size × size² layout it was read in.
        return SingleColorLut.createFromBitmap(
                Bitmap.createBitmap(table, size, size * size,
                        Bitmap.Config.ARGB_8888));
    }

    /**
     * The look applied to a still bitmap on the CPU, for thumbnails and
     * previews. Returns the source unchanged when there's no look to apply.
     *
     * <p>Run off the main thread.
     */
    public static Bitmap preview(Context ctx, Bitmap still, String lutId, float s) {
        if (still == null) return null;
        int[] table = table(ctx, lutId);
        if (table == null || s <= 0f) return still;
        int size = (int) Math.round(Math.cbrt(table.length));   // this cube's own size
        // Full strength uses the cached cube directly, since applyHald only reads the table.
        int[] blended = s >= 1f ? table : LutMath.blendWithIdentity(table, size, s);

        int w = still.getWidth(), h = still.getHeight();
        int[] px = new int[w * h];
        still.getPixels(px, 0, w, 0, 0, w, h);
        // Converts px in place. The source bitmap is left as it was, and a new one is returned.
        LutMath.applyHald(px, blended, size);

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
}
