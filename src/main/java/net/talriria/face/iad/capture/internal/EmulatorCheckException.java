/*
 * Checked exception without fields or message; only its type is meaningful.
 */
package net.talriria.face.iad.capture.internal;

public final class EmulatorCheckException extends Exception {
}
