/*
 * Turns the preset ids listed in PRESETS into lists of Media3 colour effects, and back into
 * display labels. forId builds a new list on every call, with one or two effects per known id, and
 * labelOf looks the id up in PRESETS in table order.
 */
package com.pririto.noiseremover.effect;

import androidx.media3.common.Effect;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.effect.RgbAdjustment;
import androidx.media3.effect.RgbFilter;

import java.util.ArrayList;
import java.util.List;

/** Named colour presets for a clip. */
public final class ClipEffects {

    // {id, label}
    public static final String[][] PRESETS = {
            {"", "None"},
            {"bw", "Black & white"},
            {"vivid", "Vivid"},
            {"warm", "Warm"},
            {"cool", "Cool"},
            {"bright", "Brighten"},
            {"fade", "Faded film"},
    };

    private ClipEffects() {}

    /** Effects to apply for a preset id; an empty list when there's nothing to do. */
    public static List<Effect> forId(String id) {
        List<Effect> list = new ArrayList<>();
        // Both null and "" mean the {"", "None"} row, so they give an empty list.
        if (id == null || id.isEmpty()) return list;
        switch (id) {
            case "bw":
                list.add(RgbFilter.createGrayscaleFilter());
                break;
            case "vivid":
                list.add(new HslAdjustment.Builder().adjustSaturation(35f).build());
                break;
            case "warm":
                // Red is scaled up by 12% and blue down by 10%, with green left alone; "cool"
                // swaps the two scales.
                list.add(new RgbAdjustment.Builder().setRedScale(1.12f).setBlueScale(0.9f).build());
                break;
            case "cool":
                list.add(new RgbAdjustment.Builder().setRedScale(0.9f).setBlueScale(1.12f).build());
                break;
            case "bright":
                list.add(new Brightness(0.12f));
                break;
            case "fade":
                // "fade" is the only preset with two effects: first the saturation cut, then a
                // small brightening, in that list order.
                list.add(new HslAdjustment.Builder().adjustSaturation(-30f).build());
                list.add(new Brightness(0.06f));
                break;
            // Ids that match no case give an empty list, the same as "None".
            default:
                break;
        }
        return list;
    }

    /** Human label for a preset id. */
    public static String labelOf(String id) {
        // A null id is compared as "", so it matches the first row; an id that is not in the table
        // falls through to "None".
        for (String[] p : PRESETS) if (p[0].equals(id == null ? "" : id)) return p[1];
        return "None";
    }
}
