/*
 * Order-entry price field that takes its value from an order record's source name. It becomes
 * read-only when the holder allows cash but does not support algo orders. The remaining overrides
 * return fixed resource ids and the trailing-limit field spec.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.xml.tags.AlertFieldIds;

import orders.LabeledInt;
import orders.OrderData;

public class OrderParamItemAmount extends PriceFieldBase {

  public OrderParamItemAmount(OrderEntryView dialogView, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder holderData) {
    super(holderData, dialogView, null, dialogView.findViewById(ViewIds.h0), ViewIds.G, ViewIds.S1, listener, ViewIds.F0, ViewIds.G0, ViewIds.H0, ViewIds.I0);
  }

  @Override
  public void applyRecord(Object object) {
    OrderData data = (OrderData) object;
    applyValue3(data.getSourceName());
  }

  @Override
  public int getMaxRange() {
    return ViewIds.sb;
  }

  @Override
  public LabeledInt getFieldSpec() {
    return BaseOrderEntryDataHolder.TRAIL_LIMIT_TYPE;
  }

  @Override
  public void onUpdate() {
    OrderEntryDataHolder holder = getHolder();
    // This is recomputed on every update, so read-only state follows the holder's current flags.
    setReadOnly(holder.isCashAllowed() && !holder.supportsAlgoOrders());
  }

  @Override
  public int getMaxLines() {
    return AlertFieldIds.D3.getId();
  }
}
