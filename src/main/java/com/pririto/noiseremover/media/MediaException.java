package com.pririto.noiseremover.media;

/** A media file the phone can't handle, and why. */
public class MediaException extends Exception {

    public enum Kind {
        /** The file has no audio track. */
        NO_AUDIO,
        /** No codec or container path on this phone handles it. */
        UNSUPPORTED,
        /** The file could not be read or decoded. */
        UNREADABLE
    }

    public final Kind kind;

    public MediaException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }
}
