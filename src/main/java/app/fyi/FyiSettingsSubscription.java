/*
 * Delegates the subscription lifecycle, config saving and data access to one
 * TradePushSettingsLogic built over this subscription. Subscribing is allowed only when the base
 * rules pass and the client's isFyiAvailable check also passes.
 */
package app.fyi;

import app.attrs.SubscriptionMgr;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiDataHolder;
import atws.shared.fyi.TradePushSettingsLogic;

/**
 * Takes care of subscribing and unsubscribing settings from server.
 */
public class FyiSettingsSubscription extends StateBoundSubscription implements FyiDataHolder {

  public final TradePushSettingsLogic m_settingsModel;

  public FyiSettingsSubscription(BaseSubscription.SubscriptionKey id) {
    super(id);
    SubscriptionMgr.setSubscription(this);
    // The model is created after registration and is given this subscription, so every later
    // lifecycle call on the subscription reaches the same model.
    m_settingsModel = createSettingsModel(this);
  }

  public static TradePushSettingsLogic createSettingsModel(StateBoundSubscription sub) {
    return new TradePushSettingsLogic(sub);
  }

  @Override
  public void saveConfig() {
    m_settingsModel.saveFyiConfig();
  }

  @Override
  public boolean canSubscribe() {
    // The base check runs first and short-circuits, so the availability query is skipped when the
    // base rules already refuse.
    return super.canSubscribe() && BaseClient.getInstance().isFyiAvailable();
  }

  @Override
  public boolean subscribeInBackground() {
    return false;
  }

  @Override
  public void onSubscribe() {
    m_settingsModel.subscribe();
  }

  @Override
  public void onUnsubscribe() {
    m_settingsModel.unsubscribe();
  }

  @Override
  public TradePushSettingsLogic.FyiConfigurationData getData() {
    return m_settingsModel.getConfigDataPublic();
  }

  @Override
  public String getSubscriptionName() {
    return "FyiSettingsSubscription";
  }
}
