/*
 * Declares shared field descriptors, each bound to a text key, that option-chain code uses to read
 * values by type: objects, dates, text and one regular field. The class is abstract and holds only
 * constants.
 */
package options.chain;

import fields.FieldTypes;

public abstract class OptionChainFields {

  public static final FieldTypes.ObjectField expiriesField = new FieldTypes.ObjectField("expiries");
  public static final FieldTypes.DateField expiryField = new FieldTypes.DateField("expiry");

  public static final FieldTypes.ObjectField backField = new FieldTypes.ObjectField("back");
  /**
   * A separate descriptor from expiryField that uses the same key "expiry".
   */
  public static final FieldTypes.DateField expiryDateField = new FieldTypes.DateField("expiry");
  public static final FieldTypes.ObjectField contractsField = new FieldTypes.ObjectField("contracts");
  public static final FieldTypes.TextField descField = new FieldTypes.TextField("desc");
  public static final FieldTypes.TextField conidField = new FieldTypes.TextField("conid");

  public static final FieldTypes.RegularField regularField = new FieldTypes.RegularField("regular");

  public static final FieldTypes.TextField rdescField = new FieldTypes.TextField("rdesc");
  public static final FieldTypes.TextField ldescField = new FieldTypes.TextField("ldesc");
  public static final FieldTypes.TextField strategyField = new FieldTypes.TextField("strategy");
}
