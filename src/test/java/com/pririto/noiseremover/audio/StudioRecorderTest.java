/*
 * Drives StudioRecorder through Robolectric's shadow AudioRecord, with a fake source supplying the
 * microphone bytes. Listener callbacks count down latches, and the test thread waits on those
 * latches before it checks results. The first case reads the written WAV header back and checks
 * the metered peak of a half-scale square wave. The second has every read fail and checks that the
 * take ends by itself with an error message.
 */
package com.pririto.noiseremover.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.wav.WavCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StudioRecorderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void recordsTheMicToAWavAndMetersIt() throws Exception {
        // The microphone: a half-scale square wave.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Writes little-endian 16-bit samples; i / 2 is the sample index, so each run of
                // 40 samples is 20 at +16384 then 20 at -16384, and the i + 1 bound leaves an odd
                // trailing byte untouched.
                for (int i = off; i + 1 < off + len; i += 2) {
                    short s = (short) (((i / 2) % 40) < 20 ? 16384 : -16384);
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                // The short sleep paces the reads like a real device, so level callbacks arrive
                // over time instead of in a tight loop.
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                // Returning len reports the whole request as filled.
                return len;
            }
        });
        AtomicReference<Float> peak = new AtomicReference<>();
        // Waiting for three level reports shows that metering keeps running across several reads,
        // not just once.
        CountDownLatch levels = new CountDownLatch(3), stopped = new CountDownLatch(1);
        StudioRecorder rec = new StudioRecorder(1, new StudioRecorder.Listener() {
            @Override public void onLevel(float p, float rms, boolean clipped, long ms) { peak.set(p); levels.countDown(); }
            @Override public void onError(String message) { }
            @Override public void onStopped(File wav, long durationMs) { stopped.countDown(); }
        });
        File out = tmp.newFile("take.wav");
        rec.start(RuntimeEnvironment.getApplication(), out);
        assertTrue(levels.await(5, TimeUnit.SECONDS));
        rec.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        WavCodec.WavInfo info = WavCodec.parse(out);
        assertEquals(StudioRecorder.SAMPLE_RATE, info.sampleRate);
        assertEquals(1, info.channels);
        assertTrue(info.frameCount() > 0);
        // 16384 out of 32768 full scale is a 0.5 peak, with 0.05 of slack.
        assertEquals(0.5f, peak.get(), 0.05f);
    }

    @Test public void aMicThatStopsWorkingEndsTheTakeWithAnError() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Every read returns the dead-object error, so no audio ever arrives.
                return android.media.AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        AtomicReference<String> error = new AtomicReference<>();
        CountDownLatch stopped = new CountDownLatch(1);
        StudioRecorder rec = new StudioRecorder(1, new StudioRecorder.Listener() {
            @Override public void onLevel(float p, float rms, boolean clipped, long ms) { }
            @Override public void onError(String message) { error.set(message); }
            @Override public void onStopped(File wav, long durationMs) { stopped.countDown(); }
        });
        rec.start(RuntimeEnvironment.getApplication(), tmp.newFile("dead.wav"));
        // onStopped fires here without stop having been called, which shows the read error alone
        // ends the take.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertTrue(error.get(), error.get().startsWith("The microphone stopped working"));
        rec.stop();
    }
}
