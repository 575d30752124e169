package atws.shared.activity.orders;

import resources.StringResources;

import app.logging.StringUtils;
import app.resources.StringIds;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.AlertDialogFragment;

import java.util.ArrayList;

import orders.OrderTypeSpec;
import orders.OrderTypeToken;

public abstract class BasicOrderEntryPanel extends OrderTypeDropDownBase {

  private final OrderEntryDataHolder dataHolder;

  public BasicOrderEntryPanel(OrderScreenHost activity, ArrayList<OrderTypeSpec> orderTypes, View view, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
    super(activity, orderTypes, view, listener);
    this.dataHolder = dataHolder;
  }

  /**
   * Preview counts as available only with an attached panel holding staged orders on a single-leg
   * order.
   */
  private boolean isPreviewAvailable() {
    OneCancelsAnotherController attachedPanel = dataHolder.getAttachedPanel();
    return attachedPanel != null && attachedPanel.hasStagedOrders() && !dataHolder.isMultiLeg();
  }

  /**
   * @see OrderTypeDropDownBase#applyRecord(Object)
   */
  @Override
  public void applyRecord(Object data) {
    super.applyRecord(data);

    OrderTypeSpec rawValue = getRawValue();
    // Applies only while the holder is read-only. An editable holder stays in algo mode.
    if (rawValue != null && !rawValue.getOrderType().getType().isIbAlgo() && dataHolder.isReadOnly() && dataHolder.getDropDownMode().ibAlgo()) {
      // We were in IBAlgos mode, but record has a non-algo order type, so switch to basic mode
      dataHolder.setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode, false, false);
    }
  }

  /**
   * @see OrderTypeDropDownBase#getLabelText
   */
  @Override
  public String getLabelText() {
    // The basic-mode message takes precedence over the blocked-type message, in the same order as
    // showBlockedMessage.
    if (isBasicModeRequired()) {
      return StringResources.getString(StringIds.basicModeRequiredMessage);
    } else if (isSimplifiedTypeBlocked(getRawValue())) {
      return String.format(StringResources.getString(StringIds.orderTypeBlockedMessage), getRawValue().getOrderType().getLabel());
    }
    return super.getLabelText();
  }

  /**
   * Is basic mode required in current combination of order parameters.
   */
  private boolean isBasicModeRequired() {
    return isPreviewAvailable() && isIbAlgoSelected();
  }

  /**
   * Whether the value is market on close or limit on close while {@link #isPreviewAvailable()} holds.
   */
  private boolean isSimplifiedTypeBlocked(OrderTypeSpec value) {
    return isPreviewAvailable() &&
        !OrderTypeSpec.isNoneType(value) &&
        (StringUtils.areEqual(value.getOrderType(), OrderTypeToken.MARKET_ON_CLOSE) ||
            StringUtils.areEqual(value.getOrderType(), OrderTypeToken.LIMIT_ON_CLOSE));
  }

  /**
   * Rejected outright while basic mode is required or the type is blocked. Otherwise Limit or
   * Market is accepted while an IB algo is selected, even when the superclass would reject it.
   */
  public boolean canAcceptOrderType(OrderTypeSpec value) {
    return !isBasicModeRequired()
        && !isSimplifiedTypeBlocked(value)
        && (isIbAlgoSelected() && value != null &&
        (StringUtils.areEqual(value.getOrderType(), OrderTypeToken.LIMIT) || StringUtils.areEqual(value.getOrderType(), OrderTypeToken.MARKET)) ||
        super.isValidValue(value));
  }

  /**
   * @see OrderTypeDropDownBase#isValidValue
   *
   * @param value--value to check
   * @return true if value is valid and can be used (applied)
   */
  @Override
  public boolean isValidValue(Object value) {
    // A value that is not an OrderTypeSpec throws ClassCastException here.
    final OrderTypeSpec orderTypeValue = (OrderTypeSpec) value;
    // In case user selects Limit or Market order type from Algo types - it should be accepted
    return canAcceptOrderType(orderTypeValue);
  }

  private void showErrorDialog(String msg) {
    // The host activity must be a FragmentActivity, or the cast throws.
    FragmentActivity fragmentActivity = (FragmentActivity) getHost().getActivity();
    AlertDialogFragment.newInstance(new AlertDialogFragment.AlertDialogArgs()
        .setMessage(msg).setPositiveButtonText(StringResources.getString(StringIds.dialogOk)))
        .show(fragmentActivity.getSupportFragmentManager(), null);
  }

  /**
   * Invoked in case when user want to select Basic/Simplified tab while blocker is applied
   */
  public void showBlockedMessage() {
    if (isBasicModeRequired()) {
      showErrorDialog(StringResources.getString(StringIds.basicModeRequiredMessage));
    } else {
      OrderTypeSpec value = dataHolder.getOrderTypeItem();
      // Null is checked first because isSimplifiedTypeBlocked reads value.getOrderType().
      if (value != null && isSimplifiedTypeBlocked(value)) {
        showErrorDialog(String.format(StringResources.getString(StringIds.orderTypeBlockedMessage), value.getOrderType().getLabel()));
      }
    }
  }
}
