/*
 * Decides whether the post-trade exit strategy action applies to an order. isExitStrategyAvailable
 * is a quick yes/no gate on the open order, the trade side and the security type; a boolean of
 * that kind is what buildExitStrategyAvailability takes as isOpenOrderAllowExitStrategy. That
 * method then checks the record's flag, the allowed-features switch and the order's state. It
 * returns an OrderActionInfo holding a log reason, an optional message resource and an
 * availability of AVAILABLE, UNAVAILABLE or HIDDEN.
 */
package atws.activity.orders.posttrade;

import app.contracts.SecurityType;

import app.logging.StringUtils;

import atws.activity.orders.OrderActionsViewModel;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.app.R;
import atws.shared.activity.orders.AttachOrder;
import atws.shared.chart.ChartDebug;
import atws.shared.orders.OrderStatus;

import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.TradeAction;

import orders.OrderData;
import orders.OrderTypeToken;

public abstract class PostTradeExitStrategy {

    /**
     * Returns true only when the order is enabled, the action is a buy or a sell, the notes are
     * non-empty, and the security is not a bag, a fund or an event contract. The first check that
     * fails returns false.
     */
    public static boolean isExitStrategyAvailable(TradeAction tradeAction, OrderData openOrder, SecurityType securityType) {
        if (!openOrder.isEnabledFlag()) {
            return false;
        }
        if (!tradeAction.isBuy() && !tradeAction.isSell()) {
            return false;
        }
        if (SecurityType.isBag(securityType)) {
            return false;
        }
        if (StringUtils.isEmpty(openOrder.getNotes())) {
            return false;
        }
        if (SecurityType.isFund(securityType)) {
            return false;
        }
        if (SecurityType.isEventContract(securityType)) {
            return false;
        }
        return true;
    }

    public static PostTradeExperienceFragment.OrderActionInfo buildExitStrategyAvailability(
            String orderStatus,
            boolean cashQtyOrder,
            OrderTypeToken orderType,
            Record orderRecord,
            Number totalQty,
            boolean isOpenOrderAllowExitStrategy) {
        PostTradeExperienceFragment.OrderActionInfo result = null;
        String unAvailabilityReason = null;
        Integer unavailabilityMessageId = null;
        OrderActionsViewModel.OrderActionAvailability orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        // The record flag has three states: null means unknown and gives UNAVAILABLE, false gives
        // HIDDEN, and true goes on to the feature and status checks.
        Boolean exitStrategyAvailablePerRecord = orderRecord.getExitStrategyAvailable();
        // The checks run in priority order and the first match decides. A message id is set only
        // by the not-allowed branch and the status and contract checks. The unknown-record,
        // false-record and disabled-feature branches leave it null.
        if (!isOpenOrderAllowExitStrategy) {
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            unAvailabilityReason = "exit strategy not allowed for this order";
            unavailabilityMessageId = R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER;

        } else if (exitStrategyAvailablePerRecord == null) {
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            unAvailabilityReason = "unknown exitStrategyAvailable";
        } else if (!exitStrategyAvailablePerRecord) {
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
            unAvailabilityReason = "exitStrategy is not available per Record";
        } else if (Control.instance().allowedFeatures().allowExitStrategy()) {
            String unAvailabilityLogReason = null;
            // A cancelled order counts here only when nothing was filled. With totalQty null or
            // 0.0 it is unavailable. A cancelled order with totalQty 5 falls through to the
            // inactive, filled, chart, order-type and cash-quantity checks.
            if (StringUtils.matchesStatus(OrderStatus.CANCELLED.getId(), orderStatus) && (totalQty == null || totalQty.doubleValue() == 0.0)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unAvailabilityLogReason = "order is Cancelled";
                unavailabilityMessageId = R.string.EXIT_STRATEGY_ORDER_CANCELLED;
            } else if (StringUtils.matchesStatus(OrderStatus.INACTIVE.getId(), orderStatus)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unAvailabilityLogReason = "order is Inactive";
                unavailabilityMessageId = R.string.EXIT_STRATEGY_ORDER_INACTIVE;
            } else if (StringUtils.matchesStatus(OrderStatus.FILLED.getId(), orderStatus)) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unAvailabilityLogReason = "order is Filled";
                unavailabilityMessageId = R.string.EXIT_STRATEGY_ORDER_FILLED;
            } else if (!ChartDebug.isSupported(orderRecord)) {
                unAvailabilityLogReason = "chart is not supported for contract: sectype=" + orderRecord.getSecType() + ";" + " record" + orderRecord;
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unavailabilityMessageId = R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED;
            } else if (!AttachOrder.isSupportedAttachToken(orderType)) {
                unAvailabilityLogReason = "order Type is not supported: " + orderType;
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unavailabilityMessageId = R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED;
            } else if (cashQtyOrder) {
                orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                unAvailabilityLogReason = "CashQtyOrder";
                unavailabilityMessageId = R.string.POSTTRADE_TOOLS_NOTSUPPORTED;
            }

            // If none of the status or contract checks matched, the result stays AVAILABLE with a
            // null reason and a null message id.
            if (unAvailabilityLogReason != null) {
                unAvailabilityReason = ("exit strategy tool available per record but: " + unAvailabilityLogReason);
            }
        } else {
            // When the feature is switched off, the action is hidden rather than shown as
            // unavailable, and the log reason names the feature constant.
            unAvailabilityReason = "AllowedFeatures: allowExitStrategy not allowed: " + AllowedFeatures.ALLOW_EXIT_STRATEGY;
            orderActionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        }

        result = new PostTradeExperienceFragment.OrderActionInfo(unAvailabilityReason, unavailabilityMessageId, orderActionAvailability);
        return result;
    }
}
