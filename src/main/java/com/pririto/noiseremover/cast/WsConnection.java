package com.pririto.noiseremover.cast;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The server side of one WebSocket (RFC 6455) after the HTTP upgrade: {@link #run()} reads the
 * client's masked frames on the connection's thread until the socket closes, joining fragmented
 * text messages and handing binary data on as it arrives. Sends from any thread are queued and
 * written in order by one writer thread, so no caller ever writes to the socket itself.
 */
public final class WsConnection {

    public interface Listener {
        void onMessage(WsConnection c, String text);

        /** A piece of a binary message: {@code n} bytes of {@code buf}; first and last piece flagged. */
        void onBinary(WsConnection c, byte[] buf, int n, boolean first, boolean fin);

        void onClosed(WsConnection c);
    }

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_CONT = 0, OP_TEXT = 1, OP_BINARY = 2, OP_CLOSE = 8, OP_PING = 9, OP_PONG = 10;
    /** Largest text message accepted; binary data is streamed and has no limit. */
    private static final int MAX_TEXT = 1 << 20;
    private static final byte[] END = new byte[0];

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Listener listener;
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private final AtomicBoolean closing = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile long lastReceived = System.currentTimeMillis();

    /** The Sec-WebSocket-Accept value for a client's Sec-WebSocket-Key. */
    public static String acceptKey(String key) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1")
                    .digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public WsConnection(Socket socket, InputStream in, OutputStream out, Listener listener) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.listener = listener;
        Thread writer = new Thread(this::writeLoop, "ws-writer");
        writer.setDaemon(true);
        writer.start();
    }

    /** Reads frames until the connection ends; calls onClosed once, at the end. */
    public void run() {
        byte[] chunk = new byte[64 * 1024];
        java.io.ByteArrayOutputStream text = null;
        boolean inBinary = false, binaryFirst = false;
        try {
            while (!closed.get()) {
                int b0 = read(), b1 = read();
                boolean fin = (b0 & 0x80) != 0;
                int op = b0 & 0x0F;
                boolean masked = (b1 & 0x80) != 0;
                long len = b1 & 0x7F;
                if (len == 126) len = (read() << 8) | read();
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | read();
                }
                if (!masked || len < 0) { close(1002); break; }   // clients must mask every frame
                byte[] mask = {(byte) read(), (byte) read(), (byte) read(), (byte) read()};
                lastReceived = System.currentTimeMillis();

                if (op >= OP_CLOSE) {                               // control frames: short, unfragmented
                    if (len > 125 || !fin) { close(1002); break; }
                    byte[] payload = new byte[(int) len];
                    readMasked(payload, (int) len, mask, 0);
                    if (op == OP_PING) enqueue(OP_PONG, payload);
                    else if (op == OP_CLOSE) {
                        int code = len >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1000;
                        close(code);
                        break;
                    }
                    continue;
                }

                if (op == OP_TEXT || (op == OP_CONT && text != null)) {
                    if (op == OP_TEXT) text = new java.io.ByteArrayOutputStream();
                    if (text.size() + len > MAX_TEXT) { close(1009); break; }
                    long offset = 0;
                    while (offset < len) {
                        int n = (int) Math.min(chunk.length, len - offset);
                        readMasked(chunk, n, mask, offset);
                        text.write(chunk, 0, n);
                        offset += n;
                    }
                    if (fin) {
                        String message = new String(text.toByteArray(), StandardCharsets.UTF_8);
                        text = null;
                        listener.onMessage(this, message);
                    }
                } else if (op == OP_BINARY || (op == OP_CONT && inBinary)) {
                    if (op == OP_BINARY) { inBinary = true; binaryFirst = true; }
                    long offset = 0;
                    do {
                        int n = (int) Math.min(chunk.length, len - offset);
                        readMasked(chunk, n, mask, offset);
                        offset += n;
                        boolean last = fin && offset == len;
                        listener.onBinary(this, chunk, n, binaryFirst, last);
                        binaryFirst = false;
                    } while (offset < len);
                    if (fin) inBinary = false;
                } else {
                    close(1002);
                    break;
                }
            }
        } catch (IOException ignored) {
            // The peer went away or the socket was closed.
        } finally {
            shutdown();
            listener.onClosed(this);
        }
    }

    public void sendText(String text) {
        enqueue(OP_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public void ping() {
        enqueue(OP_PING, new byte[0]);
    }

    /** Sends a close frame with {@code code}, then closes the socket, which ends {@link #run()}. */
    public void close(int code) {
        if (!closing.compareAndSet(false, true)) return;
        enqueueFrame(OP_CLOSE, new byte[]{(byte) (code >> 8), (byte) code});
        outbox.add(END);
    }

    /** Milliseconds since the last frame came in, pongs included. */
    public long idleMs() {
        return System.currentTimeMillis() - lastReceived;
    }

    private void enqueue(int op, byte[] payload) {
        if (!closing.get()) enqueueFrame(op, payload);
    }

    private void enqueueFrame(int op, byte[] payload) {
        int len = payload.length;
        int head = len < 126 ? 2 : len < 65536 ? 4 : 10;
        byte[] frame = new byte[head + len];
        frame[0] = (byte) (0x80 | op);
        if (len < 126) {
            frame[1] = (byte) len;
        } else if (len < 65536) {
            frame[1] = 126;
            frame[2] = (byte) (len >> 8);
            frame[3] = (byte) len;
        } else {
            frame[1] = 127;
            for (int i = 0; i < 8; i++) frame[2 + i] = (byte) ((long) len >> (56 - 8 * i));
        }
        System.arraycopy(payload, 0, frame, head, len);
        outbox.add(frame);
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] frame = outbox.take();
                if (frame == END || closed.get()) break;
                out.write(frame);
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // The socket is gone: nothing more can be sent.
        } finally {
            shutdown();
        }
    }

    private void shutdown() {
        if (!closed.compareAndSet(false, true)) return;
        closing.set(true);
        outbox.add(END);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /** Reads {@code n} payload bytes that start {@code offset} bytes into the frame, unmasked. */
    private void readMasked(byte[] buf, int n, byte[] mask, long offset) throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r < 0) throw new EOFException();
            got += r;
        }
        for (int i = 0; i < n; i++) buf[i] ^= mask[(int) ((offset + i) & 3)];
    }
}
