/*
 * Generates a fresh RSA key pair and a self-signed X.509 v3 certificate covering a set of IPv4
 * addresses, then wraps both into a TLS server socket factory. generate drives the flow: it
 * filters the addresses, has certificateDer build and sign the body from tbs, parses the bytes
 * back through CertificateFactory, loads key and certificate into an in-memory PKCS12 keystore for
 * a KeyManagerFactory, and fingerprints the encoded certificate. The DER is assembled bottom-up
 * from tag-length-value helpers, each returning one complete element that callers concatenate and
 * wrap. Nothing is cached, so each call yields a new key, serial, validity window and fingerprint.
 */
package com.pririto.noiseremover.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The capture server's HTTPS certificate, built with no dependencies — plain RSA via the JDK,
 * DER assembled by hand.
 */
public final class SelfSignedTls {

    /**
     * Bundles what a caller needs to serve and advertise one generated certificate; every field is
     * set once by the constructor.
     */
    public static final class Identity {
        public final SSLServerSocketFactory socketFactory;
        /** SHA-256 fingerprint of the certificate, colon-separated. */
        public final String sha256;
        public final X509Certificate certificate;
        public final PrivateKey privateKey;

        Identity(X509Certificate certificate, PrivateKey privateKey,
                 SSLServerSocketFactory socketFactory, String sha256) {
            this.certificate = certificate;
            this.privateKey = privateKey;
            this.socketFactory = socketFactory;
            this.sha256 = sha256;
        }
    }

    private SelfSignedTls() { }

    private static final String KEY_ALIAS = "capture";
    private static final String KEY_PASSWORD = "capture";

    /**
     * @param addresses the IPv4 addresses to write into the certificate; anything else is skipped.
     */
    public static Identity generate(java.util.List<String> addresses) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, new SecureRandom());
        // A new key pair on every call means the fingerprint and certificate differ each time
        // generate runs.
        KeyPair pair = gen.generateKeyPair();

        // each distinct IPv4 address once
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add("");
        // Null, repeated and non-IPv4 entries are dropped; the linear contains check keeps each
        // address at its first position.
        for (String a : addresses) {
            if (a != null && !names.contains(a) && isIpv4(a)) names.add(a);
        }
        byte[] der = certificateDer(pair, names.toArray(new String[0]));
        // Parsing the hand-built bytes gives an X509Certificate the keystore can hold; a malformed
        // encoding fails here with an exception.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("")
                .generateCertificate(new java.io.ByteArrayInputStream(der));

        // round through a keystore so SSLContext gets a proper private-key source
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty in-memory keystore; setKeyEntry throws on an
        // unloaded one.
        ks.load(null, null);
        ks.setKeyEntry(KEY_ALIAS, pair.getPrivate(), KEY_PASSWORD.toCharArray(),
                new java.security.cert.Certificate[] { cert });
        javax.net.ssl.KeyManagerFactory kmf =
                javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Passing null trust managers leaves the defaults; only the key managers matter for
        // serving the certificate.
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder fp = new StringBuilder();
        // The digest covers the DER from getEncoded, the bytes clients receive; each digest byte
        // becomes one colon-joined field, 32 in all for SHA-256.
        for (byte b : sha.digest(cert.getEncoded())) {
            if (fp.length() > 0) fp.append(':');
            fp.append(String.format("", b));
        }
        return new Identity(cert, pair.getPrivate(), ctx.getServerSocketFactory(), fp.toString());
    }

    public static boolean isIpv4(String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        for (String p : parts) {
            try { int n = Integer.parseInt(p); if (n < 0 || n > 255) return false; }
            catch (NumberFormatException e) { return false; }
        }
        return true;
    }

    // ── minimal X.509 DER ────────────────────────────────────────────────────────────────────

    private static final String OID_COMMON_NAME = "2.5.4.3";

    /**
     * Signs the exact tbs bytes, then wraps tbs, algorithm identifier and signature in one outer
     * SEQUENCE; both algorithm elements come from sha256WithRsa, so they match.
     */
    private static byte[] certificateDer(KeyPair pair, String[] ipAddrs) throws Exception {
        byte[] tbs = tbs(pair, ipAddrs);
        Signature sig = Signature.getInstance("");
        sig.initSign(pair.getPrivate());
        sig.update(tbs);

        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        cert.write(tbs);
        cert.write(sha256WithRsa());                 // signatureAlgorithm
        cert.write(bitString(sig.sign()));           // signatureValue
        return seq(cert.toByteArray());
    }

    private static byte[] tbs(KeyPair pair, String[] ipAddrs) throws Exception {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Version is explicitly tagged [0] holding INTEGER 2, which denotes v3.
        t.write(tagged(0, integer(BigInteger.valueOf(2))));           // v3
        byte[] serial = new byte[16]; new SecureRandom().nextBytes(serial);
        // BigInteger(1, ...) is already positive; clearing the top bit stops toByteArray adding a
        // leading zero, so the serial stays at most 16 bytes.
        serial[0] &= 0x7f;                                            // keep it positive
        t.write(integer(new BigInteger(1, serial)));
        t.write(sha256WithRsa());
        // One Name serves as both issuer and subject, making the certificate self-issued; the
        // write order follows the TBSCertificate field order.
        byte[] subject = name("AI Studio capture");
        t.write(subject);                                             // issuer = self
        t.write(validity());
        t.write(subject);
        // An RSA public key's getEncoded gives its SubjectPublicKeyInfo encoding, so it is written
        // unchanged.
        t.write(pair.getPublic().getEncoded());                       // SubjectPublicKeyInfo
        t.write(tagged(3, seq(extensions(ipAddrs))));                 // [3] extensions
        return seq(t.toByteArray());
    }

    private static byte[] sha256WithRsa() throws IOException {
        return seq(concat(oid(""), new byte[]{}));
    }

    /** One extension: SEQUENCE { oid, [critical BOOLEAN DEFAULT FALSE], octet-string }. */
    private static byte[] extension(String oidStr, boolean critical, byte[] value) throws IOException {
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        e.write(oid(oidStr));
        // DER forbids encoding a DEFAULT value, so a false flag is omitted rather than written.
        if (critical) e.write(booleanDer(true));
        e.write(octetString(value));
        return seq(e.toByteArray());
    }

    private static byte[] extensions(String[] ipAddrs) throws IOException {
        ByteArrayOutputStream x = new ByteArrayOutputStream();
        x.write(extension("", true, seq(booleanDer(true))));
        x.write(extension("", true, new byte[]{}));
        x.write(extension("", false, seq(oid(""))));
        ByteArrayOutputStream gn = new ByteArrayOutputStream();
        for (String ip : ipAddrs) {
            String[] parts = ip.split("\\.");
            byte[] b = new byte[4];
            // The byte cast wraps 128..255 to negative values, which still write as the same
            // octet.
            for (int i = 0; i < 4; i++) b[i] = (byte) Integer.parseInt(parts[i]);
            gn.write(implicit(7, b));
        }
        x.write(extension("", false, seq(gn.toByteArray())));
        return x.toByteArray();
    }

    private static byte[] validity() throws IOException {
        // Starting a day in the past lets clients whose clocks run slightly behind still accept
        // the certificate.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        v.write(utcTime(new Date(now - day)));                 // a day in the past
        v.write(utcTime(new Date(now + 365L * day)));          // valid for a year
        return seq(v.toByteArray());
    }

    private static byte[] name(String cn) throws IOException {
        return seq(set(seq(concat(oid(OID_COMMON_NAME), utf8String(cn)))));
    }

    // ── DER primitives (tag + definite length + contents) ────────────────────────────────────

    private static byte[] tlv(int tag, byte[] content) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int len = content.length;
        // Short form below 128 bytes; otherwise a count byte then big-endian length: 200 gives 81
        // C8, and 300 gives 82 01 2C.
        if (len < 0x80) {
            o.write(len);
        } else {
            int octets = 1;
            for (int l = len; l > 0xff; l >>= 8) octets++;
            o.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) o.write((len >> (8 * i)) & 0xff);
        }
        o.write(content);
        return o.toByteArray();
    }

    private static byte[] seq(byte[] c) throws IOException { return tlv(0x30, c); }
    private static byte[] set(byte[] c) throws IOException { return tlv(0x31, c); }
    private static byte[] octetString(byte[] c) throws IOException { return tlv(0x04, c); }
    private static byte[] utf8String(String s) throws IOException { return tlv(0x0c, s.getBytes("UTF-8")); }
    private static byte[] booleanDer(boolean v) { return new byte[] { 0x01, 0x01, (byte) (v ? 0xff : 0x00) }; }
    /**
     * toByteArray is minimal two's complement and prepends a zero when the top bit is set, as a
     * DER INTEGER needs for positive values.
     */
    private static byte[] integer(BigInteger n) throws IOException { return tlv(0x02, n.toByteArray()); }
    private static byte[] bitString(byte[] content) throws IOException {
        byte[] padded = new byte[content.length + 1];          // unused-bits octet (0)
        System.arraycopy(content, 0, padded, 1, content.length);
        return tlv(0x03, padded);
    }
    private static byte[] tagged(int tagNo, byte[] content) throws IOException {
        // Context tag 3 becomes 0xa3, the explicit wrapper for the extensions list.
        return tlv(0xa0 | tagNo, content);                     // context-specific, constructed
    }
    /** Implicit context-specific tag with primitive contents. */
    private static byte[] implicit(int tagNo, byte[] content) throws IOException {
        return tlv(0x80 | tagNo, content);
    }
    private static byte[] utcTime(Date d) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(d).getBytes("US-ASCII"));
    }
    private static byte[] oid(String dotted) throws IOException {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            // Finds the highest non-empty 7-bit group, then writes every group but the last with
            // the high bit set; 840 gives 86 48, and values under 128 stay one byte.
            int bits = 63; while (bits > 0 && (v >> bits) == 0) bits -= 7;   // 7-bit groups
            for (; bits > 0; bits -= 7) o.write((int) (0x80 | ((v >> bits) & 0x7f)));
            o.write((int) (v & 0x7f));
        }
        return tlv(0x06, o.toByteArray());
    }
    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p);
        return o.toByteArray();
    }
}
