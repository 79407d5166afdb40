/*
 * Runs a cast server on a local port and talks to it the way a screen would, over a raw WebSocket
 * client. The tests check the join handshake, the first hello and state messages, and that a
 * screen's op reaches the Editor. They also check that a wrong code is refused while the HTTP join
 * page is still served. A bare CastServer is used to check that a pong resets idle time and that a
 * server-side close reaches both the client and the host. The controller is created for each test
 * instance and shut down after each test.
 */
package com.pririto.noiseremover.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririto.noiseremover.WsClient;
import com.pririto.noiseremover.timeline.Project;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Copy-on-write so ops added from the editor callback can be read safely while the test polls.
     */
    private final List<JSONObject> ops = new CopyOnWriteArrayList<>();
    private final CastController cast = new CastController(RuntimeEnvironment.getApplication(),
            new CastController.Editor() {
                // A fixed state whose playhead of 1200 the test looks for in the state message.
                @Override public String stateJson() {
                    return "{\"playheadMs\":1200,\"playing\":false,\"selectedClipId\":\"\"}";
                }
                @Override public void applyOp(JSONObject op) { ops.add(op); }
                // No project, so only messaging is exercised.
                @Override public Project project() { return null; }
                @Override public void onScreensChanged(int n) { }
            });

    @After public void stop() {
        cast.shutdown();
    }

    @Test public void aScreenJoinsWithTheCodeAndItsOpsReachTheEditor() throws Exception {
        int port = cast.start();
        try (WsClient screen = new WsClient(port, "/ws?c=" + cast.code())) {
            assertTrue(screen.status, screen.status.startsWith("HTTP/1.1 101"));
            // The expected accept value fits only the key the client sends, so this checks the
            // server's handshake hash.
            assertTrue(screen.status.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
            // The hello reports how many screens are connected: one here.
            assertEquals(1, new JSONObject(screen.readText()).getInt("screens"));   // hello
            JSONObject state = new JSONObject(screen.readText());
            assertEquals("state", state.getString("t"));
            assertEquals(1200, state.getJSONObject("s").getLong("playheadMs"));

            screen.sendText("{\"t\":\"op\",\"op\":{\"k\":\"seek\",\"ms\":500}}");
            // Idling the main looper on each poll lets callbacks posted there run; the loop gives
            // up after 100 tries, about 2 s.
            for (int i = 0; i < 100 && ops.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("seek", ops.get(0).getString("k"));
            assertEquals(500, ops.get(0).getLong("ms"));
        }
    }

    @Test public void aWrongCodeIsRefused() throws Exception {
        int port = cast.start();
        try (WsClient screen = new WsClient(port, "/ws?c=WRONG1")) {
            // The upgrade is rejected with 403, so no frames are exchanged.
            assertTrue(screen.status, screen.status.startsWith("HTTP/1.1 403"));
        }
        // A plain HTTP GET on the same port still serves the join page.
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Enter the 6-letter code"));
        }
    }

    @Test public void anIdleScreenCanBeToldApartAndClosed() throws Exception {
        List<WsConnection> open = new CopyOnWriteArrayList<>();
        List<WsConnection> closed = new CopyOnWriteArrayList<>();
        CastServer server = new CastServer(new CastServer.Host() {
            @Override public CastServer.MediaSource openAsset(String id) { return null; }
            @Override public java.io.File thumbOf(String id) { return null; }
            @Override public String stateJson() { return "{}"; }
            @Override public String html() { return ""; }
            // Only this exact code is accepted.
            @Override public boolean codeOk(String code) { return "ABC234".equals(code); }
            @Override public void onWsOpen(WsConnection c) { open.add(c); }
            @Override public void onWsMessage(WsConnection c, String text) { }
            @Override public void onWsClosed(WsConnection c) { closed.add(c); }
        });
        int port = server.start();
        try (WsClient screen = new WsClient(port, "/ws?c=ABC234")) {
            for (int i = 0; i < 100 && open.isEmpty(); i++) Thread.sleep(10);
            WsConnection c = open.get(0);
            // After 300 ms with no traffic, the connection must report at least that much idle
            // time.
            Thread.sleep(300);
            assertTrue(c.idleMs() >= 300);
            // Opcode 10 is a pong; even an empty one counts as activity and resets the idle clock.
            screen.send(10, true, new byte[0]);            // a pong counts as life
            Thread.sleep(100);
            // Only about 100 ms has passed since the pong.
            assertTrue(c.idleMs() < 300);

            // 1001 is the WebSocket "going away" close status.
            c.close(1001);
            WsClient.Frame bye = screen.read();
            // Opcode 8 is a close frame; its first two payload bytes are the status code,
            // big-endian.
            assertEquals(8, bye.op);
            assertEquals(1001, ((bye.payload[0] & 0xFF) << 8) | (bye.payload[1] & 0xFF));
            for (int i = 0; i < 100 && closed.isEmpty(); i++) Thread.sleep(10);
            // Exactly one close callback, for this connection.
            assertEquals(1, closed.size());
        } finally {
            server.stop();
        }
    }
}
