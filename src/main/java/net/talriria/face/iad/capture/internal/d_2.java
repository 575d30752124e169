package net.talriria.face.iad.capture.internal;

/**
 * Who asked for a capture: the user, or the automatic capture.
 */
public enum d_2 {
    User,
    Autocapturer
}
