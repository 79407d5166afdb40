package com.pririto.noiseremover.net;

import android.content.Context;

import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.packs.Pack;
import com.pririto.noiseremover.packs.PackStore;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Local cache of downloaded library items, stored as plain files:
 * <ul>
 *   <li>{@code <appFilesDir>/library} : items saved as {@code {id}.{ext}}, reused
 *       so they are not downloaded twice.</li>
 * </ul>
 */
public final class AssetStore {
    private AssetStore() { }

    public static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "library");
        // The directory is created on each call, so callers can list or write into it without a
        // check.
        d.mkdirs();
        return d;
    }

    /** Cached file name for an item: the sanitized id as prefix, then the
     *  sanitized extension ("bin" when empty). */
    public static String fileNameFor(String id, String ext) {
        // For example, id "a/b.c" with an empty ext becomes "a_b_c.bin".
        String name = sanitize(id);
        String safeExt = sanitize(ext);
        return name + "." + (safeExt.isEmpty() ? "bin" : safeExt);
    }

    /**
     * Keep only {@code [A-Za-z0-9_-]}; other characters are replaced with
     * {@code '_'}, so an id can never form a path or an extra extension.
     */
    static String sanitize(String id) {
        // A null id maps to the empty string.
        if (id == null) return "";
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            boolean keep = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-';
            sb.append(keep ? ch : '_');
        }
        return sb.toString();
    }

    public static File find(Context ctx, String id) {
        // Sanitized ids hold no '.', so the trailing dot keeps id "ab" from matching "abc.mp4".
        String prefix = sanitize(id) + ".";
        File[] fs = dir(ctx).listFiles();
        if (fs == null) return null;
        for (File f : fs) {
            // Half-finished downloads carry the item id as filename prefix
            // too — without this guard a kill mid-download would leave a
            // truncated .part that looks like a valid cache hit.
            String name = f.getName();
            if (name.endsWith(".part")) continue;
            // An empty file never counts as a hit; when one id has several extensions, the first
            // file listed wins.
            if (name.startsWith(prefix) && f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    public static boolean has(Context ctx, String id) {
        return find(ctx, id) != null;
    }

    /** Library item: uses the cached file, else downloads it (via its pack when it belongs to one). */
    public static File fetch(Context ctx, String id, String ext, ProgressListener listener, CancelFlag cancel)
            throws IOException {
        File existing = find(ctx, id);
        // A cache hit reports completion once as (length, length); the listener is called, so it
        // must not be null.
        if (existing != null) { listener.onProgress(existing.length(), existing.length()); return existing; }

        // Items that belong to a pack are downloaded through the pack. One cache either way.
        Pack pack = PackStore.packOfItem(ctx, id);
        if (pack != null) {
            return fetchPackItem(ctx, pack.packId, id, ext, listener, cancel);
        }

        File dest = new File(dir(ctx), fileNameFor(id, ext));
        // The download lands in .part and is renamed only when complete, so find never returns a
        // partial file under the final name.
        File part = new File(dir(ctx), dest.getName() + ".part");
        try {
            // The bearer token is sent with the download.
            ServerClient.downloadLibrary(id, part, listener, cancel,
                    AuthManager.get().bearer());
            if (!part.renameTo(dest)) throw new IOException("could not save the download");
        } finally {
            // After a successful rename the .part is gone and this does nothing; on failure or
            // cancel it removes the partial file.
            part.delete();
        }
        return dest;
    }

    /** Direct URL: downloads into the cache under the given item id. */
    public static File fetchUrl(Context ctx, String id, String url, String ext, ProgressListener listener, CancelFlag cancel)
            throws IOException {
        File existing = find(ctx, id);
        if (existing != null) { listener.onProgress(existing.length(), existing.length()); return existing; }
        File dest = new File(dir(ctx), fileNameFor(id, ext));
        File part = new File(dir(ctx), dest.getName() + ".part");
        try {
            // No bearer token is passed for a direct URL.
            ServerClient.downloadUrl(url, part, listener, cancel);
            if (!part.renameTo(dest)) throw new IOException("could not save the download");
        } finally {
            part.delete();
        }
        return dest;
    }

    /** Pack member: cached under the plain item id. */
    public static File fetchPackItem(Context ctx, String packId, String id, String ext,
                                     ProgressListener listener, CancelFlag cancel) throws IOException {
        File existing = find(ctx, id);
        if (existing != null) { listener.onProgress(existing.length(), existing.length()); return existing; }
        // This uses the same file name as fetch, so a pack member and a plain download share one
        // cache entry.
        File dest = new File(dir(ctx), fileNameFor(id, ext));
        File part = new File(dir(ctx), dest.getName() + ".part");
        try {
            ServerClient.downloadPackItem(packId, id, part, listener, cancel,
                    AuthManager.get().bearer());
            if (!part.renameTo(dest)) throw new IOException("could not save the download");
        } finally {
            part.delete();
        }
        return dest;
    }

    /** All cached assets, most recently modified first. */
    public static List<File> all(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        List<File> out = new ArrayList<>();
        if (fs == null) return out;
        for (File f : fs) {
            // `.part` files are half-downloads and are skipped.
            if (f.isFile() && f.length() > 0 && !f.getName().endsWith(".part")) out.add(f);
        }
        Collections.sort(out, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return out;
    }

    public static String idOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Returns the sanitized id, which may differ from the id given to fetch; a name that
        // starts with '.' is returned whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long totalBytes(Context ctx) {
        long sum = 0;
        // Built on all(), so empty files and .part files are not counted.
        for (File f : all(ctx)) sum += f.length();
        return sum;
    }

    public static void remove(Context ctx, String id) {
        File f = find(ctx, id);
        // Removes only the first matching file.
        if (f != null) f.delete();
    }

    public static void clear(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        if (fs == null) return;
        // Deletes every file in the directory, .part files included.
        for (File f : fs) f.delete();
    }

    /** File extension of a cached asset, or "" when it has none. */
    public static String extOf(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // A name with no dot, only a leading dot, or a trailing dot gives "".
        return (dot > 0 && dot < n.length() - 1) ? n.substring(dot + 1) : "";
    }
}
