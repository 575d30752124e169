/*
 * Runs the Impact order entry screen, used both for new orders and for showing or changing an
 * existing order. onViewReady builds the views, creates an ImpactOrderEntryDataHolder around an
 * ImpactOrderDelegate, and gets an ImpactOrderSubscription, which sends order rules, record
 * updates, buying power and totals back through processOrderRules, onRecordUpdate,
 * onBuyingPowerChanged and setTotalEstimate. m_orderStatusMode together with modify mode picks
 * status mode or edit mode, and changing it rebinds the bottom panel. Submitting goes from the
 * preview button or transmit slider into an OrderPreviewBottomSheetDialogFragment, whose callback
 * sends exchange choices back to the event contract selector. Static helpers work out an estimated
 * total from quotes, order type and size, and style a debit or credit tag beside it.
 */
package atws.impact.orders;

import account.Account;
import account.AccountAnnotateData;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.SharedBaseFragment;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.activity.orders.OrderEventFlow;
import atws.activity.orders.OvernightTradingAdFragment;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.app.R;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.activity.base.ActivityStateHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.BuyingPowerDisplay;
import atws.shared.activity.orders.OddLotController;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderIntentArgs;
import atws.shared.activity.orders.OrderMarketDataLogic;
import atws.shared.activity.orders.OrderRequestSource;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.OvernightBanner;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.orders.OrderStatus;
import atws.shared.orders.preview.ExchangeSelector;
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import atws.shared.orders.preview.OrderPreviewUtil;
import atws.shared.ui.ComplianceAnnotationUtil;
import atws.shared.ui.ImpactOptionDetailDividendView;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.ui.PricePanelUpdater;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;
import atws.shared.util.OrderDisplayUtil;
import atws.shared.util.PacedClickUtil;

import android.graphics.Color;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.EventContractData;
import control.MarketDataAvailability;
import control.Record;
import control.TradeAction;

import crypto.ContractClarificationOrigin;

import app.dialog3.MessageDialog;
import dialogs.TwsAlertDialog;

import app.marker.EventContractMultiExchangeParams;

import app.activity.base.EventContractPanel;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.Objects;

import app.impact.ImpactOrderDelegate;
import app.impact.ImpactOrderEntryDataHolder;
import app.impact.ImpactOrderSubscription;
import orderentry.ImpactPricePanelUpdater;
import app.impact.OrderFactory;
import app.impact.ParcelableOrderFlags;
import app.impact.SharesTextView;
import app.impact.TitlePanelInsetHelper;

import orderinfo.OrderDescriptor;

import orders.NewOrderRequest;
import orders.OrderData;
import orders.OrderKey;
import orders.OrderRulesExtras;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import app.fenvenia.OrderTypeItem;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;
import orders.PositionDataHolder;
import orders.OrderRecord;
import orders.TimeInForce;

import portfolio.AccountSummary;

import app.orders.ui.OrderEntryPresets;

import app.pricepanel.PricePanelView;

import app.quote.QuotePersistentItem;

import resources.ResourceUtils;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.NumberUtils;
import utils.PrivacyModeSnackbar;
import utils.dialog.DialogParams;
import utils.dialog.TwsDialogFragment;

public class ImpactOrderEditFragment
  extends BaseOrderEditFragment<ImpactOrderDelegate, ImpactOrderSubscription, ImpactOrderEntryDataHolder>
{
  /**
   * Shared formatter that updateEstimateText passes to OrderUtils.formatQuantityWithCurrency when
   * it renders a non-zero total.
   */
  public static final DecimalFormat defaultFormat = NumberUtils.getDefaultFormat();
  public View m_estimateContainer;
  public TextView m_totalEstimate;
  public View m_estimateSeparator;
  public SharesTextView m_sharesTextView;
  public TextView m_totalEstimateValue;
  public TextView m_debitCreditFlag;
  public TextView m_totalEstimateLabel;
  public TextView m_crossCurrencyButton;
  public TextView m_costImpactButton;
  public View m_orderTypeDecoration;
  public TextView m_orderTypeDecorText;
  public ImageView m_orderTypeDecorIcon;
  /**
   * Status mode flag, set only through setOrderStatusMode. ANDed with isModifyMode() it gives
   * isModifyingOrder(), which picks the bottom panel layout, the preview button label and whether
   * the price panel is editable. It survives recreation as the enabled flag of m_orderFlags.
   */
  public boolean m_orderStatusMode;
  /**
   * Captured in bindPricePanel as the value of isModifyingOrder() at that moment. allowPriceEdit
   * returns false while it is true, whatever the base class allows.
   */
  public boolean m_pricePanelEnabled;
  public View m_fundsOnHoldContainer;
  public TextView m_fundsOnHoldValue;
  public ImageView m_fundsOnHoldWarning;
  public ContractClarificationUILogic m_clarificationLogic;
  public QuoteInfoPermissionView m_quoteInfoPermission;
  public View m_optPerfDetailView;
  public View m_directedExchangePanel;
  public TextView m_directedExchangeText;
  public View m_recurringInvestmentAds;
  public TextView m_recurringInvestmentAdsText;
  public View m_orderButtonsContainer;
  public View m_forecastTraderButtons;
  public Button m_openInForecastTraderButton;
  public View m_titlePanelView;
  public TitlePanelInsetHelper m_titlePanelInsetHelper;
  public TitleViewModel m_titleViewModel;
  public PricePanelView m_pricePanelView;
  public ViewGroup m_pricePanelContainer;
  public OddLotController m_oddLotController;
  public AccountRelatedDataUpdateLogic m_accountDataUpdateLogic;
  public ImpactOptionDetailDividendView m_dividendView;
  public ImpactOptionGreekView m_greekView;
  public Button m_previewButton;
  public TwsSlider m_transmitSlider;
  public View m_cancelOrderButton;
  public View m_bottomPanelAdditionalInfo;
  /**
   * Edit state parcelled under "atws.act.order.edit_state" in onSaveInstanceStateGuarded and
   * replaced wholesale by restoreFromBundle. Its enabled flag carries m_orderStatusMode across
   * recreation, and its control type is pushed into the holder in attachHolder.
   */
  public ParcelableOrderFlags m_orderFlags = new ParcelableOrderFlags();
  /**
   * Set the first time setupOptionPerformance finds the contract eligible. Later calls only toggle
   * visibility, so the performance detail fragment and its header listener are set up at most once
   * per fragment instance.
   */
  public boolean m_optPerfShown = false;
  /**
   * Both a completed swipe and a tap on the transmit slider go through the same handleSubmit, so a
   * tap submits exactly like a full swipe.
   */
  public final TwsSlider.SubmitListener m_submitListener = new TwsSlider.SubmitListener()
  {
    @Override
    public void onSliderCompleted(View view)
    {
      handleSubmit(view);
    }

    @Override
    public void onSliderTapped(View view) {
      handleSubmit(view);
    }

    // Acts only while connected and with both holder and subscription present. When the order
    // panel is not visible and the event came from m_transmitSlider, preview mode opens the
    // preview sheet and any other mode runs refreshView. If the panel is already visible, or the
    // view is some other view, it only logs an error.
    public final void handleSubmit(View view) {
      ImpactOrderEntryDataHolder holder = getOrderHolder();
      ImpactOrderSubscription orderSubscription = getSubscription();
      if (Control.instance().isConnected() && holder != null && orderSubscription != null) {
        if (!orderSubscription.isPanelVisible() && view == m_transmitSlider) {
          if (holder.isPreviewMode()) {
            showOrderPreview();
          } else {
            ImpactOrderEditFragment.this.refreshView();
          }
        } else {
          logger.err("handleOrder:Unknown slider-view=" + view);
        }
      }
    }
  };
  /**
   * Handed to every preview sheet, in showOrderPreview and again in createContentView, so the
   * sheet can report an exchange choice and ask for a fresh preview.
   */
  public final ExchangeSelector.SelectionCallback m_exchangeSelectorCallback = new ExchangeSelector.SelectionCallback()
  {
    @Override
    public void onExchangeSelected(ComboContract contract, boolean isLocateRequested)
    {
      // The chosen combo is passed to the subscription's selector as its conidEx string.
      // requireNonNull makes a missing selector fail right away with a NullPointerException
      // instead of later.
      EventContractSelector eventContractSelector = getSubscription().getEcSelector();
      Objects.requireNonNull(eventContractSelector);
      eventContractSelector.setSelection(false, contract.toConidExString(), isLocateRequested);
    }

    @Override
    public void onRequestPreview()
    {
      // Any open preview sheet is found by tag and dismissed before a new one is shown, so only
      // one sheet holds the old data. dismissAllowingStateLoss also works after the state has been
      // saved.
      OrderPreviewBottomSheetDialogFragment fragment = (OrderPreviewBottomSheetDialogFragment)getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
      if (fragment != null) {
        fragment.dismissAllowingStateLoss();
      }
      showOrderPreview();
    }
  };

  /**
   * Scrolls to the chart's bottom edge, measured in its parent's coordinates, so the whole chart
   * comes into view after the section expands.
   */
  public static void smoothScrollToView(NestedScrollView scroller, View performanceChart)
  {
    scroller.smoothScrollTo(0, performanceChart.getBottom());
  }

  /**
   * The focused editor's form of updateEstimateText: an order type spec, the limit price before the stop price.
   */
  public static void updateEstimateAmount(TextView estimate, TextView flag, Record record, OrderRulesResponse rules, char side, String multiplier, OrderTypeSpec type, Double limitPrice, Double stopPrice, Double size)
  {
    // Only reorders the prices: it takes limit before stop and passes them into
    // updateEstimateText's stop-then-limit order, leaving all other arguments unchanged.
    updateEstimateText(estimate, flag, record, rules, side, multiplier, type, stopPrice, limitPrice, size);
  }

  /** updateEstimateText for an order type spec. */
  public static void updateEstimateText(TextView estimate, TextView flag, Record record, OrderRulesResponse rules, char side, String multiplier, OrderTypeSpec type, Double stopPrice, Double limitPrice, Double size)
  {
    // Wraps the spec's token in a new OrderTypeItem. A null spec stays null, which the item
    // overload treats as an undefined type and shows the placeholder.
    updateEstimateText(estimate, flag, record, rules, side, multiplier, type == null ? null : new OrderTypeItem(type.token()), stopPrice, limitPrice, size);
  }

  /**
   * Estimates the order value as price × size × multiplier and shows it with a debit or credit
   * tag. For example, a buy limit at 10 with ask 10.5 and bid 10.4 picks min(10, 10.4) = 10; with
   * size 2 and a multiplier string that parses to 100, the total is 10 × 2 × 100 = 2000. Nothing
   * happens unless the view, the rules and the record are all present.
   */
  public static void updateEstimateText(TextView estimate, TextView flag, Record record, OrderRulesResponse rules, char side, String multiplier, OrderTypeItem type, Double stopPrice, Double limitPrice, Double size)
  {
    if (estimate != null && rules != null && record != null) {
      boolean buySide = TradeAction.fromCode(side).isBuy();
      // Bid and ask are first snapped to the rules' increments with adjustToRules, then scaled for
      // display with scaleForDisplay, so the estimate uses the same prices the user sees.
      Double bidPrice = OrderRulesResponse.scaleForDisplay(OrderUtils.adjustToRules(record.getBidPrice(), rules), rules);
      double minValue = Double.MIN_VALUE;
      double total = Double.MAX_VALUE;
      // A missing quote becomes Double.MAX_VALUE on the buy side and Double.MIN_VALUE, the
      // smallest positive double, on the sell side. That way the min (buy) or max (sell) taken
      // below always picks the other, real price.
      double bidValue = CommonUtils2.toDouble(bidPrice, buySide ? Double.MAX_VALUE : Double.MIN_VALUE);
      double askValue = CommonUtils2.toDouble(OrderRulesResponse.scaleForDisplay(OrderUtils.adjustToRules(record.getAskPrice(), rules), rules),
        buySide ? Double.MAX_VALUE : Double.MIN_VALUE);
      // Quotes that exist but fail isValidValue get the same side-dependent fallback as missing
      // ones.
      if (!CommonUtils2.isValidValue(bidValue)) {
        if (buySide) {
          bidValue = Double.MAX_VALUE;
        } else {
          bidValue = Double.MIN_VALUE;
        }
      }
      if (!CommonUtils2.isValidValue(askValue)) {
        if (buySide) {
          askValue = Double.MAX_VALUE;
        } else {
          askValue = Double.MIN_VALUE;
        }
      }
      double price;
      // An undefined order type leaves price at Double.MAX_VALUE, so total is never computed from
      // it.
      if (!OrderTypeItem.isUndefined(type)) {
        boolean stopType = StringUtils.isEqual(type.getToken(), OrderTypeToken.STOP);
        double zero = 0.0;
        if (stopType) {
          // Stop orders pick the lowest of stop, ask and bid for a buy, and the highest for a
          // sell. An invalid sell stop counts as 0, so the quotes win; for example, a sell stop of
          // 9 against bid 9.5 and ask 9.6 prices at 9.6.
          double stopValue = CommonUtils2.toDouble(OrderRulesResponse.scaleForDisplay(stopPrice, rules), buySide ? Double.MAX_VALUE : minValue);
          if (buySide) {
            price = Math.min(stopValue, Math.min(askValue, bidValue));
          } else {
            price = Math.max(CommonUtils2.isValidValue(stopValue) ? stopValue : zero, Math.max(askValue, bidValue));
          }
        } else if (StringUtils.isEqual(type.getToken(), OrderTypeToken.MARKET)) {
          // Market orders take the price the order would cross: the ask for a buy, the bid for a
          // sell.
          price = buySide ? askValue : bidValue;
        } else if (StringUtils.isEqual(type.getToken(), OrderTypeToken.LIMIT)) {
          // Limit orders use the same min or max rule as stops, with the limit price in place of
          // the stop price. A sell limit of 11 against bid 10.4 and ask 10.5 gives max(11, 10.5) =
          // 11.
          double limitValue = CommonUtils2.toDouble(OrderRulesResponse.scaleForDisplay(limitPrice, rules), buySide ? Double.MAX_VALUE : minValue);
          if (buySide) {
            price = Math.min(limitValue, Math.min(askValue, bidValue));
          } else {
            price = Math.max(CommonUtils2.isValidValue(limitValue) ? limitValue : zero, Math.max(askValue, bidValue));
          }
        } else {
          // Order types other than stop, market and limit get no estimate.
          price = Double.MAX_VALUE;
        }
      } else {
        price = Double.MAX_VALUE;
      }
      // Total is computed only when price, size and multiplier are all usable. Otherwise it keeps
      // its starting value of Double.MAX_VALUE.
      if (CommonUtils2.isValidValue(price) && size != null && CommonUtils2.isValidValue(size) && StringUtils.isNotEmpty(multiplier)) {
        total = price * size * NumberUtils.getMultiplier(multiplier);
      }
      // A zero total, or one that isValidValue rejects, shows OrderFactory.placeholder and hides
      // the tag. Otherwise the amount is shown with its currency, and the tag comes from the side
      // and the total.
      if (CommonUtils2.isValidValue(total) && !CommonUtils2.isZero(total)) {
        estimate.setText(OrderUtils.formatQuantityWithCurrency(rules, true, total, defaultFormat, ""));
        setDebitCreditTip(flag, BaseUIUtil.getDebitCreditTip(buySide ? 'B' : 'S', total));
      } else {
        estimate.setText(OrderFactory.placeholder);
        setDebitCreditTip(flag, BaseUIUtil.DebitCreditTip.NONE);
      }
    }
  }

  /**
   * Used when the user declines the overnight dialog. The focused editor is refreshed first. Then
   * the rollback time in force is restored if the bundle had one; if not, overnight trading is set
   * to the state the dialog found, so nothing changes.
   */
  private void applyOvernightTradingChoice(boolean overnightEnabled, TimeInForce rollbackTif)
  {
    ImpactOrderEditActivity activity = getOrderActivity();
    if (activity != null) {
      Oe2EditorBottomSheetDialog.refreshEditor(activity);
    }
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (holder != null) {
      if (rollbackTif != null) {
        holder.rollbackTif(rollbackTif);
      } else {
        holder.setOvernightTrading(overnightEnabled);
      }
    }
  }

  /**
   * Opens the focused editor only when the host activity is an ImpactOrderEditActivity. Otherwise
   * the call does nothing, and null args means no extra options.
   */
  private void openFocusedEditor(Bundle args) {
    FragmentActivity activity = getHostActivity();
    if (activity instanceof ImpactOrderEditActivity) {
      ((ImpactOrderEditActivity)activity).openFocusedEditor(args);
    }
  }

  /**
   * When the record has contract details, amount-based records get their full description and all
   * others just the symbol. Without contract details the title comes from contractDetails,
   * underlying first and then symbol, so contractDetails must be non-null in that case.
   */
  public static String getDisplayTitle(Record record, QuotePersistentItem contractDetails)
  {
    ContractDetails cd;
    if (record != null) {
      cd = record.getContractDetails();
    } else {
      cd = null;
    }
    String title;
    if (cd != null) {
      if (OrderUtils.isAmountBased(record)) {
        title = ContractDescription2.describeRecord(record);
      } else {
        title = cd.getSymbol();
      }
    } else {
      title = contractDetails.getUnderlying();
      if (!StringUtils.isNotEmpty(title)) {
        title = contractDetails.getSymbol();
      }
    }
    return StringUtils.notNull(title);
  }

  /**
   * Hides the view for NONE. DEBIT is styled with the sell container colors and CREDIT with the
   * buy container colors. Any other value throws InvalidParameterException.
   */
  public static void setDebitCreditTip(TextView textView, BaseUIUtil.DebitCreditTip tip)
  {
    if (textView != null) {
      if (tip == BaseUIUtil.DebitCreditTip.NONE) {
        textView.setVisibility(View.GONE);
      }
      else if (textView.getTag() != tip)
      {
        // Restyling runs only when the tip differs from the one cached in the view's tag, so
        // repeated estimate refreshes with the same side do not reapply text and colors.
        textView.setVisibility(View.VISIBLE);

        switch (tip)
        {
        case DEBIT:
          textView.setText(R.string.DEBIT);
          textView.setTextColor(BaseUIUtil.getThemeColorStateList(textView.getContext(), R.attr.colorOnSellContainer));
          textView.setBackgroundTintList(BaseUIUtil.getThemeColorStateList(textView.getContext(), R.attr.colorSellContainer));
          break;
        case CREDIT:
          textView.setText(R.string.CREDIT);
          textView.setTextColor(BaseUIUtil.getThemeColorStateList(textView.getContext(), R.attr.colorOnBuyContainer));
          textView.setBackgroundTintList(BaseUIUtil.getThemeColorStateList(textView.getContext(), R.attr.colorBuyContainer));
          break;
        default:
          throw new InvalidParameterException("Unknown kind of DebitCreditTip arrived: " + tip);
        }
      }

      // The tag is written after every call, NONE included. A later DEBIT or CREDIT therefore
      // always differs from a hidden state and makes the view visible again.
      textView.setTag(tip);
    }
  }

  /**
   * Opens the preview sheet for the current order. A non-empty description from the holder is
   * taken as a validation message: it is shown through the subscription and no preview opens. The
   * sheet receives the order as parcelable data plus the symbol, side, origin and header
   * descriptor.
   */
  private void showOrderPreview()
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    ImpactOrderSubscription subs = getSubscription();
    if (holder != null && subs != null) {
      String error = holder.buildDescription().toString();
      if (StringUtils.isNotEmpty(error)) {
        subs.showMessage(error);
        return;
      }
      // Built for the TRANSMIT context. If it cannot be built, no preview opens and nothing is
      // logged.
      OrderDataParcelable data = buildOrderDataFor(OrderDataParcelable.ParcelableContext.TRANSMIT);
      if (data != null) {
        Account account = holder.getAccount();
        if (account != null) {
          data.setAccountId(account.getId());
        }
        Record record = getOrderRecord();
        SecurityType securityType = SecurityType.fromCode(record.getSecType());
        TradeAction side = TradeAction.fromCode(getSideCode());
        String symbol = OrderPreviewUtil.getRecordSymbol(record, getPreviewText());

        Bundle args = new Bundle();
        args.putString("atws.activity.symbol.extended", symbol);
        args.putString("atws.activity.underlying.secType", SecurityType.fromCode(record.getSecType()).getCode());
        // The same contract arguments and conidExchange the fragment was opened with are passed
        // on, so the preview refers to the same contract.
        args.putParcelable("atws.contractdetails.data", editState.getArgs());
        args.putString("atws.activity.conidExchange", editState.getArgs().conidExchange());
        args.putBoolean("atws.act.contractdetails.orderClose", CommonUtils2.toBoolean(orderClose, false));
        args.putBoolean("atws.activity.impact.preview.opened_from_swap_order", false);
        args.putParcelable("atws.act.order.orderData", data);
        OrderRulesResponse orderRules = subs.getOrderRulesResponse();
        // The order rules are passed as an OrderKey made of the rules' account id and timestamp,
        // not as the rules object itself.
        if (orderRules != null) {
          args.putParcelable("atws.act.order.orderRules", new OrderKey(orderRules.getAccountId(), orderRules.getTimestamp()));
        }

        args.putChar("atws.act.contractdetails.orderSide", side.getCode());
        // Asks the preview flow to close the screen once the order is submitted.
        args.putBoolean("impact.activity.status.close_screen_on_submit", true);

        args.putString("atws.act.contractdetails.orderOrigin", OrderPreviewUtil.getOrderOrigin(editState));
        OrderRulesResponse rules = holder.getOrderRulesResponse();
        // Without rules the unit name is empty in the header descriptor.
        String unitName = rules != null ? rules.getUnitName() : "";

        args.putParcelable("atws.activity.impact.preview.order_preview_header_params",
          OrderDescriptor.create(securityType, OrderPreviewUtil.describeRecord(record, getPreviewText(), getPresetData()), unitName, side, data));
        BuyingPowerDisplay state = subs.getOrderPanelState();
        // The cross-currency flag is true only when the panel's buying power state exists and
        // reports auto conversion.
        args.putBoolean("shared.activity.oe.cross.currency.available_cash_estimated", CommonUtils2.toBoolean(state != null ? state.isAutoConversion() : null, false));
        args.putSerializable("atws.act.order.webDrivenExtras", getSubscription().getOrderKey());

        OrderPreviewBottomSheetDialogFragment fragment = OrderPreviewBottomSheetDialogFragment.newInstance(args);
        // The listener is set before the sheet is shown, so exchange selection and re-preview
        // requests reach this fragment from the first moment.
        fragment.setPreviewListener(m_exchangeSelectorCallback);
        fragment.showWithDim(getParentFragmentManager());
      }
    } else {
      getLog().err(".requestOrderPreview Cannot transmit order. Incomplete data.");
    }
  }

  /**
   * The cross-currency and auto-currency disclosure handlers open the same FAQ tag with the same
   * title.
   */
  public static void onCrossCurrencyDisclosureClick(View view) {
    LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", R.string.DISCLOSURE);
  }

  public static void onAutoCurrencyDisclosureClick(View view) {
    LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", R.string.DISCLOSURE);
  }

  private void onRecurringInvestmentAdsClick(View view) {
    createOrModifyRecurringInvestment();
  }

  /**
   * Opens the focused editor only if canProceed allows it. Otherwise canProceed has already shown
   * the unsupported-parameters dialog, and onUnsupportedParamsResult continues from there.
   */
  private void onTitleToggleClick(View view) {
    if (canProceed()) {
      openFocusedEditor(null);
    }
  }

  public static void onCryptoBuyLimitInfoClick(View view) {
    LinksUtils2.openFaqByTag("crypto_buy_limit_info", 0);
  }

  /**
   * Recomputes which bottom panel controls are shown and enabled. It does nothing until both the
   * preview button and the holder exist.
   */
  @Override
  public void checkButtons()
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (m_previewButton != null && holder != null) {
      boolean replaceable = holder.isReplaceable();
      // Replaceable orders show the forecast trader buttons instead of the normal order buttons,
      // except for event contracts, which always keep the normal buttons.
      BaseUIUtil.setVisibleOrGone(m_orderButtonsContainer, !replaceable || isEventContract());
      BaseUIUtil.setVisibleOrGone(m_forecastTraderButtons, holder.isReplaceable() && !isEventContract());

      ImpactOrderSubscription subs = getSubscription();
      OrderData order = subs != null ? subs.getOrder() : null;

      // A finished order hides the preview button, the cancel button and the slider, so nothing
      // can be sent for it.
      if (BaseOrderEditFragment.isOrderDone(order)) {
        getLog().debug(".checkButtons hiding transmitSlider since OrderStatus is done, " + order, true);
        BaseUIUtil.setVisibleOrGone(m_previewButton, false);
        BaseUIUtil.setVisibleOrGone(m_cancelOrderButton, false);
        BaseUIUtil.setVisibleOrGone(m_transmitSlider, false);
      }
      else if (m_previewButton != null) {
        m_previewButton.setText(isModifyingOrder() ? R.string.MODIFY : R.string.IMPACT_PREVIEW);
        adjustPreviewButtonLayout();
        // When changing an existing order, the button is enabled only if the holder reports
        // changes against the loaded order. For a new order it is always enabled; in other modify
        // states it needs validateDefault.
        boolean isOrderValid = isModifyingOrder()
          ? holder.isModified() && order != null && holder.hasChanges(order)
          : !isModifyMode() || holder.validateDefault();
        m_previewButton.setEnabled(isOrderValid);
        if (m_transmitSlider != null) {
          m_transmitSlider.setEnabled(isOrderValid);
          holder.updateSliderText(m_transmitSlider);
        }
        // Cancel is offered only while changing a loaded order that has data, that OrderStatus
        // allows to cancel for its preview symbol, and that the holder does not currently report
        // as valid.
        BaseUIUtil.setVisibleOrGone(m_cancelOrderButton,
          !holder.isOrderValid() && order != null && order.hasData() && isModifyingOrder()
            && OrderStatus.cancellationAllowed((String)order.getPreviewSymbol()));
      }

      // While the subscription's order panel is visible the slider is driven to its submitted
      // state; otherwise the submit control is reset on the UI thread.
      if (m_transmitSlider != null && getSubscription().isPanelVisible()) {
        m_transmitSlider.submit();
      } else {
        resetSubmitControl();
      }
      View disclosureButton = null;
      Activity activity = getOrderActivity();
      if (activity != null) {
        disclosureButton = activity.findViewById(R.id.crossCurrencyDisclosureButton);
      }
      // The disclosure button is looked up in the whole activity. It is shown only while the
      // buying power state is cross-currency.
      if (disclosureButton != null && subs != null) {
        BaseUIUtil.setVisibleOrGone(disclosureButton, BuyingPowerDisplay.isCrossCurrency(subs.getOrderPanelState()));
        disclosureButton.setOnClickListener(view -> onCrossCurrencyDisclosureClick(view));
      }
    }
  }

  /**
   * An empty or null estimate hides the estimate container and its separator and leaves the old
   * text in place. Either way the focused editor is told that the estimated amount changed.
   */
  public final void updateTotalEstimate(String totalEstimate) {
    BaseUIUtil.setVisibleOrGoneAll(StringUtils.isNotEmpty(totalEstimate), m_estimateContainer, m_estimateSeparator);

    if (StringUtils.isNotEmpty(totalEstimate))
    {
      // Crypto orders use the quantity/amount label pair instead of the estimated shares/amount
      // pair.
      boolean useQuantity = SecurityType.isCrypto(getOrderHolder().getSecurityType());
      int stringId = getEstimateLabelRes(useQuantity);
      int textId = getEstimateDescriptionRes(useQuantity);

      // With a separate label view, the value and the label are set apart. Without one, the
      // estimate is formatted into the label string and shown in a single view.
      if (m_totalEstimateLabel != null) {
        m_totalEstimate.setText(totalEstimate);
        m_totalEstimateLabel.setText(ResourceUtils.getFormattedString(stringId, ""));
        m_totalEstimateLabel.setContentDescription(ResourceUtils.getFormattedString(textId, ""));
      }
      else {
        m_totalEstimate.setText(ResourceUtils.getFormattedString(stringId, totalEstimate));
        m_totalEstimate.setContentDescription(ResourceUtils.getFormattedString(textId, totalEstimate));
      }
    }

    ImpactOrderEditActivity activity = getOrderActivity();
    if (activity != null) {
      Oe2EditorBottomSheetDialog.notifyEstimatedAmountChanged(activity);
    }
  }

  /**
   * The decoration shows a sentence describing the order, built from the order type, the side and
   * the symbol. It is hidden when there is no order type and for the HSBC app type.
   */
  public final void updateOrderTypeDescription(Oe2OrderType currentOrderType)
  {
    boolean visible = currentOrderType != null && !AppType.hsbc();
    BaseUIUtil.setVisibleOrGone(m_orderTypeDecoration, visible);
    if (visible) {
      TradeAction side = TradeAction.fromCode(getSideCode());
      Record rec = getOrderRecord();
      String symbol = OrderDisplayUtil.formatWithSide(OrderPreviewUtil.describeRecord(rec, getPreviewText(), getPresetData()), rec);

      // Limit and stop use one template each with the side's display name. Market has separate buy
      // and sell templates. Any other type leaves the text null, though the icon is still set.
      String text = StringUtils.isEqual(currentOrderType, Oe2OrderType.LIMIT)
        ? ResourceUtils.getFormattedString(R.string.IMPACT_LIMIT_ORDER_ENTRY_DESCRIPTION, side.getDisplayName(), symbol)
        : StringUtils.isEqual(currentOrderType, Oe2OrderType.STOP)
        ? ResourceUtils.getFormattedString(R.string.IMPACT_STOP_ORDER_ENTRY_DESCRIPTION, side.getDisplayName(), symbol)
        : StringUtils.isEqual(currentOrderType, Oe2OrderType.MARKET)
        ? side.isBuy() ? ResourceUtils.getFormattedString(R.string.IMPACT_MARKET_BUY_ORDER_ENTRY_DESCRIPTION, symbol)
        : ResourceUtils.getFormattedString(R.string.IMPACT_MARKET_SELL_ORDER_ENTRY_DESCRIPTION, symbol) : null;
      m_orderTypeDecorText.setText(text);
      ImageView icon = m_orderTypeDecorIcon;
      // Shown whenever the decoration is visible, the contract clarification request is refreshed
      // as well, because it depends on the order type.
      icon.setImageResource(currentOrderType.getIconResource(icon.getContext()));
      updateContractClarification();
    }
  }

  public final void resetTransmitSlider() {
    TwsSlider slider = m_transmitSlider;
    if (slider != null) {
      slider.resetState();
    }
  }

  /**
   * Shown only when the buying power state is cross-currency.
   */
  public final void updateCrossCurrencyButton(BuyingPowerDisplay bpdState)
  {
    BaseUIUtil.setVisibleOrGone(m_crossCurrencyButton, BuyingPowerDisplay.isCrossCurrency(bpdState));
  }

  /**
   * The container appears only when funds on hold has text and the fundsOnHold feature allows it.
   * The warning icon is then bound to the account's compliance annotation with the OrderEntry
   * context.
   */
  public final void updateFundsOnHold(String fundsOnHold, AccountAnnotateData help) {
    if (StringUtils.hasText(fundsOnHold)) {
      BaseUIUtil.setVisibleOrGone(m_fundsOnHoldContainer, AllowedFeatures.fundsOnHold.getValue(true));
      m_fundsOnHoldValue.setText(fundsOnHold);
      ComplianceAnnotationUtil.bindWithResource(help, m_fundsOnHoldContainer, m_fundsOnHoldWarning, "OrderEntry", R.string.FUNDS_ON_HOLD_FAQ_TITLE);
    }
    else {
      m_fundsOnHoldContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPostSubmit()
  {
    updateTitle();
  }

  @Override
  public void setAccount(String fundsOnHold, AccountAnnotateData help)
  {
    // The update arrives from the subscription and is moved onto the UI thread before any view is
    // touched.
    postToUi(() -> updateFundsOnHold(fundsOnHold, help));
  }

  public final void bindDividend(Record record) {
    m_dividendView.bind(record);
  }

  @Override
  public ParcelableOrderFlags getEditState()
  {
    return m_orderFlags;
  }

  /**
   * Reads the record again from Control by the same key and pushes that snapshot into the price
   * panel.
   */
  @Override
  public void refreshRecord()
  {
    Record recordNew = Control.instance().getRecordByKey(getOrderRecord().getKey());
    m_pricePanelView.updateFromSnapshot(recordNew);
  }

  @Override
  public boolean isModifyingOrder()
  {
    return m_orderStatusMode && isModifyMode();
  }

  public int getOvernightBannerLayout()
  {
    return R.layout.impact_order_entry_overnight_banner;
  }

  @Override
  public void onFragmentVisible()
  {
  }

  /**
   * The side is copied from orderSide only when it is 'B' or 'S', so other side codes never reach
   * setSideChar.
   */
  public void attachHolder(ImpactOrderEntryDataHolder holder)
  {
    super.attachOrderHolder(holder);
    char side = orderSide;
    if (side == 'B' || side == 'S') {
      setSideChar(side);
    }
    holder.setControlType(m_orderFlags.getControlType());
  }

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState)
  {
    super.onCreateGuarded2(savedInstanceState);
    // The subscription must exist before the telemetry request below, because the subscription's
    // panel receives that data.
    getOrCreateSubscription();
    // the order's market data draft, which the subscription's panel listens through
    orderTelemetry.requestData(true);
  }

  /**
   * Attaches the holder, makes sure the subscription is created, and marks the holder visible, in
   * that order.
   */
  public void setupHolder(ImpactOrderEntryDataHolder holder)
  {
    attachHolder(holder);
    getSubscription();
    holder.setVisible(true);
  }

  /**
   * Inflates the order entry layout and wires the recurring investment banner. It shows the
   * overnight ad and HSBC disclaimer from whatever the subscription already has, and applies the
   * record's event contract side.
   */
  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.impact_order_entry, container, false);
    initViews(view, savedInstanceState);
    m_recurringInvestmentAds = view.findViewById(R.id.recurring_investment_ads);
    m_recurringInvestmentAdsText = (TextView)view.findViewById(R.id.recurring_investment_ads_text);
    m_recurringInvestmentAds.setOnClickListener(v -> onRecurringInvestmentAdsClick(v));
    ImpactOrderSubscription subs = getSubscription();
    if (subs != null) {
      showOvernightTradingAd(view, subs.getOrderRulesResponse());
      showHsbcDisclaimer(subs.getAccountSummary());
    }
    BaseUIUtil.setHsbcLinkText((TextView)view.findViewById(R.id.disclaimer_link), null);
    updateSideFromRecord();
    // A preview sheet that survives recreation is found by tag and gets the new fragment's
    // callback, because the listener is not restored with the sheet.
    OrderPreviewBottomSheetDialogFragment fragment = (OrderPreviewBottomSheetDialogFragment)getParentFragmentManager()
      .findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
    if (fragment != null) {
      fragment.setPreviewListener(m_exchangeSelectorCallback);
    }
    return view;
  }

  /**
   * Passes the selected record to the event contract panel with the current side state. confirmed
   * is forwarded to the panel as is.
   */
  @Override
  public void applyExchangeSelection(Record record, boolean confirmed)
  {
    PricePanelView pricePanel = m_pricePanelView;
    EventContractPanel eventContractPanel = pricePanel != null ? pricePanel.getPriceDelegate() : null;
    if (eventContractPanel != null) {
      eventContractPanel.bindRecord(record, getSideFromState(), orderSide, true, true, confirmed);
    }
  }

  /**
   * Shows or hides the performance container and switches the indicator between minus and plus
   * icons. When expanding, it waits 200 ms before scrolling to the chart, giving the layout time
   * to grow.
   */
  public final void setPerformanceExpanded(boolean expanded)
  {
    ViewGroup viewGroup = (ViewGroup)getRootView().findViewById(R.id.opt_performance_profile_container);
    BaseUIUtil.setVisibleOrGone(viewGroup, expanded);
    TransitionManager.beginDelayedTransition(viewGroup, new AutoTransition());
    ((ImageView)getRootView().findViewById(R.id.expansion_indicator))
      .setImageResource(expanded ? R.drawable.circle_outlined_minus : R.drawable.circle_outlined_plus);

    ImpactOrderEntryDataHolder holder = getOrderHolder();
    View performanceChart = findViewById(R.id.performance_chart);
    if (holder != null && expanded && performanceChart != null) {
      NestedScrollView scroller = holder.getScrollView();
      scroller.postDelayed(() -> smoothScrollToView(scroller, performanceChart), 200L);
    }
  }

  /**
   * Pending clarification updates are flushed and the price panel is released when resources are
   * released.
   */
  @Override
  public void onReleaseResources()
  {
    super.onReleaseResources();
    ContractClarificationUILogic logic = m_clarificationLogic;
    if (logic != null) {
      logic.flushPending();
    }
    PricePanelView pricePanel = m_pricePanelView;
    if (pricePanel != null) {
      pricePanel.dispose();
    }
  }

  /**
   * Hides the preview button and the transmit slider once the order is done; the reason is not
   * used.
   */
  @Override
  public void onOrderDone(String reason)
  {
    BaseUIUtil.setVisibleOrGone(m_previewButton, false);
    BaseUIUtil.setVisibleOrGone(m_transmitSlider, false);
  }

  /**
   * Feeds the title model the record, side, title text, the modify, sending and changing flags,
   * the time-in-force descriptor, the order key and the status record. Values the holder cannot
   * supply are passed as null.
   */
  public final void updateTitle() {
    if (m_titleViewModel != null)
    {
      ImpactOrderEntryDataHolder holder = (ImpactOrderEntryDataHolder)orderHolder;
      TimeInForce descriptor = holder != null ? holder.getOrderTypeDescriptor() : null;

      OrderData.RulesOrderData data = holder != null ? holder.getRulesOrderData() : null;

      OrderStatusRecord statusRecord = data != null ? data.getData() : null;

      m_titleViewModel.update(getRecord(), getSideCode(), getTitle(), isModifyMode(), isSending(), isModifyingOrder(), descriptor, getSubscription().getOrderKey(), statusRecord);
    }
  }

  /**
   * The slider animation is cancelled when the fragment stops.
   */
  @Override
  public void onStopGuarded2()
  {
    super.onStopGuarded2();
    TwsSlider slider = m_transmitSlider;
    if (slider != null) {
      slider.cancelAnimation();
    }
  }

  /**
   * Applies the event contract side resolved from the record to the price panel. It does so only
   * when a side resolves, the panel and record exist, and the side differs from the panel's
   * current one.
   */
  public void updateSideFromRecord() {
    Record record = getOrderRecord();
    EventContractData.Side side = resolveSide(record);
    if (side != null) {
      PricePanelView pricePanel = m_pricePanelView;
      EventContractPanel eventContractPanel;
      if (pricePanel != null) {
        eventContractPanel = pricePanel.getPriceDelegate();
      } else {
        eventContractPanel = null;
      }
      if (eventContractPanel != null && record != null && !StringUtils.isEqual(side, eventContractPanel.getSide())) {
        eventContractPanel.setSideState(side, CommonUtils2.toBoolean(orderClose, false), orderSide);
      }
    }
  }

  /**
   * The request source is ignored; every caller gets the same request as createNewOrder.
   */
  @Override
  public NewOrderRequest createOrder(OrderRequestSource source)
  {
    return createNewOrder();
  }

  /**
   * Recomputes the estimate from the holder's current values.
   */
  @Override
  public void refreshEstimate()
  {
    ImpactOrderEntryDataHolder dataholder = getOrderHolder();
    if (dataholder != null) {
      // The holder's stop price value and limit value fill the stop and limit slots,
      // getStopPrice() is passed as the size, and getOrderSymbol() supplies the record's
      // multiplier string.
      updateEstimateText(m_totalEstimateValue, m_debitCreditFlag, getOrderRecord(), dataholder.getOrderRulesResponse(), getSideCode(), getOrderSymbol(),
        dataholder.getOrderTypeItem(), dataholder.getStopPriceValue(), dataholder.getLimitValue(), dataholder.getStopPrice());
    }
  }

  @Override
  public int getContentPadding()
  {
    return ResourceUtils.getDimensionPixelSize(R.dimen.impact_s);
  }

  /**
   * Flips the expanded flag stored on the subscription and applies it. Because the flag lives
   * there, setupOptionPerformance can restore it after recreation.
   */
  public final void togglePerformance()
  {
    ImpactOrderSubscription orderSubscription = getSubscription();
    boolean flagged = !orderSubscription.isFlagged();
    orderSubscription.setFlagged(flagged);
    setPerformanceExpanded(flagged);
  }

  /**
   * Order type changes are moved onto the UI thread before the description views are updated.
   */
  @Override
  public void onOrderTypeChanged(Oe2OrderType currentOrderType) {
    postToUi(() -> updateOrderTypeDescription(currentOrderType));
  }

  /**
   * Restarts order entry through OrderFactory with the extras of this fragment's restart intent.
   */
  public final void reopenOrderEntry()
  {
    OrderFactory.instance.restartOrderEntry(this, buildRestartIntent().getExtras());
  }

  /**
   * The value is forwarded to the holder as the amount; without a holder it is dropped.
   */
  @Override
  public void setDoubleValue(double value)
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (holder != null) {
      holder.setAmountValue(value);
    }
  }

  /**
   * Built from the order record and the contract details, following getDisplayTitle's fallbacks.
   */
  public String getTitle()
  {
    return getDisplayTitle(getOrderRecord(), getContractDetails());
  }

  @Override
  public void refreshOrder()
  {
  }

  @Override
  public SharedBaseFragment asSharedFragment()
  {
    return this;
  }

  /**
   * The base class handles the record change first. The dividend section is then rebound on the UI
   * thread.
   */
  @Override
  public void onRecordChanged(Record record)
  {
    super.onRecordChanged(record);
    postToUi(() -> bindDividend(record));
  }

  /**
   * Checks the holder's description first: a non-empty message is shown as an error. Otherwise the
   * base subscription's message is cleared and the order panel is marked busy.
   */
  @Override
  public void refreshView()
  {
    ImpactOrderEntryDataHolder dataholder = getOrderHolder();
    ImpactOrderSubscription subscription = getSubscription();
    if (dataholder != null && subscription != null) {
      String message = dataholder.buildDescription().toString();
      if (StringUtils.isNotEmpty(message)) {
        subscription.showMessage(message);
      }
      else {
        getBaseSubscription().showMessage((String) null);
        subscription.setPanelBusy(true);
      }
    }
  }

  /**
   * Skips everything, the base class included, when there is no holder yet.
   */
  @Override
  public void onStopGuarded()
  {
    ImpactOrderEntryDataHolder dataHolder = getOrderHolder();
    if (dataHolder == null) {
      return;
    }
    super.onStopGuarded();
    OrderData order = getSubscription().getOrder();
    // In modify mode the subscription's loaded rules order is pushed back into the holder, and the
    // status display is refreshed.
    if (isModifyMode() && order instanceof OrderData.RulesOrderData) {
      dataHolder.setOrderInternal(order);
      updateOrderStatus();
    }
    dataHolder.scheduleVisibilityCheck();
    dataHolder.updateFields();
  }

  @Override
  public void onResumeGuarded()
  {
    super.onResumeGuarded();
    // Marks the order as submitting and ends the telemetry session. If the activity is showing
    // another fragment, the activity is asked to refresh its order fragment.
    setOrderSubmitting(true);
    endTelemetrySession();
    ImpactOrderEditActivity activity = getOrderActivity();
    if (activity != null && activity.getCurrentFragment() != this) {
      activity.refreshOrderFragment();
    }
  }

  /**
   * A null record leaves the panel as it was. A record with a directed exchange shows the panel
   * with that exchange, suffixed if the record enables it; otherwise the panel is hidden.
   */
  public final void updateDirectedExchange(Record rec) {
    if (rec != null) {
      if (StringUtils.isNotEmpty(rec.getDirectedExchange())) {
        m_directedExchangePanel.setVisibility(View.VISIBLE);
        m_directedExchangeText.setText(ResourceUtils.getFormattedString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER,
          BaseUIUtil.appendSuffixIfNeeded(rec.getDirectedExchange(), rec.isSuffixEnabled())));
      } else {
        m_directedExchangePanel.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void processIbalgoParameters()
  {
    logger.err("processIbalgoParameters: NO IBALGO support");
  }

  /**
   * Opens the order dialog for the current record key with the holder's action code, so a holder
   * must already be attached.
   */
  @Override
  public void showOrderDialog(Activity activity, Long orderId, String copyFrom)
  {
    Record rec = getOrderRecord();
    String key = rec != null ? rec.getKey() : null;
    OrderFactory.instance.openOrderDialog(activity, this, orderId, getOrderHolder().getActionCode(), key);
    // The order event is emitted only for new orders that need the feature, and only while the
    // order event flow is enabled.
    if (isNewOrderWhichNeedsFeature() && FeaturesHelper.instance().isOrderEventFlowEnabled()) {
      OrderEventFlow.tryEmit(new OrderEventFlow.OrderEvent());
    }
  }

  /**
   * With a holder, the base state and order state are saved, then the side, the quantity mode and
   * value, and the status mode are copied into m_orderFlags and parcelled. Without a holder, the
   * previously saved state is copied back as is.
   */
  @Override
  public void onSaveInstanceStateGuarded(Bundle bundle)
  {
    if (getOrderHolder() != null) {
      super.onSaveInstanceStateGuarded(bundle);
      saveOrderState(bundle);
      m_orderFlags.setKeyCode(orderSide);
      ImpactOrderEntryDataHolder holder = getOrderHolder();
      m_orderFlags.setQuantityMode(holder.isQuantityMode());
      m_orderFlags.setQuantity(holder.getQuantityValue());
      m_orderFlags.setEnabled(m_orderStatusMode);
      saveEditState();
      bundle.putParcelable("atws.act.order.edit_state", m_orderFlags);
    } else {
      bundle.putAll(getSavedState());
    }
  }

  /**
   * Applies the event contract look only for event contracts or records with event contract data,
   * and only if the activity accepts the Impact theme. The header background comes from the theme
   * attribute; the slider gets the accent color and the holder's thumb drawable, and the preview
   * button gets the accent text and tint.
   */
  public final void applyEventContractStyle(Record record)
  {
    if (isEventContract() || record.getEventContractData() != null) {
      updateSideFromRecord();
      ImpactOrderEditActivity activity = getOrderActivity();
      if (orderHolder != null && activity != null && activity.applyImpactTheme(false)) {
        Drawable drawable = AppCompatResources.getDrawable(activity,
          BaseUIUtil.getThemeResourceId(activity, R.attr.order_entry_header_background));
        View header = activity.headerView;
        if (header != null && drawable != null) {
          header.setBackground(drawable);
        }
        ImpactOrderEntryDataHolder holder = (ImpactOrderEntryDataHolder)orderHolder;
        holder.applyColorMode();
        int accentColor = BaseUIUtil.getThemeColor(activity, R.attr.impact_accent);
        TwsSlider slider = m_transmitSlider;
        if (slider != null) {
          holder.updateSliderText(slider);
          m_transmitSlider.setAccentColor(accentColor);
          m_transmitSlider.setThumbDrawable(AppCompatResources.getDrawable(activity, holder.getSliderDrawable()));
        }
        Button previewButton = m_previewButton;
        if (previewButton != null) {
          previewButton.setTextColor(accentColor);
          ColorStateList colorStateList = AppCompatResources.getColorStateList(activity, R.color.impact_accent_10);
          m_previewButton.setBackgroundTintList(colorStateList);
        }
      }
    }
  }

  /**
   * The banner is shown with the record's symbol when a recurring investment is pending for the
   * record, and hidden otherwise.
   */
  @Override
  public void updateRecurringInvestmentAds(Record record)
  {
    if (isRecurringInvestmentPending(record)) {
      m_recurringInvestmentAdsText.setText(Html.fromHtml(ResourceUtils.getFormattedString(R.string.RI_ORDER_ADS_3, record.getSymbol()), 0));
      m_recurringInvestmentAds.setVisibility(View.VISIBLE);
    } else {
      m_recurringInvestmentAds.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the whole screen after the base class is ready. The holder is created first because
   * setOrderStatusMode, the bottom panel and the title all read it. Subscription-dependent parts
   * run only when a subscription exists.
   */
  @Override
  public void onViewReady(View view, Bundle savedState)
  {
    super.onViewReady(view, savedState);

    setupHolder(new ImpactOrderEntryDataHolder(new ImpactOrderDelegate(this)));
    OrderIntentArgs args;
    boolean orderStatusMode;
    // On a fresh start the mode comes from the intent extra, defaulting to true. After recreation
    // it comes from the saved flags, also defaulting to true when none exist.
    if (savedState == null && (args = editState) != null) {
      orderStatusMode = args.getIntent().getBooleanExtra("impact.orderedit.orderstatus_mode", true);
    } else {
      ParcelableOrderFlags flags = getEditState();
      if (flags == null) {
        orderStatusMode = true;
      } else {
        orderStatusMode = flags.isEnabled();
      }
    }

    // Rebinds the bottom panel for the chosen mode before the title panel and the rest of the
    // views exist. bindBottomPanel clears the panel first, so the later call replaces these views
    // instead of stacking them.
    setOrderStatusMode(orderStatusMode);
    setOrderSubmitting(true);
    View titlePanel = m_titlePanelView = view.findViewById(R.id.titlePanel);
    m_titlePanelInsetHelper = new TitlePanelInsetHelper(titlePanel);
    m_titleViewModel = new TitleViewModel(m_titlePanelView, TitleViewModel.TitleContext.COMPLEX);
    m_titleViewModel.bindBackNavigation(getActivity());
    m_titleViewModel.setToggleClickListener(v -> onTitleToggleClick(v));
    updateTitle();

    TextView textTitle = (TextView)view.findViewById(R.id.orderTypeHolder).findViewById(R.id.RowLabel);
    String title = getTitle();
    TradeAction side = TradeAction.fromCode(getSideCode());
    boolean optionOrBag = isOptionOrBag() || isEventContract();

    // Buy uses the buy template. Sell and EXCHANGE use the sell template. Any other action shows
    // the bare title. Options, bags and event contracts use the templates ending in an underscore.
    if (side.isBuy()) {
      textTitle.setText(ResourceUtils.getFormattedString(optionOrBag ? R.string.IMPACT_BUY_AT_ : R.string.IMPACT_BUY_AT, title));
    }
    else if (!side.isSell() && side != TradeAction.EXCHANGE) {
      textTitle.setText(title);
    }
    else {
      textTitle.setText(ResourceUtils.getFormattedString(optionOrBag ? R.string.IMPACT_SELL_AT_ : R.string.IMPACT_SELL_AT, title));
    }
    m_sharesTextView = new SharesTextView(view.findViewById(R.id.qtyLabelHolder), R.id.AdditionalLabel, false);

    View estimateHolder = view.findViewById(R.id.LinearLayoutTotalEstimateHolder);
    // The total estimate row exists only for options and bags. It starts with the placeholder, and
    // its debit/credit tag starts hidden.
    if (!isOptionOrBag()) {
      BaseUIUtil.setVisibleOrGone(estimateHolder, false);
    }
    else {
      m_totalEstimateValue = (TextView)estimateHolder.findViewById(R.id.TotalEstimateValue);
      m_totalEstimateValue.setText(OrderFactory.placeholder);
      m_debitCreditFlag = (TextView)estimateHolder.findViewById(R.id.debit_credit_flag);
      BaseUIUtil.setVisibleOrGone(m_debitCreditFlag, false);
    }

    view.findViewById(R.id.preset_applied).setVisibility(View.GONE);
    view.findViewById(R.id.preset_applied_error).setVisibility(View.GONE);

    View rootView = getRootView();

    bindBottomPanel(rootView);

    bindPricePanel(view);

    showSideAndQuantity();

    // Built on the root view. This replaces the instance that bindBottomPanel may have created on
    // the bottom panel alone.
    m_accountDataUpdateLogic = new AccountRelatedDataUpdateLogic(rootView, this, AccountRelatedDataUpdateLogic.DisplayType.BuyingPower);

    View cryptoBuyLimitInfoLink = rootView.findViewById(R.id.tif_info_link);
    Record record = getOrderRecord();
    String secType = record != null ? record.getSecType() : null;
    // The crypto buy limit info link is shown only for crypto records.
    if (cryptoBuyLimitInfoLink != null && SecurityType.isCrypto(SecurityType.fromCode(secType))) {
      cryptoBuyLimitInfoLink.setVisibility(View.VISIBLE);
      cryptoBuyLimitInfoLink.setOnClickListener(v -> onCryptoBuyLimitInfoClick(v));
    }

    m_orderTypeDecoration = rootView.findViewById(R.id.impact_oe_order_type_decoration);
    m_orderTypeDecorText = (TextView)rootView.findViewById(R.id.impact_oe_order_type_decor_text);
    m_orderTypeDecorIcon = (ImageView)rootView.findViewById(R.id.impact_oe_order_type_decor_icon);
    // The order type decoration starts hidden until onOrderTypeChanged supplies a type.
    m_orderTypeDecoration.setVisibility(View.GONE);

    m_fundsOnHoldContainer = rootView.findViewById(R.id.funds_on_hold_container);
    m_fundsOnHoldValue = (TextView)rootView.findViewById(R.id.funds_on_hold_value);
    m_fundsOnHoldWarning = (ImageView)rootView.findViewById(R.id.funds_on_hold_warning);

    m_clarificationLogic = new ContractClarificationUILogic(rootView, R.id.impact_oe_clarification_decoration);
    m_quoteInfoPermission = new QuoteInfoPermissionView(rootView, getRecord(), isFreeSnapshot(), true);
    View cellView = rootView.findViewById(R.id.quote_info_and_permission_bar_holder);
    if (cellView != null) {
      cellView.setBackgroundColor(Color.TRANSPARENT);
    }

    m_optPerfDetailView = rootView.findViewById(R.id.impact_oe_opt_perf_detail);
    setupOptionPerformance(savedState);

    // Combo legs are added as a child fragment only on a fresh start and only for records that
    // have legs. commitNow makes the fragment exist before the method continues. In all other
    // cases the legs container is hidden.
    boolean legsEmpty = record.getLegs().isEmpty();
    if (savedState == null && !legsEmpty) {
      Bundle legsArgs = new Bundle();
      legsArgs.putString("atws.activity.conidExchange", getOrderRecord().getKey());
      legsArgs.putParcelable("atws.contractdetails.data", editState.getArgs());
      Fragment comboLegsFragment = new ImpactComboOrderLegsFragment();
      comboLegsFragment.setArguments(legsArgs);
      getChildFragmentManager().beginTransaction().add(R.id.combo_legs_container, comboLegsFragment, "TAG_COMBO_LEGS").commitNow();
    }
    else {
      BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.combo_legs_container), false);
    }

    m_dividendView = (ImpactOptionDetailDividendView)rootView.findViewById(R.id.dividend_section);
    m_greekView = (ImpactOptionGreekView)rootView.findViewById(R.id.greek_section);

    LinksUtils2.bindFaqClick(view.findViewById(R.id.infoSign), "options_greeks");

    ImpactOrderSubscription subs = getSubscription();
    // On a free snapshot, pending work on the subscription is cleared when the parent record
    // exists and is not stale.
    if (subs != null && isFreeSnapshot()) {
      Record previousRecord = getParentRecord();
      if (previousRecord != null && !OrderSubscriptionLogic.isRecordStale(previousRecord)) {
        subs.clearPending();
      }
    }

    m_directedExchangePanel = view.findViewById(R.id.directed_exchange_panel);
    m_directedExchangeText = (TextView)m_directedExchangePanel.findViewById(R.id.directed_exchange_text);

    // In status mode the directed exchange panel reflects the record; otherwise it is hidden.
    if (orderStatusMode) {
      updateDirectedExchange(getOrderRecord());
    } else {
      m_directedExchangePanel.setVisibility(View.GONE);
    }
    ImpactOrderEditActivity orderActivity = getOrderActivity();
    if (orderActivity != null) {
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinator);

      if (coordinatorLayout != null) {
        new PrivacyModeSnackbar().showInActivity(orderActivity, coordinatorLayout);
      }
    }
    applyTopInset();
    // Receives the answer from the unsupported-parameters dialog that canProceed may show. The
    // request key must match the tag used there.
    getChildFragmentManager().setFragmentResultListener("UNSUPPORTED_ORDER_TICKET_PARAMETERS_WILL_BE_LOST_TAG", this,
      (requestKey, result) -> onUnsupportedParamsResult(requestKey, result));
  }

  @Override
  public OrderMarketDataLogic createTelemetryHelper()
  {
    return new OrderMarketDataLogic(this);
  }

  /**
   * Casts any attached activity to ImpactOrderEditActivity. It logs and returns null only when no
   * activity is attached.
   */
  @Override
  public ImpactOrderEditActivity getOrderActivity()
  {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      return (ImpactOrderEditActivity)activity;
    }
    getLog().err(".activity: attached to none-BaseActivity");
    return null;
  }

  /**
   * Ignored when the host activity is gone. Otherwise the rules are applied to the holder,
   * warnings are shown, and fields, order type controls, prices and clarification are refreshed,
   * in that order.
   */
  @Override
  public void processOrderRules(OrderRulesResponse response, char side)
  {
    if (getHostActivity() == null) {
      getLog().err(".processOrderRules ignored: activity is missing or dead");
      return;
    }
    getOrderHolder().applyOrderRules(response, side);
    showOrderRulesWarnings(response.getWarnings());
    getOrderHolder().updateFields();
    getOrderHolder().updateOrderTypeControls();
    getOrderHolder().refreshPrices();
    updateContractClarification();
    OrderRulesExtras extras = response.getExtras();
    // The cost impact button appears only when the rules carry extras with cost impact.
    BaseUIUtil.setVisibleOrGone(m_costImpactButton, extras != null && extras.hasCostImpact());
    showOvernightTradingAd(getView(), response);
    OvernightBanner.update(getView(), getOvernightBannerLayout(), response);
    Record record = getOrderRecord();
    PricePanelView pricePanel = m_pricePanelView;
    EventContractPanel eventContractPanel = pricePanel != null ? pricePanel.getPriceDelegate() : null;
    // For event contracts the panel gets the market rules. It then binds the selector's selected
    // record, passing whether the selection is the best one, or, without a selector, updates the
    // order record with the side code.
    if (eventContractPanel != null && isEventContract() && record != null) {
      eventContractPanel.setMarketRules(response.getMarketRules());
      EventContractSelector selector = getEcSelector();
      if (selector != null) {
        eventContractPanel.bindRecord(selector.getSelectedRecord(), getSideFromState(), orderSide, true, true, selector.getSelection().isBest());
      } else {
        eventContractPanel.updateRecordWithSideCode(record, getSideFromState(), orderSide);
      }
    }
    ImpactOrderSubscription subs = getSubscription();
    if (subs != null) {
      // After the rules are applied, order data kept on the subscription's entry data, if any, is
      // restored into the holder with the ON_RESUME rules type.
      OrderDataParcelable value = subs.getOrderEntryData().getParcelableData().getValue();
      if (value != null) {
        ImpactOrderEntryDataHolder holder = (ImpactOrderEntryDataHolder)orderHolder;
        if (holder != null) {
          holder.restoreFrom(value, true, OrderRulesType.ON_RESUME);
        }
      }
    }
  }

  /**
   * Builds the overnight trading dialog only when contract details exist; otherwise it returns
   * null. The message offers to disable or to enable overnight trading, depending on whether the
   * current conidEx is overnight.
   */
  @Override
  public AlertDialog createConfirmDialog(Bundle bundle)
  {
    QuotePersistentItem contractDetails = getContractDetails();
    if (contractDetails != null) {
      TwsAlertDialog dialog = new TwsAlertDialog(getActivity(), 200, true, false);
      boolean overnightEnabled = contractDetails.getConIdEx().isOvernight();
      dialog.setMessageResource(overnightEnabled ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE
        : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
      // Yes starts the overnight switch with the flag stored in the bundle. No keeps the current
      // choice through onOvernightDialogDecline.
      dialog.setPositiveAction(ResourceUtils.getString(R.string.YES), () -> onOvernightDialogConfirm(bundle));
      dialog.setNegativeAction(ResourceUtils.getString(R.string.NO), () -> onOvernightDialogDecline(overnightEnabled, bundle));
      return dialog;
    }
    return null;
  }

  /**
   * The ad appears only when the view exists and acknowledgement 201 is not yet recorded. The
   * rules must also carry non-empty ad text and be overnight eligible, and switching must be
   * possible.
   */
  public void showOvernightTradingAd(View view, OrderRulesResponse response)
  {
    if (view != null && !MessageDialog.isAcknowledgedId(201) && response != null && response.getExtras() != null
      && StringUtils.isNotEmpty(response.getExtras().getOvernightAdText()) && response.isOvernightEligible() && canSwitchOvernight()) {
      View adContainer = (LinearLayout)view.findViewById(R.id.OvernightTradingAdContainer);
      adContainer.setVisibility(View.VISIBLE);
      // The ad fragment is added only if none with its tag is present, so repeated rules responses
      // do not stack ads.
      if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getFragmentTag()) == null) {
        View fragmentContainer = (LinearLayout)adContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
        getParentFragmentManager().beginTransaction()
          .add(fragmentContainer.getId(), OvernightTradingAdFragment.newInstance(response.getExtras().getOvernightAdText()),
            OvernightTradingAdFragment.getFragmentTag()).commit();
      }
    }
  }

  @Override
  public void processIbalgoConfig()
  {
    logger.err("processIbalgoConfig: NO IBALGO support");
  }

  /**
   * No updater is created without an order record.
   */
  @Override
  public PricePanelUpdater createPricePanelUpdater()
  {
    Record record = getOrderRecord();
    return record != null ? new ImpactPricePanelUpdater(m_pricePanelContainer, m_pricePanelView, record) : null;
  }

  /**
   * The slider is hidden in preview mode or without a holder. For a new order in preview mode, the
   * preview button is centred and stretched to full width, and its end alignment and start margin
   * are removed; this applies only to RelativeLayout parents.
   */
  public final void adjustPreviewButtonLayout()
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    boolean showSlider = holder != null && !holder.isPreviewMode();
    BaseUIUtil.setVisibleOrGone(m_transmitSlider, showSlider);
    if (holder != null && holder.isPreviewMode() && !isModifyingOrder()) {
      Button previewButton = m_previewButton;
      if (previewButton != null) {
        ViewGroup.LayoutParams layoutParams = previewButton.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
          // The preview button takes the whole width when there is no slider beside it
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layoutParams;
          params.addRule(RelativeLayout.CENTER_HORIZONTAL);
          params.removeRule(RelativeLayout.ALIGN_PARENT_END);
          params.width = ViewGroup.LayoutParams.MATCH_PARENT;
          params.setMarginStart(0);
          m_previewButton.setLayoutParams(params);
        }
      }
    }
  }

  @Override
  public OrderIntentArgs createOrderState(Bundle bundle) {
    return new OrderEntryPresets(bundle);
  }

  /**
   * Proceeds when the focused editor supports the holder's TRANSMIT data, or when showIfNeeded
   * returns null. When it returns a dialog, this returns false and onUnsupportedParamsResult
   * carries on.
   */
  public final boolean canProceed()
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    return ImpactFocusedOrderEditFragment.isSupported(holder != null ? holder.createParcelable(OrderDataParcelable.ParcelableContext.TRANSMIT) : null)
      || TwsDialogFragment.Companion.showIfNeeded(getChildFragmentManager(), DialogParams.unsupportedOrderParameters(),
        "UNSUPPORTED_ORDER_TICKET_PARAMETERS_WILL_BE_LOST_TAG", null) == null;
  }

  @Override
  public void onOrderChanged()
  {
    onPostSubmit();
  }

  /**
   * The subscription is built from the order record, side, close flag and edit state, plus the
   * event contract parameters from the arguments.
   */
  @Override
  public ImpactOrderSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args)
  {
    ImpactOrderSubscription subscription = new ImpactOrderSubscription(this, getOrderRecord(), orderSide, CommonUtils2.toBoolean(orderClose, false),
      editState.getContractKey(), editState.getOrderParams(), editState.getOrderPreset(), OrderPreviewUtil.getOrderOrigin(editState),
      isFromPortfolio(), getOrderSourceTag(),
      (EventContractMultiExchangeParams)requireArguments().getParcelable("EVENT_CONTRACT_MULTI_EXCHANGE_PARAMS"));
    // A preset size of 0 is treated as no preset size.
    if (editState.getPresetSize() != 0.0) {
      subscription.setPresetSize(editState.getPresetSize());
    }
    // In modify mode the existing order is loaded by id right away.
    if (isModifyMode()) {
      subscription.loadOrder(getOrderId(), false);
    }
    return subscription;
  }

  /**
   * The account logic posts the buying power update itself. The cross-currency button is then
   * updated on the UI thread.
   */
  @Override
  public void onBuyingPowerChanged(BuyingPowerDisplay bpdState)
  {
    AccountRelatedDataUpdateLogic accountLogic = m_accountDataUpdateLogic;
    if (accountLogic != null) {
      accountLogic.postAccountUpdate(bpdState);
    }
    postToUi(() -> updateCrossCurrencyButton(bpdState));
  }

  @Override
  public int getLayoutResId()
  {
    return R.layout.impact_order_entry_profit_loss;
  }

  /**
   * Quantity mode picks the shares texts and amount mode the amount texts. With quantityExist true
   * the short quantity or amount strings are used instead of the full estimated ones; without a
   * holder, amount mode applies.
   */
  public final int getEstimateDescriptionRes(boolean quantityExist)
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    return holder != null && holder.isQuantityMode()
      ? quantityExist ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES_FULL
      : quantityExist ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT_FULL;
  }

  /**
   * Same choice as getEstimateDescriptionRes, but with the short labels.
   */
  public final int getEstimateLabelRes(boolean quantityExist)
  {
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    return holder != null && holder.isQuantityMode()
      ? quantityExist ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES
      : quantityExist ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT;
  }

  /**
   * Returns the record's multiplier string, or null without a record. refreshEstimate passes it on
   * as the multiplier.
   */
  public final String getOrderSymbol()
  {
    Record record = getRecord();
    if (record != null) {
      return record.getMultiplier();
    }
    return null;
  }

  /**
   * Shows the option performance section when the record supports option performance, is on a
   * special exchange for its type, and has not expired. Nothing happens without an order record.
   */
  public final void setupOptionPerformance(Bundle savedState)
  {
    Record record = getOrderRecord();
    if (record == null) {
      return;
    }
    Boolean performanceSupported = record.isOptionPerformanceSupported();
    int index = 1;
    boolean eligible = performanceSupported != null && performanceSupported
      && ImpactOptPerfDetailFragment.isSpecialExchange(SecurityType.fromCode(record.getSecType())) && !record.isExpired();

    // On the first eligible call the header gets its click listener. A fresh start then adds the
    // detail fragment; after recreation the saved expanded state is applied instead.
    if (!m_optPerfShown && eligible) {
      BaseUIUtil.setVisibleOrGone(m_optPerfDetailView, true);
      m_optPerfShown = true;

      requireViewById(R.id.impact_oe_opt_perf_detail_header).setOnClickListener(view -> onPerformanceHeaderClick(view));
      if (savedState == null) {
        ImpactOptPerfDetailFragment perfDetailFragment = new ImpactOptPerfDetailFragment();
        ImpactOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
          // The holder's getStopPrice value, truncated by intValue, replaces the default index 1;
          // for example, 3.7 gives 3, before getPerformanceIndex adjusts it for side and preview.
          Double size = holder.getStopPrice();
          if (!CommonUtils2.isNull(size) && CommonUtils2.isValidValue(size)) {
            index = size.intValue();
          }
        }
        String id = getOrderTitle(record);
        // If the order title differs from the record key, the fragment gets the record looked up
        // by that title as a conid; otherwise it gets the order record.
        perfDetailFragment.setRecordAndSize(!StringUtils.isSameAs(id, record.getKey()) ? Control.instance().getRecordByConid(id) : record,
          OrderUtils.getPerformanceIndex(index, getSideCode(), isPreviewAllowed()));

        getChildFragmentManager().beginTransaction().add(R.id.opt_performance_container, perfDetailFragment, "TAG_PERFORMANCE_DETAILS").commit();
      }
      else {
        setPerformanceExpanded(getSubscription().isFlagged());
      }

      LinksUtils2.bindFaqClick(m_optPerfDetailView.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
    }
    else {
      // After the one-time setup, later calls only follow eligibility, so the section hides again
      // if the record stops qualifying.
      BaseUIUtil.setVisibleOrGone(m_optPerfDetailView, eligible);
    }
  }

  @Override
  public Account getAccount()
  {
    return ((ImpactOrderEntryDataHolder)orderHolder).getAccount();
  }

  /**
   * Rebuilds the bottom panel from scratch, so it can be called again whenever the mode changes.
   * It looks up every control, wires its listeners, seeds buying power and sizes the panel.
   */
  public final void bindBottomPanel(View view)
  {
    ViewGroup bottomPanel = (ViewGroup)view.findViewById(R.id.bottomPanel);
    bottomPanel.removeAllViews();
    // Changing an existing order uses the order-status panel layout; every other case uses the
    // new-order layout.
    int layout = isModifyMode() && isModifyingOrder() ? R.layout.impact_order_entry_bottom_panel
      : R.layout.impact_order_entry_bottom_panel_for_new_order;
    bottomPanel.addView(LayoutInflater.from(getActivity()).inflate(layout, bottomPanel, false));
    m_previewButton = (Button)bottomPanel.findViewById(R.id.oe_preview_button);
    m_transmitSlider = (TwsSlider)bottomPanel.findViewById(R.id.SliderTransmit);
    Button previewButton = m_previewButton;
    if (previewButton != null) {
      PacedClickUtil.setPacedClickListener(previewButton, v -> onPreviewButtonClick(v));
    }
    TwsSlider slider = m_transmitSlider;
    if (slider != null) {
      slider.setOnSubmitListener(m_submitListener);
    }
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (holder != null) {
      TwsSlider transmitSlider = m_transmitSlider;
      if (transmitSlider != null) {
        holder.updateSliderText(transmitSlider);
        adjustPreviewButtonLayout();
      }
    }
    View cancelButton = bottomPanel.findViewById(R.id.oe_cancel_order_button);
    m_cancelOrderButton = cancelButton;
    if (cancelButton != null) {
      cancelButton.setOnClickListener(v -> onCancelOrderClick(v));
    }
    boolean modifying = isModifyingOrder();
    // The additional info container holds the estimate views. It is hidden while changing an
    // existing order, and the estimate starts hidden until a total arrives.
    m_estimateContainer = (m_bottomPanelAdditionalInfo = bottomPanel.findViewById(R.id.oe_bottom_panel_additional_info_container))
      .findViewById(R.id.oe_estimate_container);
    m_totalEstimate = (TextView)bottomPanel.findViewById(R.id.oe_total_estimate);
    m_totalEstimateLabel = (TextView)bottomPanel.findViewById(R.id.oe_total_estimate_label);
    m_estimateSeparator = bottomPanel.findViewById(R.id.oe_estimate_and_buying_power_separator);
    m_estimateContainer.setVisibility(View.GONE);
    m_estimateSeparator.setVisibility(View.GONE);
    BaseUIUtil.setVisibleOrGone(m_bottomPanelAdditionalInfo, !modifying);
    ImpactOrderSubscription subs = getSubscription();
    BuyingPowerDisplay bpdState;
    if (subs != null) {
      bpdState = subs.getOrderPanelState();
    } else {
      bpdState = null;
    }
    TextView crossCurrencyButton = (TextView)bottomPanel.findViewById(R.id.crossCurrencyDisclosureButton);
    m_crossCurrencyButton = crossCurrencyButton;
    if (crossCurrencyButton != null) {
      BaseUIUtil.setVisibleOrGone(crossCurrencyButton, BuyingPowerDisplay.isCrossCurrency(bpdState));
      m_crossCurrencyButton.setOnClickListener(v -> onAutoCurrencyDisclosureClick(v));
    }
    (m_costImpactButton = (TextView)bottomPanel.findViewById(R.id.ibkrCostImpactButton))
      .setOnClickListener(v -> onCostImpactClick(v));
    // Created on the bottom panel only when none exists yet. Either way it is seeded right away
    // with the current buying power state, which is null without a subscription.
    if (m_accountDataUpdateLogic == null) {
      m_accountDataUpdateLogic = new AccountRelatedDataUpdateLogic(bottomPanel, this, AccountRelatedDataUpdateLogic.DisplayType.BuyingPower);
    }
    m_accountDataUpdateLogic.postAccountUpdate(bpdState);
    m_orderButtonsContainer = bottomPanel.findViewById(R.id.order_buttons_container);
    m_forecastTraderButtons = bottomPanel.findViewById(R.id.forecast_trader_buttons_container);
    Button forecastTraderButton = (Button)bottomPanel.findViewById(R.id.open_in_forecast_trader_button);
    m_openInForecastTraderButton = forecastTraderButton;
    if (forecastTraderButton != null) {
      forecastTraderButton.setOnClickListener(v -> onOpenInForecastTraderClick(v));
      String label = ResourceUtils.getFormattedString(R.string.FORECAST_TRADER_OPEN_AB_,
        FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_TRADER_LABEL.get());
      m_openInForecastTraderButton.setText(label);
    }
    // The panel height is tied to the slider if present; otherwise to the additional info for new
    // orders, or to the preview button when changing an order.
    View anchor = m_transmitSlider;
    if (anchor == null) {
      if (!modifying) {
        anchor = m_bottomPanelAdditionalInfo;
      } else {
        anchor = m_previewButton;
      }
    }
    bindLayoutHeight(view.findViewById(R.id.order_edit_bottom_panel), anchor);
    if (holder != null) {
      holder.onBottomPanelCreated();
    }
  }

  @Override
  public String getScreenName()
  {
    return "Impact Order edit";
  }

  @Override
  public String getTelemetryName()
  {
    return "ImpactOrderEditFragment";
  }

  public boolean isEventContract()
  {
    Record record = getOrderRecord();
    return record != null && record.isEventContract();
  }

  /**
   * Replaces any previous price panel with a new one and labels it with the title. The odd lot
   * controller is created only if the panel has an odd lot view.
   */
  public final void bindPricePanel(View view)
  {
    (m_pricePanelContainer = (ViewGroup)view.findViewById(R.id.pricePanelContainer)).removeAllViews();
    // The same value decides the panel variant and later blocks price editing through
    // allowPriceEdit.
    boolean modifying = m_pricePanelEnabled = isModifyingOrder();
    (m_pricePanelView = PricePanelView.Companion.create(modifying, getActivity(), m_pricePanelContainer)).setLabel(getTitle());
    m_pricePanelView.setOnIconClickListener(v -> onPricePanelRefreshClick(v));
    TextView oddLotView = (TextView)m_pricePanelContainer.findViewById(R.id.odd_lot_data);
    if (oddLotView != null) {
      m_oddLotController = new OddLotController(oddLotView, (ViewGroup)view);
    }
  }

  /**
   * Uses the activity's subscription callbacks when attached, and the base class's otherwise.
   */
  @Override
  public BaseSubscription.SubscriptionKey getSubscriptionCallbacks()
  {
    BaseActivity activity = getOrderActivity();
    if (activity != null) {
      return activity.getSubscriptionCallbacks();
    }
    return super.getSubscriptionCallbacks();
  }

  /**
   * True for options and bags. It decides the estimate row and the title template.
   */
  public final boolean isOptionOrBag() {
    SecurityType secType = SecurityType.fromCode(getOrderRecord().getSecType());
    return SecurityType.isOption(secType) || SecurityType.isBag(secType);
  }

  @Override
  public OrderTypeSpec getOrderTypeItem()
  {
    ImpactOrderEntryDataHolder holder = (ImpactOrderEntryDataHolder)orderHolder;
    return holder != null ? holder.getOrderTypeItem() : null;
  }

  /**
   * Stores the mode, then rebuilds everything that depends on it: the bottom panel layout, order
   * type controls, buttons, fields, the title and the directed exchange panel. Finally it shows
   * the HSBC disclaimer again from the account summary.
   */
  public void setOrderStatusMode(boolean orderStatusMode)
  {
    m_orderStatusMode = orderStatusMode;
    bindBottomPanel(getRootView());
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (holder != null) {
      holder.updateOrderTypeControls();
      checkButtons();
      holder.updateFields();
      holder.scheduleVisibilityCheck();
    }
    updateTitle();
    View panel = m_directedExchangePanel;
    if (panel != null) {
      if (orderStatusMode) {
        updateDirectedExchange(getOrderRecord());
      } else {
        panel.setVisibility(View.GONE);
      }
    }
    ImpactOrderSubscription subs = getSubscription();
    if (subs != null) {
      showHsbcDisclaimer(subs.getAccountSummary());
    }
  }

  @Override
  public boolean allowPriceEdit()
  {
    return !m_pricePanelEnabled && super.allowPriceEdit();
  }

  /**
   * Ignored if the fragment has lost its host. Otherwise the switch starts with the
   * enable-or-disable flag from the dialog bundle.
   */
  public final void onOvernightDialogConfirm(Bundle bundle)
  {
    if (getHostActivity() == null) {
      getLog().warning(".createOvernightTradingSwitchDialog failed: fragment destroyed");
      return;
    }
    setLoading4(bundle.getBoolean("atws.act.order.overnight_trading_enable_or_disable"));
  }

  /**
   * Requests a clarification only when the record has non-empty clarification text. The request
   * carries the side, order type, conidEx and time-in-force descriptor.
   */
  @Override
  public void updateContractClarification()
  {
    String clarification = getRecord().getClarification();
    if (StringUtils.isNotEmpty(clarification)) {
      m_clarificationLogic.requestClarification(clarification, ContractClarificationOrigin.ORDER, TradeAction.fromCode(getSideCode()),
        getOrderHolder().getOrderTypeItem(), getOrderRecord().conidEx(), getOrderHolder().getOrderTypeDescriptor());
    }
  }

  /**
   * Shown only for the HSBC app type, outside order changes, when the summary has a disclaimer.
   * The HTML disclaimer is rendered into its view.
   */
  @Override
  public void showHsbcDisclaimer(AccountSummary summary)
  {
    if (summary != null && StringUtils.isNotEmpty(summary.getDisclaimer()) && AppType.hsbc() && !isModifyingOrder()) {
      View view = getView();
      if (view != null) {
        TextView disclaimer = (TextView)view.findViewById(R.id.hsbc_order_disclaimer);
        disclaimer.setText(Html.fromHtml(summary.getDisclaimer()));
        disclaimer.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The rollback time in force is read as a serializable from the dialog bundle and may be null.
   */
  public final void onOvernightDialogDecline(boolean overnightEnabled, Bundle bundle)
  {
    applyOvernightTradingChoice(overnightEnabled, (TimeInForce)bundle.getSerializable("atws.act.order.overnight_trading.rollback.tif"));
  }

  /**
   * The reset is moved onto the UI thread, since checkButtons and other callers may run on other
   * threads.
   */
  @Override
  public void resetSubmitControl()
  {
    postToUi(() -> resetTransmitSlider());
  }

  /**
   * Removes the overnight ad fragment and hides its container, but only if both the view and the
   * fragment exist.
   */
  @Override
  public void onOvernightSuppressed()
  {
    Fragment fragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getFragmentTag());
    View view = getView();
    if (view != null && fragment != null) {
      getParentFragmentManager().beginTransaction().remove(fragment).commit();
      ((LinearLayout)view.findViewById(R.id.OvernightTradingAdContainer)).setVisibility(View.GONE);
    }
  }

  public final void onPerformanceHeaderClick(View view) {
    togglePerformance();
  }

  /**
   * Ignored without a host activity or for null or invalid values. Pending child transactions are
   * run first so the performance fragment added with commit() can be found. The performance update
   * is posted to the view, and the estimate is refreshed right away.
   */
  @Override
  public void setLimitPrice(Double value)
  {
    if (getHostActivity() == null) {
      return;
    }
    if (!CommonUtils2.isNull(value) && CommonUtils2.isValidValue(value))
    {
      FragmentManager manager = getChildFragmentManager();
      manager.executePendingTransactions();
      requireView().post(() -> onQuantityChanged(manager, value));
      refreshEstimate();
    }
  }

  /**
   * Amount-based records show the estimate container and separator as soon as the bottom panel is
   * inflated.
   */
  @Override
  public void onBottomPanelInflated(View view)
  {
    super.onBottomPanelInflated(view);
    if (OrderUtils.isAmountBased(getOrderRecord())) {
      BaseUIUtil.setVisibleOrGoneAll(true, m_estimateContainer, m_estimateSeparator);
    }
  }

  @Override
  public boolean isImpactStyle()
  {
    return true;
  }

  public final void onCostImpactClick(View view) {
    toggleAdvanced();
  }

  /**
   * The position's quantity is copied into the holder; the cast means a holder must be attached.
   */
  @Override
  public void setPosition(PositionDataHolder position)
  {
    ((ImpactOrderEntryDataHolder)orderHolder).setQuantityFromOrder(position);
  }

  /**
   * Replaces the flags with the edit state restored from the bundle; onViewReady then reads the
   * status mode from them.
   */
  @Override
  public void restoreFromBundle(Bundle bundle)
  {
    m_orderFlags = (ParcelableOrderFlags)restoreEditState(bundle);
  }

  public final void onOpenInForecastTraderClick(View view) {
    openForecastTrader();
  }

  @Override
  public void setTotalEstimate(String totalEstimate)
  {
    postToUi(() -> updateTotalEstimate(totalEstimate));
  }

  /**
   * The holder builds the request from the record key, order and parent ids, close flag and
   * attached order data. The origin from the edit state is then stamped on it.
   */
  @Override
  public NewOrderRequest createNewOrder()
  {
    NewOrderRequest request = getOrderHolder().createOrder(getOrderRecord().getKey(), getOrderId(), getParentOrderId(), orderClose, attachedOrderData);
    request.setOrderOrigin(OrderPreviewUtil.getOrderOrigin(editState));
    return request;
  }

  @Override
  public void applyTopInset()
  {
    TitlePanelInsetHelper insetHelper = m_titlePanelInsetHelper;
    if (insetHelper != null) {
      insetHelper.applyTopInset();
    }
  }

  @Override
  public ActivityStateHandler getActivityStateHandler()
  {
    return getActivity() instanceof BaseActivity ? ((BaseActivity)getActivity()).getActivityStateHandler() : null;
  }

  /**
   * Logs the market data mode when extended logging is on. It then ends telemetry and refreshes
   * every record-driven view: dividends, price panel, odd lot data, holder, title, shares,
   * estimate, performance, greeks, directed exchange, recurring ads and quote permissions.
   */
  @Override
  public void onRecordUpdate(Record record)
  {
    super.onRecordUpdate(record);
    String availability = record.getMarketDataAvailability();
    if (Control.isExtendedLogging()) {
      if (isFreeSnapshot()) {
        logger.log("Market Data Availability=" + availability + ". Order entry md mode: free snapshot");
      } else if (MarketDataAvailability.isPaidSnapshot(availability)) {
        logger.log("Market Data Availability=" + availability + ". Order entry md mode: paid snapshot");
      } else if (MarketDataAvailability.isConsolidatedStream(availability)) {
        logger.log("Market Data Availability=" + availability + ". Order entry md mode: consolidated stream");
      }
    }
    endTelemetrySession();
    boolean notSubscribed = MarketDataAvailability.isNotSubscribed(record.getMarketDataAvailability());
    // Dividends are hidden when market data is not subscribed.
    BaseUIUtil.setVisibleOrGone(m_dividendView, !notSubscribed);
    if (m_pricePanelView != null) {
      // The event contract styling is applied before the price panel binds the new record.
      applyEventContractStyle(record);
      m_pricePanelView.bindRecord(record);
      m_pricePanelView.setLabel(getTitle());
    }
    OddLotController oddLotController = m_oddLotController;
    if (oddLotController != null) {
      oddLotController.update(record);
    }
    ImpactOrderEntryDataHolder holder = getOrderHolder();
    if (holder != null) {
      holder.onRecordUpdated();
    }
    updateRecordInfo(record);
    updateTitle();
    getOrderSymbol();
    SharesTextView sharesTextView = m_sharesTextView;
    if (sharesTextView != null) {
      sharesTextView.bindShares(record);
    }
    refreshEstimate();
    // Passing null as the saved state means a first eligible update adds the performance fragment,
    // and later updates only change its visibility.
    setupOptionPerformance(null);
    m_greekView.bind(record);
    // During record updates the directed exchange panel is tied to changing an existing order, not
    // to status mode alone.
    if (isModifyingOrder()) {
      updateDirectedExchange(getOrderRecord());
    } else {
      m_directedExchangePanel.setVisibility(View.GONE);
    }
    updateRecurringInvestmentAds(record);
    QuoteInfoPermissionView quoteInfoPermission = m_quoteInfoPermission;
    if (quoteInfoPermission != null) {
      quoteInfoPermission.refresh(record);
    }
  }

  /**
   * While changing an existing order, the button leaves status mode and switches to editing.
   * Otherwise it opens the preview.
   */
  public final void onPreviewButtonClick(View view) {
    if (isModifyingOrder()) {
      setOrderStatusMode(false);
    } else {
      showOrderPreview();
    }
  }

  @Override
  public boolean isSharedSubscription()
  {
    return false;
  }

  public final void onCancelOrderClick(View view) {
    showDialogById(12);
  }

  /**
   * The outcome string is mapped to an event contract side, which is applied together with the
   * selected flag and orderSide.
   */
  @Override
  public void setEventContractOutcome(String outcome, boolean selected)
  {
    PricePanelView pricePanel = m_pricePanelView;
    EventContractPanel eventContractPanel;
    if (pricePanel != null) {
      eventContractPanel = pricePanel.getPriceDelegate();
    } else {
      eventContractPanel = null;
    }
    if (eventContractPanel != null) {
      eventContractPanel.setSideState(EventContractData.Side.side(outcome), selected, orderSide);
    }
  }

  /**
   * Refreshes only in snapshot mode when the subscription allows a refresh, by reading the record
   * again from Control and pushing it into the panel.
   */
  public final void onPricePanelRefreshClick(View view) {
    Record record = getOrderRecord();
    if (MarketDataAvailability.isSnapshot(record != null ? record.getMarketDataAvailability() : null) && getSubscription().isSnapshotRefreshAllowed()) {
      String key = record != null ? record.getKey() : null;
      Record snapshot = Control.instance().getRecordByKey(key);
      m_pricePanelView.updateFromSnapshot(snapshot);
    }
  }

  @Override
  public int getTitleResource()
  {
    return -1;
  }

  /**
   * The switch logic reports success in every case: when the base class cannot launch the
   * requested activity, order entry is restarted instead.
   */
  @Override
  public RoRwSwitchLogic createRoRwSwitchLogic()
  {
    return new RoRwSwitchLogic(this) {
      @Override
      public String getLogTag() {
        return "ImpactOrderEditFragment.RoRwSwitchLogic";
      }

      @Override
      public boolean launchRequestedActivity(Activity activity, Intent intent) {
        if (super.launchRequestedActivity(activity, intent)) {
          return true;
        }
        reopenOrderEntry();
        return true;
      }
    };
  }

  /**
   * Moves the performance detail fragment to the index for the new quantity, truncated to an int;
   * for example, 5.9 becomes position 5 before getPerformanceIndex. In preview it also selects the
   * record looked up by the order title. Without the fragment it only logs.
   */
  public final void onQuantityChanged(FragmentManager fm, Double quantity) {
    Fragment gardeNorFragment = fm.findFragmentByTag("TAG_PERFORMANCE_DETAILS");
    if (gardeNorFragment instanceof ImpactOptPerfDetailFragment) {
      ImpactOptPerfDetailFragment gardeNor = (ImpactOptPerfDetailFragment)gardeNorFragment;
      int position = quantity.intValue();
      boolean isPreview = isPreviewAllowed();
      int index = OrderUtils.getPerformanceIndex(position, getSideCode(), isPreview);
      Record record = getOrderRecord();
      if (record != null && isPreview) {
        gardeNor.selectRecord(Control.instance().getRecordByConid(getOrderTitle(record)), index);
      } else {
        gardeNor.setIndex(index);
      }
    }
    else
    {
      getLog().err(".onQuantityChanged gardeNor is null");
    }
  }

  @Override
  public String loggerName()
  {
    return "ImpactOrderEditFragment";
  }

  @Override
  public void onPriceChanged(OrderRecord priceUpdate, Double value) {}

  public final void onUnsupportedParamsResult(String requestKey, Bundle result)
  {
    // Only result code 1 opens the focused editor, with preset errors ignored. Any other result
    // leaves the screen as it is.
    if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
      Bundle args = new Bundle();
      args.putBoolean("atws.activity.order.entry.ignore.presets.errors", true);
      openFocusedEditor(args);
    }
  }
}
