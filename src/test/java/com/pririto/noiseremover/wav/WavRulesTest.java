/*
 * Tests WAV parsing, writing, channel conversion and mixing against files in a temporary folder.
 * The riff and fmt helpers build RIFF files byte by byte, so the parser can be checked on layouts
 * such as an extra chunk or the extensible header. The other tests round-trip audio through
 * WavCodec.Writer, WavChannels and MixEngine.
 */
package com.pririto.noiseremover.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.studio.MixEngine;
import com.pririto.noiseremover.util.CancelFlag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class WavRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A RIFF file with the given fmt chunk body, a LIST chunk in front of it, and PCM data. */
    private File riff(byte[] fmt, byte[] pcm) throws Exception {
        // The size is the 12-byte RIFF header, then the LIST header, its 5-byte body and 1 pad
        // byte, then the fmt and data chunks; for example, a 40-byte fmt with 8 PCM bytes gives
        // 90.
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + 5 + 1 + 8 + fmt.length + 8 + pcm.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // The pad byte is not counted in the LIST size of 5, so the parser must skip it to reach
        // "fmt ".
        b.put("LIST".getBytes()).putInt(5).put("INFO!".getBytes()).put((byte) 0);
        b.put("fmt ".getBytes()).putInt(fmt.length).put(fmt);
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    private static byte[] fmt(int format, int channels, int rate, int bits, boolean extensible) {
        // The extensible layout is the 16 base bytes plus the cbSize field and a 22-byte
        // extension.
        ByteBuffer b = ByteBuffer.allocate(extensible ? 40 : 16).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (extensible ? 0xFFFE : format)).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        // The real format code goes at the start of the subformat field, so the parser has to read
        // the format from the extension, not from the 0xFFFE tag.
        if (extensible) b.putShort((short) 22).putShort((short) bits).putInt(3).putShort((short) format);
        return b.array();
    }

    @Test public void readsExtensiblePcmPastExtraChunks() throws Exception {
        byte[] pcm = {1, 0, 2, 0, 3, 0, 4, 0};
        File f = riff(fmt(1, 2, 22050, 16, true), pcm);
        WavCodec.WavInfo info = WavCodec.parse(f);
        assertEquals(22050, info.sampleRate);
        assertEquals(2, info.channels);
        // The 8 PCM bytes divided by 4-byte stereo frames give 2 frames.
        assertEquals(2, info.frameCount());
        try (InputStream in = WavCodec.openPcm(f, info)) {
            // The buffer is larger than the data, so comparing the n bytes read shows the stream
            // ends at the data chunk.
            byte[] all = new byte[16];
            int n = in.read(all);
            assertArrayEquals(pcm, Arrays.copyOf(all, n));
        }
    }

    @Test public void refusesWhatIsNot16BitPcm() throws Exception {
        File eightBit = riff(fmt(1, 1, 8000, 8, false), new byte[]{1, 2, 3, 4});
        assertThrows(WavCodec.WavException.class, () -> WavCodec.parse(eightBit));
    }

    @Test public void stereoToMonoKeepsTheLengthAndAveragesChannels() throws Exception {
        File stereo = tmp.newFile("s.wav");
        try (WavCodec.Writer w = new WavCodec.Writer(stereo, 44100, 2)) {
            // The samples are little-endian: 0x03E8 is 1000 and 0x07D0 is 2000.
            byte[] frame = {(byte) 0xE8, 0x03, (byte) 0xD0, 0x07}; // left 1000, right 2000
            for (int i = 0; i < 5000; i++) w.write(frame, 0, 4);
        }
        File mono = WavChannels.convert(stereo, tmp.newFile("m.wav"), 1, null, new CancelFlag());
        WavCodec.WavInfo info = WavCodec.parse(mono);
        assertEquals(1, info.channels);
        assertEquals(WavCodec.parse(stereo).frameCount(), info.frameCount());
        // The last frame should be (1000 + 2000) / 2 = 1500, which also checks that the tail
        // survives conversion.
        assertEquals(1500, Wavs.sampleAt(mono, 4999));
    }

    @Test public void cancelledFlagStopsALongMix() throws Exception {
        File a = Wavs.write(tmp.newFile("a.wav"), 48000, 2, 48000 * 5, i -> 0.1);
        CancelFlag cancel = new CancelFlag();
        // The flag is set before the call, so the mix must check it and stop with an error instead
        // of writing all 5 seconds.
        cancel.set();
        assertThrows(InterruptedIOException.class, () -> MixEngine.mixToWav(
                Arrays.asList(new MixEngine.Track(a, 1f)), tmp.newFile("out.wav"), null, cancel));
    }
}
