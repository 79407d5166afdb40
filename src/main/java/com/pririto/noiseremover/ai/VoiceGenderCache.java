package com.pririto.noiseremover.ai;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Persisted voice analysis results: the measured gender of each voice, keyed by
 * the voice name, with the estimated fundamental frequency alongside, plus
 * gender marks the user set by hand.
 *
 * Pure logic like VoiceCatalog — no Android types. Persistence goes through a
 * tiny {@link Store} interface the caller binds to its key-value storage.
 */
public final class VoiceGenderCache {

    private VoiceGenderCache() {}

    /** The analysis algorithm version stamped into every signature. */
    public static final int ALGO_VERSION = 1;

    // Persisted keys.
    private static final String K_TABLE = "voiceGenders";
    /**
     * These key names are what the store holds, so renaming one leaves its saved value unread.
     */
    private static final String K_SIG = "voiceGendersSig";
    private static final String K_MANUAL = "voiceGendersManual";
    private static final String K_STATE = "voiceGendersState";

    /**
     * Both caps apply on write through joinCapped, and load and loadManual also stop after
     * MAX_ENTRIES rows.
     */
    private static final int MAX_ENTRIES = 120;
    private static final int MAX_CHARS = 8000;
    private static final int MAX_HZ = 1000; // no speech fundamental is anywhere near this

    /** Minimal key-value view the caller binds to its storage. */
    public interface Store {
        String get(String key, String fallback);
        void put(String key, String value);
    }

    /**
     * What a menu should know about one voice: the gender, and whether a user
     * marked it by hand versus the measurement inferring it.
     */
    public static final class Hint {
        public final String gender; // "female"/"male", "" unknown
        public final boolean manual;

        public Hint(String gender, boolean manual) {
            // "f" and "female" both become "female"; anything unrecognised becomes "".
            this.gender = normGender(gender);
            this.manual = manual;
        }
    }

    public static final class Row {
        public final String key;
        public final String gender; // "female"/"male", "" unknown
        public final int hz; // estimated fundamental; 0 unknown

        public Row(String key, String gender, int hz) {
            this.key = normKey(key);
            this.gender = normGender(gender);
            // The key is trimmed and lowercased, and hz is held within 0 to 1000.
            this.hz = clampHz(hz);
        }
    }

    /**
     * The measurement scope's signature: the algorithm version, the normalized
     * engine version, the number of distinct normalized voice names, and an
     * FNV-1a hash of those names in sorted order.
     */
    public static String signatureOf(List<String> names, String engineVersion) {
        // The sorted set drops duplicates and blank names, so neither the order nor repeats of
        // names change the signature. Names differing only by case or surrounding space count
        // once.
        TreeSet<String> set = new TreeSet<String>();
        if (names != null) {
            for (String n : names) {
                String k = normKey(n);
                if (!k.isEmpty()) set.add(k);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String k : set) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(k);
        }
        return ALGO_VERSION + "|"
                + (engineVersion == null ? "" : engineVersion.trim().toLowerCase(Locale.ROOT))
                + "|" + set.size() + "|" + fnv1a64Hex(sb.toString());
    }

    /** Completeness of the stored measurement for the saved scope:
     *  "" (none), "partial" (a run stopped midway), or "done". */
    public static String state(Store store) {
        if (store == null) return "";
        String s = store.get(K_STATE, "");
        s = s == null ? "" : s.trim();
        // Any other stored text reads as "", which shouldAutoMeasure treats as no measurement.
        return "done".equals(s) ? "done" : "partial".equals(s) ? "partial" : "";
    }

    /** The signature the current measurements were computed under; "" if none. */
    public static String savedSignature(Store store) {
        if (store == null) return "";
        String s = store.get(K_SIG, "");
        return s == null ? "" : s.trim();
    }

    /** The measured rows, at most MAX_ENTRIES. Malformed parts are skipped;
     *  empty for null/blank. */
    public static List<Row> load(Store store) {
        List<Row> out = new ArrayList<Row>();
        if (store == null) return out;
        String raw = store.get(K_TABLE, "");
        if (raw == null || raw.isEmpty()) return out;
        // The stored form is "key=g:hz" joined by ';', e.g. "amy=f:210". Parts with an empty name
        // or no '=' are skipped and do not count toward the cap.
        for (String part : raw.split(";")) {
            if (out.size() >= MAX_ENTRIES) break;
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            String key = normKey(kv[0]);
            if (key.isEmpty()) continue;
            String[] gh = kv[1].split(":", 2);
            // A missing or unparsable frequency reads as 0.
            int hz = gh.length == 2 ? parseHz(gh[1]) : 0;
            out.add(new Row(key, normGender(gh[0]), hz));
        }
        return out;
    }

    /** One map of the measured rows, manual marks overlaid where they exist. */
    public static Map<String, Hint> hints(Store store) {
        Map<String, Hint> out = new LinkedHashMap<String, Hint>();
        if (store == null) return out;
        // Measured rows go in first, so the manual marks added after them replace any shared key.
        for (Row row : load(store)) out.put(row.key, new Hint(row.gender, false));
        for (Map.Entry<String, String> m : loadManual(store).entrySet()) { // manual wins
            out.put(m.getKey(), new Hint(m.getValue(), true));
        }
        return out;
    }

    public static int hzOf(Store store, String name) {
        String key = normKey(name);
        if (store == null || key.isEmpty()) return 0;
        for (Row row : load(store)) {
            // Rereads the whole table on every call, and returns 0 when the name is absent or
            // stored without a frequency.
            if (row.key.equals(key)) return row.hz;
        }
        return 0;
    }

    /**
     * Persist a batch of measurements under {@code signature}. When the stored
     * signature matches, the batch is MERGED over the existing rows (a partial pass
     * adds to what is already known); when it differs, the table is REPLACED.
     * The state records whether the scope finished.
     */
    public static void save(Store store, List<Row> rows, String signature, boolean complete) {
        if (store == null) return;
        String sig = signature == null ? "" : signature;
        LinkedHashMap<String, Row> merged = new LinkedHashMap<String, Row>();
        // Old rows are kept only under an equal signature; otherwise they are dropped before the
        // batch is added.
        if (sig.equals(savedSignature(store))) {
            for (Row row : load(store)) merged.put(row.key, row);
        }
        if (rows != null) {
            for (Row row : rows) {
                if (row == null || row.key.isEmpty()) continue;
                // Keys holding the separators could not be read back from the joined encoding.
                if (row.key.indexOf(';') >= 0 || row.key.indexOf('=') >= 0) continue;
                merged.put(row.key, row); // the fresher reading replaces the older
            }
        }
        List<String> parts = new ArrayList<String>();
        for (Row row : merged.values()) {
            parts.add(row.key + "=" + letterOf(row.gender) + ":" + row.hz);
        }
        // Rows already stored come first in merged order, and an updated key keeps its old
        // position. So when the 120-entry or 8000-character cap is hit, the newly added keys at
        // the end are the ones dropped.
        store.put(K_TABLE, joinCapped(parts));
        store.put(K_SIG, sig);
        // The state is written even when the batch and the table are empty.
        store.put(K_STATE, complete ? "done" : "partial");
    }

    /**
     * Wipe the measured table, its signature, AND its state — nothing else. Manual
     * marks are never touched by this.
     */
    public static void clearMeasured(Store store) {
        if (store == null) return;
        store.put(K_TABLE, "");
        store.put(K_SIG, "");
        store.put(K_STATE, "");
    }

    /**
     * Should a measurement pass run automatically? Only when at least two voices
     * are enabled, and only when the signature differs from the saved one or no
     * measurement state is stored.
     */
    public static boolean shouldAutoMeasure(Store store, String signature, int enabledVoices) {
        if (store == null) return false;
        String sig = signature == null ? "" : signature;
        if (enabledVoices < 2) return false;
        // A matching signature with state "partial" returns false, so this check does not restart
        // a stopped run.
        return !sig.equals(savedSignature(store)) || state(store).isEmpty();
    }

    /**
     * Mark a voice's gender directly; clearMeasured leaves the mark alone.
     * An empty or unknown gender CLEARS the mark.
     */
    public static void setManual(Store store, String name, String gender) {
        if (store == null) return;
        String key = normKey(name);
        // Keys holding ';' or '=' are ignored for the same reason save skips them.
        if (key.isEmpty() || key.indexOf(';') >= 0 || key.indexOf('=') >= 0) return;
        LinkedHashMap<String, String> manual = loadManual(store);
        String g = normGender(gender);
        if (g.isEmpty()) manual.remove(key); else manual.put(key, g);
        List<String> parts = new ArrayList<String>();
        for (Map.Entry<String, String> e : manual.entrySet()) {
            // Manual marks store only the letter, as in "amy=f"; loadManual also accepts an ":hz"
            // tail.
            parts.add(e.getKey() + "=" + letterOf(e.getValue()));
        }
        store.put(K_MANUAL, joinCapped(parts));
    }

    private static LinkedHashMap<String, String> loadManual(Store store) {
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        if (store == null) return out;
        String raw = store.get(K_MANUAL, "");
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            if (out.size() >= MAX_ENTRIES) break;
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            String key = normKey(kv[0]);
            if (key.isEmpty()) continue;
            String gender = normGender(kv[1].split(":", 2)[0]);
            // A "u" or unrecognised letter is dropped rather than kept as unknown.
            if (!gender.isEmpty()) out.put(key, gender);
        }
        return out;
    }

    private static String joinCapped(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String p : parts) {
            if (count >= MAX_ENTRIES) break;
            int need = (sb.length() == 0 ? 0 : 1) + p.length();
            // Stops at the first part that does not fit instead of trying shorter later ones, so
            // the stored text is always a prefix of the list. The need value counts the ';'
            // separator.
            if (sb.length() + need > MAX_CHARS) break;
            if (sb.length() > 0) sb.append(';');
            sb.append(p);
            count++;
        }
        return sb.toString();
    }

    /** FNV-1a 64-bit, hex — a fingerprint, not a security primitive. */
    private static String fnv1a64Hex(String s) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Masking treats each byte as unsigned; without it, a byte above 0x7F would
            // sign-extend and flip the high bits.
            hash ^= b & 0xffL;
            // The product wraps modulo 2^64, which the hash relies on.
            hash *= 0x100000001b3L;
        }
        // Leading zeros are padded so the hash is always 16 hex digits.
        StringBuilder sb = new StringBuilder(Long.toHexString(hash));
        while (sb.length() < 16) sb.insert(0, '0');
        return sb.toString();
    }

    /** Names are matched whole and case-insensitively (trim + lowercase), nothing more. */
    private static String normKey(String name) {
        if (name == null) return "";
        // Unlike VoiceCatalog.dedupeKey, no "-local" or "-network" suffix is removed.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static String normGender(String g) {
        if (g == null) return "";
        String s = g.trim().toLowerCase(Locale.ROOT);
        if ("f".equals(s) || "female".equals(s)) return "female";
        if ("m".equals(s) || "male".equals(s)) return "male";
        return "";
    }

    private static String letterOf(String gender) {
        // "u" marks unknown, and normGender reads it back as "".
        return "female".equals(gender) ? "f" : "male".equals(gender) ? "m" : "u";
    }

    private static int parseHz(String s) {
        if (s == null) return 0;
        try {
            return clampHz(Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clampHz(int hz) {
        if (hz < 0) return 0;
        // Example: -5 gives 0, and 1500 gives 1000.
        return Math.min(hz, MAX_HZ);
    }
}
