/*
 * Turns a served template card's JSON into mutable client objects. PackTemplate holds the card
 * metadata, the nested Template holds the shot script and presentation settings, each Shot is one
 * script slot, and small holders carry music, voice, brand slots, post text and sources.
 * PackTemplate.fromJson reads the top-level fields, builds the Template from the nested object (or
 * defaults when it is missing), then fills the summary counts from top-level fields, falling back
 * to values derived from the template. Enum-like strings such as aspect, caption style, shot
 * source and transition go through Vocab, so an unlisted value becomes a fixed default, and
 * numbers are clamped to ranges. footageRefs and itemRefs walk the script to list distinct media
 * to fetch.
 */
package com.pririto.noiseremover.packs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client mirror of a content pack's template card. {@code raw} keeps the full served doc, which {@link #toJson()} hands back unchanged.
 *
 * summaryOnly: a card may arrive without the nested {@code template}; {@link #fromJson(JSONObject)} still accepts it and fills
 * {@link #durationSec}/{@link #shots}/{@link #userClips} from the top-level summary fields, falling back to the template body when they are absent.
 */
public final class PackTemplate {

    public String id = "";
    public String title = "";
    public String niche = "";
    public String category = "";
    public String status = "";
    public String hook = "";
    public boolean hasPreview, hasPoster;
    public int makes;

    /**
     * Never null after fromJson, because Template.fromJson(null) returns a default instance with
     * an empty script.
     */
    public Template template = new Template();
    /**
     * fromJson stores the caller's object itself, and toJson returns this same reference, so later
     * edits to the typed fields never reach it.
     */
    public JSONObject raw = new JSONObject();   // full served doc

    /** True when the doc carried no nested {@code template} (card metadata only — {@link #template} blank). */
    public boolean summaryOnly;
    public int durationSec;        // summary durationSec, else template.durationSec
    public int shots;              // summary shots, else len(template.script)
    public int userClips;
    public boolean sample;
    public long publishedAt;

    /**
     * A null input returns a blank card whose summaryOnly stays false, even though no template
     * body was read.
     */
    public static PackTemplate fromJson(JSONObject j) {
        PackTemplate p = new PackTemplate();
        if (j == null) return p;
        p.raw = j;
        // Takes "id", then "_id", then "". A doc with only {"_id":"abc"} gets id "abc".
        p.id = j.optString("id", j.optString("_id", ""));
        p.title = j.optString("title", "");
        p.niche = j.optString("niche", "");
        p.category = j.optString("category", "");
        p.status = j.optString("status", "");
        p.hasPreview = j.optBoolean("hasPreview", false);
        p.hasPoster = j.optBoolean("hasPoster", false);
        p.makes = j.optInt("makes", 0);
        JSONObject body = j.optJSONObject("template");
        p.summaryOnly = body == null;
        // With body null this yields the defaults: 20 seconds, 9:16, an empty script.
        p.template = Template.fromJson(body);
        // Order matters: the card title first fills an empty template title, then an empty card
        // title is taken from the template. With card "" and template "Morning", both end up
        // "Morning". When both are empty, both stay "".
        if (p.template.title.isEmpty()) p.template.title = p.title;
        if (p.title.isEmpty()) p.title = p.template.title;
        p.hook = j.optString("hook", p.template.hook);
        // A top-level value wins even when a template body exists. For a summary-only card with no
        // "durationSec", this gives the default 20 and shots and userClips give 0, because the
        // default script is empty.
        p.durationSec = j.optInt("durationSec", p.template.durationSec);
        p.shots = j.optInt("shots", p.template.script.size());
        p.userClips = j.optInt("userClips", p.template.userClipCount());
        p.sample = j.optBoolean("sample", false);
        p.publishedAt = j.optLong("publishedAt", 0L);
        return p;
    }

    /**
     * Returns the served doc exactly as received, not a rebuild from the fields.
     */
    public JSONObject toJson() { return raw; }

    /**
     * Every field starts at a usable default, so a missing sub-object such as "music" or "format"
     * just leaves that default in place.
     */
    public static final class Template {
        public String title = "";
        public String hook = "";
        public String aspect = "9:16";
        /**
         * Clamped to 5..180 only when a "format" object is present.
         */
        public int durationSec = 20;
        public final List<Shot> script = new ArrayList<>();
        public String captionStyle = "boxed";
        public String captionAnim = "pop";
        public String look = "clean";
        public String lut = "";                 // "" when absent or unknown
        public Music music = new Music();
        public Voice voice = new Voice();
        public BrandSlots brandSlots = new BrandSlots();
        public Post post = new Post();
        public Why why = new Why();

        /** Sum of shot durations in ms. */
        public long plannedMs() { long ms = 0; for (Shot s : script) ms += s.durationMs; return ms; }

        /** Number of user_clip shots the creator must feed themselves. */
        public int userClipCount() { int n = 0; for (Shot s : script) if (s.isUserClip()) n++; return n; }

        /** Distinct footage refs — {@code {footageKey, url, ext, credit}} entries — deduped by URL so a source repeated across shots is listed once. */
        public List<String[]> footageRefs() {
            List<String[]> out = new ArrayList<>();
            // Keeps the order of first occurrence. contains scans the list, so each shot costs one
            // pass over the URLs seen so far.
            List<String> seen = new ArrayList<>();
            for (Shot s : script) {
                // isFootage already requires a non-empty URL, so each emitted key is a real "fo_"
                // hash. Two shots sharing one URL give a single entry, taken from the first of
                // them.
                if (!s.isFootage() || seen.contains(s.footageUrl)) continue;
                seen.add(s.footageUrl);
                out.add(new String[]{ s.footageKey(), s.footageUrl, s.footageExt, s.footageCredit });
            }
            return out;
        }

        /** Distinct bound library items (library shots + music) — {@code {itemId, itemType, itemExt}} entries, deduped so a clip repeated across shots is listed once. */
        public List<String[]> itemRefs() {
            List<String[]> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Shot s : script) {
                if (!s.isLibrary() || s.itemId.isEmpty() || seen.contains(s.itemId)) continue;
                seen.add(s.itemId);
                // An empty itemType is reported as "image".
                out.add(new String[]{ s.itemId, s.itemType.isEmpty() ? "image" : s.itemType, s.itemExt });
            }
            // Music is appended last with type "audio", unless its itemId already matched a
            // library shot, in which case that shot's entry stands.
            if (music.present() && !seen.contains(music.itemId)) out.add(new String[]{ music.itemId, "audio", music.itemExt });
            return out;
        }

        /**
         * A null object returns a fully defaulted Template.
         */
        public static Template fromJson(JSONObject j) {
            Template t = new Template();
            if (j == null) return t;
            t.title = j.optString("title", "");
            t.hook = j.optString("hook", "");
            JSONObject format = j.optJSONObject("format");
            if (format != null) {
                // An unlisted aspect such as "4:5" falls back to "9:16". Vocab.canvas later maps
                // the aspect to its pixel size.
                t.aspect = Vocab.or(Vocab.ASPECTS, format.optString("aspect"), "9:16");
                // A missing value gives 20. For example, 300 becomes 180 and 2 becomes 5.
                t.durationSec = Math.max(5, Math.min(180, format.optInt("durationSec", 20)));
            }
            JSONArray script = j.optJSONArray("script");
            // A non-object element yields null, which Shot.fromJson turns into a default 3000 ms
            // library_query shot, so the script length always equals the array length.
            if (script != null) for (int i = 0; i < script.length(); i++) t.script.add(Shot.fromJson(script.optJSONObject(i)));
            // optString returns "" for a missing key, and "" is not in the list, so the default
            // "boxed" applies.
            t.captionStyle = Vocab.or(Vocab.CAPTION_STYLES, j.optString("captionStyle"), "boxed");
            t.captionAnim = Vocab.or(Vocab.CAPTION_ANIMS, j.optString("captionAnim"), "pop");
            t.look = Vocab.or(Vocab.LOOKS, j.optString("look"), "clean");
            // Kept only on an exact, case-sensitive match. Otherwise lut is "", meaning no LUT.
            t.lut = Vocab.has(Vocab.LUTS, j.optString("lut")) ? j.optString("lut") : "";
            JSONObject music = j.optJSONObject("music");
            if (music != null) {
                t.music.query = music.optString("query", "");
                t.music.itemId = music.optString("itemId", "");
                t.music.itemExt = music.optString("itemExt", "");
                t.music.itemTitle = music.optString("itemTitle", "");
                // Clamped to 0..1 with a default of 0.25. For example, 1.7 becomes 1.0.
                t.music.gain = (float) Math.max(0.0, Math.min(1.0, music.optDouble("gain", 0.25)));
                t.music.estSeconds = music.optInt("estSeconds", 0);
            }
            JSONObject voice = j.optJSONObject("voice");
            if (voice != null) {
                t.voice.mode = Vocab.or(Vocab.VOICE_MODES, voice.optString("mode"), "device_tts");
                t.voice.text = voice.optString("text", "");
            }
            JSONObject brand = j.optJSONObject("brandSlots");
            if (brand != null) {
                // watermark and handleOnScreen default to true when their keys are absent, while
                // introLogo and endCard default to false.
                t.brandSlots.watermark = brand.optBoolean("watermark", true);
                t.brandSlots.introLogo = brand.optBoolean("introLogo", false);
                t.brandSlots.endCard = brand.optBoolean("endCard", false);
                t.brandSlots.handleOnScreen = brand.optBoolean("handleOnScreen", true);
            }
            JSONObject post = j.optJSONObject("post");
            if (post != null) {
                t.post.caption = post.optString("caption", "");
                JSONArray tags = post.optJSONArray("hashtags");
                if (tags != null) for (int i = 0; i < tags.length(); i++) {
                    // Tags are trimmed and blanks dropped. " travel " becomes "#travel", "#food"
                    // stays as is, and duplicates are kept.
                    String tag = tags.optString(i, "").trim();
                    if (!tag.isEmpty()) t.post.hashtags.add(tag.startsWith("#") ? tag : "#" + tag);
                }
                // The match is case-sensitive, so "evening" falls back to "Evening".
                t.post.bestWindow = Vocab.or(Vocab.WINDOWS, post.optString("bestWindow"), "Evening");
            }
            JSONObject why = j.optJSONObject("why");
            if (why != null) {
                t.why.summary = why.optString("summary", "");
                JSONArray sources = why.optJSONArray("sources");
                if (sources != null) for (int i = 0; i < sources.length(); i++) {
                    JSONObject src = sources.optJSONObject(i);
                    // Non-object entries are skipped here, unlike script entries, which become
                    // default shots.
                    if (src != null) t.why.sources.add(new String[] { src.optString("title", ""), src.optString("url", "") });
                }
            }
            return t;
        }
    }

    /** One script slot. {@code source} is the discriminator. */
    public static final class Shot {
        public String text = "";
        public String onScreenText = "";
        /**
         * The parser clamps this to 300..20000 ms.
         */
        public long durationMs = 3000;
        public String source = "library_query";
        public String query = "";
        public String candidateId = "";
        public String shotHint = "";
        public String effectId = "";
        /**
         * The parser clamps this to 0.5..2.0.
         */
        public float speed = 1f;
        public String transition = "cut";
        public boolean zoom;
        public String textCardStyle = "dark";
        public String itemId = "";          // bound library item id
        public String itemType = "";        // "" is treated as image by itemRefs
        public String itemExt = "";
        public String itemTitle = "";
        public long itemKB;

        // A footage shot's external stock clip, read from the shot's "footage" object.
        public String footageUrl = "";      // direct video URL
        public String footagePage = "";     // page on the source, for the attribution line
        public String footageCredit = "";   // human attribution
        public String footageLicence = "";
        public String footageTitle = "";
        public String footageExt = "mp4";   // mp4|webm, from the footage "ext" field
        public int footageSec;              // footage durationSec, 0 when absent

        public boolean isUserClip() { return "user_clip".equals(source); }
        public boolean isTextCard() { return "text_card".equals(source); }
        public boolean isLibrary() { return "library_query".equals(source); }
        /**
         * Also needs a URL, so a footage shot whose URL is empty counts as neither footage nor
         * library.
         */
        public boolean isFootage() { return "footage".equals(source) && !footageUrl.isEmpty(); }

        /** Stable key for this shot's footage — {@code fo_} plus the first 8 bytes of SHA-1(url) in hex; "" when there is no URL. */
        public String footageKey() {
            // An empty URL gives "", which footageRefs never sees because isFootage filters it
            // out.
            if (footageUrl.isEmpty()) return "";
            try {
                // The key is a pure function of the URL, so the same URL gives the same key in
                // every card.
                byte[] d = MessageDigest.getInstance("SHA-1").digest(footageUrl.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder("fo_");
                // Each of the first 8 bytes becomes two lowercase hex digits, with negative bytes
                // taken as unsigned. The result is always "fo_" plus 16 characters.
                for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
                return sb.toString();
            } catch (Exception e) { return "fo_" + Integer.toHexString(footageUrl.hashCode()); }
        }

        /**
         * Called from Template.fromJson once for each script element.
         */
        static Shot fromJson(JSONObject j) {
            Shot s = new Shot();
            if (j == null) return s;
            s.text = j.optString("text", "");
            s.onScreenText = j.optString("onScreenText", "");
            // For example, 50 becomes 300, 60000 becomes 20000, and a missing value gives 3000.
            s.durationMs = Math.max(300, Math.min(20000, j.optLong("durationMs", 3000)));
            // This runs before the footage check below, so an unknown source becomes library_query
            // and is never degraded to a text card.
            s.source = Vocab.or(Vocab.SHOT_SOURCES, j.optString("source"), "library_query");
            s.query = j.optString("query", "");
            s.candidateId = j.optString("candidateId", "");
            s.shotHint = j.optString("shotHint", "");
            // "" is itself in EFFECTS, so a missing effect stays "", meaning none.
            s.effectId = Vocab.or(Vocab.EFFECTS, j.optString("effectId"), "");
            s.speed = (float) Math.max(0.5, Math.min(2.0, j.optDouble("speed", 1.0)));
            s.transition = Vocab.or(Vocab.TRANSITIONS, j.optString("transition"), "cut");
            s.zoom = j.optBoolean("zoom", false);
            s.textCardStyle = Vocab.or(Vocab.TEXT_CARD_STYLES, j.optString("textCardStyle"), "dark");
            s.itemId = j.optString("itemId", "");
            s.itemType = j.optString("itemType", "");
            s.itemExt = j.optString("itemExt", "");
            s.itemTitle = j.optString("itemTitle", "");
            s.itemKB = j.optLong("itemKB", 0);
            JSONObject fo = j.optJSONObject("footage");
            if (fo != null) {
                s.footageUrl = fo.optString("url", "");
                s.footagePage = fo.optString("pageUrl", "");
                s.footageCredit = fo.optString("credit", "");
                s.footageLicence = fo.optString("licence", "");
                s.footageTitle = fo.optString("title", "");
                // Any value other than exactly "webm" becomes "mp4".
                s.footageExt = "webm".equals(fo.optString("ext", "")) ? "webm" : "mp4";
                s.footageSec = fo.optInt("durationSec", 0);
            }
            // A footage slot with no URL can't be delivered → degrade to a text card rather than render a hole.
            if ("footage".equals(s.source) && s.footageUrl.isEmpty()) s.source = "text_card";
            // A footage source with no URL has already become text_card at this point.
            return s;
        }
    }

    /**
     * Filled only from a "music" object. Otherwise these defaults stand, and present() is false.
     */
    public static final class Music {
        public String query = "";
        public String itemId = "";
        public String itemExt = "";
        public String itemTitle = "";
        public float gain = 0.25f;
        public int estSeconds;
        /**
         * Depends only on itemId, so a music block with just a query is not counted by itemRefs.
         */
        public boolean present() { return itemId != null && !itemId.isEmpty(); }
    }

    public static final class Voice {
        public String mode = "device_tts";
        public String text = "";
        /**
         * False for mode "none" or for text that is empty or whitespace only.
         */
        public boolean enabled() { return "device_tts".equals(mode) && text != null && !text.trim().isEmpty(); }
    }

    public static final class BrandSlots {
        public boolean watermark = true;
        public boolean introLogo;
        public boolean endCard;
        public boolean handleOnScreen = true;
    }

    public static final class Post {
        public String caption = "";
        public final List<String> hashtags = new ArrayList<>();
        public String bestWindow = "Evening";
        /**
         * Joins the trimmed caption, a blank line, and the tags separated by spaces. For caption "
         * Hi " with tags #a and #b, the result is "Hi\n\n#a #b". With no caption it is just "#a
         * #b", and with no tags just "Hi".
         */
        public String captionWithTags() {
            StringBuilder sb = new StringBuilder(caption == null ? "" : caption.trim());
            if (!hashtags.isEmpty()) {
                if (sb.length() > 0) sb.append("\n\n");
                for (int i = 0; i < hashtags.size(); i++) { if (i > 0) sb.append(' '); sb.append(hashtags.get(i)); }
            }
            return sb.toString();
        }
    }

    public static final class Why {
        public String summary = "";
        /**
         * Each entry is title then URL, with "" for a missing key.
         */
        public final List<String[]> sources = new ArrayList<>();   // [title, url]
    }
}
