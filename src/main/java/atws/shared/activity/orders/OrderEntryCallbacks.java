package atws.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.SharedBaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.web.DownloadManagerMediator;

import atws.app.R;

import app.logging.StringUtils;

import control.AppType;
import control.Record;

import control.RecordListener;

import atws.shared.activity.orders.BuyingPowerDisplay;
import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.OrderTypeSpec;
import orders.PositionDataHolder;

import portfolio.AccountSummary;

import order.state.OrderPreviewState;
import order.state.OrderPreviewSession;

import app.http2.CqeResult;

import utils.CommonUtils2;

/**
 * Host contract for an order entry screen. The default methods do nothing, so an implementer
 * overrides only the events it handles.
 */
public interface OrderEntryCallbacks extends RecordListener, BaseFragmentHost, DoubleValueReceiver, ManualCancelController.ManualCancelHost {
  void resetOrder();

  void clearAll();

  void dismissKeyboard();
  void hideProgress();
  void showProgress();

  boolean hasChanges();

  String getSymbol();
  String getPreviewText();
  String getTitleText();
  String getSymbolText();

  @Override
  void setDoubleValue(double d);

  DownloadManagerMediator getWebHelper();

  boolean isDirty();

  boolean isRulesLoaded();

  /**
   * No warning unless overridden.
   */
  default String getWarningText() { return null; }

  Record getRecord();

  /** An order entry screen's subscription is its order subscription. */
  @Override
  BaseOrderFragment getSubscription();

  /** The fragment that shows the order entry. */
  default SharedBaseFragment getFragmentHost() {
    return getFragment();
  }

  /** The listener that receives the prices of the order's contract. */
  default RecordListener getDelegate() {
    return getRecordListener();
  }

  /** The quote record of the order's contract changed. */
  default void onQuoteRecordChanged(Record rec) {
    onRecordChanged(rec);
  }

  /** Trading is open unless the screen shows the order read-only. */
  default boolean canTrade() {
    return !isReadOnly();
  }

  /** Overnight trading may be offered where it is enabled. */
  default boolean isOvernightAllowed() {
    return isOvernightEnabled();
  }

  default boolean isReadOnlyMode() {
    return isReadOnly();
  }

  /** No order preview is shown unless the screen says so. */
  default boolean isPreviewVisible() {
    return false;
  }

  /** Loads the screen's data again. */
  default void reloadData() {
    refreshView();
  }

  default void refresh() {
    refreshView();
  }

  /** The chosen order type is an algo (IB algo) order type. */
  default boolean isAlgoOrder() {
    OrderTypeSpec spec = getOrderType();
    return spec != null && spec.getOrderType() != null && spec.getOrderType().getType().isIbAlgo();
  }

  /** The model of the order on the screen: its order subscription. */
  default BaseOrderFragment buildModel() {
    return getSubscription();
  }

  /** A record for the order arrived from the market data request. */
  default void handleRecord(Record record) {
    onRecordChanged(record);
  }

  default OrderItem createOrder(OrderFlags flags) {
    return buildOrderItem(flags);
  }

  /** An information text for the screen arrived: it is shown as the status message. */
  default void onInfoReceived(String message) {
    onStatusMessage(message);
  }

  default void setLimitPrice(Double price) {
    setPrice(price);
  }

  /** The subscription registered for the screen (see SharedBaseFragment). */
  BaseSubscription findSubscription();

  /** The order entry asks to open another screen. */
  default void onNewIntent(Intent intent) {
    getActivity().startActivity(intent);
  }

  Record getOrderRecord();

  Record getLastRecord();

  OrderItem getOrderTemplate();

  default OrderStatusRecord getPresetData() { return null; }

  BaseSubscription.SubscriptionKey getSubscriptionCallbacks();

  FragmentActivity getActivity();

  void showOrderDialog(Activity context, Long orderId, String orderWarning);

  String getWarning();

  boolean isEditing();

  void onSubmit();

  void onPostSubmit();

  boolean isSending();

  boolean isSubmitEnabled();

  boolean isAutoSubmit();

  OrderTypeSpec getOrderType();

  Boolean isPriceValid();

  void setPreset(PositionDataHolder presetHolder);

  SharedBaseFragment getFragment();

  /** The fragment whose container holds the order views. */
  default SharedBaseFragment getFragment2() {
    return getFragment();
  }

  Account getAccount();

  boolean isPending();

  boolean isSubmitting();

  boolean isReadOnly();

  boolean isAdvanced();

  char getSideCode();

  void onStart2();

  void applyRules(OrderRulesResponse ocProps, char sideCode);

  String getLabel();
  void setAccount(String accountId, AccountAnnotateData annotateData);

  void setOrderListener(BuyingPowerDisplay buyingPowerDisplay);

  void refreshView();

  OrderItem buildOrderItem(OrderFlags flags);

  void setRulesType(OrderRulesType type, boolean loading);

  void toggleAdvanced();

  /**
   * Overnight trading is off unless overridden.
   */
  default boolean isOvernightEnabled() {
    return false;
  }

  void onSubmitDone();

  default void switchToOvernightTrading() {
    // Without an override, these overnight actions only log an error and change nothing.
    CommonUtils2.logError("switchToOvernightTrading implementation is missing");
  }

  default void hideAndSuppressOvernightTradingAd() {
    CommonUtils2.logError("hideAndSuppressOvernightTradingAd implementation is missing");
  }

  String getExchange();

  void setLoading4(boolean loading);

  void onRefreshOrders();

  @Override
  Activity getHostActivity();

  void setPrice(Double price);

  OrderParams getOrderParams();

  OrderParams getDefaultOrderParams();

  OrderParams createOrderParams(Object... args);

  RecordListener getRecordListener();

  /**
   * The mode flags all default to false, meaning a standard, transmittable, hosted entry.
   */
  default boolean isCompactMode() {
    return false;
  }

  default boolean isCloseMode() {
    return false;
  }

  default boolean isModifyMode() {
    return false;
  }

  default boolean isTransmitDisabled() {
    return false;
  }

  default boolean isStandalone() {
    return false;
  }

  /**
   * The event hooks below are no-ops by default and can be called on any host.
   */
  default void onPreviewReady() {}
  default void clearErrors() {}
  default void onEntryStopped() {}
  default void onBuild() {}
  default void onVisibilityChanged(boolean value) {}
  default void onInit() {}
  default void onOrderCancelled() {}
  default void onDataLoaded() {}
  default void onOrderChanged() {}
  default void showPreview() {}
  default void onRecordLoaded(Record rec) {}
  default void onSelected() {}
  default void onAccountChanged(Account account) { }
  default void onRetrySuccess() {}
  default void onFocusLost() {}
  default void onUpdate() {}
  default void onStatusMessage(String statusMessage) {}
  default void onErrorMessage(String message) {}
  default void onEventReceived(OrderPreviewSession.ImpactPreviewResponse previewSection) {}
  default void onRetry() {}
  default void onLockChanged(boolean lock) {}
  default void onKeyboardHidden() {}
  default void onClose() {}
  default void onHide() {}
  default void onPreviewClosed() {}
  default void onOrderTypeChanged(Oe2OrderType oe2OrderType) {}
  default void onIntentReceived(Intent intent) {}
  /** The hosting activity resumed (called before its resume setup). */
  default void onActivityResumed() {}
  default void onConfigChanged() {}
  default void onRulesResponse(OrderRulesResponse ocProps, char sideCode) {}
  default void onStopChanged(boolean isStop) {}
  default void onShow() {}
  default void onMarketDataUpdate(OrderPreviewState possibleValues) {}
  default void onLoadingChanged(boolean loading) {}
  default void onSubtitleChanged() {}
  default void onAlertReceived(CqeResult alert) {}
  default void onRecordChanged(Record rec) {}
  default void onEntryReset() {}
  /** The hosting activity finished its resume setup. */
  default void onResumeSetupDone() {}
  default boolean isOrderActive() { return false; }
  default boolean isPreview() { return false; }
  default boolean isDefault() { return false; }
  default boolean hasMessage() { return false; }
  default String getTelemetryOrderType() { return null; }
  default String getContractKey() { return null; }
  default String getLimitRoundingLabel() { return null; }
  default String getSymbolForOrder() { return null; }
  /** Null when the order mode is not known yet. */
  default Boolean isCashQuantityMode() { return null; }
  default OrderItem getOrderItem(OrderParamType type) { return null; }
  default OrderItem getPositionDetail() { return null; }
  default boolean requestClarification() { return false; }
  default void resetSliders() {}
  default void resetEditorState() {}
  default void inflateEstimateTotalProfitLossIfNeeded() {}
  default void onAllocationSelected(String id, Account allocation) {}

  /**
   * Shows the account's order disclaimer, for HSBC and new orders, in the screen's disclaimer view;
   * it is never hidden here.
   */
  default void showHsbcDisclaimer(AccountSummary summary) {
    View view = getFragment().getView();
    if (summary != null && StringUtils.isNotEmpty(summary.getDisclaimer()) && AppType.hsbc() && !isModifyMode() && view != null) {
      TextView disclaimer = view.findViewById(R.id.hsbc_order_disclaimer);
      if (disclaimer != null) {
        disclaimer.setText(Html.fromHtml(summary.getDisclaimer(), Html.FROM_HTML_MODE_LEGACY));
        disclaimer.setVisibility(View.VISIBLE);
      }
    }
  }
}
