/*
 * Base for messages fixed to the SUBSCRIBE type, built either empty or decoded from JSON against
 * the fields a subclass lists. The subtype is read from the message content rather than stored.
 */
package feature.fyi.lib.model;

import app.json.BaseMessage;
import app.json.IMessageSubtype;
import app.json.MessageField;

import feature.fyi.lib.communication.FYIMessageType;

import org.json.JSONObject;

public abstract class FyiFieldsMessage extends BaseMessage {

  public FyiFieldsMessage(int version) {
    super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
  }

  public FyiFieldsMessage(int version, JSONObject jsonObject) {
    super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
    // getRequiredFields runs here before any subclass fields are initialized, so an override must
    // not depend on instance fields.
    decode(jsonObject, getRequiredFields());
  }

  public abstract MessageField[] getRequiredFields();

  @Override
  public IMessageSubtype getSubtype() {
    return readSubtype();
  }
}
