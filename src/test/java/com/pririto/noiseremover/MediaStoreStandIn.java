/*
 * ContentProvider that acts as MediaStore for Robolectric tests. insert hands out ids counting up
 * from 1 and records each display name in NAMES under the returned uri's string; openFile and
 * delete work on a cache file named media- plus that id; saved lets a test reach the same file.
 * update always reports one row, while query and getType return null.
 */
package com.pririto.noiseremover;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's MediaStore, which Robolectric doesn't have: entries are plain files in the test's
 * cache folder. Registered with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Ids count per provider instance, so each freshly set-up provider starts again at 1.
     */
    private final AtomicLong next = new AtomicLong(1);
    /** The display name each entry was saved under. */
    public static final java.util.Map<String, String> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    private File fileOf(Uri uri) {
        // saved must build this same file name, so a test reads exactly the bytes the app wrote
        // through openFile.
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, next.getAndIncrement());
        NAMES.put(item.toString(), values.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        return item;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }

    /**
     * Reports 1 when the backing file was removed, 0 when there was none.
     */
    @Override public int delete(Uri uri, String where, String[] args) { return fileOf(uri).delete() ? 1 : 0; }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public String getType(Uri uri) { return null; }

    /** The bytes saved under {@code uri}. */
    public static File saved(android.content.Context ctx, Uri uri) {
        return new File(ctx.getCacheDir(), "media-" + ContentUris.parseId(uri));
    }
}
