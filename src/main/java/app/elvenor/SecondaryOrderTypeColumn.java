/*
 * Exposes the owner's resolver padding values, its text value and the row's second index as the
 * secondary column, reading the owner's current state on each call.
 */
package app.elvenor;

public class SecondaryOrderTypeColumn extends OrderRowModel.OrderTypeColumn {
  public final OrderRowModel owner;

  public SecondaryOrderTypeColumn(OrderRowModel orderRowModel) {
    // The qualified super call supplies the enclosing row that the inner base class requires.
    orderRowModel.super();
    owner = orderRowModel;
  }

  @Override
  public int getTypeCode() {
    return OrderRowModel.getOrder(owner).getPaddingX();
  }

  @Override
  public int getSecondaryCode() {
    return OrderRowModel.getOrder(owner).getPaddingY();
  }

  @Override
  public int getIndex() {
    return OrderRowModel.getSecondIndex(owner);
  }

  @Override
  public String getRawLabel() {
    return OrderRowModel.getOrder(owner).getTextValue();
  }
}
