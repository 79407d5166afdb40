/*
 * Holds one job's record (its source, phase, result fields, processing and export options, stem
 * list and a short log) and persists it as a JSON file named after its client id in the app's
 * "queue" directory. `create` builds and saves a new record, `save` writes the whole record
 * through a temp file, `load`/`fromJson` read it back with defaults for missing keys, and `all`
 * reads every record in the directory. `delete` and `cleanupWorkFiles` remove files whose names
 * start with the client id plus a dash, and the upload file. Only `create` and the `fromJson`
 * default assign a phase here; other phase changes are made by callers.
 */
package com.pririto.noiseremover.job;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A locally persisted job, stored as one JSON file per job. */
public final class LocalQueue {
    // --- durable job phases ---
    public static final String PHASE_QUEUED = "queued";
    public static final String PHASE_SUBMITTED = "submitted";
    public static final String PHASE_DONE = "done";
    public static final String PHASE_FAILED = "failed";
    public static final String PHASE_CANCELLED = "cancelled";

    /** Stable local id (also the filename stem). */
    public String clientJobId;
    /**
     * A null value is saved as "" and read back as null through `opt`, so null survives a
     * save/load round trip.
     */
    public String serverJobId;
    public String uri;
    public String name;
    public boolean isVideo;
    public String phase;
    public String uploadPath;
    public String resultUri;
    /** completion message */
    public String note;
    /** human-readable last error (failed jobs) */
    public String error;
    /**
     * Epoch milliseconds set in `create`; `all` sorts on it.
     */
    public long createdAt;
    // options
    public String keep = "vocals";
    public int numSpeakers = 0;
    public String type = "server";
    public String projectId;
    public String exportKind;
    public String editorProjectId;
    public String editorClipId;
    /** insert position in ms */
    public long editorInsertMs;
    public String genPrompt;
    public int genSeconds;
    public float genGain = 1f;
    public int exportW;
    public int exportH;
    public boolean exportSrt;
    /** defaults to on when absent from older queue JSONs */
    public boolean exportBurnSubs = true;
    public int exportBitrate;
    public int exportVideoBitrate;
    public String exportCodec;
    public int exportFps;
    public int exportAudioCh;
    /** GIF options/range (0 = legacy defaults) */
    public int exportGifFps;
    public long exportGifMs;
    public int exportGifLoop;
    public int exportGifDither;
    public String quality = "balanced";
    public String format = "WAV";
    // lists
    public final List<String> stems = new ArrayList<>();
    public final List<String> log = new ArrayList<>();

    /** Append a timestamped line; cap the log so files stay small. */
    public void addLog(String line) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        // Entries carry only the time of day, not the date. The oldest lines are dropped from the
        // front, so adding a 61st line removes the first and the log stays at 60.
        log.add(ts + "  " + line);
        while (log.size() > 60) log.remove(0);
    }

    public static File dir(Context c) {
        // The directory is created on every call and the `mkdirs` result is ignored, so if it
        // cannot be made, later reads and writes fail instead.
        File d = new File(c.getFilesDir(), "queue");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    private static File fileOf(Context c, String jobId) {
        // The job file is "<id>.json"; work files for the same job use "<id>-" as their prefix
        // (see `cleanupWorkFiles`).
        return new File(dir(c), jobId + ".json");
    }

    /** A fresh job, saved immediately. */
    public static LocalQueue create(Context c, String uri, String name, boolean isVideo) {
        LocalQueue j = new LocalQueue();
        // A UUID with its dashes removed gives 32 hex characters, which are used directly as a
        // filename stem.
        j.clientJobId = UUID.randomUUID().toString().replace("-", "");
        j.uri = uri;
        j.name = name;
        j.isVideo = isVideo;
        j.phase = PHASE_QUEUED;
        j.createdAt = System.currentTimeMillis();
        // `save` swallows errors, so the returned job may not exist on disk yet.
        j.save(c);
        return j;
    }

    /** Re-hydrate one job by id, or null if absent/corrupt. */
    public static LocalQueue load(Context c, String jobId) {
        File f = fileOf(c, jobId);
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            // The byte count comes from the file length before reading; the loop stops at end of
            // file, so a file that shrank is parsed from only the `off` bytes actually read.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0, n;
            while (off < len && (n = in.read(buf, off, len - off)) > 0) off += n;
            return fromJson(new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static LocalQueue fromJson(JSONObject o) throws JSONException {
        LocalQueue j = new LocalQueue();
        // This is the only required key; `getString` throws when it is absent, and `load` turns
        // that into null.
        j.clientJobId = o.getString("clientJobId");
        j.uri = o.optString("uri");
        // The fallback values here match the field initializers, so files written without a key
        // load the same values a new object would have.
        j.name = o.optString("name", "audio");
        j.isVideo = o.optBoolean("isVideo");
        j.phase = o.optString("phase", PHASE_QUEUED);
        // `opt` turns the "" that `toJson` writes for null back into null.
        j.serverJobId = opt(o, "serverJobId");
        j.uploadPath = opt(o, "uploadPath");
        j.resultUri = opt(o, "resultUri");
        j.note = opt(o, "note");
        j.error = opt(o, "error");
        j.createdAt = o.optLong("createdAt");
        j.keep = o.optString("keep", "vocals");
        j.numSpeakers = o.optInt("numSpeakers", 0);
        j.type = o.optString("type", "server");
        // These keys are left out by `toJson` when null, so `has` restores null; a key that is
        // present, even with "", stays a string.
        j.projectId = o.has("projectId") ? o.optString("projectId") : null;
        j.exportKind = o.has("exportKind") ? o.optString("exportKind") : null;
        j.editorProjectId = o.has("editorProjectId") ? o.optString("editorProjectId") : null;
        j.editorClipId = o.has("editorClipId") ? o.optString("editorClipId") : null;
        j.editorInsertMs = o.optLong("editorInsertMs");
        j.genPrompt = o.has("genPrompt") ? o.optString("genPrompt") : null;
        j.genSeconds = o.optInt("genSeconds");
        j.genGain = (float) o.optDouble("genGain", 1.0);
        j.exportW = o.optInt("exportW");
        j.exportH = o.optInt("exportH");
        j.exportSrt = o.optBoolean("exportSrt");
        // Missing means on, as the field's comment says; a plain `optBoolean` would default to
        // false.
        j.exportBurnSubs = o.optBoolean("exportBurnSubs", true);
        j.exportBitrate = o.optInt("exportBitrate");
        j.exportVideoBitrate = o.optInt("exportVideoBitrate");
        j.exportCodec = o.has("exportCodec") ? o.optString("exportCodec") : null;
        j.exportFps = o.optInt("exportFps");
        j.exportAudioCh = o.optInt("exportAudioCh");
        j.exportGifFps = o.optInt("exportGifFps");
        j.exportGifMs = o.optLong("exportGifMs");
        j.exportGifLoop = o.optInt("exportGifLoop");
        j.exportGifDither = o.optInt("exportGifDither");
        j.quality = o.optString("quality", "balanced");
        j.format = o.optString("format", "WAV");
        JSONArray jst = o.optJSONArray("stems");
        // `optString` coerces non-string elements instead of failing the whole load.
        if (jst != null) for (int k = 0; k < jst.length(); k++) j.stems.add(jst.optString(k));
        JSONArray jlog = o.optJSONArray("log");
        if (jlog != null) for (int k = 0; k < jlog.length(); k++) j.log.add(jlog.optString(k));
        return j;
    }

    private static String opt(JSONObject o, String key) {
        String s = o.optString(key, "");
        return s.isEmpty() ? null : s;
    }

    /** All persisted jobs, newest first. */
    public static List<LocalQueue> all(Context c) {
        List<LocalQueue> out = new ArrayList<>();
        // `listFiles` returns null if the directory cannot be listed, and that case gives an empty
        // list.
        File[] fs = dir(c).listFiles();
        if (fs != null) for (File f : fs) {
            // Temp files from `save` end in ".json.tmp", so this suffix check skips them.
            if (!f.getName().endsWith(".json")) continue;
            LocalQueue j = load(c, f.getName().replace(".json", ""));
            if (j != null) out.add(j);
        }
        // Sorted by createdAt, largest first; jobs with equal times keep the order `listFiles`
        // gave.
        out.sort(Comparator.comparingLong((LocalQueue j) -> j.createdAt).reversed());
        return out;
    }

    /** Write to a sibling temp file, then rename, so a crash mid-write can
     *  never truncate the job state (worst case the old version survives). */
    public synchronized void save(Context c) {
        try {
            JSONObject o = toJson();
            File dst = fileOf(c, clientJobId);
            // The temp file sits in the same directory as the target, so the rename stays within
            // one filesystem.
            File tmp = new File(dst.getParentFile(), dst.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any failure, including a failed rename, is caught and ignored: the previous JSON
            // stays in place, a temp file may be left behind, and the caller is not told.
            if (!tmp.renameTo(dst)) throw new IOException("rename");
        } catch (Exception ignored) {
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("clientJobId", clientJobId);
        o.put("uri", uri);
        o.put("name", name);
        o.put("isVideo", isVideo);
        o.put("phase", phase);
        // Nullable strings are always written, as "" for null, so these keys are always present;
        // `fromJson` maps "" back to null.
        o.put("serverJobId", serverJobId == null ? "" : serverJobId);
        o.put("uploadPath", uploadPath == null ? "" : uploadPath);
        o.put("resultUri", resultUri == null ? "" : resultUri);
        o.put("note", note == null ? "" : note);
        o.put("error", error == null ? "" : error);
        o.put("createdAt", createdAt);
        o.put("keep", keep);
        o.put("numSpeakers", numSpeakers);
        o.put("type", type);
        // These fields are omitted when null and restored to null in `fromJson` by its `has`
        // checks.
        if (projectId != null) o.put("projectId", projectId);
        if (exportKind != null) o.put("exportKind", exportKind);
        if (editorProjectId != null) o.put("editorProjectId", editorProjectId);
        if (editorClipId != null) o.put("editorClipId", editorClipId);
        o.put("editorInsertMs", editorInsertMs);
        if (genPrompt != null) o.put("genPrompt", genPrompt);
        o.put("genSeconds", genSeconds);
        o.put("genGain", genGain);
        o.put("exportW", exportW);
        o.put("exportH", exportH);
        o.put("exportSrt", exportSrt);
        o.put("exportBurnSubs", exportBurnSubs);
        o.put("exportBitrate", exportBitrate);
        o.put("exportVideoBitrate", exportVideoBitrate);
        if (exportCodec != null) o.put("exportCodec", exportCodec);
        o.put("exportFps", exportFps);
        o.put("exportAudioCh", exportAudioCh);
        o.put("exportGifFps", exportGifFps);
        o.put("exportGifMs", exportGifMs);
        o.put("exportGifLoop", exportGifLoop);
        o.put("exportGifDither", exportGifDither);
        o.put("quality", quality);
        o.put("format", format);
        // Each list is copied into a new JSONArray at this point, so later changes to the list do
        // not affect the returned object.
        o.put("stems", new JSONArray(stems));
        o.put("log", new JSONArray(log));
        return o;
    }

    public void delete(Context c) {
        // Work files are deleted first; if deletion stops part way, the JSON still records the id
        // and upload path, so `delete` can be run again.
        cleanupWorkFiles(c);
        //noinspection ResultOfMethodCallIgnored
        fileOf(c, clientJobId).delete();
    }

    /** Remove this job's work files in the queue dir and its upload file. */
    public void cleanupWorkFiles(Context c) {
        File d = dir(c);
        File[] files = d.listFiles();
        if (files != null) for (File f : files) {
            // The dash after the id picks out work files; ".json" names are excluded, so this
            // method on its own never removes the job record.
            if (f.getName().startsWith(clientJobId + "-") && !f.getName().endsWith(".json"))
                //noinspection ResultOfMethodCallIgnored
                f.delete();
        }
        // The upload file can be anywhere on disk, not only in the queue directory; the result of
        // `delete` is ignored.
        if (uploadPath != null) //noinspection ResultOfMethodCallIgnored
            new File(uploadPath).delete();
    }
}
