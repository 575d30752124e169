/*
 * An OrdersCommandLight with a null name that reports its command name as "orders"; messages and
 * errors reach the given callback through the inherited handlers.
 */
package orders;

import command.CommandHandler;
import app.commands.CommandListener;

public class OrdersCommand extends OrdersCommandLight implements CommandListener, CommandHandler {
  public OrdersCommand(JaltaVioCallback paramJaltaVioCallback) {
    super(paramJaltaVioCallback, null);
  }

  @Override
  public String getCommandName() {
    return "orders";
  }

  @Override
  public String toString() {
    return "OrdersCommand[" + hashCode() + ", processor=" + getProcessor() + "]";
  }
}
