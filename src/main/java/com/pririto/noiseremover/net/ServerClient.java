/*
 * A static HTTP client for the app's backend. It builds request URLs under BASE, adds a bearer
 * token when one is given, sends JSON or multipart bodies, and turns replies into JSON objects or
 * small value types. Replies are read by readJson, which uses a fixed 256 KiB buffer, or by
 * readWholeJson, which grows its buffer up to 8 MiB. Both pass any HTTP 400+ reply to
 * humanizeBody, which builds an ApiException message from the status code and any "error" field.
 * File downloads stream in 64 KiB chunks, report to a ProgressListener and check a CancelFlag
 * after each read; some also run a watchdog thread that disconnects when the flag is set. postJson
 * adds a 402 path that raises QuotaException; connections are never shared between calls.
 */
package com.pririto.noiseremover.net;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class ServerClient {
    /** The server; the system property noiseremover.server points the app at another host. */
    public static final String BASE = System.getProperty("noiseremover.server", "https://api.example");
    private ServerClient() {}

    /**
     * Extends IOException so callers that catch IOException also get server-side failures. The
     * message is text meant for the user, built by humanizeBody or by the call site.
     */
    public static final class ApiException extends IOException {
        public ApiException(String m) { super(m); }
    }

    /** Credits returned by /v1/credits. */
    public static final class Credits {
        /**
         * Read with optLong, so a missing or non-numeric key gives 0; rewardCredits is the one
         * exception.
         */
        public final long balance, freeLeft, freeMonthly, rewardCredits,
                rewardsLeftToday, unlimitedUntil;
        public final boolean unlimited;
        public final JSONObject prices, products;
        Credits(JSONObject o) {
            balance          = o.optLong("balance");
            freeLeft         = o.optLong("freeLeft");
            freeMonthly      = o.optLong("freeMonthly");
            // A reply without rewardCredits reads as 30, not 0.
            rewardCredits    = o.optLong("rewardCredits", 30);
            rewardsLeftToday = o.optLong("rewardsLeftToday");
            unlimitedUntil   = o.optLong("unlimitedUntil");
            unlimited        = o.optBoolean("unlimited");
            // Never null: a missing or non-object value becomes an empty object. With an empty
            // products object, creditsFor returns 0 for every id.
            prices   = o.optJSONObject("prices")   != null ? o.optJSONObject("prices")   : new JSONObject();
            products = o.optJSONObject("products") != null ? o.optJSONObject("products") : new JSONObject();
        }
        /** Credits you can spend right now (wallet + free credits left). */
        public long spendable() { return balance + freeLeft; }
        /** Credits granted by a product, 0 if unknown. */
        public long creditsFor(String productId) { return products.optLong(productId, 0); }
    }

    /**
     * Thrown when the wallet can't cover a request (HTTP 402).
     */
    public static final class QuotaException extends IOException {
        /**
         * Both values stay 0 when the 402 body lacks them or is not JSON.
         */
        public final long needed, balance;
        QuotaException(String m, long needed, long balance) {
            super(m); this.needed = needed; this.balance = balance;
        }
    }

    /** The stored brand kit, or null if there is none. */
    public static JSONObject getBrand(String token) throws IOException {
        // GET with a 10 s connect and 15 s read timeout; error replies throw from readJson.
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/brand").openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject o = readJson(c);
            // isNull is true both for a missing key and for JSON null, so both give null. A "kit"
            // value that is not an object also gives null through optJSONObject.
            return o.isNull("kit") ? null : o.optJSONObject("kit");
        } finally { c.disconnect(); }
    }

    /**
     * Sends the kit wrapped as {"kit": ...} with PUT and returns nothing on success.
     */
    public static void putBrand(String token, JSONObject kit) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/brand").openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            c.setDoOutput(true); c.setRequestMethod("PUT");
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            String body;
            // JSONException is wrapped so callers only need to handle IOException.
            try { body = new JSONObject().put("kit", kit).toString(); }
            catch (JSONException e) { throw new IOException(e); }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The reply body is discarded; it is read only so that an HTTP error, or a 2xx body
            // that is not JSON, surfaces as an exception.
            readJson(c);
        } finally { c.disconnect(); }
    }

    public static Credits credits(String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/credits").openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // Each missing field takes the default set in the Credits constructor.
            return new Credits(readJson(c));
        } finally { c.disconnect(); }
    }

    /** The credit ledger rows, at most {@code limit}. */
    public static JSONArray ledger(String token, int limit) throws IOException {
        // limit goes into the query as given, with no clamping.
        HttpURLConnection c = (HttpURLConnection) new URL(
                BASE + "/v1/credits/ledger?limit=" + limit).openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONArray rows = readJson(c).optJSONArray("rows");
            // A reply without "rows" gives an empty array, never null.
            return rows != null ? rows : new JSONArray();
        } finally { c.disconnect(); }
    }

    public static Usage usage(String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/usage").openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject o = readJson(c);
            // Missing fields read as 0 or false.
            return new Usage(o.optLong("usedSeconds"), o.optLong("freeSeconds"),
                    o.optLong("extraSeconds"), o.optBoolean("unlimited"));
        } finally { c.disconnect(); }
    }

    /** Hand a store purchase to the server for verification; returns the updated usage. */
    public static Usage verifyPurchase(String token, String productId, String purchaseToken)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/purchases/verify").openConnection();
        try {
            // The read timeout is 20 s here, longer than the 15 s used by the other small calls.
            c.setConnectTimeout(10_000); c.setReadTimeout(20_000);
            c.setDoOutput(true); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            String body;
            try {
                body = new JSONObject().put("productId", productId)
                        .put("purchaseToken", purchaseToken).toString();
            } catch (JSONException e) { throw new IOException(e); }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            JSONObject o = readJson(c);
            // Parsed the same way as usage(), so the caller gets the balance after the purchase.
            return new Usage(o.optLong("usedSeconds"), o.optLong("freeSeconds"),
                    o.optLong("extraSeconds"), o.optBoolean("unlimited"));
        } finally { c.disconnect(); }
    }

    /**
     * Sync state changed since {@code since} (negative values are sent as 0).
     */
    public static JSONObject sync(String token, long since) throws IOException {
        // since is clamped, so -5 is sent as "since=0". readWholeJson accepts replies up to 8 MiB,
        // beyond the 256 KiB that readJson keeps.
        HttpURLConnection c = open("/v1/sync?since=" + Math.max(0, since), token, 60_000);
        try { return readWholeJson(c); } finally { c.disconnect(); }
    }

    // ── Templates ───────────────────────────────────────────────────────

    /** Fetch one template. */
    public static JSONObject template(String token, String id) throws IOException {
        // The id is form-encoded, so a '/' inside it becomes %2F and cannot add a path segment.
        HttpURLConnection c = open("/v1/templates/" + URLEncoder.encode(id, "UTF-8"), token, 30_000);
        try { return readWholeJson(c); } finally { c.disconnect(); }
    }

    /** Fetch one pack. */
    public static JSONObject pack(String token, String id) throws IOException {
        HttpURLConnection c = open("/v1/packs/" + URLEncoder.encode(id, "UTF-8"), token, 30_000);
        try { return readWholeJson(c); } finally { c.disconnect(); }
    }

    /**
     * Buy a pack with credits. 402 surfaces as QuotaException.
     */
    public static JSONObject buyPack(String token, String id) throws IOException {
        // open() sets up the connection with the token, and postJson turns it into a POST with
        // body "{}". A 402 reply throws QuotaException, and other errors throw ApiException.
        HttpURLConnection c = open("/v1/packs/" + URLEncoder.encode(id, "UTF-8") + "/buy", token, 30_000);
        try { return postJson(c, null); } finally { c.disconnect(); }
    }

    /** Report that this template was used. */
    public static void templateMade(String token, String id) {
        // Every failure is swallowed, including encoding, network and HTTP errors, so callers get
        // no signal either way.
        try {
            HttpURLConnection c = open("/v1/templates/" + URLEncoder.encode(id, "UTF-8") + "/made", token, 15_000);
            try { postJson(c, null); } finally { c.disconnect(); }
        } catch (Exception ignored) { /* best effort — never surface it */ }
    }

    /**
     * The id goes into the URL unencoded, as in the two builders below, so it must already be a
     * valid path segment.
     */
    public static String previewUrl(String templateId) {
        return BASE + "/v1/templates/" + templateId + "/preview";
    }

    public static String posterUrl(String templateId) {
        return BASE + "/v1/templates/" + templateId + "/poster";
    }

    public static String coverUrl(String packId) {
        return BASE + "/v1/packs/" + packId + "/cover";
    }

    /**
     * Download one item of a pack straight to a file. HTTP 403 means the pack
     * isn't owned by this account.
     */
    public static void downloadPackItem(String packId, String itemId, File out,
                                        ProgressListener listener, CancelFlag cancel,
                                        String token) throws IOException {
        // packId and itemId go into the path unencoded.
        HttpURLConnection c = (HttpURLConnection) new URL(
                BASE + "/v1/packs/" + packId + "/items/" + itemId + "/file").openConnection();
        // Polls the flag every 250 ms. When the flag is set it disconnects, so a read blocked
        // inside in.read fails with an IOException at once instead of waiting for the 120 s read
        // timeout.
        Thread watchdog = new Thread(() -> {
            try { while (!Thread.currentThread().isInterrupted()) {
                if (cancel.isSet()) { c.disconnect(); return; }
                Thread.sleep(250); } } catch (InterruptedException ignored) {}
        }, "pack-dl-cancel");
        // As a daemon, the thread cannot keep the process alive. It ends when the finally block
        // interrupts it during its sleep, or when it disconnects.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(120_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            int code = c.getResponseCode();
            // 403 is checked before the generic path, so the user gets the pack-specific message
            // and not the server's text.
            if (code == 403) throw new ApiException("Get this pack to download that item");
            if (code >= 400) throw humanize(c);
            // This is -1 when the server sends no length, and the listener then receives -1 as
            // total.
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] b = new byte[65536]; int n; long done = 0;
                // The listener gets an initial (0, total) call before any bytes arrive.
                listener.onProgress(0, total);
                while ((n = in.read(b)) > 0) {
                    // The flag is checked after each read and before the write, so at most one
                    // extra chunk is fetched after cancelling. A cancelled or failed download
                    // leaves the bytes already written in out.
                    cancel.throwIfCancelled();
                    os.write(b, 0, n); done += n; listener.onProgress(done, total);
                }
            }
        } finally { watchdog.interrupt(); c.disconnect(); }
    }

    // ── Footage grabber ─────────────────────────────────────────────────

    /**
     * Download an arbitrary URL straight to a file, without the bearer token,
     * capped at 60 MiB.
     */
    public static void downloadUrl(String url, File out, ProgressListener listener,
                                   CancelFlag cancel) throws IOException {
        // The cap is 60 × 1024 × 1024 = 62,914,560 bytes.
        final long cap = 60L * 1024 * 1024;
        // Any URL is accepted and no Authorization header is sent; the cancel watchdog works the
        // same way as in downloadPackItem.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        Thread watchdog = new Thread(() -> {
            try { while (!Thread.currentThread().isInterrupted()) {
                if (cancel.isSet()) { c.disconnect(); return; }
                Thread.sleep(250); } } catch (InterruptedException ignored) {}
        }, "url-dl-cancel");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(120_000);
            // Turns on redirects for this connection only.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "AIStudio/4.17 (Android; +https://api.example)");
            int code = c.getResponseCode();
            // Every error status gets this generic message; the body is not read.
            if (code >= 400) throw new ApiException("The footage source answered HTTP " + code);
            long total = c.getContentLengthLong();
            // This check refuses a declared oversize length before anything is written. An unknown
            // length (-1) passes, and the in-loop check then enforces the cap.
            if (total > cap) throw new ApiException("That clip is too large to fetch on a phone");
            try (InputStream in = c.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] b = new byte[65536]; int n; long done = 0;
                listener.onProgress(0, total);
                while ((n = in.read(b)) > 0) {
                    cancel.throwIfCancelled();
                    os.write(b, 0, n); done += n;
                    // A reply of unknown length that streams 70 MiB stops after the first chunk
                    // that takes done past 62,914,560. The oversize data already written stays in
                    // out.
                    if (done > cap) throw new ApiException("That clip is too large to fetch on a phone");
                    listener.onProgress(done, total);
                }
            }
        } finally { watchdog.interrupt(); c.disconnect(); }
    }

    /** Best-effort small GET returning bytes, or null on failure or when over {@code cap}. */
    public static byte[] fetchSmall(String url, String token, int cap) {
        // Declared outside the try so that the finally block can disconnect it even when an
        // exception comes later.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // Error statuses return null instead of throwing, and so does any exception caught
            // below.
            if (c.getResponseCode() >= 400) return null;
            try (InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(64 * 1024);
                byte[] b = new byte[32 * 1024]; int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                    // The cap is checked after each write, so exactly cap bytes is accepted and
                    // cap + 1 is not. With cap 1000, a 1000-byte reply is returned and a 1001-byte
                    // reply gives null.
                    if (buf.size() > cap) return null;
                }
                return buf.toByteArray();
            }
        } catch (Exception ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** Fetch one page of the library, optionally filtered by {@code type}
     *  and a search string. */
    public static List<LibraryItem> library(String type, String q, int page,
                                            String token) throws IOException {
        // Pages start at 1, so page 0 or a negative page is sent as "?page=1".
        StringBuilder qs = new StringBuilder("?page=" + Math.max(1, page));
        // type is appended unencoded and must be a plain token; the search text is form-encoded.
        if (type != null && !type.isEmpty()) qs.append("&type=").append(type);
        if (q != null && !q.isEmpty())
            qs.append("&search=").append(URLEncoder.encode(q, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/library" + qs).openConnection();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject r = readJson(c);
            List<LibraryItem> out = new ArrayList<>();
            JSONArray arr = r.optJSONArray("items");
            // Entries that are not objects are skipped; a reply without "items" gives an empty
            // list.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.optJSONObject(i);
                if (jo != null) out.add(item(jo));
            }
            return out;
        } finally { c.disconnect(); }
    }

    /** Download one library item's file, stopping early when cancelled. */
    public static void downloadLibrary(String id, File out, ProgressListener listener,
                                       CancelFlag cancel, String token) throws IOException {
        // The id goes into the path unencoded; the watchdog below works as in downloadPackItem.
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/library/" + id + "/file").openConnection();
        Thread watchdog = new Thread(() -> {
            try { while (!Thread.currentThread().isInterrupted()) {
                if (cancel.isSet()) { c.disconnect(); return; }
                Thread.sleep(250); } } catch (InterruptedException ignored) {}
        }, "library-dl-cancel");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(120_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // humanize reads only the first 4 KiB of the error body.
            if (c.getResponseCode() >= 400) throw humanize(c);
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] b = new byte[65536]; int n; long done = 0;
                listener.onProgress(0, total);
                while ((n = in.read(b)) > 0) {
                    cancel.throwIfCancelled();
                    os.write(b, 0, n); done += n; listener.onProgress(done, total);
                }
            }
        } finally {
            watchdog.interrupt();
            c.disconnect();
        }
    }

    /**
     * One page of the library together with the categories and counts the
     * server computed.
     */
    public static LibraryPage libraryPage(String type, String q, String category, int page, String token)
            throws IOException {
        // The query is built as in library(), plus an encoded category filter.
        StringBuilder qs = new StringBuilder("?page=" + Math.max(1, page));
        if (type != null && !type.isEmpty()) qs.append("&type=").append(type);
        if (q != null && !q.isEmpty())
            qs.append("&search=").append(URLEncoder.encode(q, "UTF-8"));
        if (category != null && !category.isEmpty())
            qs.append("&category=").append(URLEncoder.encode(category, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/library" + qs).openConnection();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject r = readJson(c);
            List<LibraryItem> items = new ArrayList<>();
            JSONArray arr = r.optJSONArray("items");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.optJSONObject(i);
                if (jo != null) items.add(item(jo));
            }
            List<String> cats = new ArrayList<>();
            JSONArray ca = r.optJSONArray("categories");
            if (ca != null) for (int i = 0; i < ca.length(); i++) {
                // Entries that read as empty strings are left out.
                String s = ca.optString(i, "");
                if (!s.isEmpty()) cats.add(s);
            }
            // The map keeps whatever key order co.keys() yields.
            Map<String, Integer> counts = new LinkedHashMap<>();
            JSONObject co = r.optJSONObject("categoryCounts");
            // The snake_case spelling is used only when the camelCase one is missing or not an
            // object.
            if (co == null) co = r.optJSONObject("category_counts");
            if (co != null) for (Iterator<String> it = co.keys(); it.hasNext();) {
                String k = it.next();
                counts.put(k, co.optInt(k, 0));
            }
            // page and pages are clamped to at least 1, and total falls back to the size of this
            // page. A reply of only three items gives page 1, pages 1, total 3.
            return new LibraryPage(items,
                    Math.max(1, r.optInt("page", 1)),
                    Math.max(1, r.optInt("pages", 1)),
                    r.optInt("total", items.size()), cats, counts);
        } finally { c.disconnect(); }
    }

    /**
     * Fetch the thumbnail bytes for one library item, sending the bearer token.
     *
     * Returns {@code null} (not an exception) for 404/204/415 and for replies
     * larger than {@link #MAX_THUMB_BYTES}.
     *
     * @param type  optional item type, passed on as a query parameter
     */
    public static byte[] libraryThumb(String id, String type, String token) throws IOException {
        // Unlike the id, type is form-encoded into the query.
        String q = (type == null || type.isEmpty()) ? ""
                : "?type=" + URLEncoder.encode(type, "UTF-8");
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/library/" + id + "/thumb" + q).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            int code = c.getResponseCode();
            if (code == 404 || code == 204 || code == 415) return null; // nothing to show
            // Any other error status throws, unlike the three "nothing to show" codes above.
            if (code >= 400) throw humanize(c);
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(64 * 1024);
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[16 * 1024]; int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // Over 4 MiB gives null, the same result as a missing thumbnail, not an
                    // exception.
                    if (buf.size() > MAX_THUMB_BYTES) return null;
                }
            }
            // An empty 200 reply throws, while a 204 returns null.
            if (buf.size() == 0) throw new IOException("empty thumbnail");
            return buf.toByteArray();
        } finally { c.disconnect(); }
    }

    public static List<Character> characters(String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/characters").openConnection();
        try {
            // The 45 s read timeout and readWholeJson allow a large character list.
            c.setConnectTimeout(15_000); c.setReadTimeout(45_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject r = readWholeJson(c);
            List<Character> out = new ArrayList<>();
            JSONArray arr = r.optJSONArray("characters");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.optJSONObject(i);
                if (jo == null) continue;
                // Only ready characters that have a glbId are listed.
                String glbId = either(jo, "glbId", "glb_id");
                // A character with no status field counts as ready.
                String status = jo.optString("status", "ready");
                if (glbId.isEmpty() || !"ready".equals(status)) continue;
                String thumb = either(jo, "thumbId", "thumb_id");
                // The thumbnail falls back to the image id and may still end up empty.
                if (thumb.isEmpty()) thumb = either(jo, "imageId", "image_id");
                // A missing id gives "" and a missing name gives "Untitled".
                out.add(new Character(jo.optString("id"),
                        jo.optString("name", "Untitled"), thumb, glbId,
                        jo.optString("category", "")));
            }
            return out;
        } finally { c.disconnect(); }
    }

    // ── Jobs: upload / generate / poll ──

    /** Upload an audio file as a multipart form and create a job; returns the job id. */
    public static String uploadForJob(File audio, String filename, String clientJobId,
                                      String keep, String quality, String format,
                                      int numSpeakers,
                                      String token, ProgressListener progress,
                                      CancelFlag cancel) throws IOException {
        // A random 64-bit hex suffix makes it unlikely that the boundary occurs inside the audio
        // bytes.
        String boundary = "----noiseremover" + Long.toHexString(new java.security.SecureRandom().nextLong());
        // Replaces CR, LF, double quote and backslash with '_', so the name cannot break the
        // quoted header; a"b.wav becomes a_b.wav. The form's "name" field also gets this cleaned
        // value.
        String safeName = filename.replaceAll("[\\r\\n\"\\\\]", "_");
        // Field values are encoded as UTF-8, and the speakers field is sent only when numSpeakers
        // is positive.
        byte[] head = (field(boundary, "clientJobId", clientJobId) + field(boundary, "name", safeName)
                + field(boundary, "keep", keep) + field(boundary, "quality", quality)
                + field(boundary, "format", format)
                + (numSpeakers > 0 ? field(boundary, "speakers", String.valueOf(numSpeakers)) : "")).getBytes(StandardCharsets.UTF_8);
        // This header is encoded as US-ASCII, so any non-ASCII character in the filename is sent
        // as '?'.
        byte[] audioHead = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"audio\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] foot = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        // The declared length must match the bytes written exactly, so the file must not change
        // size during the upload.
        long total = head.length + audioHead.length + audio.length() + foot.length;

        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/v1/jobs").openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(120_000);
            // Fixed-length streaming sends the body as it is written, so the whole file is not
            // held in memory.
            c.setFixedLengthStreamingMode(total);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(head);
                os.write(audioHead);
                try (InputStream in = new FileInputStream(audio)) {
                    byte[] b = new byte[65536];
                    long sent = 0;
                    long reported = 0;
                    for (int n; (n = in.read(b)) > 0; ) {
                        // The flag is checked before each chunk is sent; cancelling throws from
                        // inside the write and abandons the request.
                        cancel.throwIfCancelled();
                        os.write(b, 0, n);
                        sent += n;
                        // report roughly every 1% of the body, and at the end of the file
                        if (sent - reported > total / 100 + 1 || sent == audio.length()) {
                            progress.onProgress(sent, audio.length());
                            reported = sent;
                        }
                    }
                }
                // The closing boundary ends the multipart body; its bytes are part of total.
                os.write(foot);
                os.flush();
            }
            // The reply is read only after the output stream is closed.
            JSONObject r = readJson(c);
            String jobId = r.optString("jobId", "");
            // A 2xx reply with no jobId still counts as a failure.
            if (jobId.isEmpty()) throw new ApiException("The server did not accept the upload");
            return jobId;
        } finally { c.disconnect(); }
    }

    /**
     * Builds one text part; the value is inserted verbatim between the header and the trailing
     * CRLF.
     */
    private static String field(String b, String n, String v) {
        return "--" + b + "\r\nContent-Disposition: form-data; name=\"" + n + "\"\r\n\r\n"
                + v + "\r\n";
    }

    /** Start a generation job from a prompt — no audio to upload. */
    public static String generate(String type, String text, int seconds, String name,
                                  String clientJobId, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/generate").openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject body = new JSONObject();
            try {
                body.put("type", type);
                body.put("prompt", text);
                body.put("seconds", seconds);
                body.put("name", name);
                body.put("clientJobId", clientJobId);
            } catch (JSONException impossible) { throw new IOException("bad request"); }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject r = readJson(c);
            String jobId = r.optString("jobId", "");
            // As in the upload, a missing jobId counts as a failure.
            if (jobId.isEmpty()) throw new ApiException("The server did not accept the request");
            return jobId;
        } finally { c.disconnect(); }
    }

    /**
     * The four constructor fields are final; poll fills statusText, seconds, tookMs and the stems
     * list after construction.
     */
    public static final class JobState {
        public final String status;
        public final double progress;
        public final String error;
        public final int queuedAhead;
        public String statusText = "";
        public int seconds;
        public long tookMs;
        public final List<String> stems = new ArrayList<>();
        JobState(String status, double progress, String error, int queuedAhead) {
            this.status = status; this.progress = progress; this.error = error; this.queuedAhead = queuedAhead;
        }
    }

    /**
     * No token is sent; the job id alone identifies the job.
     */
    public static JobState poll(String jobId) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/jobs/" + jobId).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            JSONObject r = readJson(c);
            // Missing fields default to status "queued", progress 0, error "" and 0 queued ahead.
            JobState js = new JobState(r.optString("status", "queued"),
                    r.optDouble("progress", 0), r.optString("error", ""),
                    r.optInt("queuedAhead", 0));
            js.statusText = r.optString("statusText", "");
            js.seconds = r.optInt("seconds", 0);
            js.tookMs = r.optLong("tookMs", 0L);
            JSONArray stems = r.optJSONArray("stems");
            // The stem names are copied in the order the server lists them.
            if (stems != null) for (int i = 0; i < stems.length(); i++) js.stems.add(stems.optString(i));
            return js;
        } finally { c.disconnect(); }
    }

    /** Download the finished result to {@code out}. */
    public static void download(String jobId, File out, ProgressListener progress,
                                CancelFlag cancel, String stem) throws IOException {
        // A null stem asks for the default result; any other stem is appended unencoded.
        String sel = stem == null ? "" : "?stem=" + stem;
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + "/v1/jobs/" + jobId + "/result" + sel).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(120_000);
            // There is no watchdog here, so cancelling is only seen between chunks, and no initial
            // 0 progress call is made.
            if (c.getResponseCode() >= 400) throw humanize(c);
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] b = new byte[65536];
                long done = 0; int n;
                while ((n = in.read(b)) > 0) {
                    cancel.throwIfCancelled();
                    os.write(b, 0, n);
                    done += n;
                    progress.onProgress(done, total);
                }
            }
        } finally { c.disconnect(); }
    }

    /**
     * Best effort: every exception is swallowed.
     */
    public static void deleteJob(String jobId) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(BASE + "/v1/jobs/" + jobId).openConnection();
            c.setRequestMethod("DELETE");
            c.setConnectTimeout(8_000);
            // Reading the response code makes the request actually go out; its value is ignored.
            try { c.getResponseCode(); } finally { c.disconnect(); }
        } catch (Exception ignored) {/* best effort */}
    }

    /* ── shared: JSON POST with 402→QuotaException, gated connections ── */

    /** POST JSON and parse the JSON reply; HTTP 402 surfaces as QuotaException
     *  so a caller can route the user to the Credits page instead. */
    private static JSONObject postJson(HttpURLConnection c, JSONObject body) throws IOException {
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            // A null body is sent as an empty JSON object.
            os.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() == 402) {
            String err = "Not enough credits";
            long balance = 0, needed = 0;
            InputStream es = c.getErrorStream();
            String b = "";
            // A single read of up to 8 KiB. If that text does not parse, the default message and
            // zero amounts stand.
            if (es != null) { byte[] buf = new byte[8192]; int n = es.read(buf); b = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : ""; }
            try {
                JSONObject o = new JSONObject(b);
                needed = o.optLong("needed"); balance = o.optLong("balance");
                err = o.optString("error", err);
            } catch (Exception ignored) {}
            throw new QuotaException(err, needed, balance);
        }
        // Other error codes throw a humanized ApiException from readWholeJson.
        return readWholeJson(c);
    }

    /** Open a GET on {@code BASE + path} with the bearer token, if any. */
    private static HttpURLConnection open(String path, String token, int readTimeout)
            throws IOException {
        // No method is set, so the connection is a GET unless the caller changes it before
        // connecting, as postJson does.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(readTimeout);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /** 8 MiB. */
    private static final int MAX_JSON_BYTES = 8 * 1024 * 1024;

    /** 4 MiB. */
    private static final int MAX_THUMB_BYTES = 4 * 1024 * 1024;

    /** One page of library items with categories and counts, as the server computed them. */
    public static final class LibraryPage {
        public final List<LibraryItem> items;
        public final int page, pages, total;
        public final List<String> categories;
        public final Map<String, Integer> categoryCounts;
        LibraryPage(List<LibraryItem> items, int page, int pages, int total,
                    List<String> categories, Map<String, Integer> counts) {
            this.items = items; this.page = page; this.pages = pages; this.total = total;
            this.categories = categories; this.categoryCounts = counts;
        }
    }

    /**
     * For 400+ replies the error stream is read, and it may be null, giving an empty body.
     */
    private static JSONObject readWholeJson(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(64 * 1024);
        if (s != null) {
            byte[] b = new byte[32768]; int n;
            while ((n = s.read(b)) > 0) {
                buf.write(b, 0, n);
                // The limit is checked after each write, so the buffer stops at most one 32 KiB
                // chunk past 8 MiB.
                if (buf.size() > MAX_JSON_BYTES) throw new ApiException("The library reply is too big");
            }
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // The status is checked before parsing, so an HTML error page becomes a message built from
        // its code rather than a parse error.
        if (code >= 400) throw humanizeBody(code, body);
        try { return new JSONObject(body); }
        catch (Exception e) { throw new ApiException("Unexpected server reply"); }
    }

    /** First non-null, non-empty value among the camelCase and snake_case spellings. */
    private static String either(JSONObject jo, String camel, String snake) {
        // For {"glbId":"", "glb_id":"x"} this returns "x"; it returns "" when both are missing,
        // null or empty.
        String v = str(jo, camel);
        return v.isEmpty() ? str(jo, snake) : v;
    }

    private static String str(JSONObject jo, String key) {
        // A JSON null becomes "", not the text "null".
        return jo.isNull(key) ? "" : jo.optString(key, "");
    }

    private static LibraryItem item(JSONObject jo) {
        // The size falls back to the snake_case spelling.
        return new LibraryItem(str(jo, "id"), jo.optString("title", "Untitled"),
                str(jo, "type"), str(jo, "ext"), str(jo, "category"),
                jo.optLong("sizeBytes", jo.optLong("size_bytes", 0)));
    }

    public static final class LibraryItem {
        public final String id, title, type, ext, category;
        public final long sizeBytes;
        public LibraryItem(String id, String title, String type, String ext, String category, long sizeBytes) {
            this.id = id; this.title = title; this.type = type; this.ext = ext; this.category = category;
            this.sizeBytes = sizeBytes;
        }
    }
    public static final class Character {
        public final String id, name, thumbId, glbId, category;
        Character(String id, String name, String thumbId, String glbId, String category) {
            this.id = id; this.name = name; this.thumbId = thumbId; this.glbId = glbId; this.category = category;
        }
    }

    public static final class Usage {
        public final long usedSeconds, freeSeconds, extraSeconds;
        public final boolean unlimited;
        Usage(long usedSeconds, long freeSeconds, long extraSeconds, boolean unlimited) {
            this.usedSeconds = usedSeconds; this.freeSeconds = freeSeconds;
            this.extraSeconds = extraSeconds; this.unlimited = unlimited;
        }
        /** Free seconds left (never below zero) plus the extra seconds. */
        public long remainingSeconds() { return Math.max(0, freeSeconds - usedSeconds) + extraSeconds; }
    }

    /* ── Response plumbing ─────────────────────────────────────────────── */

    private static JSONObject readJson(HttpURLConnection c) throws IOException {
        // Same status handling as readWholeJson, but with a fixed buffer.
        int code = c.getResponseCode();
        InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = "";
        if (s != null) {
            byte[] b = new byte[256 * 1024];
            int n = 0; int r;
            while (n < b.length && (r = s.read(b, n, b.length - n)) > 0) n += r;
            body = new String(b, 0, n, StandardCharsets.UTF_8);
        }
        if (code >= 400) throw humanizeBody(code, body);
        try { return new JSONObject(body); }
        catch (Exception e) { throw new ApiException("Unexpected server reply"); }
    }

    private static ApiException humanize(HttpURLConnection c) throws IOException {
        InputStream s = c.getErrorStream();
        String body = "";
        if (s != null) {
            // A single read of up to 4 KiB of the error body.
            byte[] b = new byte[4096]; int n = s.read(b);
            body = n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        }
        return humanizeBody(c.getResponseCode(), body);
    }

    /**
     * The order of checks matters. 401 always gives the sign-in message, even when the body has an
     * "error"; next, any server "error" text wins over the code-based messages. A 500 with
     * {"error":"Disk full"} gives "Disk full", while a 500 with an HTML body gives "Server error
     * (HTTP 500) — will retry".
     */
    private static ApiException humanizeBody(int code, String body) {
        String msg = "";
        // A body that is not JSON leaves msg empty, so the code-based message is used.
        try { msg = new JSONObject(body).optString("error", ""); }
        catch (Exception ignored) {}
        if (code == 401) return new ApiException("Please sign in again in the app");
        if (!msg.isEmpty()) return new ApiException(msg);
        if (code == 413) return new ApiException("The audio file is too large for the server");
        if (code == 429) return new ApiException("The server is busy — trying again shortly");
        if (code == 409) return new ApiException("Not finished yet");
        if (code >= 500) return new ApiException("Server error (HTTP " + code + ") — will retry");
        return new ApiException("Request failed (HTTP " + code + ")");
    }
}
