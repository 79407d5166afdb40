package com.pririto.noiseremover.packs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.AssetStore;
import com.pririto.noiseremover.net.ServerClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local, offline-first mirror of the pack catalogue and owned manifests.
 *
 * <p>One sync call fills the state, and screens render from local data
 * afterwards.
 *
 * <p>State is persisted as JSON under files/packs/, written through a temp
 * file and a rename, so the app works offline between syncs.
 */
public final class PackStore {

    private PackStore() {}

    /**
     * The list is guarded by synchronizing on itself. Callbacks go through the main-looper
     * handler.
     */
    private static final List<Runnable> listeners = new ArrayList<>();
    private static final Handler main =
        new Handler(Looper.getMainLooper());

    // ---- Paths ---------------------------------------------------------------

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "packs");
        // The mkdirs result is ignored. It runs on every lookup so the folder exists before any
        // write.
        d.mkdirs();
        return d;
    }

    private static File manifestsDir(Context ctx) {
        File d = new File(dir(ctx), "manifests");
        d.mkdirs();
        return d;
    }

    private static File stateFile(Context ctx) { return new File(dir(ctx), "state.json"); }

    /** The manifest file for a pack id, or null when it would fall outside {@code dir}. */
    private static File manifestFile(File dir, String id) {
        // Ids come from server data. The canonical-path check rejects ids such as "../x" that
        // would resolve outside dir.
        File f = new File(dir, id + ".json");
        try {
            // The trailing separator stops a sibling folder such as "manifests2" from passing the
            // prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base) ? f : null;
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return null;
        }
    }

    // ---- Atomic file io ------------------------------------------------------

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, including a missing file, returns null, and callers treat null as
            // absent.
            return null;
        }
    }

    private static void write(File file, String body) throws IOException {
        // Writing to .tmp first means a failure mid-write leaves the previous file intact.
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), body.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(file)) {
            // If the rename fails, the target is deleted and the rename retried once. A second
            // failure throws and leaves the .tmp behind.
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("could not write " + file.getName());
        }
    }

    // ---- State ---------------------------------------------------------------

    private static SyncMerge.State cached;

    /**
     * The live state: catalogue from state.json, owned from manifests/. Cached
     * in memory after the first read.
     */
    public static synchronized SyncMerge.State state(Context ctx) {
        // Once loaded, the state is served from memory. Only persist and clear change it.
        if (cached != null) return cached;
        String json = read(stateFile(ctx));
        SyncMerge.State s;
        try {
            // A missing file reaches SyncMerge.fromJson as null.
            s = SyncMerge.fromJson(json == null ? null : new JSONObject(json));
        } catch (Exception e) {
            s = new SyncMerge.State();   // a corrupt file is a cache miss, never a crash
        }
        // Only ids in ownedIds are hydrated. Manifest files for other ids are ignored.
        for (String id : s.ownedIds) {                       // hydrate the heavy bodies
            File mf = manifestFile(manifestsDir(ctx), id);
            if (mf == null) continue;
            String raw = read(mf);
            if (raw == null) continue;
            try {
                Pack p = Pack.fromJson(new JSONObject(raw));
                // The pack is keyed by the packId inside the manifest, not by the file name.
                if (!p.packId.isEmpty()) s.owned.put(p.packId, p);
            } catch (Exception ignored) {
                // a corrupt manifest is skipped
            }
        }
        cached = s;
        return s;
    }

    private static synchronized void persist(Context ctx, SyncMerge.State s) throws IOException {
        try {
            // state.json is written before the manifests. If a manifest write throws, state.json
            // is already new but cached is left unchanged.
            write(stateFile(ctx), SyncMerge.toJson(s).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Manifests are what make an owned pack usable offline.
        File dir = manifestsDir(ctx);
        for (Pack p : s.owned.values()) {
            File mf = manifestFile(dir, p.packId);
            if (mf == null) continue;
            write(mf, p.toJson().toString());
        }
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            // Files not ending in .json, such as leftover .tmp files, get an empty id and are
            // kept.
            String id = f.getName().endsWith(".json") ? f.getName().substring(0, f.getName().length() - 5) : "";
            if (!id.isEmpty() && !s.owned.containsKey(id)) f.delete();   // prune dead ids
        }
        // cached is replaced only after every write has succeeded.
        cached = s;   // this IS the state now
    }

    // ---- Sync ----------------------------------------------------------------

    /**
     * Incremental by default; full only when explicitly asked. Throws when
     * signed out — there is nothing to sync for.
     */
    public static SyncMerge.State sync(Context ctx, boolean full) throws IOException {
        String bearer = AuthManager.get().bearer();
        if (bearer == null) throw new IOException("Sign in to see the packs");
        SyncMerge.State current = state(ctx);
        // A full sync sends since = 0. Otherwise only changes after the last sync are requested.
        JSONObject sync = ServerClient.sync(bearer, full ? 0 : current.since);
        SyncMerge.State next = SyncMerge.apply(current, sync);
        // Persisting first means listeners read the new state through cached.
        persist(ctx, next);
        notifyListeners();
        return next;
    }

    /**
     * Whether we should sync: never synced, or the last sync is more than ten
     * minutes old.
     */
    public static boolean stale(Context ctx) {
        SyncMerge.State s = state(ctx);
        // The window is 10 * 60,000 = 600,000 ms. A clock set backwards gives a negative age and
        // counts as fresh.
        return s.since == 0 || System.currentTimeMillis() - s.since > 10 * 60_000L;
    }

    /**
     * The Made-with feed rows: every template of every template pack in the
     * catalogue, as [Pack, PackTemplate, owned]. Newest first; hidden packs
     * are excluded via local prefs.
     */
    public static List<Object[]> feed(Context ctx) {
        List<Object[]> out = new ArrayList<>();
        SyncMerge.State s = state(ctx);
        Set<String> hidden = hidden(ctx);
        for (Pack p : s.catalogue) {
            if (!"template".equals(p.kind) || hidden.contains(p.packId)) continue;
            // A pack counts as owned even when its manifest failed to hydrate and it appears only
            // in ownedIds.
            boolean owned = s.owned.containsKey(p.packId) || s.ownedIds.contains(p.packId);
            Pack full = s.owned.get(p.packId);   // owned manifests carry the templates
            for (PackTemplate t : p.templates) {
                // The owned manifest's copy of the template wins. The catalogue copy is the
                // fallback.
                PackTemplate shown = full == null ? null : full.templateById(t.id);
                out.add(new Object[]{p, shown != null ? shown : t, owned});
            }
        }
        // Newest first; the sort is stable so equal dates keep pack order.
        out.sort((a, b) -> Long.compare(((PackTemplate) b[1]).publishedAt, ((PackTemplate) a[1]).publishedAt));
        return out;
    }

    // ---- Posters (offline mirror) ----------------------------------------------

    private static File posterFile(Context ctx, String templateId) {
        File d = new File(dir(ctx), "posters");
        d.mkdirs();
        // Any character outside A-Za-z0-9_- becomes "_", so "a/b.c" gives "a_b_c.jpg". Distinct
        // ids can therefore share a file.
        return new File(d, templateId.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
    }

    public static File poster(Context ctx, String templateId) {
        File f = posterFile(ctx, templateId);
        // A zero-length file is treated as absent.
        return f.isFile() && f.length() > 0 ? f : null;
    }

    /** Fetch & cache a poster; needs a signed-in user unless already cached. */
    public static File fetchPoster(Context ctx, String templateId) {
        File cached = poster(ctx, templateId);
        if (cached != null) return cached;
        String bearer = AuthManager.get().bearer();
        if (bearer == null) return null;
        // The download is capped at 600 << 10 = 614,400 bytes.
        byte[] b = ServerClient.fetchSmall(ServerClient.posterUrl(templateId), bearer, 600 << 10);
        // Responses under 100 bytes are not cached and give no poster.
        if (b == null || b.length < 100) return null;
        File out = posterFile(ctx, templateId);
        try {
            // The poster is written directly, not through write(); a failed write is removed so it
            // is fetched again.
            Files.write(out.toPath(), b);
            return out;
        } catch (Exception e) {
            out.delete();
            return null;
        }
    }

    /** Sync in the background when the cached state is stale and we're signed in. */
    public static void syncIfStale(Context ctx) {
        // The staleness check runs on the caller's thread. The first call may read state from
        // disk.
        if (!stale(ctx) || AuthManager.get().bearer() == null) return;
        Thread t = new Thread(() -> {
            // Failures are swallowed, so a later call retries while the state is still stale.
            try { sync(ctx, false); } catch (Exception ignored) {}
        }, "pack-sync");
        // It is a daemon thread, so a pending sync never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    // ---- Change notification ---------------------------------------------------

    /**
     * Screens bind here and refresh when a sync lands or local pack data
     * changes — callbacks fire on the main thread.
     */
    public static void addListener(Runnable r) {
        // Registering the same Runnable twice has no effect.
        synchronized (listeners) { if (!listeners.contains(r)) listeners.add(r); }
    }

    public static void removeListener(Runnable r) {
        synchronized (listeners) { listeners.remove(r); }
    }

    private static void notifyListeners() {
        final List<Runnable> snap;
        // Callbacks run on a copy, so they may add or remove listeners. A listener removed after
        // the copy may still run once.
        synchronized (listeners) { snap = new ArrayList<>(listeners); }
        main.post(() -> { for (Runnable r : snap) r.run(); });
    }

    // ---- Convenience over the merged state --------------------------------------

    public static List<Category> categories(Context ctx) { return state(ctx).categories; }
    public static List<Pack> catalogue(Context ctx) { return state(ctx).catalogue; }
    public static boolean usable(Context ctx, String ref) { return state(ctx).usable(ref); }
    public static boolean pro(Context ctx) { return state(ctx).pro; }

    /** A pack by id: the owned manifest when hydrated, else the thin card. */
    public static Pack pack(Context ctx, String packId) {
        Pack owned = state(ctx).owned.get(packId);
        return owned != null ? owned : state(ctx).card(packId);
    }

    public static PackTemplate template(Context ctx, String templateId) {
        return state(ctx).template(templateId);
    }

    /** The owned pack that holds a library item, if any. */
    public static Pack packOfItem(Context ctx, String itemId) {
        // Any exception from the lookup gives null.
        try { return state(ctx).packOfItem(itemId); } catch (Exception e) { return null; }
    }

    /**
     * Every media item of every owned pack, as [Pack, PackItem] pairs.
     */
    public static List<Object[]> ownedItems(Context ctx) {
        List<Object[]> out = new ArrayList<>();
        for (Pack p : state(ctx).owned.values()) {
            for (PackItem it : p.items) {
                // Items that are not media are left out.
                if (it.isMedia()) out.add(new Object[]{p, it});
            }
        }
        return out;
    }

    // ---- Hidden (dismissed from the feed; stored locally) ----------------------

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("packs", Context.MODE_PRIVATE);
    }

    public static Set<String> hidden(Context ctx) {
        // The set from getStringSet must not be modified, so this returns a copy.
        return new HashSet<>(prefs(ctx).getStringSet("hidden", Collections.emptySet()));
    }

    public static void setHidden(Context ctx, String packId, boolean hide) {
        Set<String> next = hidden(ctx);
        if (hide) next.add(packId); else next.remove(packId);
        // A fresh set is stored and written asynchronously by apply().
        prefs(ctx).edit().putStringSet("hidden", next).apply();
        notifyListeners();
    }

    // ---- Downloads (offline media files) ----------------------------------------

    /** Bytes of a pack's media sitting in the asset cache. */
    public static long downloadedBytes(Context ctx, Pack pack) {
        long total = 0;
        for (PackItem it : pack.items) {
            File f = AssetStore.find(ctx, it.id);
            if (f != null) total += f.length();
        }
        return total;
    }

    public static int downloadedCount(Context ctx, Pack pack) {
        int n = 0;
        for (PackItem it : pack.items) {
            if (AssetStore.has(ctx, it.id)) n++;
        }
        return n;
    }

    public static long removeDownloads(Context ctx, Pack pack) {
        // The bytes are measured before removal, since afterwards nothing is left to measure.
        long freed = downloadedBytes(ctx, pack);
        for (PackItem it : pack.items) AssetStore.remove(ctx, it.id);
        // This fires once per pack, so removeAllDownloads notifies once for each owned pack.
        notifyListeners();
        return freed;
    }

    /** Downloaded media bytes across all owned packs. */
    public static long allPackBytes(Context ctx) {
        long total = 0;
        for (Pack p : state(ctx).owned.values()) total += downloadedBytes(ctx, p);
        return total;
    }

    public static long removeAllDownloads(Context ctx) {
        long freed = 0;
        for (Pack p : state(ctx).owned.values()) freed += removeDownloads(ctx, p);
        return freed;
    }

    public static String human(long bytes) {
        // For example, 1023 gives "1023 B", 2048 gives "2 KB" and 1572864 gives "1.5 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < (1 << 20)) return (bytes / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Drop local state: manifests, cached posters and the state file. */
    public static synchronized void clear(Context ctx) {
        // The folders and the hidden-pack prefs are kept, and no listeners are notified.
        File[] manifests = manifestsDir(ctx).listFiles();
        if (manifests != null) for (File f : manifests) f.delete();
        File posters = new File(dir(ctx), "posters");
        File[] ps = posters.listFiles();
        if (ps != null) for (File p : ps) p.delete();
        stateFile(ctx).delete();
        // The next state() call re-reads from disk, which now has nothing to load.
        cached = null;
    }
}
