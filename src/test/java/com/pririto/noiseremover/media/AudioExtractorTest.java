/*
 * Checks that AudioExtractor takes the audio track out of a file that also holds a video track and
 * writes it as a WAV, and that cancelling partway leaves no WAV. Before each test, declareVideo
 * registers a 320x240 AVC track and a 44.1 kHz stereo MPEG audio track carrying the pcm bytes
 * under the file's path. It also adds an MPEG decoder that copies each input buffer to its output,
 * so the PCM in the resulting WAV can be compared byte for byte with pcm.
 */
package com.pririto.noiseremover.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.wav.WavCodec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;

/** The host has no codecs: the file's tracks are declared, and its "decoder" passes PCM through. */
@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 64 KiB of sample bytes. Read as four-byte frames, as the duration below does, that is 16384
     * frames.
     */
    private final byte[] pcm = new byte[64 * 1024];
    private File video;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void declareVideo() throws Exception {
        // A repeating pattern of differing bytes, so a lost, repeated or shifted buffer would
        // change the bytes compared at the end.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        video = tmp.newFile("clip.mp4");
        DataSource src = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[16]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        // 65536 / 4 = 16384 frames, times 1,000,000 / 44100, gives 371519 µs. The long literal
        // matters because 16384 * 1,000,000 is past the int range.
        audio.setLong(MediaFormat.KEY_DURATION, pcm.length / 4 * 1_000_000L / 44100);
        ShadowMediaExtractor.addTrack(src, audio, pcm);
        // 8192-byte input and output buffers, and a decode step that copies input to output
        // unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(
                8192, 8192, (in, out) -> out.put(in)));
    }

    @Test public void extractsTheAudioOfAVideoToWav() throws Exception {
        MediaSupport.ProbeResult probe = MediaSupport.probe(ctx, Uri.fromFile(video));
        assertTrue(probe.hasVideo && probe.hasAudio);

        AudioExtractor.Result r = AudioExtractor.extract(ctx, Uri.fromFile(video),
                new File(tmp.getRoot(), "audio"), (d, t) -> { }, new CancelFlag());
        assertFalse(r.passthrough);
        WavCodec.WavInfo info = WavCodec.parse(r.file);
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        byte[] back = new byte[pcm.length];
        try (InputStream in = WavCodec.openPcm(r.file, info)) {
            // readNBytes returns less than 65536 only if the WAV holds less PCM, so this also
            // checks the length.
            assertEquals(pcm.length, in.readNBytes(back, 0, back.length));
        }
        assertArrayEquals(pcm, back);
    }

    @Test public void aDecodeCancelledHalfwayLeavesNoPartialWav() {
        CancelFlag cancel = new CancelFlag();
        AtomicInteger buffers = new AtomicInteger();
        // The progress callback counts its calls and sets the cancel flag on the third, so the
        // extraction is stopped mid-decode and must end in InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> AudioExtractor.extract(ctx, Uri.fromFile(video),
                new File(tmp.getRoot(), "audio"), (d, t) -> { if (buffers.incrementAndGet() == 3) cancel.set(); }, cancel));
        // The name the first test's call writes to, the base name plus .wav, must not exist after
        // the cancel.
        assertFalse(new File(tmp.getRoot(), "audio.wav").exists());
    }
}
