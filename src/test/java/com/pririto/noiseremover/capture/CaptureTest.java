/*
 * Covers remote capture from both ends. The first test connects a phone-like WebSocket client to a
 * CastServer backed by RemoteCaptureHost and sends hello, start, binary chunks and stop. It checks
 * that the take file holds exactly the bytes received, under a name that carries the camera id.
 * The second test records a switching log in ProgramLog and applies it to a project with
 * ProgramLogApply. It checks the cut lane, the sound lane and the muted angle lanes that result.
 */
package com.pririto.noiseremover.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririto.noiseremover.Projects;
import com.pririto.noiseremover.WsClient;
import com.pririto.noiseremover.cast.CastServer;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void aRemoteCameraRecordsItsChunksIntoATake() throws Exception {
        // The host writes its takes under the temporary folder, and its code decides which sockets
        // may join.
        RemoteCaptureHost host = new RemoteCaptureHost(RuntimeEnvironment.getApplication(), tmp.getRoot());
        CastServer server = new CastServer(host);
        int port = server.start();
        try (WsClient phone = new WsClient(port, "/ws?c=" + host.code())) {
            // The server's first text frame tells the camera its id, which later appears in the
            // take's file name.
            String camId = new JSONObject(phone.readText()).getString("id");
            phone.sendText("{\"t\":\"hello\",\"name\":\"Balcony\",\"mime\":\"video/webm\"}");
            phone.sendText("{\"t\":\"start\",\"mime\":\"video/webm\"}");
            // 200000 is more than 65535, the largest length the 16-bit form can carry.
            byte[] big = new byte[200_000];                 // sent with a 64-bit length
            // A fixed seed makes the bytes the same on every run.
            new Random(5).nextBytes(big);
            // Opcode 2 is a binary frame, and true sets the final-fragment bit.
            phone.send(2, true, big);
            phone.send(2, false, "frag".getBytes());         // one chunk in three fragments
            // Opcode 0 continues the open message; only the last piece sets the final bit, so the
            // server must join three frames into one chunk.
            phone.send(0, false, "ment".getBytes());
            phone.send(0, true, "ed".getBytes());
            phone.sendText("{\"t\":\"stop\"}");
            // Polls for up to about 2 s for the take file to appear after stop.
            for (int i = 0; i < 200 && host.files().isEmpty(); i++) Thread.sleep(10);

            File take = host.files().get(0);
            assertTrue(take.getName(), take.getName().startsWith("remote-" + camId + "-"));
            assertTrue(take.getName().endsWith(".webm"));
            ByteArrayOutputStream want = new ByteArrayOutputStream();
            want.write(big);
            want.write("fragmented".getBytes());
            // The take is the chunks' raw bytes in arrival order: the large chunk, then the
            // reassembled "fragmented".
            assertArrayEquals(want.toByteArray(), Files.readAllBytes(take.toPath()));
            assertEquals("Balcony", host.cameras().get(0).name);
        } finally {
            // Runs even when an assertion fails, so the host's work and the server's port are
            // released.
            host.shutdown();
            server.stop();
        }
    }

    @Test public void aProgrammeLogBecomesAMulticamCut() {
        ProgramLog log = new ProgramLog();
        // Entries every 250 ms: up to 2000 only camA is listed, from 2250 to 3000 both cameras,
        // and from 3250 to 7000 only camB.
        for (long t = 250; t <= 2000; t += 250) log.record(t, Arrays.asList("camA"), "camA", true);
        for (long t = 2250; t <= 3000; t += 250) log.record(t, Arrays.asList("camB", "camA"), "camA", true);
        for (long t = 3250; t <= 7000; t += 250) log.record(t, Arrays.asList("camB"), "camB", false);
        // finish at 7500 closes the last span.
        log.finish(7500);

        Project p = new Project();
        Map<String, Project.Asset> byLabel = new HashMap<>();
        byLabel.put("camA", Projects.asset(p, "video", "file:///remote-camA-1.webm", 5000));
        byLabel.put("camB", Projects.asset(p, "video", "file:///local-camB-1.mp4", 7200));
        ProgramLogApply.apply(p, byLabel, log.toJson());
        ProjectStore.normalize(p);                        // as the editor does after Finish

        Lane cut = p.lanes.get(0);
        // One clip per span: camA alone, the camB-with-camA collage, then camB alone.
        assertEquals(3, cut.clips.size());
        Clip first = cut.clips.get(0), collage = cut.clips.get(1), last = cut.clips.get(2);
        assertEquals(byLabel.get("camA").id, first.assetId);
        assertEquals(0, first.startMs);
        // The first clip runs from 0 to 2250, where the log first lists two cameras.
        assertEquals(2250, first.durationMs);
        assertNull(first.collageWithAssetId);
        assertEquals(byLabel.get("camB").id, collage.assetId);
        assertEquals(byLabel.get("camA").id, collage.collageWithAssetId);
        assertEquals(3250, last.startMs);
        // The log runs to 7500, but the clip stops at 7200, the length of camB's asset.
        assertEquals(7200, last.endMs());                // camB's recording ends first
        // Picture clips are muted, and the sound comes from the next lane.
        for (Clip c : cut.clips) assertEquals(0f, c.gain, 0f);

        List<Clip> sound = p.lanes.get(1).clips;
        assertTrue(sound.get(0).audioOnly);
        assertEquals(byLabel.get("camA").id, sound.get(0).assetId);
        // camA's sound covers 0 to 3250, the entries that pass camA as the third argument.
        assertEquals(3250, sound.get(0).durationMs);
        assertEquals(byLabel.get("camB").id, sound.get(1).assetId);
        assertEquals(7200, sound.get(1).endMs());

        assertEquals(4, p.lanes.size());                  // cut, sound, and each angle muted
        // Each angle lane holds its asset from 0 and muted.
        for (Lane angle : p.lanes.subList(2, 4)) {
            assertEquals(0, angle.clips.get(0).startMs);
            assertEquals(0f, angle.clips.get(0).gain, 0f);
        }
    }
}
