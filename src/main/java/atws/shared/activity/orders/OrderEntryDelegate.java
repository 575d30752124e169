/*
 * Implements OrderEntryView by forwarding each request and event to the OrderEntryCallbacks owner.
 * Most calls map one-to-one onto an owner method, sometimes under a different name or with a
 * converted argument. A few go elsewhere: getOrderRules and getConfig ask the BaseOrderFragment
 * that a subclass supplies through getOrderHost, and getPreviousSelection and registerForResult
 * use the owner's fragment. setOrderModel forwards rules by way of BaseTwsPlatform.runOnUiThread.
 * The only state is the owner and a listener that relays quote record changes to it.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import atws.activity.base.SharedBaseFragment;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.web.DownloadManagerMediator;

import control.Record;

import app.contract.selection.ContractSelectedParcelable;

import order.state.OrderStatusFlags;

import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeSpec;
import orders.PositionDataHolder;

import control.RecordListener;

/**
 * Adapter class to pass required data to the order entry view.
 */
public abstract class OrderEntryDelegate
  implements OrderEntryView
{
  public final OrderEntryCallbacks owner;
  /**
   * Relays each record change to owner.onQuoteRecordChanged; getQuoteSource hands out this
   * listener, whereas getPriceProvider hands out the owner itself.
   */
  public final RecordListener recordCallback = new RecordListener()
  {
    @Override
    public void onRecordChanged(Record rec)
    {
      owner.onQuoteRecordChanged(rec);
    }
  };

  public OrderEntryDelegate(OrderEntryCallbacks fragment)
  {
    owner = fragment;
  }

  @Override
  public Record getCurrentRecord()
  {
    return owner.getRecord();
  }

  @Override
  public DownloadManagerMediator getWebContext()
  {
    return owner.getWebHelper();
  }

  @Override
  public RecordListener getPriceProvider()
  {
    // The owner is itself a RecordListener, so it is returned directly.
    return owner;
  }

  @Override
  public void setRulesType(OrderRulesType type)
  {
    // Always passes false as the owner's second argument.
    owner.setRulesType(type, false);
  }

  @Override
  public Activity getHostActivity()
  {
    return owner.getHostActivity();
  }

  @Override
  public void clearErrors()
  {
    owner.onPreviewReady();
  }

  @Override
  public void onOrderChanged()
  {
    owner.onOrderChanged();
  }

  @Override
  public void startIntent(Intent intent)
  {
    owner.onNewIntent(intent);
  }

  @Override
  public boolean isOffline()
  {

    return owner.isPriceValid();
  }

  @Override
  public void onSelected()
  {
    owner.onSelected();
  }

  @Override
  public boolean isTransmitting()
  {
    OrderSubscription subscription = owner.getSubscription();
    // No subscription counts as not transmitting.
    return subscription != null && subscription.isLoading();
  }

  @Override
  public boolean hasOrderTicket()
  {
    return owner.isReadOnly();
  }

  @Override
  public OrderTypeSpec getOrderType()
  {
    return owner.getOrderType();
  }

  @Override
  public PositionDataHolder getOrderRules()
  {
    BaseOrderFragment fragment = getOrderHost();
    // Null when there is no order host.
    return fragment != null ? fragment.getOrderRules() : null;
  }

  @Override
  public void setOrderModel(final PositionDataHolder rules)
  {
    // The rules are captured and forwarded through BaseTwsPlatform.runOnUiThread instead of
    // reaching owner.setPreset on the caller's thread.
    BaseTwsPlatform.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        forwardRules(rules);
      }
    });
  }

  public final void forwardRules(PositionDataHolder rules)
  {
    owner.setPreset(rules);
  }

  @Override
  public Activity getActivity()
  {
    return owner.getActivity();
  }

  @Override
  public boolean isDetailsShown()
  {
    return owner.isDirty();
  }

  @Override
  public ContractSelectedParcelable getPreviousSelection()
  {
    // Requires a non-null fragment; when it has no arguments, or nothing is stored under the key,
    // the result is null.
    Bundle args = getFragment().getArguments();
    ContractSelectedParcelable result = null;
    if (args != null)
    {
      result = args.getParcelable("atws.contractdetails.data.previous");
    }
    return result;
  }

  @Override
  public boolean isPreviewing()
  {
    // Gives the same answer as isSending.
    return owner.isSending();
  }

  public boolean isVisible()
  {
    return owner.isPending();
  }

  @Override
  public Record getRecord()
  {
    return owner.getLastRecord();
  }

  @Override
  public Boolean getConfirmation()
  {
    return owner.isAdvanced();
  }

  @Override
  public Record getOrderRecord()
  {
    return owner.getOrderRecord();
  }

  @Override
  public void onRetry()
  {
    owner.onRetry();
  }

  @Override
  public OrderRulesResponse getResponse()
  {
    // Unlike isTransmitting, this does not check the subscription, so one must exist when this is
    // called.
    return owner.getSubscription().getRulesResponse();
  }

  @Override
  public ActivityResultLauncher registerForResult(ActivityResultCallback callback)
  {
    // AndroidX allows this registration only before the fragment reaches the started state, so
    // callers must register early.
    return getFragment().registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
  }

  @Override
  public RecordListener getQuoteSource()
  {
    return recordCallback;
  }

  @Override
  public char getActionCode()
  {
    return owner.getSideCode();
  }

  @Override
  public OrderStatusFlags getConfig()
  {
    BaseOrderFragment fragment = getOrderHost();
    // Null when there is no order host.
    return fragment != null ? fragment.getQuoteSource() : null;
  }

  @Override
  public String getLabel()
  {
    return owner.getLabel();
  }

  @Override
  public void clearOrderErrors()
  {
    owner.clearErrors();
  }

  @Override
  public View findViewById(int key)
  {
    View view = owner.findViewById(key);
    return view != null ? view : null;
  }


  @Override
  public String getText()
  {
    return owner.getWarning();
  }

  @Override
  public RecordListener getPriceSource()
  {
    return owner.getDelegate();
  }

  @Override
  public void prepare()
  {
    owner.toggleAdvanced();
  }

  @Override
  public void showOrderDialog(Activity activity, Long orderPk, String conId)
  {
    owner.showOrderDialog(activity, orderPk, conId);
  }

  @Override
  public void onOrder(OrderRulesResponse response, char action)
  {
    // The rules are applied to the owner before it is notified of the response.
    owner.applyRules(response, action);
    owner.onRulesResponse(response, action);
  }

  @Override
  public void resetOrder()
  {
    owner.resetOrder();
  }

  public boolean isInitialized()
  {
    // Gives the same answer as isSubmitEnabled.
    return owner.isSubmitEnabled();
  }

  // ---- the order entry view's requests and events, passed on to the owner

  @Override
  public String getSymbol()
  {
    return owner.getSymbol();
  }

  @Override
  public boolean isSending()
  {
    return owner.isSending();
  }

  @Override
  public boolean isSubmitEnabled()
  {
    return owner.isSubmitEnabled();
  }

  @Override
  public boolean isAuto()
  {
    return owner.isAutoSubmit();
  }

  @Override
  public boolean isAccountSelected()
  {
    // True as soon as the owner has any account.
    return owner.getAccount() != null;
  }

  @Override
  public void reset()
  {
    // Same effect as resetOrder.
    owner.resetOrder();
  }

  @Override
  public void reload()
  {
    owner.reloadData();
  }

  @Override
  public void notifyChanged()
  {
    // Same owner call as onOrderChanged.
    owner.onOrderChanged();
  }

  @Override
  public void updateAll()
  {
    // updateAll, updateUi and refreshLayout all end in owner.refreshView.
    owner.refreshView();
  }

  @Override
  public void updateUi()
  {
    owner.refreshView();
  }

  @Override
  public void refreshLayout()
  {
    owner.refreshView();
  }

  @Override
  public void validate()
  {
    owner.onUpdate();
  }

  @Override
  public void clearState()
  {
    owner.clearAll();
  }

  @Override
  public void clearSelection()
  {
    // Same owner call as onFocusLost.
    owner.onFocusLost();
  }

  @Override
  public void dismissDialogs()
  {
    // Same owner call as resetBusy.
    owner.hideProgress();
  }

  @Override
  public void setPending(boolean pending)
  {
    owner.setLoading4(pending);
  }

  @Override
  public void setReadOnly(boolean viewMode)
  {
    owner.onLockChanged(viewMode);
  }

  @Override
  public void setEditable(boolean toggled)
  {
    // Inverts the flag for the shared lock callback: setEditable(true) reaches
    // onLockChanged(false), while setReadOnly(true) reaches onLockChanged(true).
    owner.onLockChanged(!toggled);
  }

  @Override
  public void setQuote(app.http2.CqeResult quote)
  {
    owner.onAlertReceived(quote);
  }

  @Override
  public void setFilter(order.state.OrderPreviewSession.ImpactPreviewResponse response)
  {
    owner.onEventReceived(response);
  }

  @Override
  public void setAccount(account.Account account)
  {
    owner.onAccountChanged(account);
  }

  public String getTitleText()
  {
    return owner.getTitleText();
  }

  public String getWarningText()
  {
    return owner.getWarningText();
  }

  public String getSubtitle()
  {
    BaseOrderFragment subscription = owner.getSubscription();
    // Null when the owner has no subscription.
    return subscription != null ? subscription.getSubtitle() : null;
  }

  public orders.OrderItem getOrderTemplate(OrderFlags flags)
  {
    // createRequest also goes through this method, so overriding it changes both.
    return owner.buildOrderItem(flags);
  }

  /** The logic's request for the order (preview, submit): the one the screen builds. */
  @Override
  public orders.OrderItem createRequest(OrderFlags flags)
  {
    return getOrderTemplate(flags);
  }

  public boolean canTrade()
  {
    return owner.canTrade();
  }

  public boolean isOvernightAllowed()
  {
    return owner.isOvernightAllowed();
  }

  public boolean isOvernightEnabled()
  {
    return owner.isOvernightEnabled();
  }

  public boolean isPreviewVisible()
  {
    return owner.isPreviewVisible();
  }

  public boolean isRulesLoaded()
  {
    return owner.isRulesLoaded();
  }

  public void applyOrderToPanel()
  {
    BaseOrderFragment subscription = owner.getSubscription();
    // Without a subscription nothing happens.
    if (subscription != null)
    {
      subscription.applyOrderToPanel();
    }
  }

  public void clearOrderPanel()
  {
    BaseOrderFragment subscription = owner.getSubscription();
    if (subscription != null)
    {
      subscription.clearOrderPanel();
    }
  }

  public void showProgress()
  {
    owner.showProgress();
  }

  public void resetBusy()
  {
    owner.hideProgress();
  }

  public void onMarketDataUpdate(order.state.OrderPreviewState data)
  {
    owner.onMarketDataUpdate(data);
  }

  public void onStatusMessage(String message)
  {
    owner.onStatusMessage(message);
  }

  /**
   * Has no effect in this class.
   */
  public void onAccountSelected(String account)
  {
  }

  public void onRefreshOrders()
  {
    owner.onRefreshOrders();
  }

  public void onStart2()
  {
    owner.onStart2();
  }

  public void onInit()
  {
    owner.onInit();
  }

  public void onDataLoaded()
  {
    owner.onDataLoaded();
  }

  public void onConfigChanged()
  {
    owner.onConfigChanged();
  }

  public void onSubtitleChanged()
  {
    owner.onSubtitleChanged();
  }

  public void onVisibilityChanged(boolean visible)
  {
    owner.onVisibilityChanged(visible);
  }

  public void onHide()
  {
    owner.onHide();
  }

  public void onFocusLost()
  {
    owner.onFocusLost();
  }

  public void onLockChanged(boolean lock)
  {
    owner.onLockChanged(lock);
  }

  public void onStopChanged(boolean stop)
  {
    owner.onStopChanged(stop);
  }

  public void onPreviewClosed()
  {
    owner.onPreviewClosed();
  }

  public void showPreview()
  {
    owner.showPreview();
  }

  /**
   * getOrderRules and getConfig treat a null result as absent.
   */
  public abstract BaseOrderFragment getOrderHost();

  public SharedBaseFragment getFragment()
  {
    return owner.getFragmentHost();
  }
}
