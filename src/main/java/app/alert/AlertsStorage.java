/*
 * Keeps the alert order book for one account. subscribe sends an alerts request through the
 * Control singleton with this storage as the listener, so each response goes through onAlerts into
 * the inherited onUpdate, and a failure reaches the OrdersCallback. Alerts are keyed by the
 * ALERT_ID field of each message. requestId holds the id of the latest request, and every new
 * request cancels the previous one first. unsubscribe sends a request with an empty account id;
 * its reply, success or failure, cancels that request, clears requestId and unregisters the
 * handler.
 */
package app.alert;

import app.logging.Logger;
import control.Control;
import fields.MessageFields;
import app.fix.FixMessage;
import orders.OrdersCallback;

public class AlertsStorage extends utils.OrderBookHandler implements AlertsListener {

  /**
   * Id returned by Control for the latest alerts request; set to null once the unsubscribe reply
   * arrives.
   */
  public String requestId;
  public account.Account account;

  @Override public AlertOrder createOrder(FixMessage msg) {
    return new AlertOrder(msg);
  }

  public account.Account getAccount() {
    return account;
  }

  /** The alert of that order id, or null. */
  public AlertOrder getOrderById(long orderId) {
    return (AlertOrder) getOrder(orderId);
  }

  @Override public Long getOrderId(FixMessage fixMessage) {
    return MessageFields.ALERT_ID.get(fixMessage);
  }

  /**
   * Subscribe to get alerts updates.
   */
  public void subscribe(account.Account account, OrdersCallback listener) {
    setListener(listener);
    requestAlerts(account.getAccountId(), this);
    // Set only after the request is sent; onFailure and unsubscribe reset it to null.
    this.account = account;
  }

  public final void requestAlerts(String accountId, final AlertsListener listener) {
    // The old id is cancelled before requestId is overwritten, so an earlier request is never left
    // running unnoticed.
    Control.getInstance().cancelRequest(requestId);
    AlertMessage alertMessage = AlertMessage.ofSymbol(accountId);
    AlertResponseHandler callback = new AlertResponseHandler(listener);
    requestId = Control.getInstance().sendAlertsRequest(alertMessage, callback);
  }

  /**
   * Unsubscribe the listener
   */
  public void unsubscribe() {
    account = null;
    // A one-off listener handles this reply, so it never reaches onUpdate or this storage's
    // onFailure.
    requestAlerts("", new AlertsListener() {
      @Override
      public void onFailure(String error) {
        cleanup();
        getFailLogger(AlertsStorage.this).error("IAlertsProcessor.fail requestAlerts fail: " + error);
      }

      @Override
      public void onAlerts(AlertOrderResponse alertResponse) {
        cleanup();
        if (getDebugLogger(AlertsStorage.this).isDebugEnabled()) {
          getInfoLogger(AlertsStorage.this).debug("IAlertsProcessor.onAlerts unsubscribeAlerts OK");
        }
      }

      public void cleanup() {
        getController().cancelRequest(getRequestId(AlertsStorage.this));
        setRequestId(AlertsStorage.this, null);
        // A new handler with a null listener is passed, because the handler built in requestAlerts
        // is not kept.
        getController().unregisterCommand(new AlertResponseHandler(null));
      }
    });

    // The listener is dropped at once, without waiting for the unsubscribe reply.
    setListener(null);
  }

  @Override
  public void onFailure(String error) {
    getLogger().error(".fail requestAlerts fail: " + error);
    OrdersCallback listener = getListener();
    if (listener != null)
      listener.onError(error);
    account = null;
  }

  @Override
  public void onAlerts(AlertOrderResponse alertResponse) {
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(".onAlerts requestAlerts OK: " + alertResponse);
      getLogger().debug(".onAlerts " + alertResponse.getRecords().size() + " alert records.");
    }
    onUpdate(alertResponse);
  }

  @Override
  public void onOrderChanged(Object orders) {
  }

  @Override
  public String getName() {
    return "AlertsStorage";
  }

  /**
   * Static accessors take the instance explicitly; the anonymous listener in unsubscribe reaches
   * this storage through them.
   */
  public static String getRequestId(AlertsStorage instance) {
    return instance.requestId;
  }

  public static void setRequestId(AlertsStorage instance, String requestId) {
    instance.requestId = requestId;
  }

  public static Control getController() {
    return controllerInstance();
  }

  public static Logger getFailLogger(AlertsStorage instance) {
    return instance.getLogger();
  }

  public static Logger getDebugLogger(AlertsStorage instance) {
    return instance.getLogger();
  }

  public static Logger getInfoLogger(AlertsStorage instance) {
    return instance.getLogger();
  }

  public static Control controllerInstance() {
    return Control.getInstance();
  }
}
