/*
 * Runs noise removal, stem splitting, voice generation and the free-minutes refusal through
 * ServerClient against the StandIn server. Each test signs in its own account with StandIn.signIn
 * and starts a job by uploadForJob or generate. It then waits for the job's final state with
 * StandIn.await, downloads the result and judges the audio by frame count, RMS level or a single
 * sample. The shared helpers are noisyTake, which writes a 3 s mono take at RATE, and rms, which
 * measures the level of a time span of a mono 16-bit WAV.
 */
package com.pririto.noiseremover.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.studio.MixEngine;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/** Noise removal, stems and generation against the server stand-in, through ServerClient. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Frames per second of every take written here; noisyTake and the sample positions below count
     * in it.
     */
    private static final int RATE = 16000;

    /** 1 s of hiss alone, then a 220 Hz tone over the same hiss. */
    private File noisyTake() throws Exception {
        // A fixed seed gives the same hiss on every run, so the RMS comparisons do not vary.
        Random hiss = new Random(1);
        // Wavs.write computes each sample from its frame index i. 3 * RATE is 48000 frames; the
        // tone starts at frame 16000. Hiss has a standard deviation of 0.05 and the tone a peak of
        // 0.2.
        return Wavs.write(tmp.newFile("take.wav"), RATE, 1, 3 * RATE, i -> 0.05 * hiss.nextGaussian()
                + (i >= RATE ? 0.2 * Math.sin(2 * Math.PI * 220 * i / RATE) : 0));
    }

    private static double rms(File wav, double fromS, double toS) throws Exception {
        WavCodec.WavInfo info = WavCodec.parse(wav);
        double sum = 0;
        // Frames in the span; for 0.1 to 0.9 s at 16 kHz that is 12800.
        int n = (int) ((toS - fromS) * info.sampleRate);
        try (InputStream in = WavCodec.openPcm(wav, info)) {
            // Skips two bytes per frame, which assumes mono 16-bit PCM; 0.1 s at 16 kHz skips 1600
            // frames, 3200 bytes.
            in.skip((long) (fromS * info.sampleRate) * 2);
            for (int i = 0; i < n; i++) {
                // Little-endian: the left read is evaluated first and is the low byte. The short
                // cast sign-extends, so 0xFF then 0xFF gives -1.
                int s = (short) (in.read() | in.read() << 8);
                sum += (double) s * s;
            }
        }
        // Root mean square of the n samples, in 16-bit sample units.
        return Math.sqrt(sum / n);
    }

    private static String jobId() {
        // A hex clock reading followed by 16 fixed hex digits, so ids from separate calls differ.
        return Long.toHexString(System.nanoTime()) + "0123456789abcdef";
    }

    @Test public void removesNoiseFromAWav() throws Exception {
        String token = StandIn.signIn("noise");
        File in = noisyTake();
        // Keeps the voice at balanced quality and asks for WAV back; the progress callback does
        // nothing and the flag is never set.
        String job = ServerClient.uploadForJob(in, "take.wav", jobId(), "vocals", "balanced", "WAV", 0,
                token, (d, t) -> { }, new CancelFlag());
        assertEquals("done", StandIn.await(job).status);
        File clean = tmp.newFile("clean.wav");
        ServerClient.download(job, clean, (d, t) -> { }, new CancelFlag(), null);
        // Noise removal must not change the length.
        assertEquals(WavCodec.parse(in).frameCount(), WavCodec.parse(clean).frameCount());
        // 0.1 to 0.9 s lies inside the first second, where there is only hiss, so the cleaned
        // level must be under half the noisy one.
        assertTrue(rms(clean, 0.1, 0.9) < rms(in, 0.1, 0.9) / 2);
    }

    @Test public void splitsIntoVoiceAndBackgroundStemsThatAddUpToTheTake() throws Exception {
        String token = StandIn.signIn("stems");
        File in = noisyTake();
        String job = ServerClient.uploadForJob(in, "take.wav", jobId(), "both", "balanced", "WAV", 0,
                token, (d, t) -> { }, new CancelFlag());
        ServerClient.JobState s = StandIn.await(job);
        // Asking to keep both yields two stems, named in this order.
        assertEquals(Arrays.asList("vocals", "instrumental"), s.stems);
        File vocals = tmp.newFile("vocals.wav"), background = tmp.newFile("instrumental.wav");
        // The last argument picks the stem to fetch; the single-result tests pass null.
        ServerClient.download(job, vocals, (d, t) -> { }, new CancelFlag(), "vocals");
        ServerClient.download(job, background, (d, t) -> { }, new CancelFlag(), "instrumental");

        File sum = tmp.newFile("sum.wav");
        // Both stems at gain 1, so the mix is their sample-by-sample sum; the progress callback is
        // null.
        MixEngine.mixToWav(Arrays.asList(new MixEngine.Track(vocals, 1f), new MixEngine.Track(background, 1f)),
                sum, null, new CancelFlag());
        // Sample 32000 of the mono files is 2 s in, where tone and hiss both play. The stems must
        // add back up to the take within one unit.
        assertEquals(Wavs.sampleAt(in, 2 * RATE), Wavs.sampleAt(sum, 2 * RATE), 1);
    }

    @Test public void generatesAVoiceClip() throws Exception {
        String token = StandIn.signIn("tts");
        // A tts job for that text, titled Intro; no file is uploaded.
        String job = ServerClient.generate("tts", "Welcome back to the studio", 0, "Intro", jobId(), token);
        assertEquals("done", StandIn.await(job).status);
        File voice = tmp.newFile("voice.wav");
        ServerClient.download(job, voice, (d, t) -> { }, new CancelFlag(), null);
        // Longer than half a second.
        assertTrue(WavCodec.parse(voice).durationUs() > 500_000);
        // Above 100 in 16-bit units over the first half second, so the clip is not silence.
        assertTrue(rms(voice, 0, 0.5) > 100);
    }

    @Test public void anUploadPastTheFreeMinutesIsRefused() throws Exception {
        String token = StandIn.signIn("quota");
        // 11 minutes: more than the monthly free allowance of a new account.
        File longTake = Wavs.write(tmp.newFile("long.wav"), 8000, 1, 8000 * 660, i -> 0);
        ServerClient.ApiException e = assertThrows(ServerClient.ApiException.class, () ->
                ServerClient.uploadForJob(longTake, "long.wav", jobId(), "vocals", "fast", "WAV", 0,
                        token, (d, t) -> { }, new CancelFlag()));
        // The message is also the assertion message, so a failure shows what the server said
        // instead.
        assertTrue(e.getMessage(), e.getMessage().contains("free minutes"));
    }
}
