/*
 * Writes synthetic WAVs that contain long silent stretches and checks what SilenceCutter.analyze
 * keeps over 0 to 4000 ms with the normal parameters. The checks cover the kept ranges, the number
 * of cuts and how much time is removed.
 */
package com.pririto.noiseremover.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.util.CancelFlag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class SilenceCutterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void cutsTheSilenceBetweenTwoPhrases() throws Exception {
        int rate = 16000;
        // 1 s of tone, 2 s of silence, 1 s of tone.
        File wav = Wavs.write(tmp.newFile("talk.wav"), rate, 1, 4 * rate,
                i -> i < rate || i >= 3 * rate ? 0.3 * Math.sin(2 * Math.PI * 220 * i / rate) : 0);
        // The 0 and 4000 bound the analysed span in milliseconds; it matches the 4 s file, as the
        // last kept range ending at 4000 confirms.
        SilenceCutter.Result r = SilenceCutter.analyze(wav, 0, 4000, SilenceCutter.Params.normal(),
                new CancelFlag());
        assertTrue(r.changed);
        assertEquals(2, r.keep.size());
        assertEquals(0, r.keep.get(0).startMs);
        assertEquals(4000, r.keep.get(1).endMs);
        // The gap is kept short of its padding on both sides.
        assertEquals(2000 - 2 * Math.round(SilenceCutter.Params.normal().padS * 1000), r.removedMs, 60);
    }

    @Test public void countsASilenceCutAtTheStart() throws Exception {
        int rate = 16000;
        // 2 s of silence, then 2 s of tone.
        File wav = Wavs.write(tmp.newFile("late.wav"), rate, 1, 4 * rate,
                i -> i >= 2 * rate ? 0.3 * Math.sin(2 * Math.PI * 220 * i / rate) : 0);
        SilenceCutter.Result r = SilenceCutter.analyze(wav, 0, 4000, SilenceCutter.Params.normal(), new CancelFlag());
        assertTrue(r.changed);
        // A leading silence leaves only one kept range, since nothing comes before it, yet it
        // still counts as one cut.
        assertEquals(1, r.keep.size());
        assertEquals(1, r.cuts);
    }
}
