/*
 * Serves the editor to browser screens on the LAN and keeps them in sync. Once start() has created
 * the CastServer, each WebSocket connection joins the screen list. New screens receive a hello and
 * a full state snapshot. Afterwards the editor pushes state, playhead, selection, cursor, scroll
 * and toast messages to every screen. In the other direction, only "op" messages from a page reach
 * the editor, posted to the main thread. A background thread pings screens and closes idle ones
 * until shutdown.
 */
package com.pririto.noiseremover.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Owns the cast server. Broadcasts state/playhead/cursor/scroll to connected
 * screens and forwards op messages from the web UI to {@link #editor}. Editor
 * calls triggered by WS callbacks are posted to the main thread.
 */
public final class CastController implements CastServer.Host {

    /**
     * applyOp and onScreensChanged are invoked through the main-thread handler, while stateJson is
     * called directly on whichever thread broadcasts or opens a connection.
     */
    public interface Editor {
        /** snapshot for cast.js */
        String stateJson();

        /** apply a phone-sent op */
        void applyOp(JSONObject op);

        /** project for asset streaming; null when no project is open */
        Project project();

        /** screen count changed */
        void onScreensChanged(int n);
    }

    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private final Context ctx;
    private final Editor editor;
    private final String code;
    private final Handler main = new Handler(Looper.getMainLooper());

    private CastServer server;
    /**
     * Copy-on-write so broadcast can iterate while connections open and close on server threads.
     */
    private final CopyOnWriteArrayList<WsConnection> screens = new CopyOnWriteArrayList<>();
    private long lastCursorSend;
    private Thread pinger;

    public CastController(Context ctx, Editor editor) {
        this.ctx = ctx.getApplicationContext();
        this.editor = editor;
        // The code is kept in the "cast" preferences, so bookmarked URLs keep working across
        // launches.
        SharedPreferences sp = this.ctx.getSharedPreferences("cast", Context.MODE_PRIVATE);
        String c = sp.getString("cast_code", null);
        if (c == null) {
            SecureRandom r = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
            c = sb.toString();
            sp.edit().putString("cast_code", c).apply();
        }
        this.code = c;
    }

    public String code() { return code; }
    public int screenCount() { return screens.size(); }

    /** Start listening. Returns the port. */
    public synchronized int start() throws IOException {
        // The server object is reused across start calls, and the pinger is created only once.
        if (server == null) server = new CastServer(this);
        int port = server.start();
        if (pinger == null) {
            pinger = new Thread(() -> {
                // Every 10 s, screens idle for more than 25 s are closed and the rest are pinged.
                // The loop ends when shutdown nulls server or interrupts the sleep.
                while (server != null) {
                    try { Thread.sleep(10_000); } catch (InterruptedException e) { return; }
                    for (WsConnection c : screens) {
                        if (c.idleMs() > 25_000) { c.close(1001); continue; }
                        c.ping();
                    }
                }
            }, "cast-ping");
            pinger.setDaemon(true);
            pinger.start();
        }
        return port;
    }

    public synchronized void shutdown() {
        // "bye" is sent before closing so pages can tell a deliberate shutdown from a lost
        // connection.
        broadcast("{\"t\":\"bye\"}");
        for (WsConnection c : screens) c.close(1001);
        screens.clear();
        if (server != null) { server.stop(); server = null; }
        if (pinger != null) { pinger.interrupt(); pinger = null; }
    }

    public boolean isRunning() { return server != null; }
    public int port() { return server == null ? -1 : server.port(); }

    /** Connect URLs for each LAN address, private ranges first. */
    public List<String> urls() {
        List<String> ips = lanIps();
        List<String> u = new ArrayList<>();
        for (String ip : ips) u.add("http://" + ip + ":" + port() + "/?c=" + code);
        return u;
    }

    /** A list of usable LAN IPv4 addresses: 192.168.x.x first, then other private ranges, then the rest. */
    public static List<String> lanIps() {
        List<String> wifi = new ArrayList<>();
        List<String> other = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                try {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                } catch (Exception e) { continue; }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Only IPv4 addresses are kept, excluding loopback and link-local 169.254.x.x.
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()
                            || a.isLinkLocalAddress()) continue;
                    String ip = a.getHostAddress();
                    if (ip == null) continue;
                    if (ip.startsWith("192.168.")) wifi.add(0, ip);
                    else if (ip.startsWith("10.") || is172Private(ip)) wifi.add(ip);
                    else other.add(ip);
                }
            }
        } catch (Exception ignored) {}
        // If enumeration throws partway, the addresses gathered so far are still returned.
        List<String> all = new ArrayList<>(wifi);
        all.addAll(other);
        return all;
    }

    private static boolean is172Private(String ip) {
        if (!ip.startsWith("172.")) return false;
        try {
            int oct = Integer.parseInt(ip.split("\\.")[1]);
            return oct >= 16 && oct <= 31;
        } catch (Exception e) { return false; }
    }

    // ---------- outbound ----------

    /** Called by the editor whenever its visible state could have moved. */
    public void broadcastState() {
        // Returning early skips building the editor's state JSON when no screen would receive it.
        if (screens.isEmpty()) return;
        String s = editor.stateJson();
        broadcast("{\"t\":\"state\",\"s\":" + s + "}");
    }

    public void broadcastPos(long ms, boolean playing) {
        if (screens.isEmpty()) return;
        broadcast("{\"t\":\"pos\",\"ms\":" + ms + ",\"playing\":" + playing + "}");
    }

    public void broadcastSel(String clipId) {
        if (screens.isEmpty()) return;
        broadcast("{\"t\":\"sel\",\"clipId\":"
                + JSONObject.quote(clipId == null ? "" : clipId) + "}");
    }

    public void cursor(float x, float y) {
        if (screens.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Calls at t, t+20 and t+40 ms send the first and third; the second is dropped because
        // only 20 ms had passed.
        if (now - lastCursorSend < 33) return;     // 30 Hz cap
        lastCursorSend = now;
        // Locale.ROOT keeps '.' as the decimal separator, so the JSON stays valid under locales
        // that use commas.
        broadcast(String.format(Locale.ROOT,
                "{\"t\":\"cursor\",\"x\":%.4f,\"y\":%.4f}", x, y));
    }

    public void padEvent(String button) {
        // The button string becomes the message type as is.
        broadcast("{\"t\":\"" + button + "\"}");
    }

    public void scroll(float dx, float dz) {
        broadcast(String.format(Locale.ROOT,
                "{\"t\":\"scroll\",\"dx\":%.1f,\"dz\":%.3f}", dx, dz));
    }

    public void toast(String text) {
        broadcast("{\"t\":\"toast\",\"msg\":" + JSONObject.quote(text) + "}");
    }

    private void broadcast(String text) {
        for (WsConnection c : screens) c.sendText(text);
    }

    // ---------- CastServer.Host ----------

    @Override public boolean codeOk(String given) { return CastServer.codeEquals(code, given); }

    /**
     * Cached page text, kept even when it is the fallback, so a missing asset is read only once.
     */
    private String html;

    @Override public String html() {
        if (html != null) return html;
        try {
            try (InputStream in = ctx.getAssets().open("cast.html")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                html = bos.toString("UTF-8");
            }
        } catch (IOException e) {
            html = "<html><body>cast page missing</body></html>";
        }
        return html;
    }

    @Override public String stateJson() { return editor.stateJson(); }

    /**
     * The MIME type comes from the content resolver, or else from the asset type. Any failure to
     * open the asset returns null.
     */
    @Override public CastServer.MediaSource openAsset(String assetId) {
        Project p = editor.project();
        if (p == null) return null;
        Project.Asset a = p.assetById(assetId);
        if (a == null) return null;
        String mime = ctx.getContentResolver().getType(Uri.parse(a.uri));
        if (mime == null) mime = "video".equals(a.type) ? "video/mp4"
                : "audio".equals(a.type) ? "audio/wav" : "image/jpeg";
        try {
            Uri u = Uri.parse(a.uri);
            // file: URIs are opened directly and take their length from the file.
            if ("file".equals(u.getScheme())) {
                File f = new File(u.getPath());
                return new CastServer.MediaSource(new FileInputStream(f), f.length(), mime, null);
            }
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(u, "r");
            if (pfd == null) return null;
            // The length is whatever the descriptor reports for this content URI.
            long len = pfd.getStatSize();
            FileInputStream raw = new FileInputStream(pfd.getFileDescriptor());
            // Wrap so closing the stream also closes the PFD.
            FilterInputStream fis = new FilterInputStream(raw) {
                @Override public void close() throws IOException {
                    super.close();
                    pfd.close();
                }
            };
            return new CastServer.MediaSource(fis, len, mime, pfd.getFileDescriptor());
        } catch (Exception e) {
            return null;
        }
    }

    @Override public File thumbOf(String assetId) {
        Project p = editor.project();
        if (p == null) return null;
        Project.Asset a = p.assetById(assetId);
        if (a == null) return null;
        return ProjectStore.thumb(ctx, p, a);
    }

    @Override public void onWsOpen(WsConnection ws) {
        screens.add(ws);
        // The count already includes this new screen.
        ws.sendText("{\"t\":\"hello\",\"v\":1,\"screens\":" + screens.size() + "}");
        // send the full state so a fresh page renders everything in one frame
        ws.sendText("{\"t\":\"state\",\"s\":" + editor.stateJson() + "}");
        // Every screen, including the new one, receives the updated count.
        broadcast("{\"t\":\"screens\",\"n\":" + screens.size() + "}");
        main.post(() -> editor.onScreensChanged(screens.size()));
    }

    @Override public void onWsMessage(WsConnection ws, String text) {
        try {
            JSONObject o = new JSONObject(text);
            // Other message types and unparsable text are ignored.
            if (!"op".equals(o.optString("t"))) return;
            JSONObject op = o.optJSONObject("op");
            if (op == null) return;
            // hop to the UI thread before touching the editor
            main.post(() -> editor.applyOp(op));
        } catch (Exception ignored) {}
    }

    @Override public void onWsClosed(WsConnection ws) {
        screens.remove(ws);
        broadcast("{\"t\":\"screens\",\"n\":" + screens.size() + "}");
        main.post(() -> editor.onScreensChanged(screens.size()));
    }
}
