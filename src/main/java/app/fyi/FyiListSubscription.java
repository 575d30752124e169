/*
 * Ties a notification table model to a subscription's lifecycle. Construction and each onSubscribe
 * register the instance with SubscriptionMgr. onSubscribe marks the table as loading and asks the
 * counter for configuration. Only that reply shows the table, and only while still subscribed and
 * no logout is in progress. Binding a table fragment attaches its adapter, unbinding resets it,
 * and onUnsubscribe hides the table.
 */
package app.fyi;

import app.attrs.SubscriptionMgr;
import app.fyi.config.FYIConfigurationListener;
import app.fyi.counter.FyiCounter;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiListTableModel;
import atws.shared.fyi.FyiModelHolder;
import atws.ui.table.TableListFragment;

import java.util.List;

public abstract class FyiListSubscription extends FyiModelHolder {

  public final FyiListTableModel tableModel = new FyiListTableModel();

  public FyiListSubscription(BaseSubscription.SubscriptionKey id) {
    super(id);
    SubscriptionMgr.setSubscription(this);
  }

  /**
   * Static accessor through which the anonymous configuration listener reaches this subscription's
   * table model.
   */
  public static FyiListTableModel tableModelOf(FyiListSubscription subscription) {
    return subscription.tableModel;
  }

  @Override
  public FyiListTableModel getTableModel() {
    return tableModel;
  }

  @Override
  public void onFragmentUnbound(BaseFragmentHost f) {
    if (f instanceof TableListFragment) {
      ((TableListFragment) f).resetAdapter();
    } 
  }

  @Override
  public boolean canSubscribe() {
    return super.canSubscribe() && BaseClient.getInstance().isFyiAvailable();
  }

  @Override
  public void onFragmentBound(final BaseFragmentHost f) {
    if (f instanceof TableListFragment) {
      ((TableListFragment) f).attachAdapter();
    } 
    // This runs on every bind, even for fragments that are not tables, so it replaces a LOADING
    // status set earlier by onSubscribe.
    tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
  }

  @Override
  public void onSubscribe() {
    SubscriptionMgr.setSubscription(this);
    tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.LOADING);
    tableModel.notifyItemsAdded();
    FyiCounter counter = BaseClient.getInstance().getFyiCounterInstance();
    // With no counter instance no request is made, so the status stays LOADING and onShow is not
    // called from here.
    if (counter != null) {
      counter.requestConfiguration(new FYIConfigurationListener() {

        @Override
        public void onCode(int code) {
        }

        @Override
        public void onMessage(String msg) {
          getLogger().warning(msg);
        }

        @Override
        public void onConfigurations(int messageId, List configuration) {
          if (isSubscribed() && !AutoLogoutMgr.isLoggingOut()) {
            tableModelOf(FyiListSubscription.this).onShow();
            getLogger().log("FyiSubscription subscribed", true);
          } else {
            getLogger().log("FyiSubscription subscribe cancelled", true);
          }
        }
      });
    }
  }

  @Override
  public void onUnsubscribe() {
    tableModel.onHide();
    getLogger().log("FyiSubscription unsubscribed", true);
  }
}
