/*
 * Synthesises two seconds of a 120 Hz harmonic buzz as a WAV, then checks that PitchProbe finds
 * its median pitch within 3 Hz and classes that pitch as male.
 */
package com.pririto.noiseremover.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.Wavs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class PitchProbeTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void measuresAVoiceLikePitch() throws Exception {
        int rate = 44100;
        double f0 = 120;
        // A buzz at 120 Hz with falling harmonics, as a low voice.
        File wav = Wavs.write(tmp.newFile("voice.wav"), rate, 2, 2 * rate, i -> {
            double s = 0;
            // Harmonic h gets amplitude 1/h, so the fundamental dominates; 1/1 through 1/5 sum to
            // about 2.28, and times 0.3 the peak stays near 0.68, below full scale.
            for (int h = 1; h <= 5; h++) s += Math.sin(2 * Math.PI * f0 * h * i / rate) / h;
            return 0.3 * s;
        });
        PitchProbe.Result r = PitchProbe.estimateWav(wav, null);
        assertTrue(r.usable());
        assertEquals(f0, r.medianHz, 3);
        assertEquals("male", PitchProbe.genderForHz(r.medianHz));
    }
}
