/*
 * Drives the row of post-trade order action buttons: it inflates them from a stub, decides for
 * each action whether it is shown, shown but blocked, or hidden, and keeps the visible buttons at
 * one shared width. Callers first register click handlers through setActionListener, then call
 * updateAvailabilities whenever the order or its record changes. Each availability method yields
 * an action paired with a state, and applyAvailabilities writes these states to the views. When
 * any view changes, it posts a width pass that measures the visible labels on one line, or on two
 * lines if one line is too wide. Some availability methods also rewrap a button's click handler,
 * so that clicking a blocked button shows a hint popup instead of acting.
 */
package atws.activity.orders;

import account.Account;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import atws.activity.orders.posttrade.PostTradeExitStrategy;
import atws.app.R;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.options.OptionTraderScreenEntryPoint;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.BaseUIUtil;

import app.contracts.SecurityType;

import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import kotlin.Triple;

import app.logging.Logger;
import app.logging.StringUtils;

import app.nav.AppFacade;

import orders.OrderData;
import orders.OrderTypeSpec;

import resources.StringResources;

import utils.CommonUtils2;

/**
 * ViewModel responsible for all order action buttons:
 * visibility, click listeners, badge alpha and button width adjustment.
 */
public class OrderActionsViewModel {

    /**
     * Inflated root of the button row; all button lookups and the posted width pass go through it.
     */
    public final ViewGroup container;
    /**
     * Holds one view for every OrderAction, since buildActionButtons fills all ten, so map lookups
     * here do not return null.
     */
    public final EnumMap<OrderAction, TextView> actionViews;
    /**
     * Raw handlers as registered by setActionListener, kept so hint wrappers can be rebuilt around
     * them later.
     */
    public final EnumMap<OrderAction, View.OnClickListener> actionListeners;
    public final Logger logger;
    /**
     * Pixel limit for single-line labels; above it, labels are laid out on two lines.
     */
    public final int availableWidth;
    /**
     * Last logged exit strategy message, so the same message is logged only once in a row.
     */
    public String lastExitStrategyMessage;

    /**
     * Order-based states are applied before record-based ones; each group may post its own width
     * pass.
     */
    public void updateAvailabilities(OrderData order, Record record) {
        updateOrderAvailabilities(order, record);
        updateRecordAvailabilities(record);
    }

    /**
     * Routes clicks on a blocked (activated) button to a hint popup and clicks on any other button
     * to the registered handler.
     */
    public static class HintOnClickListener implements View.OnClickListener {
        public final View.OnClickListener delegate;
        public final Integer hintResId;

        public HintOnClickListener(View.OnClickListener delegate, Integer hintResId) {
            this.delegate = delegate;
            this.hintResId = hintResId;
        }

        @Override
        public void onClick(View view) {
            // Activated marks the UNAVAILABLE state, so a blocked action never reaches the
            // delegate.
            if (view.isActivated()) {
                showHint(view);
            } else {
                delegate.onClick(view);
            }
        }

        /**
         * Shows the hint text in a focusable popup next to the button; a null hint makes the click
         * a no-op.
         */
        public final void showHint(View view) {
            if (hintResId == null) {
                return;
            }

            PopupWindow popup = new PopupWindow(
                    view.getContext(),
                    null,
                    R.attr.popupMenuStyle);
            popup.setFocusable(true);
            TextView textView = (TextView) LayoutInflater.from(view.getContext())
                    .inflate(R.layout.hint_popup, null);
            textView.setText(hintResId);
            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setContentView(textView);

            int[] location = new int[2];
            view.getLocationOnScreen(location);

            // Space in pixels between the button's bottom edge and the bottom of the screen.
            int bottomMargin = ScreenMetrics.getScreenHeight(view.getContext())
                    - view.getHeight() - location[1];

            // Example: screen height 2000, button height 100 at y 1650 gives a bottom margin of
            // 250, which is below 300, so the popup opens above the button.
            int maxHeightMargin = 300;
            // not enough room below the button: show the hint above it
            if (bottomMargin < maxHeightMargin) {
                Point displaySize = new Point();
                view.getDisplay().getRealSize(displaySize);
                // With BOTTOM gravity this offset is measured up from the display bottom, so the
                // popup's bottom edge lands on the button's top edge.
                int y = displaySize.y - location[1];
                popup.showAtLocation(view, Gravity.BOTTOM | Gravity.START, location[0], y);
            } else {
                popup.showAsDropDown(view);
            }
        }
    }

    /**
     * Resolve and compute button data on construction.
     */
    public OrderActionsViewModel(ViewStub orderActionsView, int availableWidth, Logger logger) {
        // Construction order: inflate the stub, then look up the buttons and give them icons;
        // availableWidth is not read until a width pass runs.
        this.logger = logger;
        orderActionsView.setLayoutResource(R.layout.post_trade_exp_order_actions);
        container = (ViewGroup) orderActionsView.inflate();
        actionViews = new EnumMap<>(OrderAction.class);
        actionListeners = new EnumMap<>(OrderAction.class);

        // Only the action and view are kept here; the icon resource in each triple is used only
        // inside buildActionButtons.
        for (Triple<OrderAction, TextView, Integer> item : buildActionButtons()) {
            OrderAction action = item.getFirst();
            TextView view = item.getSecond();
            actionViews.put(action, view);
        }
        this.availableWidth = availableWidth;
    }

    /**
     * Posted rather than run directly, so the pass runs later on the UI thread, when getWidth
     * reflects the new visibility.
     */
    public final void scheduleButtonWidthUpdate() {
        container.post(this::applyUniformButtonWidth);
    }

    /**
     * Computes the alpha for a badge at position `textX`,
     * fading it out as it overlaps the order action view with the given id.
     * Returns 1.0 when not overlapping, 0.0 when fully overlapping.
     */
    public float computeNewBadgeAlpha(int textX, int titleOrderActionId, View badge) {
        View actionView = container.findViewById(titleOrderActionId);
        // A missing view leaves the badge fully visible and only logs the problem.
        if (actionView == null) {
            logger.error("OrderActionViewModel.computeNewBadgeAlpha: orderActionView with id " + titleOrderActionId + " was not found");
            return 1.0f;
        }

        int titleStartX = actionView.getLeft();
        int titleEndX = actionView.getRight();

        float alpha;
        if (BaseUIUtil.isRtlLayout()) {
            if (textX > titleEndX) {
                alpha = 1f;
            } else if (textX < titleStartX) {
                alpha = 0f;
            } else {
                // RTL: the badge's start coordinate is compared with the button's span; for a span
                // of 100..200, textX 150 gives (150-100)/100 = 0.5.
                alpha = (float)(textX - titleStartX) / (titleEndX - titleStartX);
            }
        } else {
            // LTR: the badge's right edge is compared instead; for a span of 100..200, a badge
            // width of 20 and textX 130, the edge is 150 and alpha is (200-150)/100 = 0.5.
            int titleFromEnd = textX + badge.getMeasuredWidth();
            if (titleFromEnd < titleStartX) {
                alpha = 1f;
            } else if (titleFromEnd > titleEndX) {
                alpha = 0f;
            } else {
                alpha = (float) (titleEndX - titleFromEnd) / (titleEndX - titleStartX);
            }
        }

        return alpha;
    }

    public final Pair<OrderAction, OrderActionAvailability> createAlertAvailability(OrderData order, Record record) {
        // The allocation value is cast to Account, so it must be an Account or null for this cast
        // to succeed.
        Account account = (Account) order.getAllocationName();
        // A null record counts as having no alerts, which hides the button.
        boolean hasAlerts = record != null && record.isAlertable();

        boolean createAlertBtnAvailable =
                AlertsUtility.isAlertAllowed(account) && hasAlerts;

        OrderActionAvailability availability = createAlertBtnAvailable
                ? OrderActionAvailability.AVAILABLE
                : OrderActionAvailability.HIDDEN;

        return new Pair<>(OrderAction.CREATE_ALERT, availability);
    }

    /**
     * Returns exactly two pairs, cancel first and then modify.
     */
    public final Collection<Pair<OrderAction, OrderActionAvailability>> cancelAndModifyAvailabilities(OrderData order) {
        boolean cancellationAllowed = OrderStatus.cancellationAllowed(StringUtils.asString(order.getPreviewSymbol()));
        boolean isModifyAllowed = order.needsReview();
        Pair<OrderAction, OrderActionAvailability> cancelAvailability;

        // Cancel is shown only when the status string permits cancellation and the
        // connectivity-check flag is on.
        if (cancellationAllowed && AppFacade.isConnectivityCheckEnabled()) {
            cancelAvailability = new Pair<>(OrderAction.CANCEL_ORDER, OrderActionAvailability.AVAILABLE);
        } else {
            cancelAvailability = new Pair<>(OrderAction.CANCEL_ORDER, OrderActionAvailability.HIDDEN);
        }

        // Modify needs the same cancellation permission plus needsReview on the order.
        OrderActionAvailability modifyButtonAvailablity = cancellationAllowed && isModifyAllowed ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN;
        Pair<OrderAction, OrderActionAvailability> modifyAvailability = new Pair<>(OrderAction.OPEN_OE_FOR_MODIFY, modifyButtonAvailablity);
        return Arrays.asList(cancelAvailability, modifyAvailability);
    }

    public final Collection<Pair<OrderAction, OrderActionAvailability>> duplicateAndOppositeAvailabilities(OrderData order, Record record) {
        // A null confirmed flag counts as not confirmed.
        boolean isConfirmed = CommonUtils2.valueOrDefaultBoolean(order.isConfirmed(), false);
        SecurityType secType = record != null ? record.secTypeObj() : null;
        TradeAction orderSide = TradeAction.parseNameOrCode(StringUtils.asString(order.getMarkerChar()));
        OrderActionAvailability dupButtonAvailability;
        OrderActionAvailability oppositeAvailability;
        Integer hintResId = null;

        // Both buttons depend on exit strategy availability for this side, order and security
        // type; otherwise both are hidden and the opposite button's listener is left as it was.
        if (PostTradeExitStrategy.isExitStrategyAvailable(orderSide, order, secType)) {
            // A confirmed sell cannot be duplicated: the button stays visible but blocked, and it
            // gets no hint.
            dupButtonAvailability = isConfirmed && orderSide.isSell()
                    ? OrderActionAvailability.UNAVAILABLE
                    : OrderActionAvailability.AVAILABLE ;

            TradeAction oppositeSide = orderSide.getOpposite();
            if (oppositeSide == null) {
                CommonUtils2.logError("orderSide=" + orderSide + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = TradeAction.BUY;
            }

            if (record != null && record.isOppositeOrderRestricted()) {
                oppositeAvailability = OrderActionAvailability.HIDDEN;
            } else if (isConfirmed && oppositeSide.isSell()) {
                oppositeAvailability = OrderActionAvailability.UNAVAILABLE;
                hintResId = R.string.OPPOSITE_ORDER_CASH_QTY_ORDER_DISABLED;
            } else {
                oppositeAvailability = OrderActionAvailability.AVAILABLE;
            }
            // Rewrapped on every call; a null hint here replaces any earlier hint, so a stale hint
            // does not linger.
            setClickListenerWithHint(OrderAction.OPPOSITE_ORDER, hintResId);
        } else {
            dupButtonAvailability = OrderActionAvailability.HIDDEN;
            oppositeAvailability = OrderActionAvailability.HIDDEN;
        }
        Pair<OrderAction, OrderActionAvailability> duplicateAvailability = new Pair<>(OrderAction.DUPLICATE_ORDER, dupButtonAvailability);
        Pair<OrderAction, OrderActionAvailability> oppositeOrderAvailability = new Pair<>(OrderAction.OPPOSITE_ORDER, oppositeAvailability);
        return Arrays.asList(duplicateAvailability, oppositeOrderAvailability);
    }

    public final Pair<OrderAction, OrderActionAvailability> exitStrategyAvailability(OrderData order, Record record) {
        String orderStatus = StringUtils.asString(order.getPreviewSymbol());
        // The confirmed flag doubles as modified-by-solution; null counts as false, while a null
        // auto-roll flag counts as true.
        boolean isModifiedBySolution = CommonUtils2.valueOrDefaultBoolean(order.isConfirmed(), false);
        boolean isAutoRoll = CommonUtils2.valueOrDefaultBoolean(order.isAutoRoll(), true);
        Number minQuantity = (Number) order.getMinQuantity();
        Object portfolioRules = order.getPortfolioRules();
        // Only an OrderTypeSpec in the portfolio-rules slot supplies an order type; any other
        // value passes null.
        PostTradeExperienceFragment.OrderActionInfo actionInfo = PostTradeExitStrategy.buildExitStrategyAvailability(orderStatus, isModifiedBySolution, portfolioRules instanceof OrderTypeSpec ? ((OrderTypeSpec) portfolioRules).getOrderType() : null, record, minQuantity, isAutoRoll);

        String message = actionInfo.getLabel();
        OrderActionAvailability exitStrategyAvailability = actionInfo.getAvailability();
        Integer hintResId = actionInfo.getId();
        // The hint wrapper is installed only for the blocked state; in the other states the
        // current listener is left in place.
        if (exitStrategyAvailability == OrderActionAvailability.UNAVAILABLE) {
            setClickListenerWithHint(OrderAction.EXIT_STRATEGY, hintResId);
        }
        String msg = message == null
            ? "exit strategy tool not-hidden"
            : "exit strategy tool hidden: " + message;

        // Because the field starts null, the first call always logs; later calls log only when the
        // text changes.
        if (!StringUtils.areEqual(msg, lastExitStrategyMessage)) {
                CommonUtils2.logWarning(msg);
                lastExitStrategyMessage = msg;
        }
        return new Pair<>(OrderAction.EXIT_STRATEGY, exitStrategyAvailability);
    }

    /**
     * Returns the widest label width among non-GONE buttons, including horizontal padding, or -1
     * when none are visible. It stops early once the threshold is exceeded, because the caller
     * only needs to know that single-line layout does not fit.
     */
    public final int measureMaxTextWidth(int widthThreshold, Iterable<TextView> buttons) {
        int maxWidth = -1;
        for (TextView view : buttons) {
            if (view.getVisibility() == ViewGroup.GONE) {
                continue;
            }

            // The label is measured after its transformation method, so the width matches the text
            // as drawn, for example in all caps.
            TransformationMethod transformationMethod = view.getTransformationMethod();
            CharSequence text = transformationMethod == null
                    ? view.getText()
                    : transformationMethod.getTransformation(view.getText(), view);
            float textWidth = view.getPaint().measureText(text.toString());
            int totalWidth = (int) textWidth + view.getPaddingLeft() + view.getPaddingRight();
            maxWidth = Math.max(maxWidth, totalWidth);
            if (maxWidth > widthThreshold) {
                break;
            }
        }
        return maxWidth;
    }

    /**
     * Like measureMaxTextWidth, but it splits each label into two halves and takes the widest
     * half; it has no early exit and also returns -1 when nothing is visible.
     */
    public final int measureMaxLineWidth(Iterable<TextView> buttons) {
        int maxWidth = -1;
        for (TextView view : buttons) {
            if (view.getVisibility() == ViewGroup.GONE) {
                continue;
            }
            TransformationMethod transformationMethod = view.getTransformationMethod();
            CharSequence text = transformationMethod == null
                    ? view.getText()
                    : transformationMethod.getTransformation(view.getText(), view);
            for (String line : BaseUIUtil.splitTextInHalf(text.toString())) {
                float lineWidth = view.getPaint().measureText(line);
                maxWidth = Math.max(maxWidth, (int) lineWidth + view.getPaddingLeft() + view.getPaddingRight());
            }
        }
        return maxWidth;
    }

    public final Pair<OrderAction, OrderActionAvailability> optionChainAvailability(Record record) {
        OrderActionAvailability availability = OptionTraderScreenEntryPoint.GENERAL.shouldShow(record)
                ? OrderActionAvailability.AVAILABLE
                : OrderActionAvailability.HIDDEN;
        return new Pair<>(OrderAction.OPTION_CHAIN, availability);
    }

    public final Pair<OrderAction, OrderActionAvailability> optionWizardAvailability(Record record) {
        OrderActionAvailability availability = OptionTraderScreenEntryPoint.WIZARD.shouldShow(record)
                ? OrderActionAvailability.AVAILABLE
                : OrderActionAvailability.HIDDEN;
        return new Pair<>(OrderAction.OPTION_WIZARD, availability);
    }

    /**
     * Fixed mapping from each of the ten actions to its layout id and icon; requireViewById throws
     * if an id is absent from the inflated layout.
     */
    public final List<Triple<OrderAction, TextView, Integer>> buildActionButtons() {
        List<Triple<OrderAction, TextView, Integer>> result = new ArrayList<>();
        result.add(new Triple<>(OrderAction.EXIT_STRATEGY, container.requireViewById(R.id.exit_strategy_btn), R.drawable.ic_exit_strategy));
        result.add(new Triple<>(OrderAction.OPEN_OE_FOR_MODIFY, container.requireViewById(R.id.modify_order_button), R.drawable.ic_impact_edit));
        result.add(new Triple<>(OrderAction.CANCEL_ORDER, container.requireViewById(R.id.cancel_btn), R.drawable.ic_orders_cancelled_cropped));
        result.add(new Triple<>(OrderAction.CREATE_ALERT, container.requireViewById(R.id.create_aler_btn), R.drawable.ic_alert_clock_add_cropped));
        result.add(new Triple<>(OrderAction.DUPLICATE_ORDER, container.requireViewById(R.id.duplicate_order_btn), R.drawable.ic_duplicate));
        result.add(new Triple<>(OrderAction.OPPOSITE_ORDER, container.requireViewById(R.id.opposite_order_btn), R.drawable.ic_opposite));
        result.add(new Triple<>(OrderAction.OPTION_WIZARD, container.requireViewById(R.id.option_wizard_btn), R.drawable.options_wizard));
        result.add(new Triple<>(OrderAction.OPTION_CHAIN, container.requireViewById(R.id.option_chain_btn), R.drawable.icon_opchain));
        result.add(new Triple<>(OrderAction.RECURRING_INVESTMENT, container.requireViewById(R.id.recurring_investment_btn), R.drawable.ic_recurring_investments));
        result.add(new Triple<>(OrderAction.PROTECT_POSITION, container.requireViewById(R.id.protect_position_btn), R.drawable.ic_protective_collar_24dp));

        // Every icon gets the same square size from one dimension, so all buttons keep matching
        // heights.
        int drawableSize = StringResources.getDimensionPixels(R.dimen.post_trade_button_drawable_size);
        for (Triple<OrderAction, TextView, Integer> item : result) {
            setButtonDrawable(item.getSecond(), item.getThird(), drawableSize);
        }
        return result;
    }

    /**
     * Shown only for orders whose status string equals FILLED and whose record passes the
     * protective collar entry point check.
     */
    public final Pair<OrderAction, OrderActionAvailability> protectPositionAvailability(OrderData order, Record record) {
        String orderStatus = StringUtils.asString(order.getPreviewSymbol());
        boolean canProtectPosition = StringUtils.areEqual(orderStatus, OrderStatus.FILLED.getId())
                && OptionTraderScreenEntryPoint.PROTECTIVE_COLLAR.shouldShow(record);
        OrderActionAvailability availability = canProtectPosition
                ? OrderActionAvailability.AVAILABLE
                : OrderActionAvailability.HIDDEN;
        return new Pair<>(OrderAction.PROTECT_POSITION, availability);
    }

    public final Pair<OrderAction, OrderActionAvailability> recurringInvestmentAvailability(Record record) {
        // The record is dereferenced directly here, so a null record is not accepted, unlike the
        // null-checked methods above.
        boolean isCreateRecurringInvestmentBtnAvailable = record.supportsRecurringInvestment()
                && RecurringInvestmentManager.getInstance().isCurrentAccountEligible();

        OrderActionAvailability availability = isCreateRecurringInvestmentBtnAvailable
                ? OrderActionAvailability.AVAILABLE
                : OrderActionAvailability.HIDDEN;
        return new Pair<>(OrderAction.RECURRING_INVESTMENT, availability);
    }

    /**
     * Normalizes the width of all visible buttons to the widest one,
     * measuring up to 2 lines.
     */
    public final void applyUniformButtonWidth() {
        // Example: with availableWidth 300, a widest one-line label of 340 switches to two lines;
        // if the widest half then measures 190, every visible button becomes 190 wide with 2
        // lines.
        int lineCount = 1;
        int maxWidth;
        Collection<TextView> orderActionsView = actionViews.values();
        maxWidth = measureMaxTextWidth(availableWidth, orderActionsView);
        if (maxWidth > availableWidth) {
            // ok, then lets also break it in 2 lines
            lineCount = 2;
            maxWidth = measureMaxLineWidth(orderActionsView);
        }

        // A value of -1 means no button is visible, so nothing is resized.
        if (maxWidth >= 0) {
            for (TextView view : orderActionsView) {
                // Buttons already at the target width are skipped entirely, so their line count is
                // not touched either.
                if (view.getVisibility() == ViewGroup.VISIBLE && view.getWidth() != maxWidth) {
                    view.setWidth(maxWidth);
                    view.setLines(lineCount);
                }
            }
        }
    }

    public View getActionView(OrderAction id) {
        return actionViews.get(id);
    }

    /**
     * Stores the raw handler and installs a wrapper with no hint; a blocked button then ignores
     * clicks until a hint wrapper replaces it.
     */
    public void setActionListener(OrderAction id, View.OnClickListener listener) {
        actionListeners.put(id, listener);
        actionViews.get(id).setOnClickListener(new HintOnClickListener(listener, null));
    }

    /**
     * Sets the icon as the top compound drawable; explicit bounds are required because
     * setCompoundDrawables uses the drawable's bounds as given.
     */
    public final void setButtonDrawable(TextView button, int drawableRes, int drawableSize) {
        Drawable drawable = ContextCompat.getDrawable(button.getContext(), drawableRes);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        button.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Show/hide buttons based on current order and record state,
     * then schedule width normalization if anything changed.
     */
    public final void updateOrderAvailabilities(OrderData order, Record record) {
        // Capacity is the action count, while eight entries are added here; the option entries are
        // handled by updateRecordAvailabilities.
        List<Pair<OrderAction, OrderActionAvailability>> updates = new ArrayList<>(OrderAction.values().length);
        updates.add(exitStrategyAvailability(order, record));
        updates.addAll(cancelAndModifyAvailabilities(order));
        updates.add(createAlertAvailability(order, record));
        updates.addAll(duplicateAndOppositeAvailabilities(order, record));
        updates.add(recurringInvestmentAvailability(record));
        updates.add(protectPositionAvailability(order, record));
        applyAvailabilities(updates);
    }

    /**
     * Returns true only when visibility or activated state actually changes, so repeated identical
     * updates do not trigger a width pass.
     */
    public final boolean applyAvailability(OrderAction id, OrderActionAvailability availability) {
        View view = actionViews.get(id);
        if (view.getVisibility() != OrderActionAvailability.getVisibility(availability)
                || (view.isActivated() ^ OrderActionAvailability.isActivated(availability))) {
            view.setVisibility(OrderActionAvailability.getVisibility(availability));
            view.setActivated(OrderActionAvailability.isActivated(availability));
            return true;
        }
        return false;
    }

    public final void applyAvailabilities(Iterable<Pair<OrderAction, OrderActionAvailability>> updates) {
        boolean hasChanges = false;
        for (Pair<OrderAction, OrderActionAvailability> item : updates) {
            // The |= still applies every item even after a change has been found, unlike a
            // short-circuit OR.
            hasChanges |= applyAvailability(item.first, item.second);
        }
        if (hasChanges) {
            scheduleButtonWidthUpdate();
        }
    }

    /**
     * Wraps whatever handler setActionListener stored for this action, so the hint only takes
     * effect on clicks while the button is activated.
     */
    public final void setClickListenerWithHint(OrderAction action, Integer hintResId) {
        View.OnClickListener listener = actionListeners.get(action);
        TextView actionView = actionViews.get(action);
        actionView.setOnClickListener(new HintOnClickListener(listener, hintResId));
    }

    public void updateRecordAvailabilities(Record record) {
        List<Pair<OrderAction, OrderActionAvailability>> updates = new ArrayList<>();
        updates.add(optionWizardAvailability(record));
        updates.add(optionChainAvailability(record));
        applyAvailabilities(updates);
    }

    public enum OrderAction {
        EXIT_STRATEGY,
        OPEN_OE_FOR_MODIFY,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER,
        RECURRING_INVESTMENT,
        OPTION_WIZARD,
        OPTION_CHAIN,
        PROTECT_POSITION
    }

    /**
     * Maps each state to a visibility and an activated flag: blocked buttons stay visible but are
     * marked activated, and HIDDEN uses GONE, so it takes no layout space and is skipped when
     * widths are measured.
     */
    public enum OrderActionAvailability {
        AVAILABLE(View.VISIBLE, false),
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(View.GONE, false);

        private final int m_visibility;
        private final boolean m_isActivated;

        OrderActionAvailability(int visibility, boolean isActivated) {
            m_visibility = visibility;
            m_isActivated = isActivated;
        }

        public static boolean isActivated(OrderActionAvailability availability) {
            return availability.m_isActivated;
        }

        public static int getVisibility(OrderActionAvailability availability) {
            return availability.m_visibility;
        }
    }
}
