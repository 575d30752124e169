/*
 * Shows the outcome of a just-submitted order: its status, description, fill quantity, a contract
 * chart, order-action buttons and optional calendar or post-trade web app panels. Data arrives
 * through a PostTradeExperienceSubscription, and its callbacks (dismissView, onRecordUpdated,
 * showMessage) funnel into updateMainOrderFromOrderData or onOrderStatusFailed. These update the
 * subscribeState field that all the visibility helpers read. onViewReady must bind the views and
 * create the subscription before any update can fill the screen; until then updates leave the
 * loading state in place. The details toggle flips the subscription's auto-refresh flag, and that
 * flag decides whether the chart is started or stopped.
 */
package atws.activity.orders;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import app.nav.AppFacade;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.FloatRange;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.ListUtil;
import app.activity.base.PostTradeExperienceChart;

import app.contract.selection.ContractSelectedParcelable;

import app.quote.QuotePersistentItem;

import resources.Localization;

import atws.app.R;
import atws.activity.base.BaseActivity;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.calendar.CalendarFragment;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.activity.orders.posttrade.OrderSummaryAdapter;
import atws.activity.orders.posttrade.OrderSummaryData;
import atws.activity.orders.posttrade.OrderSummaryItem;
import atws.activity.orders.posttrade.PostTradeOcaGroupData;
import atws.activity.shareposttrade.SharePostTradeBottomSheet;
import atws.activity.trades.BaseTradesFragment;
import atws.activity.trades.unlimited.UnlimitedTradesActivity;
import atws.activity.melneno.restapiwebapp.posttrade.PostTradeWebAppFragment;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.activity.orders.ManualCancelController;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderDialogView;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;
import atws.shared.chart.XScroll;
import atws.shared.fyi.TradePushAdvBottomSheet;
import atws.shared.fyi.TradePushAdvShowPoint;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.component.ExpandArrowViewHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;
import orders.RawOrdersListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.OrderUiUtils;
import text.TextUtil;

/**
 * Post-trade screen. Shows the status and details of the submitted order,
 * a chart of the contract and the actions available for the order.
 */
public class PostTradeExperienceFragment extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription> implements OrderDialogView, ChartSubscription.ChartProvider {

    /**
     * Scrolled down by onScrollRequested when the subscription reports pending rows.
     */
    public XScroll contentScroll;
    /**
     * Arrow that expands the details panel; its callback onToggleDetails flips the subscription's
     * auto-refresh flag.
     */
    public ExpandArrowViewHolder detailsToggle;
    /**
     * Shown instead of statusImageHolder for OCA groups; onOrderSummaryUpdated keeps exactly one
     * of the two visible.
     */
    public ImageView ocaStatusImage;
    public ViewGroup statusImageHolder;
    /**
     * Bound in onViewReady and null before it; updateMainOrderFromOrderData treats a null value
     * here as "views not ready" and keeps the loading state.
     */
    public TextView orderStatusDescription;
    public TextView orderDescription;
    public TextView orderFillQuantity;
    public TextView upcomingFor;
    /**
     * May remain null when the layout has no calendar container, so updateCalendarVisibility
     * returns early on null.
     */
    public ViewGroup calendarWebappLayout;
    public View sharePanel;
    public Button viewTradesButton;
    public View moreDetailsPanel;
    public View alraFenButton;
    public View optionsButton;
    public View tryAlsoContainer;
    /**
     * Parent of the chart layout; hidden when there is no chart subscription or the details panel
     * is collapsed.
     */
    public ViewGroup chartHolder;
    public View postTradeWebappContainer;
    /**
     * Non-null only between startChart and releaseChart; delayed layout callbacks check it to skip
     * work after the chart was released.
     */
    public ChartPanel chartPanel;
    public View orderActionsNewBadgeEnd;
    public HorizontalScrollView buttonsScroll;
    /**
     * Created in onViewReady from the order-actions stub; owns the action buttons, their
     * availability and the "new" badge alpha.
     */
    public OrderActionsViewModel orderActionsViewModel;
    /**
     * Main-thread handler used by onShareClick to re-enable the share button after a delay.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fed either by loadOrderSummary (one main-order item) or by onOrderSummaryUpdated (the OCA
     * group's items).
     */
    public OrderSummaryAdapter orderSummaryAdapter = new OrderSummaryAdapter();

    @Override
    public BaseActivity getBaseActivity() {
        // getActivity returns null when the fragment is detached, so callers that can run late
        // check for null.
        return (BaseActivity) getActivity();
    }

    /**
     * Copies the holder's current pixel size into the chart panel. Before layout the holder
     * measures 0 by 0, so callers post this after layout or after a delay.
     */
    private void updateChartSize() {
        if (chartPanel != null && chartHolder != null) {
            int w = chartHolder.getWidth();
            int h = chartHolder.getHeight();
            CommonUtils2.logDebug("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + w + "; height=" + h);
            chartPanel.setSize(w, h);
        }
    }

    /**
     * Closes the screen as the system back action would; ignored when the fragment has no
     * activity.
     */
    public final void onBackClick(View view) {
        ComponentActivity activity = getBaseActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Forwards all of the fragment's arguments, copied into a new Bundle, plus the transparent
     * flag to the combo web app screen.
     */
    private void openComboWebApp(View v) {
        Bundle arguments = new Bundle(getArguments());
        Intent intent = new Intent(getContext(), WebAppComboActivity.class);
        intent.putExtras(arguments);
        intent.putExtra("atws.activity.transparent", true);
        getActivity().startActivity(intent);
    }

    /**
     * Same argument forwarding as openComboWebApp, but to AlraFenActivity.
     */
    public final void onAlraFenClick(View view) {
        Bundle arguments = new Bundle(getArguments());
        Intent intent = new Intent(getContext(), AlraFenActivity.class);
        intent.putExtras(arguments);
        intent.putExtra("atws.activity.transparent", true);
        getActivity().startActivity(intent);
    }

    /**
     * Replaces this screen with the order entry built by buildOrderIntent: the post-trade activity
     * is finished and the order intent is started from it.
     */
    public final void onModifyOrderClick(View view) {
        getActivity().finish();
        getActivity().startActivity(buildOrderIntent());
    }

    /**
     * Opens a new order ticket prefilled from this order with the side reversed.
     */
    public final void onOppositeOrderClick(View view) {
        openOrderTicket(true);
    }

    /**
     * Opens a new order ticket prefilled from this order with the same side.
     */
    public final void onDuplicateOrderClick(View view) {
        openOrderTicket(false);
    }

    /**
     * Dialog id 12 is built in createDialog as the "are you sure to cancel" confirmation;
     * confirming calls cancelOrder.
     */
    public final void onCancelOrderClick(View view) {
        getBaseActivity().showDialog(12);
    }

    public final void onExitStrategyClick(View view) {
        openOrderDetails();
    }

    public final void onRecurringInvestmentClick(View view) {
        createOrModifyRecurringInvestment();
    }

    public final void onCreateAlertClick(View view) {
        openContractDetails();
    }

    public final void onOptionWizardClick(View view) {
        openOptionWizard();
    }

    public final void onOptionChainClick(View view) {
        openOptionChain();
    }

    public final void onProtectPositionClick(View view) {
        openPositionProtect();
    }

    /**
     * Picks the legacy transaction history screen or the unlimited trades screen, depending on
     * BaseTradesFragment.useLegacyTrades.
     */
    public final void onViewTradesClick(View view) {
        Intent intent = BaseTradesFragment.useLegacyTrades() ? buildTransactionHistoryIntent() : createUnlimitedTradesIntent();
        getActivity().startActivity(intent);
    }

    /**
     * Scroll listener for the action buttons row; fades the end "new" badge based on how far the
     * recurring investment button is scrolled relative to the visible area.
     */
    public final void onOrderActionsScroll(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        @FloatRange(from = 0, to = 1) float alpha = orderActionsViewModel.computeNewBadgeAlpha(scrollX, R.id.recurring_investment_container, v);
        orderActionsNewBadgeEnd.setAlpha(alpha);
    }

    /**
     * Adds the child fragment only when no fragment with this tag exists. This keeps a second
     * onViewReady, or a restored child fragment manager, from stacking duplicate calendar or web
     * app fragments.
     */
    @SuppressWarnings("SameParameterValue")
    public final void addChildFragment(String tag, int containerId, Class<? extends Fragment> fragmentClass, Bundle arguments) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            fm.beginTransaction().add(containerId, fragmentClass, arguments, tag).commit();
        }
    }

    @Override
    public PostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraParams) {
        return new PostTradeExperienceSubscription(key, requireArguments());
    }

    @Override
    public void dismissView() {
        // May be called off the UI thread, so the refresh is handed to the UI thread.
        BaseTwsPlatform.runOnUiThread(this::onOrderDataReady);
    }

    /**
     * Returns when the fragment is no longer added, because the views may be gone. OCA groups get
     * their summary through onOrderSummaryUpdated instead of loadOrderSummary.
     */
    public final void onOrderDataReady() {
        if (!isAdded()) {
            return;
        }

        updateMainOrderFromOrderData();
        if (!getOrCreateSubscription().getSummaryState().isOcaGroup()) {
            loadOrderSummary();
        }
    }

    @Override
    public void onRecordUpdated(@NotNull Record r) {
        super.onRecordUpdated(r);
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.loadLinkedRecord(r);
        }
        if (chartPanel != null) {
            chartPanel.onRecordUpdated(r);
        }
        updateMainOrderFromOrderData();
    }

    /**
     * Rebuilds the status area, icon, buttons and panels from the subscription's order data and
     * record, and moves subscribeState to SUCCEEDED once data is present.
     */
    public final void updateMainOrderFromOrderData() {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderData orderDetails = subscription != null ? subscription.getOrderDetails() : null;
        // No order data yet, or the views are not bound yet (onViewReady not run). The screen
        // stays in the loading state unless the request failed, and the next data or record
        // update retries.
        if (orderDetails == null || !orderDetails.hasData() || orderStatusDescription == null) {
            // FAILED is sticky: a late empty update must not turn a failed screen back into a
            // loading spinner.
            if (subscribeState != OrderStatusRequest.FAILED) {
                subscribeState = OrderStatusRequest.SUBSCRIBED;
                setIconStatus(OrderIconStatus.LOADING);
            }
            return;
        }

        // The state is set before updateScrollVisibility because that method shows the buttons row
        // only in SUCCEEDED.
        subscribeState = OrderStatusRequest.SUCCEEDED;
        updateScrollVisibility();

        // Keeps the orderId field in step with the id the subscription tracks, so later actions
        // such as exit strategy use the current id.
        final Long subscribedOrderId = getSubscribedOrderId();
        if (!StringUtils.objectsEqual(subscribedOrderId, orderId)) {
            getLog().debug("localUpdateMainOrderFromOrderData: orderId changed " + orderId + " -> " + subscribedOrderId);
            orderId = subscribedOrderId;
        }

        String status = StringUtils.notNull(orderDetails.getStatus());

        // OCA groups get a fixed "received" message. Otherwise the server's status description
        // wins, and only when it is empty is the status code formatted in, e.g. status "Submitted"
        // fills ORDER_HAS_STATUS.
        if (getOrCreateSubscription().getSummaryState().isOcaGroup()) {
            orderStatusDescription.setText(Localization.getString(R.string.YOUR_OCA_ORDER_HAS_BEEN_RECEIVED));
        } else {
            String statusDescription = StringUtils.notNull(orderDetails.getStatusDescription());
            if (StringUtils.isNotEmpty(statusDescription)) {
                orderStatusDescription.setText(statusDescription);
            } else {
                orderStatusDescription.setText(String.format(Localization.getString(R.string.ORDER_HAS_STATUS), status));
            }
        }

        // OCA descriptions are set by onOrderSummaryUpdated, so only single orders are described
        // here, falling back to the contract description when the order description is blank.
        if (!getOrCreateSubscription().getSummaryState().isOcaGroup()) {
            String description = StringUtils.notNullTrimmed(orderDetails.getDescription());
            if (StringUtils.isEmpty(description)) {
                description = StringUtils.notNullTrimmed(orderDetails.getContractDescription());
            }
            orderDescription.setText(description);
        }

        orderFillQuantity.setText(StringUtils.notNull(orderDetails.getFillQuantity()));

        showEventExchange(orderDetails);

        // Maps the status to an icon: FILLED gives the filled icon; CANCELLED or PENDING_CANCEL
        // give the cancelled icon; any other status, e.g. PreSubmitted, shows as submitted.
        final boolean filled = StringUtils.areEqual(OrderStatus.FILLED.getId(), status);
        boolean cancelled = StringUtils.areEqual(OrderStatus.CANCELLED.getId(), status)
                || StringUtils.areEqual(OrderStatus.PENDING_CANCEL.getId(), status);

        setIconStatus(filled
                ? OrderIconStatus.FILLED
                : cancelled
                ? OrderIconStatus.CANCELLED
                : OrderIconStatus.SUBMITTED
        );

        updateDetailsToggle();
        // Viewing trades is offered only once the order has a fill.
        viewTradesButton.setVisibility(filled ? View.VISIBLE : View.GONE);

        final Record record = subscription.getRecord();
        // Uses the record's underlying symbol, trimmed and formatted for display, in the "upcoming
        // for" caption.
        upcomingFor.setText(String.format(Localization.getString(R.string.UPCOMING_FOR), BaseUIUtil.formatForDisplay(StringUtils.notNullTrimmed(record.getUnderlying()))));
        orderActionsViewModel.updateAvailabilities(orderDetails, record);
        // Sets the badge alpha for the current scroll position, since the scroll listener fires
        // only on a later scroll.
        if (orderActionsNewBadgeEnd != null) {
            @FloatRange(from = 0, to = 1) float alpha = orderActionsViewModel.computeNewBadgeAlpha(buttonsScroll.getScrollX(), R.id.recurring_investment_container, buttonsScroll);
            orderActionsNewBadgeEnd.setAlpha(alpha);
        } else {
            getLog().warning("Can't setup initial transparency for new badge");
        }

        onRecordChanged(record);
        updateButtonsVisibility();

        // Only an allocation that is an Account can trigger the first-trade alerts dialog; other
        // allocation kinds are skipped.
        if (!FeaturesHelper.instance().isFirstTradeAlertsDisabled() && orderDetails.getAllocationName() instanceof Account) {
            AlertsUtility.showFirstTradeAlertsDialog(getBaseActivity(), (Account) orderDetails.getAllocationName());
        }

        updateCalendarVisibility();

        // In right-to-left layouts the buttons row is scrolled to its right end once. The tag
        // marks that the listener was installed, so repeated updates do not add more listeners.
        if (BaseUIUtil.isRtl() && buttonsScroll.getTag() == null) {
            buttonsScroll.setTag(new Object());
            buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener
                    (new ViewTreeObserver.OnGlobalLayoutListener() {

                        final Runnable innerRun = () -> buttonsScroll.fullScroll(View.FOCUS_RIGHT);

                        @Override
                        public void onGlobalLayout() {
                            // Removed at once so the scroll runs after the first layout only; the
                            // 500 ms delay lets the row finish laying out its buttons.
                            buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            buttonsScroll.postDelayed(innerRun, 500);
                        }
                    });
        }

        // Sharing needs both a shareable security type and the share feature flag.
        BaseUIUtil.setVisible(sharePanel, SecurityType.isShareable(record.getSecType()) && FeaturesHelper.instance().isSharePostTradeEnabled());
    }

    /**
     * Does nothing unless subscribeState is FAILED, so onResumeGuarded can call it on every resume
     * to re-apply the failed layout.
     */
    public final void onOrderFailed() {
        if (subscribeState == OrderStatusRequest.FAILED) {
            setIconStatus(OrderIconStatus.FAILED);
            orderStatusDescription.setText(Localization.getString(R.string.ERR_ORDER_SUBMIT));
            updateDescriptionVisibility();
            updateFillQuantityVisibility();
            setEventExchangeVisible(false);
            updateDetailsToggle();
            updateButtonsVisibility();
            updateCalendarVisibility();
            updateWebappVisibility();
            updateScrollVisibility();
        }
    }

    /**
     * Fill quantity is hidden after a failure and for OCA groups.
     */
    public final void updateFillQuantityVisibility() {
        boolean ocaGroup = getOrCreateSubscription().getSummaryState().isOcaGroup();
        BaseUIUtil.setVisible(orderFillQuantity, subscribeState != OrderStatusRequest.FAILED && !ocaGroup);
    }

    /**
     * The action buttons row appears only after a successful data load.
     */
    public final void updateScrollVisibility() {
        BaseUIUtil.setVisible(buttonsScroll, subscribeState == OrderStatusRequest.SUCCEEDED);
    }

    public final void updateDescriptionVisibility() {
        BaseUIUtil.setVisible(orderDescription, subscribeState != OrderStatusRequest.FAILED);
    }

    /**
     * The calendar shows only after success, when the post-trade web app is not allowed (the web
     * app takes its place) and the contract type supports it.
     */
    public final void updateCalendarVisibility() {
        if (calendarWebappLayout == null) {
            return;
        }

        PostTradeExperienceSubscription s = getSubscription();
        boolean show = subscribeState == OrderStatusRequest.SUCCEEDED && s != null && !Control.getInstance().getAuthStore().isPostTradeWebappAllowed() && RecordUiUtils.isAvailableForType(s.getContractType());
        BaseUIUtil.setVisible(calendarWebappLayout, show);
    }

    /**
     * The details toggle is offered only after a successful data load.
     */
    public final void updateDetailsToggle() {
        boolean visible = subscribeState == OrderStatusRequest.SUCCEEDED;
        detailsToggle.setVisible(visible);
    }

    /**
     * The auto-refresh flag doubles as the "details expanded" state. Returns Unit because it is
     * passed as a Kotlin callback to ExpandArrowViewHolder.
     */
    public final @NotNull
    Unit onToggleDetails() {
        PostTradeExperienceSubscription subscription = getOrCreateSubscription();
        subscription.setAutoRefresh(!subscription.isAutoRefresh());
        detailsToggle.rotateArrow(!subscription.isAutoRefresh(), true);
        updateDetailsPanel();
        return Unit.INSTANCE;
    }

    /**
     * Expanded: relayout the holder, start the chart, then post updateChartSize so it runs after
     * the panel is laid out. Collapsed: stop the chart and free it.
     */
    public final void updateDetailsPanel() {
        boolean autoRefresh = getOrCreateSubscription().isAutoRefresh();
        BaseUIUtil.setVisible(moreDetailsPanel, autoRefresh);
        if (autoRefresh) {
            chartHolder.requestLayout();
            startChart();
            moreDetailsPanel.post(this::updateChartSize);
        } else {
            stopChart();
        }
    }

    /**
     * Shared click listener given to every chart panel that startChart creates.
     */
    public final View.OnClickListener chartClickListener = this::onContractDetailsClick;

    /**
     * Opens contract details only when the arguments carry a contract under
     * "atws.contractdetails.data"; otherwise the click is ignored.
     */
    public final void onContractDetailsClick(View v) {
        Bundle args = getArguments();
        Parcelable contract = args != null ? args.getParcelable("atws.contractdetails.data") : null;
        if (contract != null) {
            Intent intent = new Intent(getBaseActivity(), AppFacade.getInstance().getContractDetailsActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            getBaseActivity().startActivity(intent);
        }
    }

    /**
     * A non-null value scrolls the content down by 100 dp and then clears the rows, so the
     * observer does not scroll again for the same request.
     */
    public final void onScrollRequested(@Nullable PostTradeExperienceSubscription.EmptyRows rows) {
        if (rows != null) {
            contentScroll.smoothScrollBy(0, BaseUIUtil.dpToPx(100));
            getOrCreateSubscription().clearRows();
        }
    }

    /**
     * Empties the holder, detaches the chart subscription from the activity, destroys the panel
     * and nulls it so pending layout callbacks skip their work.
     */
    public final void releaseChart() {
        if (chartHolder != null) {
            chartHolder.removeAllViews();
        }

        if (chartPanel != null) {
            PostTradeExperienceSubscription subscription = getSubscription();
            ChartSubscription sub = subscription != null ? subscription.getSummaryActivity() : null;
            if (sub != null) {
                sub.onDetach(getActivity());
            }
            chartPanel.destroy();
            chartPanel = null;
        }
    }

    /**
     * Builds a new chart panel in the holder. Attaching, sizing and subscribing are deferred until
     * the holder has been laid out, because a panel sized at 0 by 0 cannot draw.
     */
    public final void startChart() {
        CommonUtils2.logInfo("PostTradeExperienceFragment.startChart()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            CommonUtils2.logError("PostTradeExperienceFragment.startChart() aborted. Activity is null");
            return;
        }

        final PostTradeExperienceSubscription subscription = getSubscription();
        final PostTradeExperienceChart sub = subscription != null ? subscription.getSummaryActivity() : null;
        // Without a chart subscription there is nothing to draw, so the holder is hidden and no
        // panel is created.
        if (sub == null) {
            chartHolder.setVisibility(View.GONE);
            return;
        }
        chartHolder.setVisibility(View.VISIBLE);

        chartPanel = new ChartPanel(activity, chartHolder, false, sub, ChartView.Mode.postTradeExperience, subscription.getRecord());
        chartPanel.setClickListener(chartClickListener);
        View chartLayout = chartPanel.getChartLayout();
        chartHolder.addView(chartLayout);
        // One-shot layout listener. It waits for the first layout, then posts so that attach,
        // resize and subscribe run after the relayout it requests.
        chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Runnable mLocalPostOnGlobalLayout = () -> {
                PostTradeExperienceSubscription subscription1 = getSubscription();
                PostTradeExperienceChart sub1 = subscription1 != null ? subscription1.getSummaryActivity() : null;
                // Rechecks both because stopChart may have released the panel, or the subscription
                // may be gone, between posting and running.
                if (chartPanel != null && sub1 != null) {
                    sub1.onAttach(PostTradeExperienceFragment.this);
                    updateChartSize();
                    final Record rec = subscription1.getRecord();
                    sub1.subscribe(rec.getConidEx(), rec);
                }
            };

            @Override
            public void onGlobalLayout() {
                // Removed before anything else so the listener runs once per startChart.
                chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (chartPanel == null) {
                    return;
                }
                chartHolder.requestLayout();
                chartHolder.post(mLocalPostOnGlobalLayout);
            }
        });
    }

    /**
     * Hides the holder, unsubscribes the chart data for the record's conidEx when both record and
     * chart subscription exist, then releases the panel.
     */
    public final void stopChart() {
        if (chartHolder != null) {
            chartHolder.setVisibility(View.GONE);
        }

        final PostTradeExperienceSubscription subscription = getSubscription();
        final Record r = subscription != null ? subscription.getRecord() : null;
        if (r != null) {
            final Subscription summaryActivity = subscription.getSummaryActivity();
            if (summaryActivity != null) {
                summaryActivity.unsubscribeInternal(r.getConidEx(), false);
            }
        }
        releaseChart();
    }

    /**
     * The web app container shows unless the order failed, and only when the feature is allowed
     * and the container exists in the layout.
     */
    public final void updateWebappVisibility() {
        boolean visible = subscribeState != OrderStatusRequest.FAILED
                && Control.getInstance().getAuthStore().isPostTradeWebappAllowed()
                && postTradeWebappContainer != null;
        BaseUIUtil.setVisible(postTradeWebappContainer, visible);
    }

    @Override
    public void onBeforeCancel() {
        final PostTradeExperienceSubscription _sub = getSubscription();
        if (_sub != null) {
            _sub.prepareCancel();
        }
    }

    @Override
    public boolean canCancel() {
        final PostTradeExperienceSubscription _sub = getSubscription();
        return _sub != null && _sub.canCancelOrder();
    }

    /**
     * Dialog id 179 asks whether to stop showing this screen; confirming runs
     * finishAfterDisablingWarning.
     */
    public final void onDoNotShowAgainClick(View v) {
        BaseActivity baseActivity = getBaseActivity();
        baseActivity.showDialog(179);
    }

    /**
     * Stores the disabled setting in both the parameters sink and local config storage before
     * closing the activity.
     */
    public static void finishAfterDisablingWarning(Activity activity) {
        Control.getInstance().getParametersSink().setPostTradeScreenEnabled(activity, false);
        ConfigStorage.instance.setPostTradeScreenEnabled(false);
        activity.finish();
    }

    /**
     * Adds the calendar fragment only when the post-trade web app is not allowed, the calendar
     * feature is on, the layout has the container and the subscription exists. The fragment tag
     * prevents duplicates.
     */
    public final void initCalendarWebapp(@NotNull View v) {
        calendarWebappLayout = v.findViewById(R.id.calendar_webapp_layout);
        AllowedFeatures allowedFeatures = Control.getInstance().getAuthStore();
        final boolean usePostTradeWebapp = allowedFeatures.isPostTradeWebappAllowed();
        if (!usePostTradeWebapp && allowedFeatures.isCalendarEnabled() && calendarWebappLayout != null) {
            PostTradeExperienceSubscription sub = getSubscription();
            if (sub != null) {
                WebAppParams webAppParams = new WebAppParams();
                // The calendar is keyed by the contract's conidEx string.
                webAppParams.setConidExStr(sub.getConidExchange().toString());
                webAppParams.setSimplifiedMode(true);
                Bundle args = new Bundle();
                args.putParcelable("atws.activity.webapp.url.data", webAppParams);
                addChildFragment("CalendarWebappFragment", R.id.calendar_webapp_frag_container, CalendarFragment.class, args);
            } else {
                getLog().warning(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
            }
        }
    }

    /**
     * Counterpart of initCalendarWebapp: when the web app is allowed it sets the container's
     * visibility and adds the web app fragment for the subscription's conidExchange.
     */
    public final void initPostTradeWebapp(@NotNull View v) {
        postTradeWebappContainer = v.findViewById(R.id.post_trade_exp_webapp_frag_container);
        AllowedFeatures allowedFeatures = Control.getInstance().getAuthStore();
        final boolean usePostTradeWebapp = allowedFeatures.isPostTradeWebappAllowed();
        if (usePostTradeWebapp && postTradeWebappContainer != null) {
            PostTradeExperienceSubscription sub = getSubscription();
            if (sub != null) {
                updateWebappVisibility();
                addChildFragment("PostTradeWebappFragment", R.id.post_trade_exp_webapp_frag_container, PostTradeWebAppFragment.class, PostTradeWebAppFragment.createArguments(sub.getConidExchange()));
            } else {
                getLog().warning(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
            }
        }
    }

    /**
     * Opens the option chain for the subscribed record; without a subscription it only logs.
     */
    public final void openOptionChain() {
        PostTradeExperienceSubscription _sub = getSubscription();
        if (_sub != null) {
            OptionsUtils.openOptionChain(_sub.getRecord(), getHostActivity(), getLog());
        } else {
            getLog().warning(".openOptionChain. Failed: subscription not found");
        }
    }

    /**
     * Opens the option wizard for the subscribed record, passing null as the second argument;
     * without a subscription it only logs.
     */
    public final void openOptionWizard() {
        PostTradeExperienceSubscription _sub = getSubscription();
        if (_sub != null) {
            OptionsUtils.openOptionWizard(_sub.getRecord(), null, getHostActivity(), getLog());
        } else {
            getLog().warning(".openOptionWizard. Failed: subscription not found");
        }
    }

    /**
     * Builds an order copy from the current order data, reversed when opposite is true, and hands
     * it to OrderActionsHelper.
     */
    public final void openOrderTicket(boolean opposite) {
        PostTradeExperienceSubscription _sub = getSubscription();
        OrderData orderDetails = _sub != null ? _sub.getOrderDetails() : null;
        OrderDataParcelable orderDataParcelable = OrderDataParcelable.fromOrderData(orderDetails);
        OrderActionsHelper.placeOrderCopy(getActivity(), getArguments(), orderDataParcelable, opposite, true);
    }

    /**
     * Starts the exit strategy flow using the contract selection from the host activity's intent
     * and this fragment's current orderId.
     */
    public final void openOrderDetails() {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = activity.getIntent();
            final ContractSelectedParcelable contractSelectedParcelable = ContractSelectedParcelable.fromIntent(intent);
            OrderActionsHelper.showExitStrategy(activity, getSubscriptionCallbacks(), contractSelectedParcelable, orderId, getOrderSideInfo());
        }
    }

    /**
     * Builds and starts an alert-creation intent for the order's contract, tagged "post_trade". It
     * needs loaded order data and arguments, and passes the account only when the allocation is an
     * Account.
     */
    public final void openContractDetails() {
        final PostTradeExperienceSubscription sub = getSubscription();
        if (sub == null) {
            return;
        }
        OrderData orderDetails = sub.getOrderDetails();
        Bundle arguments = getArguments();
        if (orderDetails != null && orderDetails.hasData() && arguments != null) {
            Activity activity = getBaseActivity();
            final ContractSelectedParcelable selectedParcelable = (ContractSelectedParcelable)
                    arguments.getParcelable("atws.contractdetails.data");

            Account account = orderDetails.getAllocationName() instanceof Account
                    ? (Account) orderDetails.getAllocationName()
                    : null;
            Intent intent = OrderActionsHelper.createAlertIntent(activity,
                    selectedParcelable,
                    sub.getContractType().getCode(),
                    account,
                    "post_trade");
            activity.startActivity(intent);
        }
    }

    @Override
    public void showMessage(String message) {
        final Runnable finishedRun = () -> onOrderStatusFailed();
        BaseTwsPlatform.runOnUiThread(finishedRun);
    }

    /**
     * Marks the request as failed before onOrderFailed, which acts only in the FAILED state.
     */
    public final void onOrderStatusFailed() {
        subscribeState = OrderStatusRequest.FAILED;
        onOrderFailed();
    }

    /**
     * Load or refresh order summary
     */
    public final void loadOrderSummary() {
        final OrderData orderDetails = getOrCreateSubscription().getOrderDetails();
        if (!(orderDetails instanceof OrderData.RulesOrderData)) {
            return;
        }
        final OrderStatusRecord orderStatusRecord = ((OrderData.RulesOrderData) orderDetails).getData();
        final OrderRulesResponse orderRules = getOrCreateSubscription().getOrderRules();
        if (!(orderStatusRecord != null && orderStatusRecord.isEventTrading() && orderRules != null)) {
            return;
        }

        List<Pair<String, String>> values = new ArrayList<>();
        for (OrderSummaryData item : OrderSummaryData.getEntries()) {
            String value = item.getValueFromOrderStatusRecordAndOrderRulesResponse(orderStatusRecord, orderRules);
            if (StringUtils.isNotEmpty(value)) {
                values.add(new Pair<>(item.getLabel(), value));
            }
        }
        List<OrderSummaryItem> items = ListUtil.singletonList(new OrderSummaryItem("main_order", null, null, values));
        orderSummaryAdapter.submitList(items);
    }

    /**
     * Re-evaluates which actions the record allows; no-op without a subscription.
     */
    public void reloadOrderActions() {
        final PostTradeExperienceSubscription subscrption = getSubscription();
        if (subscrption != null) {
            orderActionsViewModel.updateRecordAvailabilities(subscrption.getRecord());
        }
    }

    /**
     * Same as reloadOrderActions: refreshes the record-based action availabilities.
     */
    public void refreshOrderActions() {
        final PostTradeExperienceSubscription subscrption = getSubscription();
        if (subscrption != null) {
            orderActionsViewModel.updateRecordAvailabilities(subscrption.getRecord());
        }
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public String getSubscriptionName() {
        return "PostTradeExperienceFragment";
    }

    @Override
    public RawOrdersListener getOrderDetails() {
        return (RawOrdersListener) getSubscription();
    }

    /**
     * Switches between the single-order status image and the OCA image. For OCA groups it also
     * shows the group's items and describes the group's main order.
     */
    public final void onOrderSummaryUpdated(@NotNull PostTradeOcaGroupData summary) {
        BaseUIUtil.setVisible(statusImageHolder, !summary.isOcaGroup());
        BaseUIUtil.setVisible(ocaStatusImage, summary.isOcaGroup());
        updateFillQuantityVisibility();
        if (summary.isOcaGroup()) {
            orderSummaryAdapter.submitList(summary.getItems());
            orderDescription.setText(OrderUiUtils.buildOrderDescription(summary.getMainOrder(), orderDescription.getContext()));
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateCalendarVisibility();
        onOrderFailed();
        showTradePushAdv();
    }

    /**
     * The "try also" area shows when the AlraFen or the options button is visible. When the order
     * failed or the post-trade web app is allowed, the buttons are left as they are and the area
     * is hidden.
     */
    public final void updateButtonsVisibility() {
        boolean buttonsArea = false;
        if (subscribeState != OrderStatusRequest.FAILED) {
            if (!Control.getInstance().getAuthStore().isPostTradeWebappAllowed()) {
                Record record = getOrCreateSubscription().getRecord();
                boolean showAlraFen = RecordUiUtils.isEditableRecord(record);
                alraFenButton.setVisibility(showAlraFen ? View.VISIBLE : View.GONE);
                boolean showOptions = OptionsUtils.hasOptions(record);
                optionsButton.setVisibility(showOptions ? View.VISIBLE : View.GONE);
                if (showAlraFen || showOptions) {
                    buttonsArea = true;
                }
            }
        }
        BaseUIUtil.setVisible(tryAlsoContainer, buttonsArea);
    }

    @Override
    public boolean shouldShowDirectedExchange() {
        return !getOrCreateSubscription().getSummaryState().isOcaGroup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        moreDetailsPanel.postDelayed(this::refreshChartSizeLater, 50L);
    }

    public final void refreshChartSizeLater() {
        updateChartSize();
    }

    /**
     * Shows the order error dialog on the host activity; requireActivity throws if the fragment is
     * detached.
     */
    public void showOrderMessage(String message) {
        OrderUtils.showOrderErrorDialog(requireActivity(), message);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override
    public void onReleaseResources() {
        releaseChart();
        super.onReleaseResources();
    }

    @Override
    public Dialog createDialog(int id, Bundle config, final Activity activity) {
        Dialog result = null;
        switch (id) {
            case 12:
                result = BaseUIUtil.createConfirmDialog(activity,
                        Localization.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO,
                        PostTradeExperienceFragment.this::cancelOrder,
                        () -> dismissCancelDialog(activity));
                break;
            case 25:
                result = AlertsUtility.createMtaAlertDialog(
                        activity,
                        AllocationDataHolder.fromAccount(config.getString("atws.act.order.account")),
                        PostTradeExperienceFragment.this::confirmAllocation
                );
                break;
            case 179:
                result = BaseUIUtil.createConfirmDialog(activity,
                        Localization.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_),
                        R.string.CONFIRM,
                        R.string.CANCEL,
                        () -> finishAfterDisablingWarning(activity),
                        null);
                // Only the disable-screen dialog gets an explicit title.
                result.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
                break;
        }
        if (result != null) {
            return result;
        }
        return super.createDialog(id, config, activity);
    }

    @Override
    public void bindViews() {
        // Hands the child fragment manager to the customer effort score sheet, which decides
        // itself whether to show.
        BaseCustomerEffortScoreBottomSheet.showIfNeeded("367669969", getChildFragmentManager());
    }

    public final void confirmAllocation() {
        // Callback for the allocation alert dialog; it calls showHelp on the subscription.
        getSubscription().showHelp();
    }

    /**
     * Sends the cancel through ManualCancelController with the order's allocation as an Account,
     * and only when order data is loaded; otherwise it logs an error.
     */
    private void cancelOrder() {
        ManualCancelController cancelController = new ManualCancelController(this);
        final PostTradeExperienceSubscription subscription = getSubscription();
        OrderData orderDetails = subscription != null ? subscription.getOrderDetails() : null;
        if (orderDetails != null && orderDetails.hasData()) {
            Account allocationName = (Account) orderDetails.getAllocationName();
            cancelController.onCancelRequested(allocationName);
        } else {
            CommonUtils2.logError("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    /**
     * Removes the cancel dialog (id 12) so it is built anew next time.
     */
    public static void dismissCancelDialog(Activity activity) {
        activity.removeDialog(12);
    }

    @Override
    public void onViewReady(View contentView, Bundle sis) throws JSONException {
        super.onViewReady(contentView, sis);
        getOrCreateSubscription();
        contentView.findViewById(R.id.btnDone).setOnClickListener(this::onBackClick);
        // color
        filledImage.setImageTintList(BaseUIUtil.getColorStateList(filledImage.getContext(), R.attr.colorPrimary));

        statusImageHolder = contentView.findViewById(R.id.status_image_holder);
        ocaStatusImage = contentView.findViewById(R.id.oca_status_image);

        contentScroll = contentView.findViewById(R.id.ct_scroll);

        chartHolder = contentView.findViewById(R.id.chart_holder);

        detailsToggle = new ExpandArrowViewHolder(contentView.findViewById(R.id.toggle_details_button_view_holder), this::onToggleDetails);

        RecyclerView recyclerView = contentView.findViewById(R.id.order_summary_recycler_view);
        // No item animator, so summary rows update in place without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(orderSummaryAdapter);

        orderStatusDescription = contentView.findViewById(R.id.order_status_description);
        orderDescription = contentView.findViewById(R.id.order_description);
        orderFillQuantity = contentView.findViewById(R.id.order_fill_quantity);
        upcomingFor = contentView.findViewById(R.id.upcomingFor);

        optionsButton = contentView.findViewById(R.id.options_button);
        optionsButton.setOnClickListener(this::openComboWebApp);
        alraFenButton = contentView.findViewById(R.id.btn_book_trader);
        alraFenButton.setOnClickListener(this::onAlraFenClick);
        tryAlsoContainer = contentView.findViewById(R.id.try_also_container);

        final ViewStub orderActionsStub = contentView.findViewById(R.id.orderActionsStub);
        Point size = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Passes 40% of the display width, e.g. 1080 px wide gives (int)(1080 / 2.5) = 432.
        orderActionsViewModel = new OrderActionsViewModel(orderActionsStub, (int) (size.x / 2.5), getLog());
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.OPEN_OE_FOR_MODIFY, this::onModifyOrderClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, this::onCancelOrderClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, this::onExitStrategyClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, this::onCreateAlertClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, this::onDuplicateOrderClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, this::onOppositeOrderClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, this::onRecurringInvestmentClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, this::onOptionWizardClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, this::onOptionChainClick);
        orderActionsViewModel.setActionListener(OrderActionsViewModel.OrderAction.PROTECT_POSITION, this::onProtectPositionClick);

        moreDetailsPanel = contentView.findViewById(R.id.more_details_panel);
        moreDetailsPanel.setVisibility(View.GONE);
        // The panel starts hidden and the arrow is set with false as the second argument, then
        // updateDetailsPanel shows the panel and starts the chart if auto-refresh was already on.
        detailsToggle.rotateArrow(!getOrCreateSubscription().isAutoRefresh(), false);
        updateDetailsPanel();

        viewTradesButton = contentView.findViewById(R.id.view_trades_button);
        viewTradesButton.setOnClickListener(this::onViewTradesClick);
        viewTradesButton.setText(TextUtil.toButtonText(Localization.getString(R.string.VIEW_TRADES)));
        viewTradesButton.setVisibility(View.GONE);

        orderActionsNewBadgeEnd = contentView.findViewById(R.id.order_actions_new_badge_end);

        // The badge fade needs both views; if either is missing from the layout the listener is
        // skipped and a warning is logged.
        buttonsScroll = ((HorizontalScrollView) contentView.findViewById(R.id.order_actions_scroll));
        if (orderActionsNewBadgeEnd != null && buttonsScroll != null) {
            buttonsScroll.setOnScrollChangeListener(this::onOrderActionsScroll);
        } else {
            getLog().warning("Can't setup scroll listener for order actions buttons. m_orderActionsNewBadgeEnd is: " + orderActionsNewBadgeEnd + " m_buttonsScroll  is: " + buttonsScroll);
        }

        ((Button) contentView.findViewById(R.id.do_not_show_again_button)).setOnClickListener(this::onDoNotShowAgainClick);

        // The calendar and web app panels are set up one after the other, and their feature checks
        // make them exclusive; the visibility call then applies the current subscribeState.
        initCalendarWebapp(contentView);
        initPostTradeWebapp(contentView);
        updateCalendarVisibility();

        // OCA summaries and scroll requests arrive through observers bound to the view lifecycle.
        getOrCreateSubscription().observeSummaries(getViewLifecycleOwner(), this::onOrderSummaryUpdated);

        OrderUtils.attachFailureListener(requireActivity());

        getOrCreateSubscription().observeRows(getViewLifecycleOwner(), this::onScrollRequested);

        // share
        contentView.requireViewById(R.id.share_button).setOnClickListener(this::onShareClick);
        sharePanel = contentView.findViewById(R.id.share_panel);
    }

    /**
     * The button is disabled for 700 ms against repeated taps. The share sheet gets the record's
     * conid, the order side and the account code, and needs the allocation to be an Account.
     */
    public final void onShareClick(View view) {
        view.setClickable(false);
        handler.postDelayed(() -> PostTradeExperienceFragment.enableClick(view), 700);

        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            Record record = subscription.getRecord();
            OrderData orderData = subscription.getOrderDetails();
            if (!(orderData.getAllocationName() instanceof Account)) {
                getLog().warning("Ignored Share Via Email, account is missing.");
                return;
            }
            TradeAction orderContract = getOrderSideInfo();
            Account account = (Account) orderData.getAllocationName();
            final FragmentManager fragmentManager = getParentFragmentManager();
            SharePostTradeBottomSheet.show(fragmentManager,
                    record.conidEx().getConid(),
                    orderContract,
                    account.getAccountCode()
            );
        } else {
            getLog().warning("Ignored Share Via Email, subscription is missing.");
        }
    }

    /**
     * Static so the delayed lambda captures the view rather than needing the fragment.
     */
    public static void enableClick(View view) {
        view.setClickable(true);
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return chartPanel;
    }

    /**
     * getAndSet(true) lets only the first call per subscription show the ad, even though
     * onResumeGuarded calls this on every resume.
     */
    public final void showTradePushAdv() {
        if (!getOrCreateSubscription().getLoadingFlag().getAndSet(true)) {
            TradePushAdvBottomSheet.showIfNeeded(TradePushAdvShowPoint.POST_TRADE);
        }
    }

    /**
     * Without arguments a bare trades intent is returned. Otherwise conidExchange, account, the
     * quote symbol (when present) and the order id are passed, and the order id defaults to
     * Long.MAX_VALUE when missing.
     */
    public final Intent createUnlimitedTradesIntent() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return new Intent(requireContext(), UnlimitedTradesActivity.class);
        }
        ContractSelectedParcelable contractSelectedParcelable = arguments.getParcelable("atws.contractdetails.data");
        QuotePersistentItem quoteItem = contractSelectedParcelable != null ? contractSelectedParcelable.getQuoteItem() : null;
        return UnlimitedTradesActivity.newIntent(
                requireContext(),
                arguments.getString("atws.activity.conidExchange", null),
                arguments.getString("atws.act.order.account"),
                quoteItem != null ? quoteItem.getSymbol() : null,
                arguments.getLong("atws.act.order.orderId", Long.MAX_VALUE)
        );
    }

    /**
     * Updates the recurring investment action label and its "new" badges.
     */
    @Override
    public void onRecordChanged(@Nullable Record r) {
        // Skipped when the record is null or recurring investment is unavailable, leaving the
        // label and badges as they were.
        if (r == null || RecurringInvestmentManager.getInstance().isUnavailable()) {
            return;
        }

        RecurringInvestment recurringInvestment = RecurringInvestmentManager.getInstance().findNearestInvestment(r.conidEx().getConid());
        boolean hasInvestments = recurringInvestment != null;
        // An existing recurring investment for the conid switches the label to "modify"; otherwise
        // the short "create" label is shown.
        int resId = hasInvestments
                ? R.string.RI_MODIFY
                : R.string.RI_CREATE_SHORT;
        TextView riButtonTextView = (TextView) orderActionsViewModel.getActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT);
        riButtonTextView.setText(resId);

        // The badge appears only when recurring investment is allowed for the record, none exists
        // yet and the badge is enabled in config. The inline badge and the end badge are toggled
        // together.
        boolean showRecurringInvestmentNewBadge = isRecurringInvestmentAllowed(r) && !hasInvestments
                && ConfigStorage.instance.isRecurringInvestmentBadgeEnabled();

        BaseUIUtil.setVisible(findViewById(R.id.recurring_investment_new_badge), showRecurringInvestmentNewBadge);
        BaseUIUtil.setVisible(orderActionsNewBadgeEnd, showRecurringInvestmentNewBadge);
    }

    /**
     * Immutable holder for an order action's label, optional id and availability; id may be null.
     */
    public static class OrderActionInfo {
        public final String label;
        public final Integer id;
        public final OrderActionsViewModel.OrderActionAvailability availability;

        public OrderActionInfo(String label,
                @Nullable Integer id,
                OrderActionsViewModel.OrderActionAvailability availability) {
            this.label = label;
            this.id = id;
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability getAvailability() {
            return availability;
        }

        public Integer getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }
}
