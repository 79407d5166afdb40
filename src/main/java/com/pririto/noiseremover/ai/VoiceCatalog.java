package com.pririto.noiseremover.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the voice menu from the voices the device's speech engine reports.
 *
 * Engine voice names mean little to a user, so this class turns that list into
 * friendly entries: a default voice, each installed voice relabeled as "Voice N"
 * and sorted into a category, and presets that tune a base voice's pitch and speed.
 *
 * Pure logic, no Android types.
 */
public final class VoiceCatalog {

    private VoiceCatalog() {}

    /** Most voices the menu lists, not counting the default entry. */
    public static final int MAX_VOICES = 80;

    public static final float MIN_PITCH = 0.5f;
    public static final float MAX_PITCH = 2.0f;
    public static final float MIN_RATE = 0.5f;
    public static final float MAX_RATE = 2.0f;

    // Menu categories.
    public static final int CAT_DEFAULT = 0;
    /**
     * presetBase uses -1 to mean "no wanted category", so category values must stay non-negative.
     */
    public static final int CAT_FEMALE = 1;
    public static final int CAT_MALE = 2;
    public static final int CAT_PHONE = 3;
    public static final int CAT_OTHER_LANG = 4;

    /** One voice the engine reported (filled by the engine call site). */
    public static final class Raw {
        public final String name;
        public final String langIso2;
        public final String langIso3;
        public final String displayName;
        public final int quality; // engine-reported quality; 400+ high, 500+ best
        public final boolean network; // needs a network connection
        public final boolean notInstalled; // reported but not installed → skipped

        public Raw(String name, String langIso2, String langIso3, String displayName,
                int quality, boolean network, boolean notInstalled) {
            // Nulls become "" so the sorting and matching below can call string methods without
            // checks.
            this.name = name == null ? "" : name;
            this.langIso2 = langIso2 == null ? "" : langIso2;
            this.langIso3 = langIso3 == null ? "" : langIso3;
            this.displayName = displayName == null ? "" : displayName;
            this.quality = quality;
            this.network = network;
            this.notInstalled = notInstalled;
        }
    }

    /** One entry in the menu. */
    public static final class Entry {
        public final String key;       // stable identity; the engine name for a voice
        public final String name;      // native voice name ("" for the default entry)
        public final String title;
        public final String meta;      // quality / "needs internet" note, "" if none
        public final String badge;  // "♀ Sounds female" etc., "" if unknown
        public final int category;
        public final float pitch;      // pitch applied when speaking (1 = unchanged)
        public final float rate;
        public final String presetId;  // "" unless a preset
        public final boolean isDefault;
        public final boolean network;

        Entry(String key, String name, String title, String meta, String badge,
                int category, float pitch, float rate, String presetId, boolean isDefault,
                boolean network) {
            this.key = key;
            this.name = name;
            this.title = title;
            this.meta = meta;
            this.badge = badge == null ? "" : badge;
            this.category = category;
            this.pitch = pitch;
            this.rate = rate;
            this.presetId = presetId;
            this.isDefault = isDefault;
            this.network = network;
        }
    }

    /**
     * A voice preset: a pitch and speed applied to a base voice.
     * {@code preferGender} is the gender the base voice is picked from first;
     * {@code ""} means any voice.
     */
    public static final class Preset {
        public final String id;
        public final String display;
        public final String hint;
        public final String preferGender;
        public final float pitch;
        public final float rate;

        Preset(String id, String display, String hint, String preferGender,
                float pitch, float rate) {
            this.id = id;
            this.display = display;
            this.hint = hint;
            this.preferGender = preferGender;
            this.pitch = pitch;
            this.rate = rate;
        }
    }

    public static final Preset[] PRESETS = {
            new Preset("child", "\uD83E\uDDD2 Child", "young and bright", "female", 1.55f, 1.05f),
            new Preset("teen", "\uD83E\uDDD1 Teen", "lighter, a bit quicker", "female", 1.25f, 1.08f),
            new Preset("storyteller", "\uD83D\uDCD6 Storyteller", "warm and unhurried", "", 0.95f, 0.88f),
            new Preset("narrator", "\uD83C\uDF99 Deep narrator", "movie-trailer low", "male", 0.78f, 0.92f),
            new Preset("giant", "\uD83D\uDC79 Giant", "very low, very slow", "male", 0.60f, 0.80f),
            new Preset("chipmunk", "\uD83D\uDC3F Chipmunk", "silly and fast", "female", 1.95f, 1.35f)
    };

    /**
     * Returns null for a null or unknown id.
     */
    public static Preset presetById(String id) {
        if (id == null) return null;
        for (Preset p : PRESETS) if (p.id.equals(id)) return p;
        return null;
    }

    // Gender evidence patterns. Pico's suffix is the unambiguous f/m code.
    private static final Pattern PICO = Pattern.compile("SMT([fm])");
    /**
     * Anchored to a whole token: "f3" and "m12" match, "fr3" does not.
     */
    private static final Pattern ESPEAK = Pattern.compile("^[fm][0-9]+$");
    // Whole gender words only; espeak fN / mN codes are matched structurally (ESPEAK).
    private static final Set<String> FEMALE_TOKENS = new HashSet<String>(Arrays.asList(
            "female", "woman", "women", "girl", "fem"));
    private static final Set<String> MALE_TOKENS = new HashSet<String>(Arrays.asList(
            "male", "man", "men", "boy"));

    /**
     * Guess "female"/"male"/"" from a voice name: Pico's SMTf / SMTm code, gender
     * words (optionally followed by digits), or an espeak fN / mN token.
     * "" means unknown.
     */
    public static String genderOf(String name) {
        if (name == null) return "";
        String n = name.trim();
        if (n.isEmpty()) return "";
        Matcher pico = PICO.matcher(n);
        // The Pico code is searched anywhere in the name and checked before any token, so it
        // outranks gender words.
        if (pico.find()) {
            return "f".equals(pico.group(1)) ? "female" : "male";
        }
        // Only whole tokens are compared, so "female" never trips the "male" test, and the first
        // token carrying evidence decides. A leading separator yields an empty first token, which
        // is skipped below.
        for (String t : n.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (t.isEmpty()) continue;
            if (FEMALE_TOKENS.contains(t)) return "female";
            if (MALE_TOKENS.contains(t)) return "male";
            // Example: "female2" gives "female" and "man01" gives "man". A token without trailing
            // digits is not retried.
            String stripped = t.replaceAll("[0-9]+$", "");
            if (!stripped.equals(t)) {
                if (FEMALE_TOKENS.contains(stripped)) return "female";
                if (MALE_TOKENS.contains(stripped)) return "male";
            }
            if (ESPEAK.matcher(t).matches()) {
                // espeak: a gender letter followed by a variant number (f3, m2).
                return t.charAt(0) == 'f' ? "female" : "male";
            }
        }
        return "";
    }

    /**
     * The identity used to drop duplicate voices and to key gender hints: the
     * trimmed, lowercased name without a trailing "-local" or "-network".
     */
    public static String dedupeKey(String name) {
        if (name == null) return "";
        String n = name.trim().toLowerCase(Locale.ROOT);
        // Only these trailing labels are stripped, so a local and a network copy
        // of one voice share a key while distinct voices stay apart.
        if (n.endsWith("-local")) return n.substring(0, n.length() - "-local".length());
        // Only one suffix is removed, and "-local" is checked first. build and measurable look
        // hints up by this key, so a hint stored under a name that still ends in "-local" is never
        // found. Example: " Amy-Network " gives "amy".
        if (n.endsWith("-network")) return n.substring(0, n.length() - "-network".length());
        return n;
    }

    /** Is this voice's language the current device language (or the fallback)? */
    public static boolean isDeviceLanguage(Raw raw, String language, String fallback) {
        if (raw == null) return false;
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        String fb = fallback == null ? "" : fallback.toLowerCase(Locale.ROOT);
        String v2 = raw.langIso2.toLowerCase(Locale.ROOT);
        String v3 = raw.langIso3.toLowerCase(Locale.ROOT);
        // The emptiness checks stop a voice with no language code from matching an empty device
        // language.
        if (!lang.isEmpty() && (lang.equals(v2) || lang.equals(v3))) return true;
        return !fb.isEmpty() && (fb.equals(v2) || fb.equals(v3));
    }

    /**
     * Build the shortened, relabeled list. Ranking: on-device before network →
     * device language first → higher quality → name order. Voices are labeled
     * "Voice N", numbered per category.
     */
    public static List<Entry> build(List<Raw> raws, String language, String fallbackLanguage) {
        return build(raws, language, fallbackLanguage, null);
    }

    /**
     * build with optional gender hints (may be null), keyed by {@link #dedupeKey}.
     * A manual mark wins over the name's gender; a measured hint is used only when
     * the name gives no gender.
     */
    public static List<Entry> build(List<Raw> raws, String language, String fallbackLanguage,
            Map<String, VoiceGenderCache.Hint> hints) {
        List<Entry> out = new ArrayList<Entry>();
        // This entry is always added, even for a null or empty list, so the result is never empty.
        out.add(new Entry("@default", "", "Default voice", "Whatever your phone picks", "",
                CAT_DEFAULT, 1f, 1f, "", true, false));

        if (raws == null) return out;
        List<Raw> usable = new ArrayList<Raw>();
        for (Raw r : raws) {
            if (r != null && !r.name.isEmpty() && !r.notInstalled) usable.add(r);
        }
        Collections.sort(usable, new Comparator<Raw>() {
            @Override
            public int compare(Raw a, Raw b) {
                int network = (a.network ? 1 : 0) - (b.network ? 1 : 0);
                if (network != 0) return network; // on-device wins over streamed
                int da = isDeviceLanguage(a, language, fallbackLanguage) ? 0 : 1;
                int db = isDeviceLanguage(b, language, fallbackLanguage) ? 0 : 1;
                if (da != db) return da - db;
                if (a.quality != b.quality) return b.quality - a.quality; // higher first
                return a.name.compareTo(b.name); // stable, alphabetical tie-break
            }
        });

        final Set<String> seen = new HashSet<String>();
        int female = 0, male = 0, phone = 0, other = 0;
        for (Raw r : usable) {
            // With the default entry at index 0, the list holds at most 81 entries.
            if (out.size() - 1 >= MAX_VOICES) break; // the default entry doesn't count
            // The list was sorted first, so the copy kept for a shared key is the best-ranked one.
            // An on-device voice therefore survives over its network twin, and only the kept copy
            // takes a category number.
            if (!seen.add(dedupeKey(r.name))) continue; // local/network duplicate of one voice
            boolean device = isDeviceLanguage(r, language, fallbackLanguage);
            VoiceGenderCache.Hint hint = hints == null
                    ? null : hints.get(dedupeKey(r.name));
            String gender = (hint != null && hint.manual && !hint.gender.isEmpty())
                    ? hint.gender : genderOf(r.name);
            // hint.gender may itself be "", which leaves the voice in the phone category.
            if (gender.isEmpty() && hint != null) {
                gender = hint.gender; // measured verdict for a name without gender evidence
            }
            int cat;
            int num;
            // Language is tested before gender, so a female or male voice in another language
            // still lands in the other-language category.
            if (!device) {
                cat = CAT_OTHER_LANG;
                // Numbering is per category in rank order, so the first female and the first male
                // voice are both "Voice 1".
                num = ++other;
            } else if ("female".equals(gender)) {
                cat = CAT_FEMALE;
                num = ++female;
            } else if ("male".equals(gender)) {
                cat = CAT_MALE;
                num = ++male;
            } else {
                cat = CAT_PHONE;
                num = ++phone;
            }
            String label = "Voice " + num + (r.displayName.isEmpty() ? "" : " — " + r.displayName);
            out.add(new Entry(r.name, r.name, label, metaOf(r),
                    badgeFor(hint), cat, 1f, 1f, "", false, r.network));
        }
        return out;
    }

    /**
     * Example: quality 450 on the network gives "High quality · Needs internet"; quality 300 on
     * the device gives "".
     */
    private static String metaOf(Raw r) {
        StringBuilder meta = new StringBuilder();
        if (r.quality >= 500) meta.append("Best quality");
        else if (r.quality >= 400) meta.append("High quality");
        if (r.network) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append("Needs internet");
        }
        return meta.toString();
    }

    /**
     * The badge shown next to a voice name: "♀ Sounds female" / "♂ Sounds male"
     * for a measured gender, "Marked" instead of "Sounds" for a manual mark,
     * "" when nothing is known.
     */
    public static String badgeFor(VoiceGenderCache.Hint hint) {
        // Example: a manual female hint gives "♀ Marked female"; any gender other than female or
        // male gives "".
        if (hint == null || hint.gender == null || hint.gender.isEmpty()) return "";
        boolean female = "female".equals(hint.gender);
        if (!female && !"male".equals(hint.gender)) return "";
        String icon = female ? "\u2640 " : "\u2642 ";
        String word = hint.manual ? "Marked " : "Sounds ";
        return icon + word + hint.gender;
    }

    /**
     * The voices whose gender still needs measuring: plain device-language voices
     * (not default, not a preset, not network) whose name gives no gender and that
     * have no entry in {@code hints} (may be null).
     */
    public static List<Entry> measurable(List<Entry> menu, Map<String, VoiceGenderCache.Hint> hints) {
        List<Entry> out = new ArrayList<Entry>();
        if (menu == null) return out;
        for (Entry e : menu) {
            if (e.isDefault || !e.presetId.isEmpty() || e.network) continue;
            if (e.category == CAT_OTHER_LANG) continue;
            if (!genderOf(e.name).isEmpty()) continue; // name token is trusted evidence
            // Any stored hint counts, even one with an unknown gender, so a voice measured as
            // unknown is not queued again.
            if (hints != null && hints.containsKey(dedupeKey(e.name))) continue;
            out.add(e);
        }
        return out;
    }

    /** True when at least two menu voices are in the female or male category. */
    public static boolean useGenderCategories(List<Entry> menu) {
        int gendered = 0;
        if (menu != null) {
            for (Entry e : menu) if (e.category == CAT_FEMALE || e.category == CAT_MALE) gendered++;
        }
        // One female and one male voice already return true; a lone female voice returns false.
        return gendered >= 2;
    }

    public static int countOf(List<Entry> menu, int category) {
        int n = 0;
        if (menu != null) for (Entry e : menu) if (e.category == category) n++;
        return n;
    }

    /**
     * One entry per preset, each tuning the base voice {@link #presetBase} picks
     * from {@code menu}; the meta line names the voice it uses.
     */
    public static List<Entry> presets(List<Entry> menu) {
        List<Entry> out = new ArrayList<Entry>();
        for (Preset p : PRESETS) {
            Entry base = presetBase(menu, p.preferGender);
            // A default base means the preset speaks with the default entry's empty name.
            String meta = base == null || base.isDefault
                    ? "Using your default voice"
                    : p.hint + " · uses " + shortTitle(base.title);
            out.add(new Entry("@preset:" + p.id, base == null ? "" : base.name,
                    p.display, meta, "", CAT_PHONE,
                    clampPitch(p.pitch), clampRate(p.rate), p.id, false,
                    base != null && base.network));
        }
        return out;
    }

    /**
     * The base voice a preset tunes: a voice of the wanted gender (on-device first),
     * else the first device-language voice (on-device first), else the menu's first
     * entry. Null for a null or empty menu.
     */
    public static Entry presetBase(List<Entry> menu, String preferGender) {
        if (menu == null || menu.isEmpty()) return null;
        // Any gender other than "female" or "male", including "", maps to -1 and skips the
        // category search.
        int want = ("female".equals(preferGender)) ? CAT_FEMALE
                : ("male".equals(preferGender)) ? CAT_MALE : -1;
        if (want >= 0) {
            for (Entry e : menu)
                if (e.category == want && !e.network) return e;
            for (Entry e : menu)
                if (e.category == want) return e;
        }
        for (Entry e : menu) if (!e.isDefault && e.category != CAT_OTHER_LANG && !e.network) return e;
        for (Entry e : menu) if (!e.isDefault && e.category != CAT_OTHER_LANG) return e;
        // In a menu from build, this is the default entry.
        return menu.get(0);
    }

    private static String shortTitle(String title) {
        // The cut > 0 test keeps a title that starts with the separator whole. Example: "Voice 3 —
        // English" gives "Voice 3".
        int cut = title.indexOf(" — ");
        return cut > 0 ? title.substring(0, cut) : title;
    }

    /**
     * A NaN pitch/rate reads as "unchanged" (1.0); anything else clamps into
     * the 0.5–2.0 range.
     */
    public static float clampPitch(float v) { return Float.isNaN(v) ? 1f : Math.max(MIN_PITCH, Math.min(MAX_PITCH, v)); }
    /**
     * The NaN test is needed because Math.max and Math.min return NaN when given NaN.
     */
    public static float clampRate(float v) { return Float.isNaN(v) ? 1f : Math.max(MIN_RATE, Math.min(MAX_RATE, v)); }

    public static final String DEFAULT_SAMPLE =
            "Hi! This is how I sound. I can read your voiceover in this video.";
    public static final int SAMPLE_MAX = 140;

    /**
     * Pick the sentence a preview plays: flatten whitespace and trim; blank text
     * gives {@link #DEFAULT_SAMPLE}. Longer text is cut to {@link #SAMPLE_MAX}
     * characters, preferring the last space past the halfway point so a word is
     * not cut in half.
     */
    public static String sampleText(String text) {
        String t = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return DEFAULT_SAMPLE;
        if (t.length() <= SAMPLE_MAX) return t;
        // One extra character is taken so that a space just after the 140th character still counts
        // as a word break.
        String head = t.substring(0, SAMPLE_MAX + 1);
        int sp = head.lastIndexOf(' ');
        // A break at or before the halfway mark (70) would drop too much, so the text is then
        // hard-cut at 140. Either way the result is never longer than SAMPLE_MAX.
        if (sp > SAMPLE_MAX / 2) head = head.substring(0, sp);
        else head = t.substring(0, SAMPLE_MAX);
        return head;
    }

    /**
     * A short readout of the applied tuning: a preset's display name, otherwise
     * "pitch 1.5× · speed 1.1×" terms for the values that differ from 1 (trailing
     * zeros trimmed), or "" when nothing is changed.
     */
    public static String modSuffix(String presetId, float pitch, float rate) {
        // A preset's name is the whole readout.
        Preset preset = presetById(presetId);
        // A known preset id wins over the pitch and rate passed in.
        if (preset != null) return preset.display;
        // Values within 0.01 of 1 read as unchanged, so 1.004 shows nothing. A NaN also compares
        // false and shows nothing.
        boolean pitchMod = Math.abs(pitch - 1f) > 0.01f;
        boolean rateMod = Math.abs(rate - 1f) > 0.01f;
        if (!pitchMod && !rateMod) return "";
        StringBuilder s = new StringBuilder();
        if (pitchMod) s.append("pitch ").append(num(pitch)).append("\u00D7");
        if (rateMod) {
            if (s.length() > 0) s.append(" \u00B7 ");
            s.append("speed ").append(num(rate)).append("\u00D7");
        }
        return s.toString();
    }

    private static String num(float v) {
        // Locale.ROOT keeps '.' as the decimal point. Trimming stops at the point: 1.50 gives
        // "1.5", 2.00 gives "2", 10.00 gives "10", and 0.78 stays as is.
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
