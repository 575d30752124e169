package net.talriria.renbedex.iad;

/**
 * Whether enough frames were seen for the photo to be taken with its liveness record.
 */
public enum ReadyToCapture {
    Yes,
    No
}
