/*
 * Command that forwards its results to a JaltaVioCallback: each alert message is wrapped in an
 * ItemCollector and given to onOrders, and each error goes to onError.
 */
package orders;

import commands.BaseCommand;
import app.commands.CommandCallback;
import app.commands.CommandListener;
import app.fix.AlertMessage;

public class OrdersCommandLight extends BaseCommand implements CommandListener, CommandCallback {
  /**
   * Shared by all instances and advanced only by nextId.
   */
  public static int counter;
  public final String name;
  public final JaltaVioCallback processor;

  public OrdersCommandLight(JaltaVioCallback paramJaltaVioCallback, String paramString) {
    this.processor = paramJaltaVioCallback;
    // May be null; OrdersCommand passes null.
    this.name = paramString;
  }

  public static String nextId() {
    // Returns the current value, then increments it: the first call gives "0", the next "1".
    return Integer.toString(counter++);
  }

  @Override
  public void onError(String paramString) {
    this.processor.onError(paramString);
  }

  @Override
  public void onMessage(AlertMessage paramAlertMessage) {
    this.processor.onOrders(new ItemCollector(paramAlertMessage));
  }

  public JaltaVioCallback getProcessor() {
    return this.processor;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public String toString() {
    return "OrdersCommandLight[" + hashCode() + ", processor=" + this.processor + "]";
  }
}
