/*
 * Tests the brand kit screen from start to finish under Robolectric. It fills the screen's text
 * fields in the order they appear, saves, and checks what BrandStore stored. It then saves a
 * project with one image clip, opens it in EditorActivity and checks that the "brand" tool's
 * "Apply my brand" item writes the kit into the stored project. The static collect helper finds
 * the fields, and the test addresses each one by its index in that list.
 */
package com.pririto.noiseremover.ui.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.pririto.noiseremover.Screens;
import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.BrandStore;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.ui.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrandKitActivityTest {

    /**
     * Application context that BrandStore and ProjectStore read and write through for the whole
     * test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void editsAndSavesTheKitThenTheEditorAppliesIt() throws Exception {
        ActivityController<BrandKitActivity> c = Robolectric.buildActivity(BrandKitActivity.class).setup();
        BrandKitActivity a = c.get();
        List<EditText> fields = new ArrayList<>();
        // The fields may not exist straight after setup, so await retries the walk; clearing the
        // list on each pass stops one field being added twice.
        Screens.await(() -> { fields.clear(); collect(a.getWindow().getDecorView(), fields); return !fields.isEmpty(); });
        fields.get(0).setText("Acme");                     // brand name
        fields.get(1).setText("#FF8800");                  // main colour
        fields.get(2).setText("nope");                     // not a colour: the old one stays
        fields.get(3).setText("@acme");                    // Instagram
        View save = Screens.find(a.getWindow().getDecorView(), "Save brand kit");
        save.performClick();
        Screens.settle();
        // A successful save closes the screen, so the activity must be finishing.
        assertTrue(a.isFinishing());
        BrandKit kit = BrandStore.load(ctx);
        assertEquals("Acme", kit.name);
        // "#FF8800" holds no alpha digits, yet it is stored as the fully opaque ARGB value
        // 0xFFFF8800.
        assertEquals(0xFFFF8800, kit.primary);
        // The third field got "nope", and the stored secondary colour is still the default, so
        // that field edits the secondary colour.
        assertEquals(BrandKit.defaults().secondary, kit.secondary);
        assertEquals("@acme", kit.primaryHandle());

        Project p = new Project();
        Project.Asset v = new Project.Asset();
        v.type = "image";
        // The test writes no file at this URI; the asset is given only a type and a URI.
        v.uri = Uri.fromFile(ctx.getCacheDir()).toString() + "/none.png";
        p.assets.add(v);
        Lane lane = new Lane();
        Clip clip = new Clip();
        clip.assetId = v.id;
        clip.durationMs = 3000;
        lane.clips.add(clip);
        p.lanes.add(lane);
        // Saved first because the editor gets just the project id in its intent and reads the
        // project from the store.
        ProjectStore.save(ctx, p);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(ctx, EditorActivity.class).putExtra(EditorActivity.EXTRA_PROJECT, p.id)).setup().get();
        Screens.settle();
        Screens.call(editor, "runTool", "brand");
        Screens.item("Apply my brand");
        // The project is read back from the store, so the check covers what the brand tool saved,
        // not only what the editor holds in memory.
        Project branded = ProjectStore.load(ctx, p.id);
        assertEquals("Acme", branded.brandId);
        boolean handle = false;
        // The handle may sit on any lane, so every clip of every lane is checked for the text
        // "@acme".
        for (Lane l : branded.lanes) for (Clip c2 : l.clips) handle |= "@acme".equals(c2.text);
        assertTrue(handle);
    }

    /**
     * Walks the tree depth first, adding a view before its children, so fields come out in layout
     * order; the indexes 0 to 3 above depend on that order.
     */
    static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
