package com.pririto.noiseremover.capture;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A media3 data source that reads a file while it is still being WRITTEN.
 *
 * At end of file it does not report end of input right away:
 *  - returns C.RESULT_END_OF_INPUT once the owner reports that recording has stopped,
 *    or after waiting STALL_TIMEOUT_MS without new data.
 *  - otherwise it BLOCKS, polling the growing file every POLL_MS.
 */
public final class GrowingFileDataSource extends BaseDataSource {

    /** Tells the reader whether the OWNING SESSION STILL WRITING the file. */
    public interface Liveness {
        /** TRUE while recording: keep waiting for the file to grow. FALSE → the file is final, so a caught-up reader may END. */
        boolean stillRecording();
    }

    /**
     * Sleep between EOF checks while the writer is still appending.
     */
    private static final long POLL_MS = 25;
    /** While still recording, cap how long one read waits at end of file for new data. */
    private static final long STALL_TIMEOUT_MS = 8000;

    private final File file;
    private final Liveness live;
    private RandomAccessFile raf;
    private Uri uri;
    private boolean opened;

    public GrowingFileDataSource(File file, Liveness live) {
        super(/* isNetwork= */ false);
        this.file = file;
        this.live = live;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        raf = new RandomAccessFile(file, "r");
        // Seeking supports a player that resumes or re-opens at an offset.
        if (dataSpec.position > 0) raf.seek(dataSpec.position);
        // Lets close report transferEnded only for an open that got this far.
        opened = true;
        transferStarted(dataSpec);
        // Length UNKNOWN while the file is still growing → C.LENGTH_UNSET.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without blocking.
        if (readLength == 0) return 0;
        long waited = 0;
        while (true) {
            // RandomAccessFile returns -1 at the current end of file. Later data becomes readable
            // on the next call.
            int n = raf.read(buffer, offset, readLength);
            if (n > 0) {
                bytesTransferred(n);
                return n;
            }
            // At EOF. If recording is over the file is final: genuine end-of-input.
            if (!live.stillRecording()) return C.RESULT_END_OF_INPUT;

            // Waiting is counted only in sleep steps, so a stall ends after just over 8 s.
            if (waited > STALL_TIMEOUT_MS) return C.RESULT_END_OF_INPUT; // bounded fail-safe
            try {
                Thread.sleep(POLL_MS);
                waited += POLL_MS;
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the loading thread still sees the
                // cancellation.
                Thread.currentThread().interrupt();
                return C.RESULT_END_OF_INPUT;
            }
        }
    }

    @Override
    public Uri getUri() { return uri; }

    @Override
    public void close() throws IOException {
        try {
            if (raf != null) raf.close();
        } finally {
            raf = null;
            uri = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
