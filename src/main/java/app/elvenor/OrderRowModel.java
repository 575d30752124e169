/*
 * Wraps one StyleResolver as a row with two column views over it and a pair of indexes. The row
 * getters read the resolver again on every call. Each column subclass reaches its owner's resolver
 * and index through the static accessors at the end of the class.
 */
package app.elvenor;

import app.itemlist.StyleResolver;

import app.model.ColumnItem;

public class OrderRowModel extends ColumnItem {
  /**
   * Both columns are built during field initialization, before the constructor assigns order, so a
   * column constructor may only keep the owner reference and must read the resolver later.
   */
  public final OrderTypeColumn primaryColumn = new PrimaryOrderTypeColumn(this);
  public final OrderTypeColumn secondaryColumn = new SecondaryOrderTypeColumn(this);
  public StyleResolver order;
  public int firstIndex;
  public int secondIndex;

  public OrderRowModel(StyleResolver order) {
    this.order = order;
  }

  public OrderTypeColumn getSecondaryColumn() {
    return secondaryColumn;
  }

  public OrderTypeColumn getPrimaryColumn() {
    return primaryColumn;
  }

  public boolean isActive() {
    return order.isEnabled();
  }

  public String getLabel() {
    return order.getSuffix() != null ? order.getSuffix() : "";
  }

  public int getSize() {
    return order.getShadowSize();
  }

  public int getLimit() {
    return order.getShadowColor();
  }

  public void setIndexes(int firstIndex, int secondIndex) {
    this.firstIndex = firstIndex;
    this.secondIndex = secondIndex;
  }

  public abstract class OrderTypeColumn {
    public String getTypeLabel() {
      // The subclass supplies the code, which may carry high bits: for example 16838656, which is
      // 61440 plus 2 to the 24th, masks to 61440 and yields LMT. Any code not listed yields an
      // empty string.
      int i = getTypeCode();

      // only the low 24 bits identify the order type
      switch (i & 0xffffff) {
        case 15073300:
          return "STP";
        case 8508029:
          return "SLMT";
        case 61440:
          return "LMT";
        default:
          return "";
      }
    }

    public abstract int getTypeCode();

    public String getDisplayLabel() {
      String str = getRawLabel();
      return str == null ? "" : str;
    }

    public abstract String getRawLabel();

    public abstract int getSecondaryCode();

    public abstract int getIndex();
  }

  /**
   * These static accessors let the column subclasses read the owner's indexes and resolver.
   */
  public static int getFirstIndex(OrderRowModel orderRowModel) {
    return orderRowModel.firstIndex;
  }

  public static int getSecondIndex(OrderRowModel orderRowModel) {
    return orderRowModel.secondIndex;
  }

  public static StyleResolver getOrder(OrderRowModel orderRowModel) {
    return orderRowModel.order;
  }
}
