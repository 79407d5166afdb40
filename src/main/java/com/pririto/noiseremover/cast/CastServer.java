/*
 * Serves a small HTTP/1.1 API, plain or over TLS, on the first free port starting from a preferred
 * one. Each accepted socket gets its own daemon thread, which handles one request or one WebSocket
 * session and then closes. Each request is parsed by hand, gated by the "c" query parameter
 * through Host.codeOk, and routed to the control page, the state JSON, byte-ranged media,
 * thumbnails or a WebSocket upgrade; all content comes from the Host. useTls must come before
 * start. stop closes the listener so the accept loop ends, and threads share only the running flag
 * and the active-connection counter.
 */
package com.pririto.noiseremover.cast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Embedded HTTP/1.1 server for cast mode. Serves the control page, a JSON
 * state snapshot, the timeline media (with Range support), thumbnails, and a
 * WebSocket upgrade. Built on ServerSocket only. One thread per connection.
 *
 * The host implements {@link Host} to supply content; this class only does
 * transport.
 */
public final class CastServer {

    /**
     * Called from connection threads, possibly several at once; codeOk receives null when the
     * request has no "c" parameter, and every path, the WebSocket included, depends on it
     * returning true.
     */
    public interface Host {
        /** Media source for an asset id, or null. */
        MediaSource openAsset(String id);
        /** Local thumbnail file for an asset id, or null. */
        File thumbOf(String id);
        /** JSON snapshot of the current timeline/transport. */
        String stateJson();
        /** Control page HTML. */
        String html();
        /** Verify the access code. */
        boolean codeOk(String code);
        /**
         * Called before conn.run() starts on the same connection thread.
         */
        void onWsOpen(WsConnection c);
        void onWsMessage(WsConnection c, String text);
        /** Binary client frames. */
        default void onWsBinary(WsConnection c, byte[] b, int n, boolean first, boolean fin) { }
        void onWsClosed(WsConnection c);
    }

    /** A streamable media source. {@code fd}, when non-null, is used to seek
     *  before streaming from {@code stream}. */
    public static final class MediaSource {
        public final InputStream stream;
        /**
         * A negative value means unknown length: serveMedia then ignores Range and streams to the
         * end of the stream with no Content-Length.
         */
        public final long size;
        public final String contentType;
        /**
         * Only consulted when a request starts past byte 0.
         */
        public final FileDescriptor fd;
        public MediaSource(InputStream s, long size, String ct, FileDescriptor fd) {
            stream = s; this.size = size; contentType = ct; this.fd = fd;
        }
    }

    private final Host host;
    /**
     * Number of live connection handler threads; only the accept thread increments it, and each
     * handler's finally decrements it.
     */
    private final AtomicInteger connections = new AtomicInteger();
    /**
     * Volatile because stop() clears it from another thread while the accept loop polls it.
     */
    private volatile boolean running;
    private ServerSocket server;
    private Thread accept;
    private int port = -1;
    private SSLServerSocketFactory tls; // null = plain HTTP (the default)
    /**
     * Default first port for plain HTTP; useTls replaces it.
     */
    private int firstPort = 8899;

    public CastServer(Host host) { this.host = host; }

    /** Run as HTTPS with the given socket factory. Must be called before
     *  start(). */
    public void useTls(SSLServerSocketFactory factory, int preferredPort) {
        this.tls = factory; this.firstPort = preferredPort;
    }

    public boolean isTls() { return tls != null; }

    /** Bind starting at the preferred port; tries a few fallbacks. Returns the
     *  bound port, or throws IOException if none is free. */
    public synchronized int start() throws IOException {
        // A repeated start returns the already bound port instead of binding again.
        if (running) return port;
        IOException last = null;
        // Tries eleven ports, e.g. 8899 through 8909; server stays null unless a bind succeeds,
        // and in that case the last bind error is rethrown.
        for (int p = firstPort; p <= firstPort + 10; p++) {
            try {
                server = (tls != null)
                    ? tls.createServerSocket(p) : new ServerSocket(p);
                port = p;
                break;
            } catch (IOException e) { last = e; }
        }
        if (server == null) throw last != null ? last : new IOException("no free port");
        running = true;
        accept = new Thread(() -> {
            while (running) {
                Socket s;
                // accept() throws once stop() closes the socket, and the loop then exits because
                // running is false. Other accept errors pause 200 ms before retrying, so a
                // persistent failure does not spin.
                try { s = server.accept(); } catch (IOException e) {
                    if (running) { try { Thread.sleep(200); } catch (InterruptedException ie) { } }
                    continue;
                }
                // The check and the increment both happen on this single thread, so at most 17
                // handlers run; extra sockets are closed with no response.
                if (connections.get() > 16) { closeQuiet(s); continue; }
                connections.incrementAndGet();
                final Socket sock = s;
                Thread t = new Thread(() -> {
                    // Any exception just ends the request; the finally always releases the count
                    // slot and closes the socket.
                    try { handle(sock); } catch (Exception ignore) {
                    } finally { connections.decrementAndGet(); closeQuiet(sock); }
                }, "cast-conn");
                t.setDaemon(true); t.start();
            }
        }, "cast-accept");
        accept.setDaemon(true); accept.start();
        return port;
    }

    public int port() { return port; }

    public synchronized void stop() {
        // Clearing running before closing the socket makes the accept loop treat the resulting
        // exception as shutdown rather than retry. Connections already being handled are left
        // open.
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignore) { }
        server = null;
    }

    private static void closeQuiet(Socket s) {
        try { s.close(); } catch (IOException ignore) { }
    }

    private void handle(Socket s) throws IOException {
        // 15 s read timeout for the request phase; handleWs lifts it once the connection is
        // upgraded.
        s.setSoTimeout(15000);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();

        String reqLine = readLine(in);
        // readLine gives null for lines longer than 8192 chars, and request lines over 4096 are
        // rejected here too; either way the socket closes with no response.
        if (reqLine == null || reqLine.length() > 4096) return;
        String[] parts = reqLine.split(" ");
        if (parts.length < 2) return;
        String method = parts[0], target = parts[1];

        Map<String, String> headers = new HashMap<>();
        String line;
        int headerBytes = 0;
        // Headers end at the first empty line. Names are lowercased, so lookups such as "range"
        // ignore case. A repeated header keeps its last value, and lines with no colon after the
        // first char are ignored.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            headerBytes += line.length();
            // Counts header characters only, not CRLFs; past 16384 the request is dropped
            // silently.
            if (headerBytes > 16384) return;
            int i = line.indexOf(':');
            if (i > 0) {
                headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT),
                    line.substring(i + 1).trim());
            }
        }

        // Parse path + query.
        String path = target;
        Map<String, String> q = new HashMap<>();
        int qi = target.indexOf('?');
        if (qi >= 0) {
            path = target.substring(0, qi);
            // Pairs with no "=" or an empty name are skipped, a value that fails URL-decoding
            // drops just that pair, and a repeated name keeps the last value.
            for (String kv : target.substring(qi + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    try {
                        q.put(kv.substring(0, e),
                            URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                    } catch (Exception ignore) { }
                }
            }
        }
        String code = q.get("c");

        // Every route, including media and WebSocket, needs a valid code; unpaired visitors to "/"
        // get the code-entry form, and all other paths get a 403.
        if (!host.codeOk(code)) {
            if ("/".equals(path)) sendText(out, 200, "text/html; charset=utf-8",
                PAIR_PAGE);
            else sendText(out, 403, "text/plain", "not paired");
            return;
        }

        if ("/ws".equals(path)) {
            handleWs(s, in, out, headers);
            return;
        }

        // HEAD suppresses bodies only for media and thumbnails; the text routes still send their
        // bodies.
        boolean head = "HEAD".equals(method);
        if ("/".equals(path)) {
            sendText(out, 200, "text/html; charset=utf-8", host.html());
        } else if ("/state".equals(path)) {
            sendText(out, 200, "application/json; charset=utf-8", host.stateJson());
        } else if (path.startsWith("/media/")) {
            String id = path.substring("/media/".length());
            serveMedia(out, id, headers.get("range"), head);
        } else if (path.startsWith("/thumb/")) {
            String id = path.substring("/thumb/".length());
            File f = host.thumbOf(id);
            if (f == null || !f.isFile()) { sendText(out, 404, "text/plain", "not found"); return; }
            // Written directly instead of through sendHeaders because it sends a JPEG type with
            // one hour of caching instead of no-store.
            String hdr = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: "
                + f.length() + "\r\nCache-Control: max-age=3600\r\nConnection: close\r\n\r\n";
            out.write(hdr.getBytes(StandardCharsets.ISO_8859_1));
            if (!head) try (FileInputStream fis = new FileInputStream(f)) {
                copy(fis, out, f.length()); }
            out.flush();
        } else {
            sendText(out, 404, "text/plain", "not found");
        }
    }

    private void serveMedia(OutputStream out, String id, String range, boolean head)
            throws IOException {
        // Once a non-null source is returned, the finally closes its stream on every path,
        // including the 416 and HEAD returns.
        MediaSource src = host.openAsset(id);
        if (src == null) { sendText(out, 404, "text/plain", "no such media"); return; }
        try {
            long size = src.size, start = 0, end = size - 1;
            boolean partial = false;
            // Only the first range in a list is honoured. With size 1000, "bytes=100-199" gives
            // 100..199, "bytes=500-" gives 500..999 and "bytes=-300" gives 700..999; an end past
            // 999 is clamped to 999.
            if (range != null && range.startsWith("bytes=") && size >= 0) {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                String a = dash >= 0 ? spec.substring(0, dash) : spec;
                String b = dash >= 0 ? spec.substring(dash + 1) : "";
                if (a.isEmpty() && !b.isEmpty()) {            // suffix range
                    // A suffix larger than the file, e.g. "-5000" on 1000 bytes, starts at 0 and
                    // so returns the whole file as a 206.
                    long n = Long.parseLong(b);
                    start = Math.max(0, size - n);
                } else if (!a.isEmpty()) {
                    // Non-numeric bounds throw NumberFormatException, which ends the request with
                    // no response.
                    start = Long.parseLong(a);
                    if (!b.isEmpty()) end = Math.min(Long.parseLong(b), end);
                }
                // "bytes=-" leaves both sides empty and falls through to a full 200 response.
                if (!a.isEmpty() || !b.isEmpty()) {
                    partial = true;
                    // E.g. "bytes=1000-" on a 1000-byte file, "bytes=100-50", or any range on an
                    // empty file gives 416 with the total size.
                    if (start >= size || start > end) {       // unsatisfiable
                        sendHeaders(out, 416, src.contentType, -1,
                            "Content-Range: bytes */" + size + "\r\n");
                        return;
                    }
                }
            }
            // Reached with a negative size; range handling above was skipped in that case because
            // it requires size >= 0.
            if (size < 0) {                                   // unknown length
                sendHeaders(out, 200, src.contentType, -1,
                    "Accept-Ranges: none\r\n");
                if (!head) copy(src.stream, out, Long.MAX_VALUE);
                out.flush();
                return;
            }
            // For a full response end is size-1, so len equals size; an empty file gives len 0.
            long len = end - start + 1;
            if (partial) {
                sendHeaders(out, 206, src.contentType, len,
                    "Content-Range: bytes " + start + "-" + end + "/" + size
                    + "\r\nAccept-Ranges: bytes\r\n");
            } else {
                sendHeaders(out, 200, src.contentType, size, "Accept-Ranges: bytes\r\n");
            }
            if (head) { out.flush(); return; }
            // Position the stream at start, then copy len bytes.
            if (start > 0) {
                if (src.fd != null) {
                    // Moves the file offset of the descriptor shared with src.stream, so the next
                    // read begins at start without reading through the skipped bytes.
                    try { new FileInputStream(src.fd).getChannel()
                        .position(start); }   // seeks the shared descriptor
                    catch (Exception seekFail) {
                        // Seek failed: skip on the stream instead.
                        while (start > 0) {
                            // In the fallback, a skip that returns 0 or less ends the loop early,
                            // and the copy then starts wherever the stream stands.
                            long n = src.stream.skip(start);
                            if (n <= 0) break; start -= n;
                        }
                    }
                } else {
                    long skip = start;
                    // Same skip loop for sources without a descriptor.
                    while (skip > 0) { long n = src.stream.skip(skip); if (n <= 0) break; skip -= n; }
                }
            }
            // Copies at most len bytes; a stream that ends sooner just ends the body early.
            copy(src.stream, out, len);
            out.flush();
        } finally {
            try { src.stream.close(); } catch (IOException ignore) { }
        }
    }

    /** Reads a CRLF-terminated line (without the terminator), limited length. */
    private static String readLine(InputStream in) throws IOException {
        // Each byte is cast straight to char, so the line is read as Latin-1; a CR anywhere is
        // dropped, and only LF ends the line.
        StringBuilder sb = new StringBuilder(96);
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 8192) return null;   // too long
        }
        // Null only at end of stream with nothing read; a final line without LF is still returned.
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Copies in 64 KiB chunks until limit bytes or the end of the stream; Long.MAX_VALUE means
     * until the end.
     */
    private static void copy(InputStream in, OutputStream out, long limit) {
        byte[] buf = new byte[65536];
        long left = limit;
        // Read and write errors are swallowed, so callers cannot tell a complete body from a
        // cut-off one.
        try {
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException ignore) { }   // client can drop mid-stream; normal
    }

    private static void sendHeaders(OutputStream out, int status, String ct,
            long len, String extra) throws IOException {
        // Any status not listed falls through to "Not Found"; the callers shown use 200, 206, 403,
        // 404 and 416.
        String st = status == 200 ? "OK" : status == 206 ? "Partial Content"
            : status == 416 ? "Range Not Satisfiable" : status == 403
            ? "Forbidden" : "Not Found";
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(st).append("\r\n");
        sb.append("Content-Type: ").append(ct).append("\r\n");
        // A length of -1 omits Content-Length, which is used for unknown-size streams and the 416
        // reply.
        if (len >= 0) sb.append("Content-Length: ").append(len).append("\r\n");
        if (extra != null) sb.append(extra);
        // Every response closes the connection, so each socket carries exactly one request.
        sb.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendText(OutputStream out, int status, String ct, String body)
            throws IOException {
        // Content-Length is the UTF-8 byte count, not the char count; e.g. "—" is one char but
        // three bytes.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        sendHeaders(out, status, ct, b.length, null);
        out.write(b); out.flush();
    }

    /** Constant-time code check. */
    public static boolean codeEquals(String got, String expected) {
        // A missing code on either side never matches; the comparison is over the UTF-8 bytes of
        // both.
        if (got == null || expected == null) return false;
        return MessageDigest.isEqual(got.getBytes(StandardCharsets.UTF_8),
            expected.getBytes(StandardCharsets.UTF_8));
    }

    private void handleWs(Socket s, InputStream in, OutputStream out,
            Map<String, String> headers) throws IOException {
        String key = headers.get("sec-websocket-key");
        String upg = headers.get("upgrade");
        // Needs a key and an Upgrade header equal to "websocket" in any case; otherwise the reply
        // is a 404.
        if (key == null || upg == null || !"websocket".equalsIgnoreCase(upg)) {
            sendText(out, 404, "text/plain", "expected websocket");
            return;
        }
        // Sec-WebSocket-Accept value, taken from WsConnection.acceptKey applied to the client's
        // key.
        String accept = WsConnection.acceptKey(key);
        String resp = "HTTP/1.1 101 Switching Protocols\r\n"
            + "Upgrade: websocket\r\n"
            + "Connection: Upgrade\r\n"
            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n";
        out.write(resp.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // Removes the 15 s request timeout so an idle socket is not dropped.
        s.setSoTimeout(0);   // long-lived connection
        WsConnection conn = new WsConnection(s, in, out,
            new WsConnection.Listener() {
                @Override public void onMessage(WsConnection c, String text) {
                    host.onWsMessage(c, text); }
                @Override public void onBinary(WsConnection c, byte[] buf,
                        int n, boolean first, boolean fin) {
                    host.onWsBinary(c, buf, n, first, fin); }
                @Override public void onClosed(WsConnection c) {
                    host.onWsClosed(c); }
            });
        // conn.run() executes on this connection thread, so the thread and its count slot stay
        // held until run returns.
        host.onWsOpen(conn);
        conn.run();
    }

    /**
     * Landing page for unpaired visitors; its form reloads "/" with the entry uppercased and
     * stripped to letters and digits, which then goes through codeOk.
     */
    private static final String PAIR_PAGE =
        "<html><head><meta name=viewport content='width=device-width'>"
        + "<style>body{background:#0B0E14;color:#D7DEE8;font-family:sans-serif;"
        + "display:flex;align-items:center;justify-content:center;height:100vh;margin:0}"
        + "input{font-size:34px;width:5.5em;text-align:center;letter-spacing:6px;"
        + "background:#12161F;color:#fff;border:2px solid #4E8DF5;border-radius:10px;padding:10px;"
        + "text-transform:uppercase}button{font-size:22px;margin-top:18px;background:#4E8DF5;"
        + "color:#fff;border:0;border-radius:10px;padding:12px 34px}</style></head>"
        + "<body><div style='text-align:center'><h2>Video Studio — Cast</h2>"
        + "<p>Enter the 6-letter code shown on the phone</p>"
        + "<form onsubmit=\"location='/?c='+document.getElementById('k').value.toUpperCase()"
        + ".replace(/[^A-Z0-9]/g,'');return false\">"
        + "<input id=k maxlength=6 autofocus autocomplete=off><br>"
        + "<button type=submit>Connect</button></form></div></body></html>";
}
