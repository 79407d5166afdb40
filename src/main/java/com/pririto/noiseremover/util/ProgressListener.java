package com.pririto.noiseremover.util;

/**
 * Progress callback of the long operations. Units depend on the caller (bytes, frames, µs,
 * counts); total is -1 or 0 when it is not known.
 */
@FunctionalInterface
public interface ProgressListener {
    void onProgress(long done, long total);
}
