package com.pririto.noiseremover.ai;

import android.content.Context;

import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Owns where speech models live on disk and how they get there.
 *
 * <p>A vosk model is a directory, so the archive is downloaded to a temp file and
 * extracted beside it under {@code filesDir/models/}; the archive is expected to
 * unpack to a folder named after the model id.
 */
public final class ModelStore {

    /** Small English model. */
    public static final String EN_SMALL_ID = "vosk-model-small-en-us-0.15";
    public static final String EN_SMALL_URL =
            "https://alphacephei.com/vosk/models/" + EN_SMALL_ID + ".zip";

    private ModelStore() {
    }

    /** {@code filesDir/models/} — app-private. */
    public static File modelsDir(Context context) {
        File dir = new File(context.getFilesDir(), "models");
        dir.mkdirs();
        return dir;
    }

    /** {@code filesDir/models/<id>/} when that model is on disk, else {@code null}. */
    public static File installed(Context context, String id) {
        File dir = new File(modelsDir(context), id);
        // A model folder counts as installed when it has either a README file or an am directory.
        if (!new File(dir, "README").exists() && !new File(dir, "am").isDirectory()) {
            return null;
        }
        return dir;
    }

    /** Bytes the model occupies. 0 when absent. */
    public static long sizeOf(Context context, String id) {
        return dirSize(new File(modelsDir(context), id));
    }

    /** Removes the model. Safe when it is absent. */
    public static void delete(Context context, String id) {
        rmRf(new File(modelsDir(context), id));
    }

    /**
     * Downloads and extracts the model, unless it is already there.
     *
     * <p>Archive entries containing {@code ..} are skipped so nothing is written
     * outside the models directory.
     *
     * @return the model directory
     */
    public static File download(Context context, String id, String url,
                                ProgressListener progress, CancelFlag cancel) throws IOException {
        File existing = installed(context, id);
        // When the model is already installed, no network request is made.
        if (existing != null) return existing;

        File zip = new File(modelsDir(context), id + ".zip");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        boolean complete = false;
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            // This is -1 when the server sends no length. Math.max(total, done) then reports
            // done/done, so the total is never below done.
            long total = conn.getContentLengthLong();

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    cancel.throwIfCancelled();
                    out.write(buf, 0, n);
                    done += n;
                    progress.onProgress(done, Math.max(total, done));
                }
            }

            // Unpack beside the zip; the archive carries the model's own folder name.
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry entry;
                byte[] buf = new byte[64 * 1024];
                while ((entry = zin.getNextEntry()) != null) {
                    cancel.throwIfCancelled();
                    // Backslashes are turned into '/' before the ".." check, so both separators
                    // are covered.
                    String name = entry.getName().replace('\\', '/');
                    if (name.contains("..")) continue;
                    // Entries resolve against the models directory, so the archive's own top
                    // folder becomes the model folder.
                    File out = new File(modelsDir(context), name);
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                        }
                    }
                }
            }

            File dir = new File(modelsDir(context), id);
            // If the archive did not produce a folder named after the id, the download counts as
            // failed.
            if (!dir.isDirectory()) {
                throw new IOException("The model archive looks wrong");
            }
            complete = true;
            return dir;
        } finally {
            conn.disconnect();
            // The archive is removed on success, on failure and on cancel alike; a model folder
            // only partly unpacked goes too, so it never counts as installed.
            zip.delete();
            if (!complete) rmRf(new File(modelsDir(context), id));
        }
    }

    private static long dirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles() returns null for a missing path or a plain file, so the size is 0.
        if (files == null) return 0;
        for (File file : files) {
            size += file.isDirectory() ? dirSize(file) : file.length();
        }
        return size;
    }

    private static void rmRf(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) rmRf(child);
        }
        // Children are removed first, because a directory is only deleted once it is empty.
        file.delete();
    }
}
