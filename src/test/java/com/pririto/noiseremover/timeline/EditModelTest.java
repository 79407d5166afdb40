/*
 * Exercises the timeline model through Project and its stores: UndoStack snapshots and their
 * bound, Templates.apply, colour adjustments kept through JSON and turned into media3 effects,
 * TimelineMixer on a clip starting near a chunk edge, and ProjectStore imports of two files with
 * the same name. JUnit makes a new instance for each test, so the fields give every test a fresh
 * project. Its main lane holds a 4 s video clip at 0 ms and a 3 s image clip at 4000 ms.
 */
package com.pririto.noiseremover.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.Projects;
import com.pririto.noiseremover.effect.AdjustmentEffects;
import com.pririto.noiseremover.effect.Adjustments;
import com.pririto.noiseremover.effect.PostFxEffect;

import androidx.media3.common.Effect;
import androidx.media3.effect.Brightness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditModelTest {

    private final Project p = new Project();
    private final Lane main = Projects.lane(p, null);
    private final Clip video = Projects.clip(main, Projects.asset(p, "video", "file:///v.mp4", 4000), 0, 4000);
    private final Clip photo = Projects.clip(main, Projects.asset(p, "image", "file:///p.jpg", 3000), 4000, 3000);

    @Test public void undoesAndRedoesAnEdit() {
        UndoStack undo = new UndoStack();
        // The snapshot taken before the edit; the clip's gain is still the default of 1.
        undo.push(p);
        video.gain = 0.5f;                               // the edit

        // undo takes the current project and returns the last snapshot; redo takes that result and
        // returns the state that was current at the undo.
        Project before = undo.undo(p);
        assertEquals(1f, before.lanes.get(0).clips.get(0).gain, 0f);
        Project again = undo.redo(before);
        assertEquals(0.5f, again.lanes.get(0).clips.get(0).gain, 0f);

        // A new edit after an undo drops what could have been redone.
        Project back = undo.undo(again);
        // Pushing after an undo must clear the redo side, so redo returns null.
        undo.push(back);
        assertNull(undo.redo(back));
    }

    @Test public void keepsABoundedHistory() {
        UndoStack undo = new UndoStack();
        // LIMIT + 10 snapshots with startMs 0 to LIMIT + 9. Only the last LIMIT are kept, so the
        // oldest left has startMs 10, and one more undo returns null.
        for (int i = 0; i < UndoStack.LIMIT + 10; i++) {
            video.startMs = i;
            undo.push(p);
        }
        Project cur = p;
        for (int i = 0; i < UndoStack.LIMIT; i++) assertNotNull(cur = undo.undo(cur));
        assertEquals(10, cur.lanes.get(0).clips.get(0).startMs);
        assertNull(undo.undo(cur));
    }

    @Test public void aTemplateLookSetsWhatItsDialogPromises() {
        Lane subs = Projects.lane(p, "subtitle");
        Clip cue = Projects.subtitle(subs, "Hello", 500, 1000);
        // The second look; its dialog's promises are what the asserts below check.
        Templates.Look cinema = Templates.ALL[1];
        Templates.apply(p, cinema);

        // Every clip on the main lane gets the LUT and a black transition of some length.
        for (Clip c : main.clips) {
            assertEquals("teal_orange", c.lutId);
            assertEquals("black", c.transitionKind);
            assertTrue(c.transitionMs > 0);
        }
        // The Ken Burns move goes to the still image only.
        assertTrue(photo.kenBurns);
        assertFalse(video.kenBurns);
        assertEquals("film", p.maskId);
        assertEquals("minimal", p.captionStyle);
        // The subtitle cue is left without a LUT.
        assertNull(cue.lutId);
        assertFalse(cinema.musicPrompt.isEmpty());
    }

    @Test public void adjustedColoursAreSavedAndBecomeEffects() throws Exception {
        Adjustments a = Adjustments.none();
        a.brightness = 0.3f;
        a.sharpen = 0.5f;
        // Adjusts only the photo clip, found by its id; the second argument is null.
        ProjectStore.applyAdjust(p, null, photo.id, a);

        // A JSON round trip. The photo clip is index 1, and assertEquals compares the adjustments
        // with equals.
        Clip saved = Project.fromJson(p.toJson()).lanes.get(0).clips.get(1);
        assertEquals(a, saved.adjust);
        // The video clip was not adjusted and stays without adjustments.
        assertNull(Project.fromJson(p.toJson()).lanes.get(0).clips.get(0).adjust);

        List<Effect> effects = AdjustmentEffects.forAdjust(saved.adjust);
        assertTrue(effects.get(0) instanceof Brightness);
        // Brightness leads the effect list and PostFxEffect ends it; no adjustment at all gives no
        // effects.
        assertTrue(effects.get(effects.size() - 1) instanceof PostFxEffect);
        assertTrue(AdjustmentEffects.forAdjust(Adjustments.none()).isEmpty());
    }

    @Test public void mixesAClipThatStartsJustBeforeAChunkBoundary() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Project p = new Project();
        java.io.File source = com.pririto.noiseremover.Wavs.write(java.io.File.createTempFile("tone", ".wav"), 44100, 2, 44100, i -> 0.25);
        Project.Asset a = Projects.asset(p, "audio", android.net.Uri.fromFile(source).toString(), 1000);
        Projects.clip(Projects.lane(p, "audio"), a, 185, 1000);   // 185 ms is frame 8158, 34 frames before the first 8192
        // TimelineMixer reads the cached WAV named after the asset id in the project's cache
        // folder, so the test places the source there.
        java.io.File cache = new java.io.File(ProjectStore.dirOf(ctx, p.id), "cache");
        cache.mkdirs();
        java.nio.file.Files.copy(source.toPath(), new java.io.File(cache, a.id + ".wav").toPath());
        java.io.File mix = java.io.File.createTempFile("mix", ".wav");
        com.pririto.noiseremover.studio.TimelineMixer.render(ctx, p, mix, (d, t) -> { }, new com.pririto.noiseremover.util.CancelFlag());
        // Sample 16340 is frame 8170 of the stereo mix, 12 frames after the clip's start and
        // inside the clip, so it must not be silent.
        assertTrue(com.pririto.noiseremover.Wavs.sampleAt(mix, 2 * 8170) > 0);   // fading in, not silent
    }

    @Test public void importsTwoFilesOfTheSameNameSideBySide() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Project p = new Project();
        // Two files both named take.wav, in different folders, with different one-byte contents.
        java.io.File one = new java.io.File(java.nio.file.Files.createTempDirectory("a").toFile(), "take.wav");
        java.io.File two = new java.io.File(java.nio.file.Files.createTempDirectory("b").toFile(), "take.wav");
        java.nio.file.Files.write(one.toPath(), new byte[] {1});
        java.nio.file.Files.write(two.toPath(), new byte[] {2});
        Project.Asset first = ProjectStore.importLocalFile(ctx, p, one, "audio", "One", 1000);
        ProjectStore.importLocalFile(ctx, p, two, "audio", "Two", 1000);
        // The first asset's file must still hold byte 1, so the second import did not overwrite
        // it.
        assertEquals(1, java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(first.uri).getPath()).toPath())[0]);
    }
}
