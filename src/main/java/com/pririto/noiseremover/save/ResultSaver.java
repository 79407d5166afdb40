package com.pririto.noiseremover.save;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pririto.noiseremover.export.ExportRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the finished file into the public library so you can actually find it — Movies/NoiseRemover
 * for video, Music/NoiseRemover for audio.
 *
 * On API 29 and later both video and audio are written through {@link MediaStore}; the entry stays
 * pending until the copy is complete and is removed again if the copy fails.
 */
public final class ResultSaver {

    private ResultSaver() {}

    public static Uri save(Context context, File source, String displayName, boolean isVideo)
            throws IOException {
        String mime = ExportRules.mimeForName(displayName, isVideo);

        // From API 29 the source is deleted after a successful copy. Below it, the returned URI
        // points at the source itself, so the file must be kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = isVideo
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    isVideo ? "Movies/NoiseRemover" : "Music/NoiseRemover");
            // The entry stays hidden from other apps while pending; the update below clears the
            // flag once every byte is written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = context.getContentResolver().insert(collection, values);
            if (item == null) throw new IOException("Could not create the media entry");
            try (OutputStream out = context.getContentResolver().openOutputStream(item);
                 InputStream in = new FileInputStream(source)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (IOException e) {
                // Remove the half-written pending entry before rethrowing, so a failed save leaves
                // nothing in the library.
                context.getContentResolver().delete(item, null, null);
                throw e;
            }
            // Cleared so the update sends only IS_PENDING, not the name, type and path again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(item, values, null, null);
            // The copy now lives in MediaStore, so the source file is no longer needed.
            source.delete();
            return item;
        }

        // Below API 29 the file is handed back as-is through the FileProvider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", source);
    }
}
