/*
 * Builds a project with a video lane, a caption lane and a user sticker lane, then applies a brand
 * kit with a logo and a 2 s intro. It checks the shifted timings and that exactly three tagged
 * brand clips appear. It then applies the kit a second time and strips it, showing the project
 * returns to its starting layout. ProjectStore.normalize runs after apply, so the timings checked
 * are the settled ones.
 */
package com.pririto.noiseremover.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.Projects;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandApplierTest {

    @Test public void appliesAndStripsTheBrandKit() {
        Project p = new Project();
        Lane main = Projects.lane(p, null);
        // A 5000 ms video asset placed at 0 for its full length.
        Clip body = Projects.clip(main, Projects.asset(p, "video", "file:///v.mp4", 5000), 0, 5000);
        Clip cue = Projects.subtitle(Projects.lane(p, "subtitle"), "Hi", 1000, 800);
        Clip own = Projects.subtitle(Projects.lane(p, "sticker"), "Wow", 500, 1000);
        // Built as a subtitle but given the sticker kind, so it is the user's own overlay, not a
        // brand clip; it still moves with the intro.
        own.kind = "sticker";

        BrandKit kit = BrandKit.defaults();
        kit.name = "Acme";
        kit.logoPath = "/brand/logo.png";
        kit.handles.put("instagram", "@acme");
        BrandApplier.Assets assets = new BrandApplier.Assets();
        assets.logo = Projects.asset(p, "image", "file:///brand/logo.png", 0);
        assets.intro = Projects.asset(p, "video", "file:///brand/intro.mp4", 2000);

        BrandApplier.apply(p, kit, assets);
        ProjectStore.normalize(p);                        // as the editor's afterEdit does
        // 5000 ms of body plus the 2000 ms intro.
        assertEquals(7000, p.durationMs());
        // 500 + 2000: only the intro's length shifts it.
        assertEquals(2500, own.startMs);                  // moved by the intro alone
        for (Lane l : p.lanes) for (Clip c : l.clips) {
            // Watermark and handle start at zero, so they also cover the intro.
            if (BrandApplier.TAG_HANDLE.equals(c.tag) || BrandApplier.TAG_WATERMARK.equals(c.tag))
                assertEquals(c.tag, 0, c.startMs);
        }
        assertEquals(BrandApplier.TAG_INTRO, main.clips.get(0).tag);
        assertEquals(2000, body.startMs);
        assertEquals(3000, cue.startMs);                  // captions move with the intro
        assertEquals("Acme", p.brandId);
        int brandClips = 0;
        for (Lane l : p.lanes) for (Clip c : l.clips) if (c.tag != null) brandClips++;
        assertEquals(3, brandClips);                      // intro, watermark, handle

        // If the second apply stacked another intro, strip would leave body at 2000 instead of 0.
        BrandApplier.apply(p, kit, assets);                // re-applying does not stack
        BrandApplier.strip(p);
        assertEquals(0, body.startMs);
        assertEquals(1000, cue.startMs);
        assertEquals(500, own.startMs);
        assertEquals("", p.brandId);
        for (Lane l : p.lanes) for (Clip c : l.clips) assertNull(c.tag);
        // Strip removes the brand clips but keeps the three lanes the test created.
        assertTrue(p.lanes.size() == 3);
    }
}
