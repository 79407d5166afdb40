/*
 * Builds a minimal binary glTF in memory, loads it into a Model3DRenderer sized 64, and checks
 * that the animation name and clip length are read from the embedded JSON. It then bakes four
 * frames into a temporary folder and checks that exactly four numbered PNG files appear there.
 */
package com.pririto.noiseremover.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.util.CancelFlag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Model3DRendererTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A binary glTF holding one node, one 2x2x2 cube's bounds and a 1.5 s "Wave" clip. */
    public static byte[] glb() {
        String json = "{\"asset\":{\"version\":\"2.0\"},\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0}}]}],"
                + "\"accessors\":[{\"count\":8,\"type\":\"VEC3\",\"componentType\":5126,\"min\":[-1,0,-1],\"max\":[1,2,1]},"
                + "{\"count\":2,\"type\":\"SCALAR\",\"componentType\":5126,\"min\":[0],\"max\":[1.5]}],"
                + "\"animations\":[{\"name\":\"Wave\",\"samplers\":[{\"input\":1,\"output\":1}],\"channels\":[]}]}";
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        // The JSON chunk length is rounded up to a multiple of four, as GLB chunks require; for
        // example, a 401-byte string becomes 404 and a 400-byte one stays 400.
        int padded = (j.length + 3) / 4 * 4;
        // The extra 20 bytes hold the 12-byte file header and the 8-byte chunk header that come
        // before the JSON.
        ByteBuffer b = ByteBuffer.allocate(20 + padded).order(ByteOrder.LITTLE_ENDIAN);
        // Writes, all little-endian, the header magic, version 2, the total length, the chunk
        // length and the JSON chunk type, then the JSON; the loop after it fills the padding with
        // spaces, which a JSON parser skips.
        b.putInt(0x46546C67).putInt(2).putInt(20 + padded).putInt(padded).putInt(0x4E4F534A).put(j);
        while (b.hasRemaining()) b.put((byte) ' ');
        return b.array();
    }

    @Test public void bakesTheModelsFramesToPngs() throws Exception {
        // try-with-resources closes the renderer even when an assertion fails.
        try (Model3DRenderer r = new Model3DRenderer(64)) {
            assertTrue(r.load(glb()));
            assertEquals(Arrays.asList("Wave"), r.animationNames());
            // The 1.5 comes from the max of accessor 1, which is the Wave sampler's input.
            assertEquals(1.5f, r.animationDuration(0), 1e-6);
            File dir = new File(tmp.getRoot(), "model3d");
            // Asks for four frames; the names checked below show each frame is written as f plus a
            // three-digit, zero-padded index.
            int written = r.bake(dir, 4, 64, 0, 0f, null, new CancelFlag());
            assertEquals(4, written);
            String[] names = dir.list();
            Arrays.sort(names);
            assertArrayEquals(new String[]{"f000.png", "f001.png", "f002.png", "f003.png"}, names);
            assertEquals(0, r.lastCoveragePct());   // the stand-in draws nothing
        }
    }
}
