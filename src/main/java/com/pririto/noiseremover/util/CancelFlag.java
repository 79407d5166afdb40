package com.pririto.noiseremover.util;

import java.io.InterruptedIOException;

/**
 * One-way cancel signal shared between the UI thread, which sets it, and the worker threads and
 * watchdogs that poll it. Once set it stays set.
 */
public final class CancelFlag {

    private volatile boolean set;

    public void set() {
        set = true;
    }

    public boolean isSet() {
        return set;
    }

    /** Engine methods declare only IOException, so a cancel surfaces as InterruptedIOException. */
    public void throwIfCancelled() throws InterruptedIOException {
        if (set) throw new InterruptedIOException("Cancelled");
    }
}
