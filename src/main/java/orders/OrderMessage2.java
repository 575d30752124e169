/*
 * Order message of type "s", either built from scratch by create for sending or rebuilt from a
 * received alert message. The copying constructor carries over only the ACCOUNT, QUANTITY,
 * ACCOUNT_LIST and CLIENT_ORDER_ID fields. Each reader below reads one of those fields back from
 * this message.
 */
package orders;

import app.contracts.ComboContract;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

public class OrderMessage2 extends FixMessage {
  public OrderMessage2() {
    super("s");
  }

  public OrderMessage2(AlertMessage paramAlertMessage) {
    // Runs the no-argument constructor first, so the message type is set before any field is
    // added.
    this();
    Message2 message2 = paramAlertMessage.getMessage();
    AlertFieldIds.IntKeyDescriptor intKeyDescriptor = AlertFieldIds.ACCOUNT;
    addField(intKeyDescriptor.toField(intKeyDescriptor.read(message2)));
    AlertFieldIds.LongFieldDescriptor longFieldDescriptor = AlertFieldIds.QUANTITY;
    addField(longFieldDescriptor.toLongField(longFieldDescriptor.read(message2)));
    intKeyDescriptor = AlertFieldIds.ACCOUNT_LIST;
    addField(intKeyDescriptor.toField(intKeyDescriptor.read(message2)));
    intKeyDescriptor = AlertFieldIds.CLIENT_ORDER_ID;
    addField(intKeyDescriptor.toField(intKeyDescriptor.read(message2)));
  }

  public static OrderMessage2 create(String paramString, Long paramLong1, ComboContract paramComboContract, Long paramLong2) {
    OrderMessage2 orderMessage2 = new OrderMessage2();
    // A new id is added before any other field; quantity, contract and secondary id follow only
    // when non-null, and the action is always added last.
    orderMessage2.addNewId();
    if (paramLong1 != null)
      orderMessage2.addField(AlertFieldIds.QUANTITY.toLongField(paramLong1)); 
    if (paramComboContract != null)
      orderMessage2.addField(AlertFieldIds.CONTRACT.toField(paramComboContract.getSpec())); 
    if (paramLong2 != null)
      orderMessage2.addField(AlertFieldIds.SECONDARY_ID.toLongField(paramLong2)); 
    orderMessage2.addField(AlertFieldIds.ACTION.toField(paramString));
    return orderMessage2;
  }

  @Override
  public String format(String paramString) {
    // Formatted output is the debug text.
    return buildDebugString(paramString);
  }

  public String getMessageText() {
    // The text is read from the ACCOUNT_LIST field.
    return AlertFieldIds.ACCOUNT_LIST.readFrom(this);
  }

  /**
   * The id of the order a cancel is about: create sends it in the QUANTITY field and the reply
   * carries it back there.
   */
  public String orderId() {
    Object id = AlertFieldIds.QUANTITY.readFrom(this);
    return id != null ? id.toString() : null;
  }

  /** The failures a cancel reply reports (its ACCOUNT field, the one copied field no other reader takes); null when none. */
  public String failures() {
    Object failures = AlertFieldIds.ACCOUNT.readFrom(this);
    return failures != null ? failures.toString() : null;
  }

  public String getClientOrderId() {
    return AlertFieldIds.CLIENT_ORDER_ID.readFrom(this);
  }

  @Override
  public boolean isOrderMessage() {
    // Always true for this type.
    return true;
  }
}
