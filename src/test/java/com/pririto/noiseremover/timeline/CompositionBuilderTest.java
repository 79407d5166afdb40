/*
 * Checks that CompositionBuilder turns a Project into a media3 Composition. The first sequence
 * must hold the main lane's clips, with a black still over any gap, and a project with no picture
 * must be refused. The Projects helpers build lanes, assets and clips in milliseconds, while the
 * composition's durations are in microseconds.
 */
package com.pririto.noiseremover.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItemSequence;

import com.pririto.noiseremover.Projects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CompositionBuilderTest {

    @Test public void buildsTheExportCompositionWithGapsFilledBlack() throws Exception {
        Project p = new Project();
        Lane main = Projects.lane(p, null);
        Projects.clip(main, Projects.asset(p, "video", "file:///a.mp4", 3000), 0, 3000);
        // Starts at 4000 ms, while the first clip ends at 3000, leaving a 1000 ms gap, which is
        // 1,000,000 µs in the composition.
        Projects.clip(main, Projects.asset(p, "video", "file:///b.mp4", 2000), 4000, 2000);
        // A subtitle on its own lane must not add items to the first sequence.
        Projects.subtitle(Projects.lane(p, "subtitle"), "Hi", 500, 1000);

        // A 1280x720 output; the last argument is 30.
        Composition comp = CompositionBuilder.build(RuntimeEnvironment.getApplication(), p, 1280, 720, 30);
        EditedMediaItemSequence master = comp.sequences.get(0);
        // clip, a 1 s black still over the gap, clip
        assertEquals(3, master.editedMediaItems.size());
        assertEquals(1_000_000, master.editedMediaItems.get(1).durationUs);
    }

    @Test public void aProjectWithNoPictureIsRefused() {
        Project p = new Project();
        // The only clip is audio, so there is nothing to show.
        Projects.clip(Projects.lane(p, null), Projects.asset(p, "audio", "file:///a.wav", 3000), 0, 3000);
        assertThrows(IOException.class, () -> CompositionBuilder.build(RuntimeEnvironment.getApplication(), p, 1280, 720));
    }
}
