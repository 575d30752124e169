package net.talriria.face.iad.capture.internal;

/**
 * Checked exception without fields or message; only its type is meaningful.
 */
public final class TamperingException extends Exception {
}
