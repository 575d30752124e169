/*
 * Lists the FYI request subtypes. Each one pairs the name written under JSON encoding with the
 * number written under FIX encoding, and IJSONMessage.EncodeTypeValue picks which of the two goes
 * into a message.
 */
package feature.fyi.lib.communication;

import app.json.IMessageSubtype;

/**
 * The requests of the FYI (notifications) service.
 */
public final class FYIMessageSubtype {

    private FYIMessageSubtype() {
    }

    /**
     * The FIX numbers run from 1 to 10 in declaration order, and each is used once, as is each
     * JSON name.
     */
    public enum FYIMessageSubtypeEnum implements IMessageSubtype {
        START_SUBSCRIPTION("start_subscription", 1),
        STOP_SUBSCRIPTION("stop_subscription", 2),
        GET_MORE_NOTIFICATIONS("get_more_notifications", 3),
        META_CONFIGURATION("meta_configuration", 4),
        /**
         * The JSON name drops the constant's _REQUEST suffix, so it is "user_configuration".
         */
        USER_CONFIGURATION_REQUEST("user_configuration", 5),
        SET_CONFIGURATION("set_configuration", 6),
        SET_CONFIGURATION_LIST("set_configuration_list", 7),
        PUSH_SETTINGS("push_settings", 8),
        DELIVERY_PREFS("delivery_prefs", 9),
        SET_DELIVERY_PREFS("set_delivery_prefs", 10);

        private final String jsonValue;
        private final int fixValue;

        FYIMessageSubtypeEnum(String jsonValue, int fixValue) {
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
