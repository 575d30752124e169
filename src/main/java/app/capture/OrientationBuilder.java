/*
 * Protobuf lite builder for DirectDebitAccount with two chainable edits. clearOrientation writes 0
 * through DirectDebitAccount.a, and setOrientationPortrait writes PORTRAIT's wire number through
 * DirectDebitAccount.b.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import net.talriria.face.iad.capture.internal.Orientation;

public final class OrientationBuilder extends
        GeneratedMessageLite.Builder<DirectDebitAccount, OrientationBuilder>
        implements
        MessageLiteOrBuilder {
    public OrientationBuilder() {
        super(DirectDebitAccount.c());
    }

    public final OrientationBuilder clearOrientation() {
        // copyOnWrite must come first so that a message already returned by build() is not changed
        // by this write.
        copyOnWrite();
        DirectDebitAccount.a((DirectDebitAccount) instance, 0);
        return this;
    }

    public final OrientationBuilder setOrientationPortrait() {
        Orientation orientation = Orientation.PORTRAIT;
        copyOnWrite();
        DirectDebitAccount.b((DirectDebitAccount) instance, orientation.getNumber());
        return this;
    }

}
