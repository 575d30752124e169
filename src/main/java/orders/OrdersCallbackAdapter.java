/*
 * Relays command callbacks to a RawOrdersListener: each incoming alert message is rebuilt as an
 * OrderMessage2 and passed to onData, and errors are passed on unchanged.
 */
package orders;

import commands.BaseCommand;
import app.fix.AlertMessage;

public class OrdersCallbackAdapter extends BaseCommand {
  public final RawOrdersListener handler;

  public OrdersCallbackAdapter(RawOrdersListener paramRawOrdersListener) {
    this.handler = paramRawOrdersListener;
  }

  @Override
  public void onError(String paramString) {
    this.handler.onError(paramString);
  }

  @Override
  public void onMessage(AlertMessage paramAlertMessage) {
    OrderMessage2 orderMessage2 = new OrderMessage2(paramAlertMessage);
    this.handler.onData(orderMessage2);
  }
}
