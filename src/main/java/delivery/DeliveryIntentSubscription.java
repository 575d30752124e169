/*
 * Web-driven subscription for the physical delivery web app. On subscribe it replaces any earlier
 * REST logic with a DeliveryRestLogic that uses this subscription's account, then starts it,
 * starts the web app and registers a PHYSICAL_DELIVERY command with Control. Unsubscribing
 * unregisters that same command and destroys the REST logic. Incoming JSON is passed on only as
 * its P object, and only when its T type equals BT, ignoring case. The handshake reads the
 * delivery key when it is created, so setDeliveryKey affects only later handshakes.
 */
package delivery;

import account.Account;
import atws.activity.melneno.CexCommand;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.RestWebAppName;
import melneno.WebAppDownloadRequest;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class DeliveryIntentSubscription extends WebDrivenSubscription {

  /**
   * Delivery key sent in the handshake; null until setDeliveryKey is called.
   */
  public String m_deliveryKey;
  public NamedRestWebAppUrlLogic restLogic;
  /**
   * Kept so onUnsubscribe can unregister the same command instance that onSubscribe registered.
   */
  public WebDrivenCommand deliveryCommand;

  public DeliveryIntentSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
    super(subscriptionKey);
  }

  @Override
  public String processReceivedData(JSONObject json, String id) throws JSONException {
    return extractData(json);
  }

  @Override
  public String preProcessReceivedData(JSONObject json) {
    try {
      // P is read before the type check, so any message without a P object, or without T, throws
      // JSONException, which is logged and gives null.
      JSONObject pObj = json.getJSONObject("P");
      String type = json.getString("T");
      if (CommonUtils2.isLogEnabled()) {
        CommonUtils2.logDebug(String.format("DeliverySubscription.preProcessReceivedData: type=%s (data=%s)", type, json));
      }
      // only "BT" messages carry a payload to pass on
      pObj = CommonUtils2.equalsIgnoreCase(type, "BT") ? pObj : null;
      return pObj != null ? pObj.toString() : null;
    } catch (JSONException e) {
      CommonUtils2.logError(e.getMessage());
    }
    return null;
  }

  @Override
  public WebAppDownloadRequest createDownloadRequest() {
    return null;
  }

  @Override
  public String getPostData() {
    return null;
  }

  @Override
  public WebDrivenCommand.Type getCommandType() {
    return WebDrivenCommand.Type.PHYSICAL_DELIVERY;
  }

  @Override
  public void onSubscribe() {
    // The previous REST logic is destroyed before a new one is made and started, so repeated
    // subscribes do not leave two running.
    RestWebAppUrlLogic restLogic = this.restLogic;
    if (restLogic != null) {
      restLogic.destroy();
    }
    (this.restLogic = new DeliveryRestLogic(this)).start();
    initWebApp();

    Control.getInstance().registerCommand(createDeliveryCommand());
    // The inherited pending flag is cleared only after the command is registered.
    requestPending.set(false);
  }

  @Override public boolean canSubscribe() {
    // Subscribing must also wait until the web app is loaded.
    return isWebAppLoaded() && super.canSubscribe();
  }

  @Override
  public void onUnsubscribe() {
    Control.getInstance().unregisterCommand(deliveryCommand);
    RestWebAppUrlLogic restLogic = this.restLogic;
    if (restLogic != null) {
      restLogic.destroy();
    }
    super.onUnsubscribe();
  }

  @Override
  public String loggerName() {
    return "DeliveryIntentSubscription";
  }

  @Override
  public WebAppHandshake createHandshake() {
    return new CexCommand(getHandshakeParams(), null, m_deliveryKey);
  }

  public class DeliveryRestLogic extends NamedRestWebAppUrlLogic {

    public DeliveryRestLogic(WebDrivenHost host) {
      super(host, RestWebAppName.PHYSICAL_DELIVERY);
    }

    @Override
    public Account getAccount() {
      return DeliveryIntentSubscription.this.getAccount();
    }

    @Override
    public boolean requiresAccount() {
      // The delivery REST logic needs an account, taken from the enclosing subscription.
      return true;
    }

  }

  /**
   * Sets the delivery key passed to the handshake.
   */
  public void setDeliveryKey(String key) {
    m_deliveryKey = key;
  }

  public final WebDrivenCommand createDeliveryCommand() {
    // Stores the new command in deliveryCommand as it returns it.
    return deliveryCommand = new WebDrivenCommand(getCommandId(), getCommandHandler(), getCommandType().type());
  }
}
