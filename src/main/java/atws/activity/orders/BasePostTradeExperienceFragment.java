/*
 * Shows what happens to an order after it is placed: an animated status icon, a directed-exchange
 * notice, an event-exchange line, and actions that build follow-up intents. onCreateGuarded2 reads
 * the order id from the arguments and reattaches a manual cancel time dialog that survived
 * recreation. onViewReady finds the views, restores the icon and subscribe states that saveState
 * wrote, and then calls the subclass's bindViews, so the icon methods can only run after the view
 * exists. setIconStatus moves the icons between states through one shared AnimatorSet, which
 * cancelAnimation stops before each new animation. Order details come from the host subscription,
 * whose order id takes precedence over the id in the arguments.
 */
package atws.activity.orders;

import app.logging.StringUtils;

import app.nav.AppFacade;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.contract.selection.ContractSelectedParcelable;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseFragment;
import atws.activity.trades.BaseTradesFragment;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderActivity;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.ManualCancelController;
import atws.shared.activity.orders.PostTradeOrderHost;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.util.BaseUIUtil;

import control.Record;
import control.TradeAction;

import l10n.L10N;

import control.RecordListener;

import orders.OrderData;
import orders.OrderStatusRecord;

import org.json.JSONException;

/**
 * Subclass layouts must contain every view id looked up in onViewReady, because the icon and
 * exchange methods use those views without null checks.
 */
public abstract class BasePostTradeExperienceFragment<T extends BaseOrderActivity> extends BaseFragment<T> implements ManualCancelController.ManualCancelHost,
        RecordListener, PostTradeOrderHost {

    /**
     * Shown only for FAILED, by visibility; the other status icons are hidden by image alpha
     * instead.
     */
    public ImageView failedImage;

    public ImageView loadingImage;
    public ImageView circleBorderImage;

    public ImageView submittedImage;

    public ImageView cancelledImage;
    public ImageView filledImage;

    public View directedExchangePanel;
    public TextView directedExchangeText;
    public TextView orderEventExchange;

    /**
     * Fallback id from the arguments, set to Long.MAX_VALUE when absent; getOrderId uses it only
     * when the subscription has no order id.
     */
    public Long orderId;
    /**
     * This class only saves it in saveState and restores it in onViewReady.
     */
    public OrderStatusRequest subscribeState = OrderStatusRequest.SUBSCRIBED;
    /**
     * Last status applied by setIconStatus; a repeated status does not restart its animation, and
     * the value is restored after recreation.
     */
    public OrderIconStatus iconStatus = OrderIconStatus.NONE;

    /**
     * The one animation driving the icons; it is replaced on each status change after
     * cancelAnimation.
     */
    public AnimatorSet animatorSet = null;

    public enum OrderStatusRequest {SUBSCRIBED, SUCCEEDED, FAILED}

    public enum OrderIconStatus {NONE, LOADING, SUBMITTED, FILLED, CANCELLED, FAILED}

    /**
     * Called at the end of onViewReady, after the shared views are found and the icon state is
     * restored.
     */
    public abstract void bindViews();

    public void setIconStatus(OrderIconStatus status) {
        // The CANCELLED branch sets image alpha to 0 on the other icons, so going to an active
        // state first restores them; resetIcons also sets iconStatus to NONE, so the branch below
        // always starts its animation. Example: CANCELLED then FILLED resets the icons and plays
        // the filled animation.
        boolean shouldResetLoadingOnCancel = iconStatus == OrderIconStatus.CANCELLED &&
                (status == OrderIconStatus.LOADING || status == OrderIconStatus.SUBMITTED || status == OrderIconStatus.FILLED);

        if (shouldResetLoadingOnCancel) {
            resetIcons();
        }

        boolean visible = status == OrderIconStatus.FAILED;
        BaseUIUtil.setVisibleOrGone(failedImage, visible);

        switch (status) {
            case NONE:
            case FAILED:
                // Image alpha is separate from the view alpha that resetIcons and onViewReady set,
                // so these drawables stay hidden whatever their view alpha is.
                loadingImage.setImageAlpha(0);
                submittedImage.setImageAlpha(0);
                circleBorderImage.setImageAlpha(0);
                filledImage.setImageAlpha(0);
                cancelledImage.setImageAlpha(0);
                break;
            case LOADING:
                // Starts only on a change of status, so calling again with LOADING leaves the
                // running spin alone.
                if (iconStatus != OrderIconStatus.LOADING) {
                    cancelAnimation();
                    // The cast requires the animator resource to have a set at its root.
                    animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_loading_anim);
                    animatorSet.setTarget(loadingImage);
                    animatorSet.start();
                }
                break;
            case SUBMITTED:
                if (iconStatus != OrderIconStatus.SUBMITTED) {
                    cancelAnimation();
                    animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_submitted_anim);
                    // The targets follow the child order of the submitted resource: child 0 is the
                    // loading image, and child 1 is a nested set whose children are the border,
                    // the submitted icon and the loading image. Reordering the resource breaks
                    // these casts or targets.
                    animatorSet.getChildAnimations().get(0).setTarget(loadingImage);
                    ((AnimatorSet) animatorSet.getChildAnimations().get(1)).getChildAnimations().get(0).setTarget(circleBorderImage);
                    ((AnimatorSet) animatorSet.getChildAnimations().get(1)).getChildAnimations().get(1).setTarget(submittedImage);
                    ((AnimatorSet) animatorSet.getChildAnimations().get(1)).getChildAnimations().get(2).setTarget(loadingImage);
                    animatorSet.start();
                }
                break;
            case FILLED:
                if (iconStatus != OrderIconStatus.FILLED) {
                    cancelAnimation();
                    // Clears any rotation left by the loading spin before the filled animation
                    // begins.
                    loadingImage.setRotation(0);
                    animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_filled_anim);

                    // Child 0 of the filled resource is a nested set for the loading image and
                    // border, and child 1 is a nested set fading the loading, submitted and filled
                    // icons, in that order.
                    AnimatorSet spinningAnimatorSet = ((AnimatorSet) animatorSet.getChildAnimations().get(0));
                    spinningAnimatorSet.getChildAnimations().get(0).setTarget(loadingImage);
                    spinningAnimatorSet.getChildAnimations().get(1).setTarget(loadingImage);
                    spinningAnimatorSet.getChildAnimations().get(2).setTarget(circleBorderImage);

                    AnimatorSet iconFadesAnimatorSet = ((AnimatorSet) animatorSet.getChildAnimations().get(1));
                    iconFadesAnimatorSet.getChildAnimations().get(0).setTarget(loadingImage);
                    iconFadesAnimatorSet.getChildAnimations().get(1).setTarget(submittedImage);
                    iconFadesAnimatorSet.getChildAnimations().get(2).setTarget(filledImage);

                    animatorSet.start();
                }
                break;
            case CANCELLED:
                if (iconStatus != OrderIconStatus.CANCELLED) {
                    cancelAnimation();
                    // Hides every other icon first so that only the cancelled icon animates in;
                    // the others stay at image alpha 0 until resetIcons.
                    loadingImage.setImageAlpha(0);
                    submittedImage.setImageAlpha(0);
                    circleBorderImage.setImageAlpha(0);
                    filledImage.setImageAlpha(0);
                    animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_cancelled_anim);
                    animatorSet.getChildAnimations().get(0).setTarget(cancelledImage);
                    animatorSet.start();
                }
                break;
        }
        // Recorded after the switch so that the checks above compare against the previous status.
        iconStatus = status;
    }

    /**
     * Restores the starting look: only the loading icon is visible, every image alpha is back to
     * 255 and the status is NONE. It does not stop a running animation.
     */
    public void resetIcons() {
        circleBorderImage.setAlpha(0f);
        loadingImage.setAlpha(1f);
        submittedImage.setAlpha(0f);
        filledImage.setAlpha(0f);
        cancelledImage.setAlpha(0f);
        loadingImage.setImageAlpha(255);
        submittedImage.setImageAlpha(255);
        circleBorderImage.setImageAlpha(255);
        filledImage.setImageAlpha(255);
        cancelledImage.setImageAlpha(255);
        iconStatus = OrderIconStatus.NONE;
    }

    /**
     * Only a running set is cancelled and cleared; a finished set stays referenced until the next
     * one replaces it.
     */
    public final void cancelAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    public FragmentActivity getActivity4() {
        return getActivity();
    }

    @Override
    public DialogInterface.OnDismissListener getDismissListener() {
        return null;
    }

    @Override
    public Runnable getCancelAction() {
        return null;
    }

    @Override
    public Long getOrderId() {
        // Example: when the subscription reports 42 the result is 42; with no subscription or no
        // order details it is the argument id, which may be Long.MAX_VALUE.
        Long orderID = getSubscribedOrderId();
        return orderID == null ? orderId : orderID;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // Called before the order id is read; its result is not used here.
        getSubscription();
        FragmentActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            // Reattach to a manual cancel time dialog that survived recreation
            FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
            Fragment timeFragment = fragmentManager.findFragmentByTag("manualCancelTimeTag");
            if (timeFragment != null) {
                ManualCancelController manualCancelController = new ManualCancelController(this);
                manualCancelController.setupDialog((ManualCancelTimeDialog) timeFragment);
            }
        }
        Bundle args = getArguments();
        // Long.MAX_VALUE stands for a missing id, both when there are no arguments and when the
        // key is absent.
        orderId = args != null ? args.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        getLog().log("BasePostTradeExperienceFragment.created for orderId=" + orderId + ": " + this);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume; createOrModifyRecurringInvestment and isRecurringInvestmentAllowed
        // read from the same manager.
        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext());
    }

    @Override
    public void saveState(Bundle outBundle) {
        super.saveState(outBundle);
        // These keys must match the ones onViewReady reads back.
        outBundle.putSerializable("ORDER_SUBSCRIBE_STATE", subscribeState);
        outBundle.putSerializable("ORDER_ICON_STATUS", iconStatus);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        failedImage = view.findViewById(R.id.order_status_failed_image);
        loadingImage = view.findViewById(R.id.order_status_loading_image);
        circleBorderImage = view.findViewById(R.id.order_status_circle_border_image);
        submittedImage = view.findViewById(R.id.order_status_submitted_image);
        filledImage = view.findViewById(R.id.order_status_filled_image);
        cancelledImage = view.findViewById(R.id.order_status_cancelled_image);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ORDER_ICON_STATUS")) {
                iconStatus = (OrderIconStatus) savedInstanceState.getSerializable("ORDER_ICON_STATUS");
            }

            if (savedInstanceState.containsKey("ORDER_SUBSCRIBE_STATE")) {
                subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable("ORDER_SUBSCRIBE_STATE");
            }
        }

        // A fresh view with no saved status starts the loading animation; a restored status is
        // shown statically through view alpha without replaying its animation.
        if (iconStatus == OrderIconStatus.NONE) {
            setIconStatus(OrderIconStatus.LOADING);
        } else {
            // Example: a restored SUBMITTED sets the border and the submitted icon to 1 and every
            // other icon to 0.
            loadingImage.setAlpha(iconStatus == OrderIconStatus.LOADING ? 1f : 0f);
            circleBorderImage.setAlpha(iconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            submittedImage.setAlpha(iconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            cancelledImage.setAlpha(iconStatus == OrderIconStatus.CANCELLED ? 1f : 0f);
            filledImage.setAlpha(iconStatus == OrderIconStatus.FILLED ? 1f : 0f);
        }

        directedExchangePanel = view.findViewById(R.id.directed_exchange_panel);
        directedExchangeText = view.findViewById(R.id.directed_exchange_text);
        orderEventExchange = view.findViewById(R.id.order_event_exchange);

        bindViews();
    }

    @Override
    public void onRecordChanged(Record record) {
        // The panel shows only when the record has a non-empty directed exchange and
        // shouldShowDirectedExchange allows it; otherwise it is hidden, so a later record without
        // an exchange hides it again.
        if (StringUtils.isNotEmpty(record.getDirectedExchange()) && shouldShowDirectedExchange()) {
            directedExchangePanel.setVisibility(View.VISIBLE);
            // The exchange suffix is added through appendSuffixIfNeeded before it goes into the
            // localized message.
            directedExchangeText.setText(L10N.getString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER,
                    BaseUIUtil.appendSuffixIfNeeded(record.getDirectedExchange(), record.getExchangeSuffix())));
        } else {
            directedExchangePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses can override this to suppress the directed-exchange panel.
     */
    public boolean shouldShowDirectedExchange() {
        return true;
    }

    public TradeAction getOrderSideInfo() {
        BaseOrderActivity subscription = getSubscription();
        OrderData orderData = subscription != null ? subscription.getOrderDetails() : null;
        // Gives null when there is no subscription, no order details, or details without data;
        // otherwise the marker character is parsed as a trade action name or code.
        return orderData != null && orderData.hasData() ? TradeAction.parseNameOrCode(StringUtils.valueOf(orderData.getMarkerChar())) : null;
    }

    public void openPositionProtect() {
        BaseOrderActivity subscription = getSubscription();
        if (subscription != null) {
            OptionsUtils.openPositionProtect(subscription.getRecord(), getBaseActivity(), getLog());
        } else {
            getLog().err(".openPositionProtect. Failed: subscription not found");
        }
    }

    public Long getSubscribedOrderId() {
        BaseOrderActivity subscription = getSubscription();
        OrderData orderData = subscription != null ? subscription.getOrderDetails() : null;
        // Gives null when there is no subscription or no order details, which makes getOrderId
        // fall back to the argument id.
        return orderData != null ? orderData.getOrderId() : null;
    }

    public Intent buildOrderIntent() {
        // Starts from a copy of the fragment arguments, then overrides the side and the order id
        // with the subscription's values when they are known.
        Bundle bundle = new Bundle(getArguments());
        TradeAction orderSideInfo = getOrderSideInfo();
        if (orderSideInfo != null) {
            bundle.putChar("atws.act.contractdetails.orderSide", orderSideInfo.getCode());
        }

        Long subscribedOrderId = getSubscribedOrderId();
        if (subscribedOrderId != null) {
            bundle.putLong("atws.act.order.orderId", subscribedOrderId);
        }

        Intent intent = new Intent(getContext(), AppFacade.instance().getLoginHelper());
        intent.putExtras(bundle);
        // These are removed after putExtras so that these keys from the original arguments do not
        // reach the new order screen.
        intent.removeExtra("atws.activity.exit.strategy.profit.taker.price");
        intent.removeExtra("atws.activity.exit.strategy.stop.loss.price");
        intent.removeExtra("EVENT_CONTRACT_MULTI_EXCHANGE_PARAMS");
        intent.removeExtra("atws.act.order.oca_group_id");
        intent.removeExtra("atws.activity.order.entry.keep.telemetry");
        return intent;
    }

    public void showEventExchange(final OrderData orderData) {
        // The line is visible only for a primary RulesOrderData with data and a non-null listing
        // exchange; every other case hides it.
        boolean showExchange = isEventExchangeOrder(orderData);
        if (showExchange) {
            // The cast relies on the instanceof test in isEventExchangeOrder.
            OrderData.RulesOrderData rulesOrderData = (OrderData.RulesOrderData) orderData;
            OrderStatusRecord data = rulesOrderData.getData();
            if (data != null && data.getListingExchange() != null) {
                String exchange = data.getListingExchange();
                orderEventExchange.setText(L10N.getString(R.string.ORDER_VIA_EVENT_EXCHANGE, exchange));
            } else {
                showExchange = false;
            }
        }
        setEventExchangeVisible(showExchange);
    }

    public void setEventExchangeVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(orderEventExchange, visible);
    }

    public final boolean isEventExchangeOrder(OrderData orderData) {
        // orderData must not be null, because isPrimary is called on it first.
        return orderData.isPrimary() && orderData.hasData() && orderData instanceof OrderData.RulesOrderData;
    }

    public void createOrModifyRecurringInvestment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            getLog().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            return;
        }

        // Requires a subscription with a record, since both are used here without null checks.
        BaseOrderActivity sub = (BaseOrderActivity) getSubscription();
        int conId = sub.getRecord().getConidExchObject().getConid();
        RecurringInvestment nearestInvestment = RecurringInvestmentManager.getInstance().findNearestInvestment(conId);
        // If an investment for this conid exists, it is opened by its id and account; otherwise
        // the flag is cleared and a conid request is sent for the current account.
        if (nearestInvestment != null) {
            RecurringInvestmentManager.sendWithRecurringInvestmentId(activity, nearestInvestment.getRecurringInvestmentId(), nearestInvestment.getCustAcctNumber());
        } else {
            ConfigStorage.INSTANCE.setRecurringInvestmentFlag(false);
            RecurringInvestmentManager.sendConIdRequestForCurrentAccount(activity, conId);
        }
    }

    public boolean isRecurringInvestmentAllowed(Record contractRecord) {
        // All three must hold: the record is present, the contract is eligible, and the current
        // account is eligible.
        return contractRecord != null && contractRecord.isRecurringInvestmentEligible() && RecurringInvestmentManager.getInstance().isCurrentAccountEligible();
    }

    /**
     * Builds the transaction history intent from the fragment arguments.
     */
    public Intent buildTransactionHistoryIntent() {
        // Requires arguments, since they are read here without a null check.
        Bundle arguments = getArguments();
        ContractSelectedParcelable contractSelectedParcelable = arguments.getParcelable("atws.contractdetails.data");
        // Symbol extraction
        String symbol;
        // For legacy trades or when opened from transaction history, the extended symbol is used,
        // falling back to the plain symbol; otherwise the quote item's symbol is used, or null.
        if (BaseTradesFragment.useLegacyTrades() || TransactionHistoryUtils.isTransactionHistoryOrigin(arguments)) {
            symbol = arguments.getString("atws.activity.symbol.extended", arguments.getString("atws.activity.symbol", null));
        } else {
            QuotePersistentItem quoteItem = contractSelectedParcelable != null ? contractSelectedParcelable.getQuoteItem() : null;
            symbol = quoteItem != null ? quoteItem.getSymbol() : null;
        }
        String conidExchange = arguments.getString("atws.activity.conidExchange", null);
        String secType = arguments.getString("atws.activity.underlying.secType", null);
        // Uses the argument order id with the same Long.MAX_VALUE default as onCreateGuarded2, not
        // the subscription's id.
        return new TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES)
                .setConidExchange(conidExchange)
                .setSymbol(symbol)
                .setSecType(secType)
                .setOrderId(arguments.getLong("atws.act.order.orderId", Long.MAX_VALUE))
                .setContractDetails(contractSelectedParcelable)
                .setTransparent(true)
                .toIntent(getContext());
    }
}
