package com.pririto.noiseremover.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.ServerClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Loads server thumbnails for library cards, caching the bytes on disk (disk file IS the cache key —
 * presence = we already have it, so the list scrolls with no repeat downloads)
 * and decoding at view size so a full page never holds multi-MB bitmaps in RAM. */
public final class ThumbLoader {

    /** Empty cache-marker used when the server had no thumbnail — remembered for this
     * long so we don't re-hit the network on every repaint, then retried
     * (see {@link #shouldRefetch}). */
    public static final long MISS_TTL_MS = 12L * 60L * 60L * 1000L;

    /** Whether a cache file should trigger a fetch: non-empty files are served as
     * cache-hits regardless of age, a missing file (negative length) is always fetched,
     * and empty markers are retried once they're older than {@link #MISS_TTL_MS}. */
    public static boolean shouldRefetch(long fileLength, long ageMs) {
        if (fileLength > 0) return false;
        if (fileLength < 0) return true;
        // An age exactly equal to the TTL still counts as a fresh miss. 12 h is 43,200,000 ms.
        return ageMs > MISS_TTL_MS;
    }

    private ThumbLoader() {}

    private static final int MEM_MAX = 40;          // decoded thumbs kept warm (a few library pages)
    // Number of fetch worker threads.
    private static final int WORKERS = 6;

    /**
     * Access-order mode makes get() count as a use, so eviction drops the least recently shown
     * thumb. Because get() reorders entries, reads also need the lock.
     */
    private static final LinkedHashMap<String, Bitmap> MEM =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
                    return size() > MEM_MAX;
                }
            };

    /** LIFO work queue: "most recently enqueued" is the likeliest-visible item, so the visible page
     * cannot get stuck behind already-scrolled-away fetches on the workers after a fling. Both queue
     * and memory cache are touched by the UI thread AND the workers, so they are only accessed under
     * their own monitor. The lock is never held across I/O, decode, or network. */
    private static final ArrayDeque<Task> QUEUE = new ArrayDeque<>();
    private static final Map<String, Bitmap> ICONS = new HashMap<>();
    /**
     * This flag is only read or written inside the QUEUE lock, since ensureWorkers runs from
     * within it.
     */
    private static boolean workersStarted = false;

    /** Thumbnail fetches that failed since the last {@link #clearFailures}: the UI thread
     * only binds generic placeholder icons (it never blocks on the network), so without
     * this the grids would just show the same icon with no explanation. Workers mutate it. */
    private static final AtomicInteger FAILURES = new AtomicInteger();
    private static volatile Runnable onFailure;

    public static int failureCount() { return FAILURES.get(); }
    public static void clearFailures() { FAILURES.set(0); }
    /** Invoked (on a worker thread) after every failed fetch. */
    public static void setOnFailure(Runnable onFailure) { ThumbLoader.onFailure = onFailure; }

    private static final class Task {
        final Context ctx;
        final String id;
        final String type; // audio | video | model | image
        final String memKey;
        final int targetPx;
        final WeakReference<ImageView> view;
        final ImageView.ScaleType fit;
        Task(Context c, String id, String type, String memKey, int px, ImageView v, ImageView.ScaleType fit) {
            this.ctx = c; this.id = id; this.type = type; this.memKey = memKey;
            this.targetPx = px; this.view = new WeakReference<>(v); this.fit = fit;
        }
    }

    /** Bind {@code id}'s thumbnail into {@code view} with CENTER_CROP: instant from the memory
     * cache when present, otherwise the type icon immediately and the real image when it arrives. */
    public static void load(Context ctx, String id, String type, ImageView view, int targetPx) {
        load(ctx, id, type, view, targetPx, ImageView.ScaleType.CENTER_CROP);
    }

    public static void load(Context ctx, String id, String type, ImageView view, int targetPx,
                             ImageView.ScaleType fit) {
        // Tasks keep only the application context. A queued task therefore never holds an Activity
        // alive.
        Context app = ctx.getApplicationContext();
        // The tag is set before any early return. That way an older task still in flight for this
        // recycled view fails the id check in deliver.
        view.setTag(id);
        if (id == null || id.isEmpty()) { showIcon(app, view, type); return; }
        // The same id under two types is cached as two separate entries.
        String memKey = id + "#" + type;
        Bitmap warm;
        synchronized (MEM) { warm = MEM.get(memKey); }
        if (warm != null) { view.setScaleType(fit); view.setImageBitmap(warm); return; }
        showIcon(app, view, type);
        synchronized (QUEUE) {
            QUEUE.add(new Task(app, id, type, memKey, targetPx, view, fit));
            ensureWorkers();
            QUEUE.notify(); // wakes ONE worker — there is exactly one task, no herd to stampede
        }
    }

    /** Drop the warm decoded set and any pending fetches; the disk cache is kept, so this
     * trades a warm RAM cache for a tidy heap, never a re-download. */
    public static void clearMemory() {
        synchronized (MEM) { MEM.clear(); }
        synchronized (QUEUE) { QUEUE.clear(); }
    }

    private static void ensureWorkers() {
        if (workersStarted) return;
        workersStarted = true;
        for (int i = 0; i < WORKERS; i++) {
            Thread t = new Thread(ThumbLoader::workLoop, "libthumb-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    private static void workLoop() {
        while (true) {
            Task task;
            synchronized (QUEUE) {
                while (QUEUE.isEmpty()) {
                    // An interrupt ends this worker for good. workersStarted stays true, so no
                    // replacement thread is started.
                    try { QUEUE.wait(); } catch (InterruptedException e) { return; }
                }
                // add() appends to the tail and pollLast() takes from the tail, so the newest
                // request is served first.
                task = QUEUE.pollLast();
            }
            fetch(task);
        }
    }

    private static void fetch(Task t) {
        // The bound view may have been collected while this task sat in the queue: skip the work.
        if (t.view.get() == null) return;
        boolean failed = true;  // cleared once the cache or the server answered normally
        Bitmap bmp = null;
        try {
            File disk = diskFile(t.ctx, t.id, t.type);
            // A missing file reads as -1, which is not the same as 0, the empty "known miss"
            // marker. shouldRefetch depends on telling these two apart.
            long length = disk.isFile() ? disk.length() : -1L;
            if (length > 0) {
                bmp = decode(readAll(disk), t.targetPx);
                // A corrupt on-disk entry (e.g. truncated write) is dropped so the next pass re-fetches it.
                if (bmp == null) disk.delete();
                else failed = false;
            } else {
                // Age is only used for empty markers. When the file is missing, lastModified() is
                // 0, but shouldRefetch already returns true for the negative length.
                if (shouldRefetch(length, System.currentTimeMillis() - disk.lastModified())) {
                    byte[] bytes = ServerClient.libraryThumb(t.id, t.type, AuthManager.get().bearer());
                    if (bytes == null) markMissing(disk);
                    else { writeCache(disk, bytes); bmp = decode(bytes, t.targetPx); }
                }
                // A server answer with no thumbnail is not counted as a failure. Only an
                // exception, or a cached file that won't decode, leaves failed set.
                failed = false;
            }
        } catch (Exception e) {
            // reported as a failure below
        }
        // The bitmap is cached before delivery, so a row that re-binds later gets it instantly.
        if (bmp != null) synchronized (MEM) { MEM.put(t.memKey, bmp); }
        if (failed) {
            FAILURES.incrementAndGet();
            // The volatile field is read once, so the value checked for null is the same one that
            // is run.
            Runnable cb = onFailure;
            if (cb != null) cb.run();
        }
        deliver(t, bmp);
    }

    private static void deliver(Task t, Bitmap bmp) {
        if (bmp == null) return;
        ImageView v = t.view.get();
        if (v == null) return;
        // ImageView may only be touched on its UI thread, and this runs on a worker.
        v.post(() -> {
            if (!t.id.equals(v.getTag())) return; // recycled row — stale result, drop it
            v.setScaleType(t.fit);
            v.setImageBitmap(bmp);
        });
    }

    // ---- storage: disk IS the cache (present => fetched before; download once, scroll free) ----

    private static File diskFile(Context ctx, String id, String type) {
        File dir = new File(ctx.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        // Only the first letter of the type is used, so "image" becomes "i", and null or empty
        // becomes "x". For example, id "a/b:c" becomes "a_b_c-i.jpg".
        String t = (type == null || type.isEmpty()) ? "x" : type.substring(0, 1);
        return new File(dir, id.replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + t + ".jpg");
    }

    private static void writeCache(File f, byte[] bytes) {
        // Bytes go to a sibling .part file, and only a completed write is renamed to the real
        // name. A later fetch therefore never sees half-written bytes under the .jpg name.
        File tmp = new File(f.getParentFile(), f.getName() + ".part");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(bytes);
        } catch (Exception e) { tmp.delete(); return; }   // a partial file must never poison the cache
        if (!tmp.renameTo(f)) tmp.delete();
    }

    private static final String CACHE_DIR = "libthumb2";

    /** Mark "server has no thumbnail" so we skip the network on repaint. */
    private static void markMissing(File f) {
        try (FileOutputStream os = new FileOutputStream(f)) { /* empty stamps it "known miss" */ }
        catch (Exception ignore) { /* best-effort */ }
    }

    private static byte[] readAll(File f) throws Exception {
        // Reads are capped at 8 MiB (8,388,608 bytes). Larger files are read only up to the cap.
        int cap = (int) Math.min(f.length(), 8 * 1024 * 1024);
        byte[] out = new byte[cap];
        int n = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            int r;
            while (n < out.length && (r = in.read(out, n, out.length - n)) > 0) n += r;
        }
        // If the file shrank during the read, n is smaller than the buffer, and only the bytes
        // actually read are returned.
        if (n == out.length) return out;
        byte[] trimmed = new byte[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static Bitmap decode(byte[] bytes, int targetPx) {
        BitmapFactory.Options b = new BitmapFactory.Options();
        // This bounds-only pass allocates no pixels. If the header is unreadable, the out sizes
        // are not positive and sampleFor returns 1.
        b.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, b);
        b.inSampleSize = sampleFor(b.outWidth, b.outHeight, targetPx);
        b.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, b);
    }

    /** Largest power-of-two sample size such that the decoded long edge still covers
     * {@code targetPx} — so the bitmap never holds meaningfully more pixels than the
     * view will ever draw. */
    public static int sampleFor(int srcW, int srcH, int targetPx) {
        int longEdge = Math.max(srcW, srcH);
        if (longEdge <= 0 || targetPx <= 0) return 1;
        int sample = 1;
        while (longEdge / (sample * 2) >= targetPx) sample *= 2;
        return sample;
    }

    // ---- type icons ----

    /** Type placeholders: a glyph drawn on a small square tile, cached per glyph. */

    private static void showIcon(Context ctx, ImageView v, String type) {
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setImageBitmap(icon(ctx, type));
    }

    private static Bitmap icon(Context ctx, String type) {
        String glyph = glyphFor(type);
        // The lock is not held while drawing, so two threads may draw the same glyph. The last put
        // wins.
        synchronized (ICONS) {
            Bitmap hit = ICONS.get(glyph);
            if (hit != null) return hit;
        }
        // The tile is 72 dp, for example 216 px at density 3.
        int px = (int) (72 * ctx.getResources().getDisplayMetrics().density);
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ctx.getColor(R.color.nr_bg));
        c.drawRect(0, 0, px, px, p);
        p.setColor(ctx.getColor(R.color.muted));
        p.setTextSize(px * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Subtracting half of (ascent + descent) centres the glyph vertically around the baseline.
        c.drawText(glyph, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, p);
        synchronized (ICONS) { ICONS.put(glyph, b); }
        return b;
    }

    private static String glyphFor(String type) {
        if ("audio".equals(type)) return "🎵";
        if ("video".equals(type)) return "🎬";
        if ("model".equals(type)) return "🧊";
        return "🖼";
    }
}
