/*
 * Holds an order's account, quantity and related lists, either built directly or read from an
 * incoming alert message, and writes them back out into an OrderSubmitMessage. The message
 * constructor splits each multi-valued field on FIELD_SEPARATOR into its own list. It also packs
 * the raw symbols text, the first listed account and the label into a CaptureState. writeTo and
 * writeExtras then emit those pieces as message fields, skipping empty extras.
 */
package orders;

import common.BaseUtils;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import com.connection.fix.FixUtils;

import control.SymbolSet;

import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;
import utils.StringVector;

public class OrderData2 {
  /**
   * One separator splits every multi-valued field read from the message.
   */
  public static final String FIELD_SEPARATOR = FixUtils.SEPARATOR;

  public final Long orderId;
  public final String account;
  public final String label;
  public final String price;
  public final String contact;
  public final String reference;
  public final List values1;
  public final List values2;
  public final CaptureState extras;
  public final List extraValues;
  public final List optionalValues;
  public final Long orderQuantity;
  /**
   * Not final: it stays false unless set from the message's FLAGGED field or assigned later.
   */
  public boolean isFlagged;
  /**
   * Only the first constructor sets this; an instance built from a message keeps 0, which writeTo
   * still sends in the COUNT field.
   */
  public int count;
  
  /**
   * For building an order locally: label, price, contact and reference stay null, and orderId is
   * 0.
   */
  public OrderData2(String account, Long orderQuantity, String extras, int count) {
    this.values1 = new ArrayList<>();
    this.values2 = new ArrayList<>();
    this.extraValues = new ArrayList<>();
    this.optionalValues = new ArrayList<>();
    this.account = account;
    this.orderQuantity = orderQuantity;
    this.extras = new CaptureState(extras);
    this.count = count;
    this.label = null;
    this.orderId = Long.valueOf(0L);
    this.price = null;
    this.contact = null;
    this.reference = null;
  }
  
  public OrderData2(AlertMessage message) {
    this.values1 = new ArrayList<>();
    this.values2 = new ArrayList<>();
    this.extraValues = new ArrayList<>();
    this.optionalValues = new ArrayList<>();
    Message2 msg = message.getMessage();
    this.account = AlertFieldIds.ACCOUNT.get(msg);
    this.orderQuantity = AlertFieldIds.QUANTITY.getLong(msg);
    this.isFlagged = AlertFieldIds.FLAGGED.get(msg);
    String symbols = AlertFieldIds.SYMBOLS.get(msg);
    this.values1.addAll(StringUtils.split(symbols, FIELD_SEPARATOR));
    String s = AlertFieldIds.ACCOUNT_LIST.get(msg);
    this.values2.addAll(StringUtils.split(s, FIELD_SEPARATOR));
    s = AlertFieldIds.EXTRA_VALUES.get(msg);
    // Extra values are added only when the field is present; optional values below also skip an
    // empty text.
    if (s != null)
      this.extraValues.addAll(StringUtils.split(s, FIELD_SEPARATOR)); 
    s = AlertFieldIds.OPTIONAL_VALUES.get(msg);
    if (!BaseUtils.isEmpty(s))
      this.optionalValues.addAll(StringUtils.split(s, FIELD_SEPARATOR)); 
    this.label = AlertFieldIds.LABEL.get(msg);
    this.orderId = AlertFieldIds.ORDER_ID.getLong(msg);
    this.price = AlertFieldIds.PRICE.get(msg);
    this.contact = AlertFieldIds.CONTACT.get(msg);
    this.reference = AlertFieldIds.REFERENCE.get(msg);
    // The account given to extras is the first entry of the account list, or null when that list
    // is empty.
    this.extras = new CaptureState(symbols, this.values2.isEmpty() ? null : (String) this.values2.get(0), this.label);
    // Registers this order's symbols in the shared SymbolSet as a side effect of parsing.
    SymbolSet.addSymbols(this.values1);
  }
  
  /**
   * The first flag sets value 2 and the second sets 1: (true, true) gives 3, (true, false) 2,
   * (false, true) 1, and neither gives 0.
   */
  public static int encodeFlags(boolean paramBoolean1, boolean paramBoolean2) {
    int b = paramBoolean1 ? 2 : 0;
    return paramBoolean2 ? (b | 0x1) : b;
  }
  
  /**
   * Adds symbols, account list and label each only when non-empty, so a blank CaptureState adds no
   * fields.
   */
  public static void writeExtras(OrderSubmitMessage paramOrderSubmitMessage, CaptureState paramCaptureState) {
    String str = paramCaptureState.getSymbols();
    if (BaseUtils.isNotEmpty(str))
      paramOrderSubmitMessage.addField(AlertFieldIds.SYMBOLS.toField(str)); 
    str = paramCaptureState.getAccount();
    if (BaseUtils.isNotEmpty(str))
      paramOrderSubmitMessage.addField(AlertFieldIds.ACCOUNT_LIST.toField(str)); 
    str = paramCaptureState.getLabel();
    if (BaseUtils.isNotEmpty(str))
      paramOrderSubmitMessage.addField(AlertFieldIds.LABEL.toField(str)); 
  }
  
  public String getAccount() {
    return this.account;
  }
  
  public StringVector getJoinedExtras() {
    // Splits the extras label on semicolons; for example, a;b gives a and b.
    return StringUtils.splitToList(this.extras.getLabel(), ";");
  }
  
  public Long getPrice() {
    return this.orderId;
  }
  
  public String getOrderId() {
    return this.price;
  }
  
  public List getOptionalValues() {
    return this.optionalValues;
  }
  
  public Long getQuantity() {
    return this.orderQuantity;
  }
  
  public List getValues1() {
    return this.values1;
  }
  
  public List getValues2() {
    return this.values2;
  }
  
  public List getValues3() {
    return this.extraValues;
  }

  /** The extra values as one text, a line each; null when there are none. */
  public String getExtraValuesText() {
    return this.extraValues.isEmpty() ? null : String.join("\n", (List<String>) this.extraValues);
  }
  
  public String getContact() {
    return this.contact;
  }
  
  public String getReference() {
    return this.reference;
  }
  
  public boolean hasLabel() {
    return StringUtils.isListedIn(this.label);
  }
  
  public boolean isFlagged() {
    return this.isFlagged;
  }
  
  /**
   * Account, quantity and count are always written; extras follow only when present.
   */
  public void writeTo(OrderSubmitMessage paramOrderSubmitMessage) {
    paramOrderSubmitMessage.addField(AlertFieldIds.ACCOUNT.toField(this.account));
    paramOrderSubmitMessage.addField(AlertFieldIds.QUANTITY.toLongField(this.orderQuantity));
    paramOrderSubmitMessage.addField(AlertFieldIds.COUNT.toField(count));
    CaptureState captureState = this.extras;
    if (captureState != null)
      writeExtras(paramOrderSubmitMessage, captureState); 
  }
}
