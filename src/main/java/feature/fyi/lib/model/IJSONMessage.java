package feature.fyi.lib.model;

import app.json.BaseMessage;
import app.json.IMessageSubtype;
import app.json.MessageField;

import messaging.MessageType;

import org.json.JSONObject;

/**
 * A message that writes itself as JSON.
 */
public interface IJSONMessage {

    JSONObject toJson(EncodeTypeValue encodeType);

    /**
     * How types and subtypes are written: by their JSON name or by their FIX number.
     */
    enum EncodeTypeValue {
        JSON_ENCODING,
        FIX_ECONDING;

        /**
         * The value this encoding writes for the type.
         */
        public Object valueOf(MessageType type) {
            return this == FIX_ECONDING ? (Object) type.fixValue() : type.jsonValue();
        }

        /**
         * Stores the subtype in the message under the field, written in this encoding.
         */
        public void encode(BaseMessage message, MessageField field, IMessageSubtype subtype) {
            message.putEncoded(field, subtype, this);
        }
    }
}
