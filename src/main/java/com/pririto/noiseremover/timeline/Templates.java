package com.pririto.noiseremover.timeline;

/**
 * Ready-made looks for a whole edit: a colour effect and LUT on every photo and video clip, a
 * transition between clips, slow zoom on photos, the frame mask and the caption style, with a
 * prompt for matching music. Ids come from packs/Vocab and effect/MaskOverlay.
 */
public final class Templates {

    public static final class Look {
        public final String label;
        public final String musicPrompt;
        final String effectId, lutId, transitionKind, maskId, captionStyle;
        final float lutStrength;
        final long transitionMs;
        final boolean kenBurns;

        Look(String label, String effectId, String lutId, float lutStrength, String transitionKind,
             long transitionMs, String maskId, String captionStyle, boolean kenBurns, String musicPrompt) {
            this.label = label;
            this.effectId = effectId;
            this.lutId = lutId;
            this.lutStrength = lutStrength;
            this.transitionKind = transitionKind;
            this.transitionMs = transitionMs;
            this.maskId = maskId;
            this.captionStyle = captionStyle;
            this.kenBurns = kenBurns;
            this.musicPrompt = musicPrompt;
        }
    }

    public static final Look[] ALL = {
            new Look("📹 Vlog", "bright", "crisp", 0.6f, "slide", 300, "", "boxed", true,
                    "upbeat acoustic vlog with claps"),
            new Look("🎬 Cinema", "", "teal_orange", 0.8f, "black", 600, "film", "minimal", true,
                    "slow cinematic strings, dark and wide"),
            new Look("📼 Retro", "fade", "vintage", 0.8f, "whip", 250, "film", "outline", true,
                    "lo-fi retro synthwave"),
            new Look("🎉 Party", "vivid", "cyberpunk", 0.7f, "zoom", 250, "leak", "neon", false,
                    "energetic party dance beat"),
            new Look("💛 Memories", "warm", "golden_hour", 0.7f, "white", 700, "vignette", "minimal", true,
                    "warm nostalgic piano"),
            new Look("🖤 Mono", "bw", "bw_contrast", 1f, "black", 500, "vignette", "bar", true,
                    "moody ambient piano, sad and slow"),
            new Look("📱 Social", "vivid", "pop_pink", 0.6f, "slide", 200, "rounded", "karaoke", true,
                    "catchy pop hook"),
            new Look("✨ Clean", "", "", 0f, "black", 0, "", "boxed", false,
                    "light corporate background"),
    };

    private Templates() {}

    /** Applies {@code look} to every photo and video clip of the project and to its chrome. */
    public static void apply(Project p, Look look) {
        ProjectStore.applyEffect(p, null, null, look.effectId);
        ProjectStore.applyLut(p, null, null, look.lutId, look.lutStrength);
        for (Clip c : ProjectStore.visualClipsInScope(p, null, null)) {
            c.transitionKind = look.transitionKind;
            c.transitionMs = Math.min(look.transitionMs, c.durationMs / 2);
            c.kenBurns = look.kenBurns && "image".equals(p.assetById(c.assetId).type);
        }
        p.maskId = look.maskId;
        p.captionStyle = look.captionStyle;
    }
}
