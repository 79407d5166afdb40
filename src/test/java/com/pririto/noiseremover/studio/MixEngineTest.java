/*
 * Checks that MixEngine.mixToWav adds stereo WAV stems, each scaled by its gain, into one WAV as
 * long as the longest stem, and that validate refuses stems whose sample rates differ. Wavs.write
 * builds constant-level stems, so a single sample shows the mixed value.
 */
package com.pririto.noiseremover.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class MixEngineTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void mixesStemsWithTheirGains() throws Exception {
        // One second of stereo at 0.25 of full scale.
        File vocals = Wavs.write(tmp.newFile("vocals.wav"), 44100, 2, 44100, i -> 0.25);
        // Half as long, 22050 frames, at 0.5.
        File music = Wavs.write(tmp.newFile("music.wav"), 44100, 2, 22050, i -> 0.5);
        MixEngine.Track v = new MixEngine.Track(vocals, 1f);
        MixEngine.Track m = new MixEngine.Track(music, 0.5f);
        File out = tmp.newFile("mix.wav");
        MixEngine.mixToWav(Arrays.asList(v, m), out, (d, t) -> { }, new CancelFlag());

        WavCodec.WavInfo info = WavCodec.parse(out);
        assertEquals(44100, info.frameCount());          // as long as the longest stem
        int both = Wavs.sampleAt(out, 100);
        // Sample 60000 is frame 30000 of the interleaved stereo, past the music's 22050 frames.
        int vocalsOnly = Wavs.sampleAt(out, 2 * 30000);   // past the end of the shorter stem
        // 0.25 * 32767 = 8191.75 and 0.5 * 0.5 * 32767 = 8191.75, summing to 16383.5, which rounds
        // to 16384.
        assertEquals(Math.round(0.25f * 32767 + 0.5f * 0.5f * 32767), both, 1);
        // Only the vocals remain: 8191.75 rounds to 8192.
        assertEquals(Math.round(0.25f * 32767), vocalsOnly, 1);
    }

    @Test public void stemsOfDifferentRatesAreRefused() throws Exception {
        File a = Wavs.write(tmp.newFile("a.wav"), 44100, 2, 100, i -> 0);
        File b = Wavs.write(tmp.newFile("b.wav"), 48000, 2, 100, i -> 0);
        // 44.1 kHz against 48 kHz: validate throws before anything is mixed.
        assertThrows(WavCodec.WavException.class, () -> MixEngine.validate(
                Arrays.asList(new MixEngine.Track(a, 1f), new MixEngine.Track(b, 1f))));
    }
}
