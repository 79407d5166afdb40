/*
 * WebSocket client for tests over a plain socket. The constructor sends a fixed upgrade request
 * and reads the response headers one byte at a time up to the blank line, keeping them in status
 * for the test to check; after that, send writes masked frames and read parses one frame's header
 * and payload. Reads time out after ten seconds, so a silent server fails the test instead of
 * hanging it.
 */
package com.pririto.noiseremover;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** A bare WebSocket client for the tests: it masks what it sends, as browsers do. */
public final class WsClient implements AutoCloseable {

    public static final class Frame {
        public final int op;
        public final byte[] payload;

        Frame(int op, byte[] payload) {
            this.op = op;
            this.payload = payload;
        }

        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * A fixed seed gives the same mask bytes on every run.
     */
    private final Random random = new Random(3);
    public final String status;

    public WsClient(int port, String path) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10_000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder head = new StringBuilder();
        // Stops at the blank line that ends the headers, or at end of stream, leaving status with
        // whatever arrived.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.append((char) b);
        }
        status = head.toString();
    }

    public void sendText(String text) throws IOException {
        send(1, true, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One frame, masked; {@code op} 0 continues a fragmented message. */
    public void send(int op, boolean fin, byte[] payload) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // The high bit is FIN, the low four bits the opcode, e.g. a final text frame starts with
        // 0x81.
        f.write((fin ? 0x80 : 0) | op);
        int len = payload.length;
        // Lengths under 126 go in the second byte; up to 65535 follow 126 as two big-endian bytes;
        // longer ones follow 127 as eight bytes; 0x80 marks the frame masked. E.g. 300 bytes give
        // 0xFE, 0x01, 0x2C.
        if (len < 126) {
            f.write(0x80 | len);
        } else if (len < 65536) {
            f.write(0x80 | 126);
            f.write(len >> 8);
            f.write(len);
        } else {
            f.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) f.write((int) ((long) len >> (8 * i)));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        f.write(mask);
        // Each payload byte is XORed with mask byte i mod 4.
        for (int i = 0; i < len; i++) f.write(payload[i] ^ mask[i & 3]);
        out.write(f.toByteArray());
        out.flush();
    }

    public Frame read() throws IOException {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        long len = b1 & 0x7F;
        // The same length scheme read back: 126 means a two-byte length, 127 an eight-byte one.
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = in.readLong();
        byte[] payload = new byte[(int) len];
        in.readFully(payload);
        return new Frame(b0 & 0x0F, payload);
    }

    /** The next text frame, skipping pings. */
    public String readText() throws IOException {
        // Frames of any opcode but text are read and dropped.
        while (true) {
            Frame f = read();
            if (f.op == 1) return f.text();
        }
    }

    @Override public void close() throws IOException {
        socket.close();
    }
}
