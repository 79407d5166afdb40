package com.pririto.noiseremover.ui.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The editor's tool registry. Every tool is one {@link Tool} entry carrying
 * its id, label, icon, group and availability predicate; group rows,
 * availability and labels all derive from the table.
 */
public final class EditorTools {

    // Group ids.
    /** Clip edit ops: undo/redo/add + split/delete/more/transition/autocut. */
    public static final String G_EDIT = "edit";
    /** Sound work: volume/clean + voice/music. */
    public static final String G_AUDIO = "audio";
    /** Words on screen: captions/text/sticker + caption style/motion. */
    public static final String G_TEXT = "text";
    /** Look: filters/adjust/effects/templates/masks. */
    public static final String G_FX = "fx";
    /** Project-wide: brand/aspect/cast/rotate. */
    public static final String G_PROJECT = "project";

    /** Group order. */
    public static final List<String> GROUPS =
            Collections.unmodifiableList(Arrays.asList(
                    G_EDIT, G_AUDIO, G_TEXT, G_FX, G_PROJECT));

    /**
     * An unknown group id is shown as its own id.
     */
    public static String groupLabel(String g) {
        switch (g) {
            case G_EDIT: return "Edit";
            case G_AUDIO: return "Audio";
            case G_TEXT: return "Text";
            case G_FX: return "Effects";
            case G_PROJECT: return "Project";
            default: return g;
        }
    }

    /** Icon key that stands for the group as a whole. */
    public static String groupIconKey(String g) {
        // Every key returned here must also be in ICON_KEYS. Unknown groups get "more".
        switch (g) {
            case G_EDIT: return "split";
            case G_AUDIO: return "volume";
            case G_TEXT: return "text";
            case G_FX: return "fx";
            case G_PROJECT: return "aspect";
            default: return "more";
        }
    }

    /** Tools whose result is not shown in the live preview. */
    public static final Set<String> EXPORT_ONLY =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "transition", "capanim", "mask", "brand")));

    /** True when {@code id} is live-previewable — the inverse of
     * {@link #EXPORT_ONLY}. */
    public static boolean previewable(String id) {
        // This is true for any id not listed, including ids that are not tools at all.
        return !EXPORT_ONLY.contains(id);
    }

    /** Selection/media snapshot the availability predicates read. */
    public static final class Sel {
        public boolean selected;      // a clip is selected
        public boolean media;         // selection is image/video
        public boolean audioAsset;    // selected audio-track clip
        public boolean textual;       // selected text/sticker clip
        public boolean subtitle;      // selected subtitle overlay
        public boolean sticker;       // selected sticker
        public boolean image;         // selection is a photo
        public boolean video;         // selection is video
        public boolean audioOnly;     // selection is audio-only media
        public boolean hasAudio;      // selection carries sound
        public boolean projectHasAudio; // any audio in the project
        public int visualClips;       // timeline clips with a picture

        /**
         * Every flag is false and visualClips is 0, so only tools whose predicate ignores the
         * selection apply, plus nothing that needs audio.
         */
        public static Sel none() {
            return new Sel();
        }
    }

    /** Availability predicate: does this tool apply right now? */
    public interface Pred { boolean test(Sel s); }

    /** The tool record; {@link #iconKey} names the icon the tile draws. */
    public static final class Tool {
        public final String id;
        public final String label;
        public final String iconKey;
        public final String group;
        public final Pred applies;

        /**
         * The constructor is package-private, so tools are created only within this package; ALL
         * is the registry.
         */
        Tool(String id, String label, String iconKey, String group, Pred applies) {
            this.id = id;
            this.label = label;
            this.iconKey = iconKey;
            this.group = group;
            this.applies = applies;
        }
    }

    public static final List<Tool> ALL;

    static {
        // Insertion order here is the order rowFor returns within a group.
        List<Tool> t = new ArrayList<>();
        // Undo and redo are always offered; their predicates do not read any history.
        t.add(new Tool("undo", "Undo", "undo", G_EDIT, s -> true));
        t.add(new Tool("redo", "Redo", "redo", G_EDIT, s -> true));
        t.add(new Tool("add", "Add", "add", G_EDIT, s -> true));
        t.add(new Tool("split", "Split", "split", G_EDIT, s -> s.selected));
        t.add(new Tool("delete", "Delete", "delete", G_EDIT, s -> s.selected));
        // The overflow is hidden when there are no clip options.
        t.add(new Tool("more", "Clip options", "more", G_EDIT,
                EditorTools::hasClipOptions));
        // Clip transitions need a selected media clip.
        t.add(new Tool("transition", "Transition", "transition", G_EDIT,
                s -> s.selected && s.media));
        // Auto-cut needs sound in the selection, or anywhere in the project
        // when nothing is selected.
        t.add(new Tool("autocut", "Auto-cut", "autocut", G_EDIT,
                s -> s.hasAudio || (!s.selected && s.projectHasAudio)));
        t.add(new Tool("volume", "Volume", "volume", G_AUDIO, s -> s.hasAudio));
        t.add(new Tool("clean", "Clean audio", "clean", G_AUDIO, s -> s.hasAudio));
        t.add(new Tool("voice", "AI voice", "voice", G_AUDIO, s -> true));
        t.add(new Tool("music", "AI music", "music", G_AUDIO, s -> true));
        t.add(new Tool("captions", "Captions", "captions", G_TEXT, s -> true));
        t.add(new Tool("text", "Edit text", "text", G_TEXT, s -> s.textual));
        t.add(new Tool("sticker", "Sticker", "sticker", G_TEXT, s -> true));
        // Caption style is available without a selected subtitle.
        t.add(new Tool("capstyle", "Caption style", "captions", G_TEXT, s -> true));
        t.add(new Tool("capanim", "Caption motion", "capanim", G_TEXT, s -> true));
        // Picture tools need at least one clip with a picture.
        t.add(new Tool("filter", "Filters", "filter", G_FX, s -> s.visualClips > 0));
        t.add(new Tool("adjust", "Adjust", "adjust", G_FX, s -> s.visualClips > 0));
        t.add(new Tool("fx", "Colour preset", "fx", G_FX, s -> s.visualClips > 0));
        t.add(new Tool("template", "Template", "template", G_FX, s -> true));
        // The icon key deliberately differs from the id; "fade" must stay in ICON_KEYS.
        t.add(new Tool("mask", "Mask / frame", "fade", G_FX, s -> true));
        // Project-wide tools — available without a selection.
        t.add(new Tool("brand", "Brand kit", "brand", G_PROJECT, s -> true));
        t.add(new Tool("aspect", "Video size", "aspect", G_PROJECT, s -> true));
        t.add(new Tool("cast", "Cast to screen", "cast", G_PROJECT, s -> true));
        t.add(new Tool("rotate", "Rotate screen", "rotate", G_PROJECT, s -> true));
        ALL = Collections.unmodifiableList(t);
    }

    /** Every icon key the tool tiles and group icons use. */
    public static final Set<String> ICON_KEYS;

    static {
        // This must cover every Tool.iconKey in ALL and every groupIconKey result. The
        // LinkedHashSet drops duplicates and keeps the listed order.
        Set<String> keys = new LinkedHashSet<>();
        keys.add("undo");
        keys.add("redo");
        keys.add("add");
        keys.add("split");
        keys.add("delete");
        keys.add("more");
        keys.add("transition");
        keys.add("autocut");
        keys.add("volume");
        keys.add("clean");
        keys.add("voice");
        keys.add("music");
        keys.add("captions");
        keys.add("text");
        keys.add("sticker");
        keys.add("fx");
        keys.add("template");
        keys.add("fade"); // the mask/frame tool's icon
        keys.add("aspect");
        keys.add("cast");
        keys.add("rotate");
        keys.add("filter");
        keys.add("adjust");
        keys.add("capanim");
        keys.add("brand");
        ICON_KEYS = Collections.unmodifiableSet(keys);
    }

    /** The tools of a group that apply at this selection, in table order. */
    public static List<Tool> rowFor(String group, Sel sel) {
        // Each call builds a new list. It is empty for an unknown group or when no tool applies.
        List<Tool> out = new ArrayList<>();
        for (Tool tl : ALL) {
            if (!tl.group.equals(group)) continue;
            if (!tl.applies.test(sel)) continue;
            out.add(tl);
        }
        return out;
    }

    /** Whether the clip overflow has anything to offer. */
    public static boolean hasClipOptions(Sel s) {
        // This is equivalent to selected && (hasAudio || video || audioOnly). Example: a selected
        // silent photo has no options, so "more" is hidden.
        return s.selected && (s.hasAudio || (s.video && !s.audioOnly) || s.audioOnly);
    }

    /** Which group a selected clip opens: text clips open Text, audio-track
     * clips and audio-only media open Audio, everything else opens Edit. */
    public static String defaultGroup(Sel s) {
        // Textual is checked first, so a text clip opens Text even if audio flags are set. The
        // selected flag is not read here.
        if (s.textual) return G_TEXT;
        return (s.audioAsset || s.audioOnly) ? G_AUDIO : G_EDIT;
    }

    /** Kind of the current selection: none, text, sticker, sound or media. */
    public static String kindKey(Sel s) {
        if (!s.selected) return "none";
        // Only a subtitle reports "text"; the textual flag is not read. Subtitle wins over sticker
        // when both are set.
        if (s.subtitle) return "text";
        if (s.sticker) return "sticker";
        if (s.audioAsset || s.audioOnly) return "sound";
        return "media";
    }

}
