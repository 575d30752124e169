/*
 * Protobuf lite builder for BalancesCallbackMessage, starting from the message that
 * BalancesCallbackMessage.a() returns; it adds no setters of its own.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class BalanceCallback extends
        GeneratedMessageLite.Builder<BalancesCallbackMessage, BalanceCallback>
        implements
        MessageLiteOrBuilder {
    public BalanceCallback() {
        super(BalancesCallbackMessage.a());
    }
}
