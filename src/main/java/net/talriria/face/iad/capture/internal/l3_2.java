package net.talriria.face.iad.capture.internal;

/**
 * Whether enough frames are queued for a capture.
 */
public enum l3_2 {
    Yes,
    No
}
