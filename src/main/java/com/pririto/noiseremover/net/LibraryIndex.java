package com.pririto.noiseremover.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * The library index (library-index.tsv: a header line, a line with the category vocabulary,
 * then one line per asset: id, type, ext, sizeKb, category, title, optional glb-id, optional
 * thumb-id). Loaded once into flat columns.
 *
 * <p>All filtering/searching/categorising runs here, on-device, in Java.</p>
 */
public final class LibraryIndex {

    public static final String ASSET = "library-index.tsv";

    /** Where a freshly downloaded index is cached (next to, and preferred over, the bundled one). */
    private static final String CACHED = "library-index.tsv.gz";

    public static final class Page {
        public final java.util.List<ServerClient.LibraryItem> items = new java.util.ArrayList<>();
        public final java.util.List<ServerClient.Character> models = new java.util.ArrayList<>();
        /** category → matching-item count under the current search (all categories, ignoring the
         *  category filter — so the chips can show what WOULD appear). */
        public final java.util.LinkedHashMap<String, Integer> categoryCounts = new java.util.LinkedHashMap<>();
        public int total;
        public int pages;
        public int page;
    }

    private final String[] ids;

    /** i=image v=video a=audio m=model (models are also indexed for search). */
    private final char[] types;
    private final String[] exts;
    private final int[] sizeKb;
    private final short[] cats;
    /** The category vocabulary, carried in the index itself. Categories are ordinals into it;
     *  -1 = none. */
    private final String[] vocabulary;
    private final String[] titles;
    private final String[] glbIds;
    private final String[] thumbIds;

    private LibraryIndex(java.util.List<String[]> rows, java.util.List<String> vocab) {
        int n = rows.size();
        ids = new String[n]; types = new char[n]; exts = new String[n];
        sizeKb = new int[n]; cats = new short[n]; titles = new String[n];
        glbIds = new String[n]; thumbIds = new String[n];
        vocabulary = vocab.toArray(new String[0]);
        for (int i = 0; i < n; i++) {
            String[] p = rows.get(i);
            ids[i] = p[0]; types[i] = p[1].isEmpty() ? 'i' : p[1].charAt(0); exts[i] = p[2];
            sizeKb[i] = parseInt(p[3]);
            int ord = parseInt(p[4]);
            cats[i] = (short) ((ord < 0 || ord >= vocabulary.length) ? -1 : ord);
            titles[i] = p[5];
            glbIds[i] = p.length > 6 ? p[6] : "";
            thumbIds[i] = p.length > 7 ? p[7] : "";
        }
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
    }

    public int size() { return ids.length; }

    public int countOf(String type) {
        char t = typeChar(type);
        int n = 0;
        for (char c : types) if (c == t) n++;
        return n;
    }

    private static volatile LibraryIndex instance;

    /** Loads the index once: from the downloaded copy if one is installed and has rows, else
     *  from the bundled asset. */
    public static LibraryIndex get(Context ctx) {
        LibraryIndex li = instance;
        if (li != null) return li;
        synchronized (LibraryIndex.class) {
            if (instance != null) return instance;
            java.util.List<String[]> rows = new java.util.ArrayList<>();
            java.util.List<String> vocab = new java.util.ArrayList<>();
            File cached = new File(ctx.getFilesDir(), CACHED);
            if (cached.isFile() && cached.length() > 0) {
                try (InputStream in = new java.io.FileInputStream(cached)) {
                    read(in, rows, vocab);
                } catch (Exception e) { rows.clear(); vocab.clear(); }
            }
            if (rows.isEmpty()) {
                try (InputStream in = ctx.getAssets().open(ASSET)) {
                    read(in, rows, vocab);
                } catch (Exception e) { rows.clear(); vocab.clear(); }
            }
            instance = new LibraryIndex(rows, vocab);
            return instance;
        }
    }

    private static void read(InputStream in, java.util.List<String[]> rows,
                             java.util.List<String> vocab) throws Exception {
        // Sniff the gzip magic so both plain and gzipped files read.
        java.io.BufferedInputStream bin = new java.io.BufferedInputStream(in, 65536);
        bin.mark(2);
        int m1 = bin.read(), m2 = bin.read();
        bin.reset();
        InputStream src = (m1 == 0x1f && (m2 & 0xff) == 0x8b) ? new java.util.zip.GZIPInputStream(bin) : bin;
        try (BufferedReader br = new BufferedReader(
                new java.io.InputStreamReader(src, "UTF-8"), 65536)) {
            String l;
            if ((l = br.readLine()) == null || !l.startsWith("")) throw new Exception("bad index");
            if ((l = br.readLine()) != null) {
                for (String c : l.split("\t", -1)) if (!c.isEmpty()) vocab.add(c);
            }
            while ((l = br.readLine()) != null) {
                if (l.isEmpty()) continue;
                String[] p = l.split("\t", 8);
                if (p.length >= 6) rows.add(p);
            }
        }
    }

    /** Installs a downloaded index: stages it in a temp file, validates it by loading it,
     *  only then renames over the live copy and drops the singleton. Throws if the staged copy
     *  is unreadable, has fewer than 100 rows, or can't be renamed. */
    public static void install(Context ctx, byte[] gz) throws Exception {
        File dst = new File(ctx.getFilesDir(), CACHED);
        File tmp = new File(ctx.getFilesDir(), CACHED + ".part");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(gz);
        }
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        java.util.List<String> vocab = new java.util.ArrayList<>();
        try (InputStream in = new java.io.FileInputStream(tmp)) {
            read(in, rows, vocab);
        }
        if (rows.size() < 100) {
            tmp.delete();
            throw new Exception("that index looked empty");
        }
        if (!tmp.renameTo(dst)) { tmp.delete(); throw new Exception("could not save the index"); }
        synchronized (LibraryIndex.class) { instance = null; }
    }

    /** Searches + filters + paginates. Category matching is exact (by ordinal). */
    public Page query(String type, String category, String searchText, int page, int size) {
        Page out = new Page();
        char t = typeChar(type);
        int catOrd = -1;
        if (category != null && !category.isEmpty()) {
            for (int i = 0; i < vocabulary.length; i++) {
                if (vocabulary[i].equals(category)) { catOrd = i; break; }
            }
            if (catOrd < 0) catOrd = Integer.MAX_VALUE; // unknown name → matches nothing
        }
        String needle = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
        int nCat = vocabulary.length;
        int[] catCounts = new int[nCat];

        int start = Math.max(0, (page - 1) * size);
        int end = start + size;
        int matched = 0;
        for (int i = 0; i < ids.length; i++) {
            if (t != 0 && types[i] != t) continue;
            if (!needle.isEmpty() && !containsIgnoreCase(titles[i], needle)) continue;

            // counts across ALL categories under this search (catOrd = -1 = every category)
            short c = cats[i];
            if (c >= 0 && c < nCat) catCounts[c]++;
            if (catOrd >= 0 && c != catOrd) continue;

            if (matched >= start && matched < end) {
                if (types[i] == 'm') {
                    out.models.add(new ServerClient.Character(
                            ids[i], titles[i], thumbIds[i], glbIds[i], catName(cats[i])));
                } else {
                    out.items.add(new ServerClient.LibraryItem(
                            ids[i], titles[i], typeName(types[i]), exts[i], catName(cats[i]), sizeKb[i] * 1024L));
                }
            }
            matched++;
        }
        out.total = matched;
        out.pages = Math.max(1, (matched + size - 1) / size);
        if (page > out.pages) return query(type, category, searchText, out.pages, size);   // the last page's items
        out.page = Math.min(Math.max(1, page), out.pages);
        for (int i = 0; i < vocabulary.length; i++) if (catCounts[i] > 0)
            out.categoryCounts.put(vocabulary[i], catCounts[i]);
        return out;
    }

    /** Looks up one file asset (not a model) by id. */
    public ServerClient.LibraryItem itemById(String id) {
        if (id == null) return null;
        for (int i = 0; i < ids.length; i++) {
            if (types[i] != 'm' && ids[i].equals(id)) {
                return new ServerClient.LibraryItem(
                        ids[i], titles[i], typeName(types[i]), exts[i], catName(cats[i]), sizeKb[i] * 1024L);
            }
        }
        return null;
    }

    /** Reverse lookup: maps a glb-id back to the indexed character it belongs to. */
    public ServerClient.Character characterByGlbId(String glbId) {
        if (glbId == null) return null;
        for (int i = 0; i < ids.length; i++) {
            if (types[i] == 'm' && glbId.equals(glbIds[i])) {
                return new ServerClient.Character(
                        ids[i], titles[i], thumbIds[i], glbIds[i], catName(cats[i]));
            }
        }
        return null;
    }

    private String catName(short ordinal) {
        return (ordinal >= 0 && ordinal < vocabulary.length) ? vocabulary[ordinal] : "";
    }

    private static boolean containsIgnoreCase(String hay, String lowerNeedle) {
        int n = lowerNeedle.length(), last = hay.length() - n;
        for (int i = 0; i <= last; i++) {
            if (hay.regionMatches(true, i, lowerNeedle, 0, n)) return true;
        }
        return false;
    }

    private static char typeChar(String type) {
        // null, "" and unknown names mean no type filter.
        if (type == null || type.isEmpty()) return 0;
        switch (type) {
            case "image": return 'i';
            case "video": return 'v';
            case "audio": return 'a';
            case "model": return 'm';
            default: return 0;
        }
    }

    private static String typeName(char c) {
        switch (c) {
            case 'v': return "video";
            case 'a': return "audio";
            case 'm': return "model";
            default: return "image";
        }
    }
}
