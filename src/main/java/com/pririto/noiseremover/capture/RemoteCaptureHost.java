/*
 * Runs the side of a phone-as-camera session that lives in this app. Camera pages connect over
 * WebSocket and become Cam entries. They report names, levels and thumbnails as JSON, and stream
 * recorded bytes as binary frames into a per-take file between "start" and "stop". Local takes are
 * recorded by the caller and handed in through noteTake. The synchronized take methods (startTake,
 * finishTake, onWsBinary, noteTake, shutdown) share one lock, so a stream is never closed while a
 * frame is being written. Each change pushes a fresh camera snapshot to the Listener.
 */
package com.pririto.noiseremover.capture;

import android.content.Context;
import android.util.Base64;

import com.pririto.noiseremover.cast.CastServer;
import com.pririto.noiseremover.cast.WsConnection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Driver for the phones-as-cameras flow: each camera page connects over a
 * WebSocket, local takes just report what they wrote, uploads stream bytes
 * straight into a recording file. Listener fires on state change.
 */
public final class RemoteCaptureHost implements CastServer.Host {

    /**
     * Per-camera state. Fields are volatile because WebSocket callback threads write them while
     * listeners and stateJson read them. ws is null for local cams, and out is non-null only while
     * a take is open.
     */
    public static final class Cam {
        public final String id;
        public volatile String name = "Camera";
        public volatile String mime = "video/webm";
        public volatile boolean local;
        public volatile float level;
        public volatile boolean clipped;
        public volatile float motion;
        public volatile byte[] thumb;
        public volatile long thumbAtMs;       // local ms when the thumb arrived
        public volatile boolean recording;
        public volatile long bytes;
        public volatile long startedAtMs;
        public volatile File file;

        /** File extension for the take, derived from the mime type. */
        public String extension() {
            // For example "video/mp4;codecs=avc1" gives mp4, while "video/webm" or null gives
            // webm.
            return mime != null && mime.contains("mp4") ? "mp4" : "webm";
        }

        BufferedOutputStream out;
        WsConnection ws;
        Cam(String id) { this.id = id; }

        /**
         * Measured from the last startTake; 0 if no take has started.
         */
        public long durationMs() {
            return startedAtMs != 0 ? System.currentTimeMillis() - startedAtMs : 0;
        }
    }

    /**
     * Callbacks run on whichever thread caused the change (a WebSocket callback or the caller),
     * sometimes while this host's monitor is held.
     */
    public interface Listener {
        /** Camera set changed; recompute / rerender. */
        void onCamerasChanged(List<Cam> snapshot);

        /** A take finished; the file is on disk. */
        void onTakeFinished(Cam cam, File file);
    }

    private final Context ctx;
    private final String code;
    private final File outDir;
    /**
     * Copy-on-write so the ping thread, stateJson and camOf can iterate without the lock while
     * cameras join or leave.
     */
    private final CopyOnWriteArrayList<Cam> cams = new CopyOnWriteArrayList<>();
    /**
     * Finished, non-empty take files, deduplicated with contains before each add.
     */
    private final CopyOnWriteArrayList<File> files = new CopyOnWriteArrayList<>();
    private volatile String page;
    private volatile Listener listener;
    /**
     * Guards creation of the single ping thread; shutdown clears it so the loop ends after its
     * current sleep.
     */
    private volatile boolean keepAlive;

    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    public RemoteCaptureHost(Context ctx, File outDir) {
        this.ctx = ctx.getApplicationContext();
        this.outDir = outDir;
        outDir.mkdirs();
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Six picks from the 31-symbol alphabet give 31^6 = 887,503,681 possible codes. A new code
        // is made for each instance and is not stored.
        for (int i = 0; i < 6; i++) sb.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
        this.code = sb.toString();
    }

    public String code() { return code; }
    public List<Cam> cameras() { return new ArrayList<>(cams); }
    public void setListener(Listener l) { listener = l; }

    /** Manually register the local panel cam with a caller-owned id. */
    public synchronized Cam addLocal(String id, String name) {
        // An already registered id returns the existing cam unchanged, even if the name differs.
        for (Cam c : cams) if (c.id.equals(id)) return c;
        Cam c = new Cam(id); c.local = true; c.name = name;
        c.mime = "video/mp4";
        // Index 0 keeps the local cam first in every snapshot and in stateJson.
        cams.add(0, c);
        changed();
        return c;
    }

    /** Caller drives a local take and calls this when the file is ready.
     *  Puts the file in the files() list and notifies the listener
     *  (same path as remote takes). */
    public synchronized void noteTake(Cam c, File f) {
        // A missing or empty file is ignored entirely: c.file stays as it was and no listener is
        // called.
        if (f == null || !f.isFile() || f.length() == 0) return;
        if (!files.contains(f)) files.add(f);
        c.file = f;
        changed();
        Listener l = listener;
        if (l != null) l.onTakeFinished(c, f);
    }

    private void changed() {
        Listener l = listener;
        if (l != null) l.onCamerasChanged(cameras());
    }

    // ---------- CastServer.Host ----------

    @Override public boolean codeOk(String given) { return CastServer.codeEquals(code, given); }

    @Override public String html() {
        String p = page;
        // The first result is cached, including the fallback text, so a failed asset read is not
        // retried.
        if (p != null) return p;
        try (InputStream in = ctx.getAssets().open("capture.html")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            p = bos.toString("UTF-8");
        } catch (Exception e) { p = "<!doctype html><p>capture page missing"; }
        page = p;
        return p;
    }

    @Override public String stateJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"cams\":[");
        boolean first = true;
        for (Cam c : cams) {
            if (!first) sb.append(',');
            first = false;
            // Quotes and backslashes are stripped from the name rather than escaped, so it cannot
            // break the hand-built JSON string.
            sb.append("{\"id\":\"").append(c.id).append("\",\"name\":\"").append(c.name == null ? "" : c.name.replace("\"", "").replace("\\", ""))
              .append("\",\"rec\":").append(c.recording).append(",\"bytes\":").append(c.bytes)
              .append('}');
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Camera sessions expose no assets or thumbnails to the web page.
     */
    @Override public CastServer.MediaSource openAsset(String assetId) { return null; }
    @Override public File thumbOf(String assetId) { return null; }

    @Override public void onWsOpen(WsConnection ws) {
        // Ids are the hex of System.nanoTime(); the hello reply tells the page which id it was
        // given.
        Cam c = new Cam(Long.toHexString(System.nanoTime()));
        c.ws = ws;
        cams.add(c);
        ws.sendText("{\"t\":\"hello\",\"id\":\"" + c.id + "\"}");
        // Only the first connection starts the ping thread; later calls return at once.
        startKeepAlive();
        changed();
    }

    @Override public void onWsMessage(WsConnection ws, String text) {
        // Frames from a connection with no Cam are dropped, and malformed JSON is swallowed by the
        // outer catch.
        Cam c = camOf(ws);
        if (c == null) return;
        try {
            JSONObject o = new JSONObject(text);
            String t = o.optString("t");
            if ("hello".equals(t)) {
                c.name = o.optString("name", "Camera");
                c.mime = o.optString("mime", "video/webm");
                changed();
            } else if ("level".equals(t)) {
                c.level = (float) o.optDouble("v", 0);
                c.clipped = o.optBoolean("clip", false);
                c.motion = (float) o.optDouble("m", 0);
                changed();
            } else if ("thumb".equals(t)) {
                String d = o.optString("d", "");
                if (!d.isEmpty()) {
                    try {
                        // Invalid base64 keeps the previous thumbnail, but the listener is still
                        // notified below.
                        c.thumb = Base64.decode(d, Base64.DEFAULT);
                        c.thumbAtMs = System.currentTimeMillis();
                    } catch (Exception ignored) {}
                }
                changed();
            } else if ("start".equals(t)) {
                startTake(c, o.optString("mime", c.mime));
            } else if ("stop".equals(t)) {
                finishTake(c);
            }
        } catch (Exception ignored) {}
    }

    /**
     * first and fin are not used: every frame is appended in arrival order.
     */
    @Override public synchronized void onWsBinary(WsConnection ws, byte[] data, int len, boolean first, boolean fin) {
        Cam c = camOf(ws);
        // Binary frames arriving outside a take are discarded. Synchronized like startTake and
        // finishTake, so the stream can't be closed between the check and the write.
        if (c == null || c.out == null) return;
        try {
            c.out.write(data, 0, len);
            c.bytes += len;
        } catch (IOException e) {
            // disk full / write error: drop the take, leave the cam
            finishTake(c);
        }
    }

    @Override public void onWsClosed(WsConnection ws) {
        Cam c = camOf(ws);
        if (c == null) return;
        // Closing mid-take still flushes and reports the partial file before the cam is dropped.
        finishTake(c);
        cams.remove(c);
        changed();
    }

    // ---------- take lifecycle ----------

    public synchronized void startTake(Cam c, String mime) {
        // A second start during a take is ignored, so the open file is not replaced.
        if (c.recording) return;
        if (mime != null && !mime.isEmpty()) c.mime = mime;
        try {
            // The name is remote-<id>-<epoch ms>.<ext>. The extension is read after the mime
            // update above, so a "start" that changes the mime also changes the extension.
            File f = new File(outDir, "remote-" + c.id + "-" + System.currentTimeMillis() + "." + c.extension());
            c.out = new BufferedOutputStream(new FileOutputStream(f), 64 * 1024);
            c.file = f;
            c.bytes = 0;
            c.startedAtMs = System.currentTimeMillis();
            c.recording = true;
            changed();
        } catch (IOException e) {
            // If the file cannot be created, no take starts, no listener fires and the page is not
            // told.
            c.recording = false;
        }
    }

    public synchronized void finishTake(Cam c) {
        // Returns early unless recording, so close, error and shutdown paths can all call it more
        // than once.
        if (!c.recording) return;
        c.recording = false;
        try { if (c.out != null) { c.out.flush(); c.out.close(); } } catch (IOException ignored) {}
        // Nulling out makes onWsBinary drop any frames that still arrive for this cam.
        c.out = null;
        File f = c.file;
        if (f != null && f.isFile() && f.length() > 0) {
            if (!files.contains(f)) files.add(f);
        }
        changed();
        Listener l = listener;
        // A zero-byte take is neither listed nor reported, but its file is left on disk and c.file
        // still points to it.
        if (l != null && f != null && f.length() > 0) l.onTakeFinished(c, f);
    }

    public void startAll() {
        // Only sends commands; each take actually begins when that page replies with "start".
        // Local cams are skipped because their ws is null.
        for (Cam c : cams) if (c.ws != null) c.ws.sendText("{\"t\":\"start\"}");
    }

    public void stopAll() {
        for (Cam c : cams) if (c.ws != null) c.ws.sendText("{\"t\":\"stop\"}");
    }

    public synchronized List<File> shutdown() {
        // Flush any in-flight takes and collect every written file.
        List<File> saved = new ArrayList<>(files);
        for (Cam c : cams) {
            File f = c.file; finishTake(c);
            if (f != null && f.isFile() && f.length() > 0 && !saved.contains(f)) saved.add(f);
            // "bye" goes out before the close with code 1001 (going away), so pages can tell a
            // deliberate end from a dropped link.
            if (c.ws != null) { c.ws.sendText("{\"t\":\"bye\"}"); c.ws.close(1001); }
        }
        cams.clear();
        keepAlive = false;
        // Listeners get a final empty snapshot.
        changed();
        return saved;
    }

    public synchronized List<File> files() { return new ArrayList<>(files); }

    // ---------- internals ----------

    private void startKeepAlive() {
        if (keepAlive) return;
        keepAlive = true;
        // Every 10 s, connections idle for more than 30 s are closed and the others are pinged. An
        // interrupt also ends the thread.
        Thread t = new Thread(() -> {
            while (keepAlive) {
                try { Thread.sleep(10_000); } catch (InterruptedException e) { return; }
                for (Cam c : cams) {
                    WsConnection ws = c.ws;
                    if (ws == null) continue;
                    if (ws.idleMs() > 30_000) { ws.close(1001); continue; }
                    ws.ping();
                }
            }
        }, "capture-ping");
        t.setDaemon(true); t.start();
    }

    private Cam camOf(WsConnection ws) {
        // Compares by reference, since each connection object belongs to exactly one Cam.
        for (Cam c : cams) if (c.ws == ws) return c;
        return null;
    }
}
