/*
 * Capture exception whose fixed message says calling "env" lacks permission.
 */
package net.talriria.face.iad.capture.internal;

public final class EnvAccessCheck extends CaptureException {
    public EnvAccessCheck() {
        super("We don't have access permissions to call \"env\"");
    }
}
