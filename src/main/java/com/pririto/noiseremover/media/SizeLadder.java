package com.pririto.noiseremover.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The resolution ladder: which output sizes to offer for a clip, how to snap
 * an arbitrary size to the codec's block grid, and a sane bitrate default.
 *
 * <p>{@link #build} merges the standard rungs (144p … 4320p) with the
 * <em>project size</em> (the source clip's own dimensions) and checks every
 * entry against the given encoder specs. Equal sizes from different rungs
 * collapse to one entry (the project size wins the tie), portrait clips get
 * {@link Entry#rotatedOnly} where only the rotated orientation fits, and
 * software-only sizes are marked {@link Entry#softwareOnly}. The class stays
 * pure Java (no android.* imports): real devices are reached through the
 * {@link Probe} callback, only when the app layer hands one in.</p>
 */
public final class SizeLadder {

    /** Standard height rungs, ascending (144p … 4320p / 8K). */
    public static final int[] RUNGS = {144, 240, 360, 480, 720, 1080, 1440, 2160, 4320};

    /** Largest height offered without verification. */
    private static final int GUARDED_ABOVE = 2160;

    private static final int MIN_BITRATE = 200_000;
    private static final int MAX_BITRATE = 120_000_000;
    /**
     * Bits per pixel per frame for h264; an h265 budget spends 0.65 of that.
     */
    private static final double BPP_H264 = 0.12;
    private static final double H265_FACTOR = 0.65;
    /** Assumed frame rate for the encoder pixel-rate budget. */
    private static final int RATE_FPS = 30;

    private SizeLadder() { }

    /**
     * One candidate encoder: supported widths / heights, alignments, the
     * pixel-rate ceiling, and whether it is a hardware codec.
     */
    public static final class Spec {
        /** Codec name, e.g. "h264" or "h265"; "h265" specs are dropped unless requested. */
        public final String codec;
        /** Supported width range (inclusive). */
        public final int minW, maxW;
        /** Supported height range (inclusive). */
        public final int minH, maxH;
        /** Encoder block alignment per axis (at least 1). */
        public final int alignW, alignH;
        /** True for a HARDWARE codec; false marks a software-only fallback. */
        public final boolean hardware;
        /** Pixel-rate ceiling in pixels/second; 0 = unknown. */
        public final long maxPixelsPerSecond;

        public Spec(String codec, int minW, int maxW, int minH, int maxH,
                    int alignW, int alignH, boolean hardware, long maxPixelsPerSecond) {
            // A null codec becomes empty, so sane() rejects the spec.
            this.codec = codec == null ? "" : codec;
            this.minW = minW;
            this.maxW = maxW;
            this.minH = minH;
            this.maxH = maxH;
            // An alignment of at least 1 keeps the divisions in bestMajor and alignNearest well
            // defined.
            this.alignW = Math.max(1, alignW);
            this.alignH = Math.max(1, alignH);
            this.hardware = hardware;
            // A negative ceiling becomes 0, the "unknown" value that fitsRate checks for.
            this.maxPixelsPerSecond = Math.max(0, maxPixelsPerSecond);
        }

        /**
         * Rejects an empty codec, non-positive minimums and inverted ranges.
         */
        boolean sane() {
            return !codec.isEmpty() && minW > 0 && minH > 0 && maxW >= minW && maxH >= minH;
        }
    }

    /**
     * Live verification callback (implemented in the app layer). When
     * {@link #build} receives a probe, {@code supports} is consulted for every
     * candidate.
     */
    public interface Probe {
        boolean supports(String codec, int width, int height);
    }

    /** One offered output size. */
    public static final class Entry {
        public final int width;
        public final int height;
        /** The rung this size came from, or {@code 0} for the project size. */
        public final int rung;
        /** The codec of the spec that offers this size. */
        public final String codec;
        /** The human label from {@link #labelFor}, or "Project size". */
        public final String label;
        /** True for the source clip's own dimensions. */
        public final boolean projectSize;
        /** True when this entry has more pixels than the source. */
        public final boolean upscale;
        /**
         * True for a portrait size whose direct (unrotated) orientation is not
         * accepted by the spec.
         */
        public final boolean rotatedOnly;
        /** True when the offering codec is software-only. */
        public final boolean softwareOnly;

        private Entry(int width, int height, int rung, String codec, String label,
                      boolean projectSize, boolean upscale, boolean rotatedOnly,
                      boolean softwareOnly) {
            this.width = width;
            this.height = height;
            this.rung = rung;
            this.codec = codec;
            this.label = label;
            this.projectSize = projectSize;
            this.upscale = upscale;
            this.rotatedOnly = rotatedOnly;
            this.softwareOnly = softwareOnly;
        }

        public long pixels() {
            return (long) width * height;
        }
    }

    /** Result of {@link #build}: ordered entries plus the verification verdict. */
    public static final class Result {
        /** Smallest first by pixel count, then by width. */
        public final List<Entry> entries;
        /**
         * True when the entries were confirmed by the probe. False means no
         * probe was given or it confirmed nothing: the entries then come from
         * the spec ranges alone, with rungs above 2160 left out.
         */
        public final boolean verified;
        /** The largest entry's width (0 when empty). */
        public final int ceilingW;
        /** The largest entry's height (0 when empty). */
        public final int ceilingH;

        private Result(List<Entry> entries, boolean verified, int ceilingW, int ceilingH) {
            // The list comes fresh from pass, so the read-only view shares it with no caller.
            this.entries = Collections.unmodifiableList(entries);
            this.verified = verified;
            this.ceilingW = ceilingW;
            this.ceilingH = ceilingH;
        }
    }

    /**
     * Build the ladder for a clip. With a {@link Probe} every entry is also
     * checked against live codec support; if that yields any entries,
     * {@link Result#verified} is true. Otherwise only the spec ranges apply
     * and rungs above 2160 are left out.
     *
     * @param specs      encoder candidates ({@code null} behaves like an empty list)
     * @param probe      live verification, or {@code null} for the spec ranges only
     * @param projectW   source clip width
     * @param projectH   source clip height
     * @param includeH265 keep "h265" specs
     */
    public static Result build(List<Spec> specs, Probe probe,
                               int projectW, int projectH, boolean includeH265) {
        List<Spec> usable = usableSpecs(specs, includeH265);
        // The probe is asked once per rung per spec, plus once for the project size and once for
        // each direct-orientation check.
        List<Entry> verified = probe != null
                ? pass(usable, probe, projectW, projectH)
                : new ArrayList<Entry>();
        // A probe that rejects everything counts the same as no probe: verified stays false and
        // the spec ranges alone decide.
        boolean isVerified = !verified.isEmpty();
        if (!isVerified) {
            // Nothing verified: fall back to the spec ranges alone, which keeps
            // the guard on rungs above 2160.
            verified = pass(usable, null, projectW, projectH);
        }
        int ceilingW = 0;
        int ceilingH = 0;
        if (!verified.isEmpty()) {
            // The last entry is the largest because pass sorts by pixel count, ascending.
            Entry largest = verified.get(verified.size() - 1);
            ceilingW = largest.width;
            ceilingH = largest.height;
        }
        return new Result(verified, isVerified, ceilingW, ceilingH);
    }

    /**
     * Snap {@code value} to the nearest multiple of {@code step} within
     * {@code [min, max]}.
     */
    public static int alignNearest(int value, int step, int min, int max) {
        int s = Math.max(1, step);
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        // Negative input is treated as 0, and min and max may come in either order.
        int v = Math.max(0, value);
        // This rounds half up: value 1083 with step 16 gives (1083 + 8) / 16 = 68, so the result
        // is 1088.
        int snapped = ((v + s / 2) / s) * s;
        if (snapped >= lo && snapped <= hi) {
            return snapped;
        }
        // nearest multiple falls outside the range: take the closest multiple
        // that stays inside, else clamp the raw value
        if (snapped < lo) {
            // This is the smallest multiple at or above lo; lo 150 with step 16 gives 160. If that
            // passes hi, the clamped raw value is returned, and it may not be a multiple of step.
            int up = ((lo + s - 1) / s) * s;
            return up > hi ? clamp(v, lo, hi) : up;
        }
        int down = (hi / s) * s;
        return down < lo ? clamp(v, lo, hi) : down;
    }

    /** Default bitrate from a bits-per-pixel budget, clamped to a sane band. */
    public static int defaultBitrate(int w, int h, int frameRate, boolean h265) {
        // Width and height are at least 1 and the frame rate is held to 1..240. 1920x1080 at 30
        // fps gives 2,073,600 * 30 * 0.12 = 7,464,960 bits/s, or 4,852,224 for h265.
        double bits = (double) ((long) Math.max(1, w) * Math.max(1, h))
                * Math.max(1, Math.min(240, frameRate)) * BPP_H264;
        if (h265) bits *= H265_FACTOR;
        long raw = Math.round(bits);
        if (raw < MIN_BITRATE) return MIN_BITRATE;
        if (raw > MAX_BITRATE) return MAX_BITRATE;
        return (int) raw;
    }

    /** Human label for a ladder rung; the project-size entry renders with {@code rung 0}. */
    public static String labelFor(int rung) {
        // Rung 0 is kept for the project size; other rungs such as 480 get the plain "480p" form.
        switch (rung) {
            case 0: return "Project size";
            case 720: return "720p HD";
            case 1080: return "1080p Full HD";
            case 1440: return "1440p 2K";
            case 2160: return "2160p 4K UHD";
            case 4320: return "4320p 8K";
            default: return rung + "p";
        }
    }

    // -------------------------------------------------------------- internal

    /** Sane, codec-gated copy of the input: hardware first, then h264 before h265, then largest first. */
    private static List<Spec> usableSpecs(List<Spec> specs, boolean includeH265) {
        // A null list, a null spec or an insane spec yields fewer specs, never an exception.
        List<Spec> usable = new ArrayList<>();
        if (specs == null) return usable;
        for (Spec spec : specs) {
            if (spec == null || !spec.sane()) continue;
            if (!includeH265 && "h265".equals(spec.codec)) continue;
            usable.add(spec);
        }
        // Preference order: hardware codecs first, non-h265 before h265, then by
        // capacity (largest maxW*maxH first).
        Collections.sort(usable, new Comparator<Spec>() {
            @Override
            public int compare(Spec a, Spec b) {
                // This order matters because pass keeps the first entry per size, so the earliest
                // spec decides an entry's codec and softwareOnly flag.
                if (a.hardware != b.hardware) return a.hardware ? -1 : 1;
                boolean aH265 = "h265".equals(a.codec);
                boolean bH265 = "h265".equals(b.codec);
                if (aH265 != bH265) return aH265 ? 1 : -1;
                long aCap = (long) a.maxW * a.maxH;
                long bCap = (long) b.maxW * b.maxH;
                return Long.compare(bCap, aCap);
            }
        });
        return usable;
    }

    private static List<Entry> pass(List<Spec> specs, Probe probe,
                                    int projectW, int projectH) {
        // Non-positive source sizes become 1, so the ratio below never divides by zero.
        int pw = Math.max(1, projectW);
        int ph = Math.max(1, projectH);
        // A square source counts as landscape, with ratio 1.
        boolean portrait = ph > pw;
        double ratio = (double) Math.max(pw, ph) / Math.min(pw, ph);
        long projectPixels = (long) pw * ph;

        // First entry per size wins; the sort at the end defines the final order.
        Map<String, Entry> byDim = new LinkedHashMap<>();
        for (Spec spec : specs) {
            for (int rung : RUNGS) {
                Entry entry = rungEntry(spec, probe, rung, ratio, portrait, projectPixels);
                if (entry == null) continue;
                // Keys use the oriented width and height, the same form as the project key below,
                // so a rung and the source size can collide.
                String key = entry.width + "x" + entry.height;
                if (!byDim.containsKey(key)) byDim.put(key, entry);
            }
        }
        Entry project = projectEntry(specs, probe, pw, ph, portrait);
        if (project != null) {
            String key = project.width + "x" + project.height;
            // The merged entry comes from markProject, which keeps the rung's codec, rung number,
            // label and flags.
            Entry existing = byDim.get(key);
            // The project size wins an exact-size tie with a rung: mark the
            // existing entry as the project size instead of adding a duplicate.
            byDim.put(key, existing != null ? markProject(existing) : project);
        }
        final List<Entry> entries = new ArrayList<>(byDim.values());
        entries.sort(new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Sorts by pixels, then by width, ascending; build reads its ceiling from the last
                // element.
                int byPixels = Long.compare(a.pixels(), b.pixels());
                return byPixels != 0 ? byPixels : Integer.compare(a.width, b.width);
            }
        });
        return entries;
    }

    /** The ladder entry a rung contributes for this spec, or null when rejected. */
    private static Entry rungEntry(Spec spec, Probe probe, int rung, double ratio,
                                   boolean portrait, long projectPixels) {
        if (probe == null && rung > GUARDED_ABOVE) return null; // unverified guard
        // Ranges are checked in landscape form (long side as width, rung as height) even for
        // portrait sources; directOk tests the portrait orientation below.
        if (rung < spec.minH || rung > spec.maxH) return null;
        // The long side follows the source ratio, with the rung as the short side.
        int major = bestMajor(rung, ratio, spec.alignW, spec.minW, spec.maxW);
        if (major <= 0) return null;
        // The rung is passed as the guard height, so the guard above 2160 applies to it.
        if (!fitsRate(spec, major, rung, rung)) return null;
        // The probe is also asked about the landscape form.
        if (probe != null && !probe.supports(spec.codec, major, rung)) return null;
        // Portrait sources swap the axes so that the rung becomes the width.
        int width = portrait ? rung : major;
        int height = portrait ? major : rung;
        long pixels = (long) width * height;
        // rotatedOnly is set when a portrait size is accepted only in its landscape form.
        return new Entry(width, height, rung, spec.codec,
                labelFor(rung), false, pixels > projectPixels,
                portrait && !directOk(spec, probe, width, height),
                !spec.hardware);
    }

    /**
     * The project-size entry: the source dimensions exactly, offered by the
     * first spec that accepts them (with a probe, also confirmed by it).
     */
    private static Entry projectEntry(List<Spec> specs, Probe probe,
                                      int pw, int ph, boolean portrait) {
        // The source is checked in landscape form, exact and unaligned.
        int w = Math.max(pw, ph);
        int h = Math.min(pw, ph);
        for (Spec spec : specs) {
            if (h < spec.minH || h > spec.maxH) continue;
            if (w < spec.minW || w > spec.maxW) continue;
            // Guard height 0 keeps the guard above 2160 from blocking the source size, so a large source
            // is offered even without a probe or a known rate.
            if (!fitsRate(spec, w, h, 0)) continue;
            if (probe != null && !probe.supports(spec.codec, w, h)) continue;
            return new Entry(pw, ph, 0, spec.codec, labelFor(0), true, false,
                    portrait && !directOk(spec, probe, pw, ph), !spec.hardware);
        }
        return null;
    }

    /** Re-declare an existing rung entry as the project size (same dimensions). */
    private static Entry markProject(Entry e) {
        // Only projectSize and upscale change; upscale is false because the size equals the
        // source.
        return new Entry(e.width, e.height, e.rung, e.codec, e.label,
                true, false, e.rotatedOnly, e.softwareOnly);
    }

    /** Direct (unrotated) support for a width×height size. */
    private static boolean directOk(Spec spec, Probe probe, int w, int h) {
        if (w < spec.minW || w > spec.maxW || h < spec.minH || h > spec.maxH) return false;
        return probe == null || probe.supports(spec.codec, w, h);
    }

    /** Throughput gate in pixels per second at the assumed frame rate. */
    private static boolean fitsRate(Spec spec, int w, int h, int guardHeight) {
        if (guardHeight > GUARDED_ABOVE && spec.maxPixelsPerSecond <= 0) return false; // unverified guard
        if (spec.maxPixelsPerSecond <= 0) return true; // unknown rate: no limit
        // For example, 3840x2160 at 30 fps needs 248,832,000 pixels/s.
        return spec.maxPixelsPerSecond >= (long) w * h * RATE_FPS;
    }

    /**
     * Aligned long side for a ladder size whose short side is {@code rung}:
     * of the two aligned candidates around {@code rung * ratio}, the one
     * closest to it that lies within {@code [minW, maxW]} and is not below
     * {@code rung}; -1 when none qualifies.
     */
    private static int bestMajor(int rung, double ratio, int align, int minW, int maxW) {
        int step = Math.max(1, align);
        double ideal = (double) rung * ratio;
        // Allows ideal up to one step past maxW, because base rounds down and may still land
        // inside the range.
        if (ideal > (double) maxW + step) return -1;
        if (ideal < 1) return -1;
        // For rung 480 from a 1366x768 source, ideal is 853.75 and base is 848 with align 16; 848
        // is 5.75 away and 864 is 10.25, so 848 wins.
        long base = (long) Math.floor(ideal / step) * step;
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        // candidates: base and base+step
        for (int k = 0; k < 2; k++) {
            long candidate = base + (long) k * step;
            // The long side is never below rung: for a square source at rung 360 with align 16,
            // base 352 is skipped and 368 is returned.
            if (candidate < minW || candidate > maxW || candidate < rung) continue;
            double distance = Math.abs(candidate - ideal);
            // The comparison is strict, so on an equal distance the lower candidate wins.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = (int) candidate;
            }
        }
        return best;
    }

    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
