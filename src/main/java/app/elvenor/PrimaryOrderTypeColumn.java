/*
 * Exposes the owner's resolver margin values, its extra value and the row's first index as the
 * primary column, reading the owner's current state on each call.
 */
package app.elvenor;

public class PrimaryOrderTypeColumn extends OrderRowModel.OrderTypeColumn {
  public final OrderRowModel owner;

  public PrimaryOrderTypeColumn(OrderRowModel orderRowModel) {
    // The qualified super call supplies the enclosing row that the inner base class requires.
    orderRowModel.super();
    owner = orderRowModel;
  }

  @Override
  public int getTypeCode() {
    return OrderRowModel.getOrder(owner).getMarginX();
  }

  @Override
  public int getSecondaryCode() {
    return OrderRowModel.getOrder(owner).getMarginY();
  }

  @Override
  public int getIndex() {
    return OrderRowModel.getFirstIndex(owner);
  }

  @Override
  public String getRawLabel() {
    return OrderRowModel.getOrder(owner).getExtraValue();
  }
}
