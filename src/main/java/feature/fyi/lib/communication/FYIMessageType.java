/*
 * Holds the FYI message types, which are only SUBSCRIBE so far, each with its JSON name and FIX
 * number.
 */
package feature.fyi.lib.communication;

import messaging.MessageType;

/**
 * The message types of the FYI (notifications) service.
 */
public final class FYIMessageType {

    private FYIMessageType() {
    }

    public enum FYIMessageTypeEnum implements MessageType {
        /**
         * EncodeTypeValue.valueOf gives the number 1 under FIX_ECONDING and "subscribe" under
         * JSON_ENCODING.
         */
        SUBSCRIBE("subscribe", 1);

        private final String jsonValue;
        private final int fixValue;

        FYIMessageTypeEnum(String jsonValue, int fixValue) {
            this.jsonValue = jsonValue;
            this.fixValue = fixValue;
        }

        @Override
        public String jsonValue() {
            return jsonValue;
        }

        @Override
        public int fixValue() {
            return fixValue;
        }
    }
}
