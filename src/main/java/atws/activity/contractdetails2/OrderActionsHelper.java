/*
 * Builds and launches order-related screens for a selected contract. These cover copies of an
 * existing order on the same or the opposite side, close-position orders, the exit strategy tool
 * and the reopened order editor that receives its prices, trade alerts, an option-exercise view
 * and the combo-order web app. Static methods take everything as arguments. Instance methods use
 * the activity, contract, position and portfolio type captured at construction. Data travels
 * between screens as Intent and Bundle extras under fixed string keys, which the receiving screens
 * must read under the same names.
 */
package atws.activity.contractdetails2;

import app.nav.AppFacade;

import account.Account;

import app.alert.AlertInfo;

import alerts.ConditionType;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.orders.ExitStrategyActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertData;
import atws.shared.activity.alerts.AlertParcelable;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.options.OptionsUtils;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import control.Control;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;

import portfolio.Position;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

import telemetry.AlertsTelemetryManager;

import zalbevio.ZalbeVioType;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PrefixedLogger2;

/**
 * Encapsulates order actions related part of ContractDetailsActivity
 */
public class OrderActionsHelper {

    public static final PrefixedLogger2                                   log                            = new PrefixedLogger2("OrderActionsHelper");
    public final         BaseActivity                                     activity;
    public final         ContractSelectedParcelable contractDetails;
    /**
     * Null when built through the two-argument constructor. createClosePosition, getLabel and
     * openComboOrderDefault read this field, so they need the four-argument constructor.
     */
    public final         Position                portfolio;
    public final         ZalbeVioType                                   portfolioType;

    public OrderActionsHelper(BaseActivity baseActivity, ContractSelectedParcelable contract) {
        this(baseActivity, contract, null, null);
    }

    public OrderActionsHelper(final BaseActivity baseActivity, final ContractSelectedParcelable contract, final Position p, final ZalbeVioType zalbeVioType) {
        activity = baseActivity;
        contractDetails = contract;
        portfolio = p;
        portfolioType = zalbeVioType;
    }

    public static void placeOrderCopy(Activity activity, Bundle bundle, OrderDataParcelable orderData, boolean opposite, boolean finishActivity) {
            // Null or invalid order data only logs a warning. No toast is shown and nothing is
            // launched.
            if (orderData != null && orderData.isValid()) {
            if (finishActivity) {
                // The caller is finished before the side is checked. With finishActivity set, a
                // rejected side still closes the current screen and only shows the toast.
                activity.finish();
            }

            // The extras are built on a copy, so the caller's bundle keeps its entries.
            Bundle extras = new Bundle(bundle);

            // A null side is parsed as an empty string, and the invalid-side branch below handles
            // the result.
            TradeAction side = TradeAction.parse(StringUtils.nullToEmpty(orderData.getSide()));
            if (!TradeAction.isValid(side)) {
                log.warning("Invalid side=" + side + ", cannot place order copy. Order=" + orderData);
                Toast.makeText(activity,
                        opposite ? R.string.INVALID_SIDE_CANNOT_CREATE_OPPOSITE_ORDER : R.string.INVALID_SIDE_CANNOT_CREATE_DUPLICATE_ORDER,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // For an opposite copy, the flipped side code is written into both the order data and
            // the extras, so the two agree. If the side has no valid opposite, the copy is
            // abandoned with a toast.
            if (opposite) {
                TradeAction oppositeSide = side.getOpposite();
                if (TradeAction.isValid(oppositeSide)) {
                    char oppositeSideChar = oppositeSide.getCode();
                    orderData.setSide(String.valueOf(oppositeSideChar));
                    extras.putChar("atws.act.contractdetails.orderSide", oppositeSideChar);
                } else {
                    log.warning("Cannot get opposite side from side=" + side + ", Order=" + orderData);
                    Toast.makeText(activity, R.string.INVALID_SIDE_CANNOT_CREATE_OPPOSITE_ORDER, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                extras.putChar("atws.act.contractdetails.orderSide", side.getCode());
            }

            // The copy drops the original order id and the order id and OCA group extras, so it
            // carries no link to the order it was made from.
            orderData.setOrderId(null);
            extras.remove("atws.act.order.orderId");
            extras.remove("atws.act.order.oca_group_id");
            extras.putParcelable("atws.activity.order.data.duplicate", orderData);
            // The origin extra records which kind of copy was made: "moppside" for an opposite
            // copy, "mduplicate" for a same-side copy.
            extras.putString("atws.act.contractdetails.orderOrigin", opposite ? "moppside" : "mduplicate");
            Intent intent = new Intent(activity, AppFacade.getAlertIntents().getOrderEditActivity());
            intent.putExtras(extras);
            activity.startActivity(intent);
        } else {
            log.warning("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
        }
    }

    public static void placeOrderCopyForRecord(Activity activity, Record record, OrderDataParcelable order, String conIdEx, boolean opposite) {
        // Nothing happens when the record or the order is null.
        if (record != null && order != null) {
            ComboContract initialContract = null;
            // An empty or null conIdEx leaves the initial contract null, so the selected contract
            // is built from the record alone.
            if (StringUtils.isNotEmpty(conIdEx)) {
                initialContract = new ComboContract(conIdEx, true);
            }
            ContractSelectedParcelable selectedContract = ContractSelectedParcelable.fromRecordWithContract(record, initialContract);
            Bundle bundle = new Bundle();
            bundle.putParcelable("atws.contractdetails.data", selectedContract);
            // The size extra comes from getSize(0.0), which is given 0.0 as its default.
            bundle.putDouble("atws.act.contractdetails.orderSize", order.getSize(0.0));
            bundle.putBoolean("atws.activity.orders.sameRecord", true);

            // A copy made from a record never closes the calling screen.
            boolean finishActivity = false;
            placeOrderCopy(activity, bundle, order, opposite, finishActivity);
        }
    }

    public static void onExitStrategyResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only an OK result for the EXIT_STRATEGY request is handled. The current screen is
        // finished, and the order editor is reopened with this activity's own intent extras.
        if (requestCode == ActivityRequestCodes.EXIT_STRATEGY && resultCode == Activity.RESULT_OK) {
            activity.finish();

            Bundle originalExtras = new Bundle(activity.getIntent().getExtras());
            Intent i = new Intent(activity, AppFacade.getAlertIntents().getOrderEditActivity());
            i.putExtras(originalExtras);

            // Each price is copied only when present. The Double.MAX_VALUE default is therefore
            // never used, and a missing price stays absent in the new intent.
            if (intent.hasExtra("atws.activity.exit.strategy.profit.taker.price")) {
                i.putExtra("atws.activity.exit.strategy.profit.taker.price",
                        intent.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE));
            }

            if (intent.hasExtra("atws.activity.exit.strategy.stop.loss.price")) {
                i.putExtra("atws.activity.exit.strategy.stop.loss.price",
                        intent.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE));
            }

            activity.startActivity(i);
        }
    }

    public static void showExitStrategyTool(BaseActivity activity, ContractSelectedParcelable contractDetails, Character orderSide, Long orderId) {
            // The Character side is turned into a TradeAction, and the activity's subscription
            // callbacks serve as the subscription key.
            showExitStrategy(activity, activity.getSubscriptionCallbacks(), contractDetails, orderId, TradeAction.fromCode(orderSide));
    }

    public static void showExitStrategy(Activity activity, BaseSubscription.SubscriptionKey key, ContractSelectedParcelable contractDetails, Long orderId,
            TradeAction orderSide) {
        ActivityStateMask state = ((BaseActivity) activity).getModel2();
        log.log("PTE.showExitStrategy(orderId=" + orderId + ") states: " + state, true);
        // The caller must be a BaseActivity, because of the cast above. A paused caller ignores
        // the request, so no exit strategy screen opens behind a paused editor.
        if (state.isPaused()) {
            CommonUtils2.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused");
            return;
        }

        try {
            if (false) {
                throw (PackageManager.NameNotFoundException) null;
            }
            Intent i = ExitStrategyActivity.createIntent(activity, orderSide.getCode());
            i.putExtra("atws.act.order.orderId", orderId);
            putContractDetailsExtras(contractDetails, i, key);
            // The result returns under ActivityRequestCodes.EXIT_STRATEGY, the code that
            // onExitStrategyResult checks before reopening the order editor.
            activity.startActivityForResult(i, ActivityRequestCodes.EXIT_STRATEGY);
        } catch (PackageManager.NameNotFoundException ex) {
            CommonUtils2.logErrorWithCause("showExitStrategyTool error: " + ex, ex);
        }
    }

    public static void putContractDetailsExtras(ContractSelectedParcelable contractDetails, Intent result, BaseSubscription.SubscriptionKey key) {
        result.putExtra("atws.contractdetails.data", contractDetails);
        // The key's index travels along with the contract, so the receiving screen can identify
        // the subscription.
        result.putExtra("atws.contractdetails.index", key.getIndex());
    }

    public static Intent createAlertIntent(Activity activity, ContractSelectedParcelable contractDetails, String condSign, Account account, String name) {
        ContractDescription2 cd = (contractDetails != null) ? contractDetails.getDetails() : null;
        ComboContract conid = cd != null ? cd.getConid() : null;
        AlertInfo.Condition condition = new AlertInfo.Condition();
        condition.setType(ConditionType.CONDITION_TRADE.key());
        // The condition target is the symbol followed by "@*". Without contract details the symbol
        // is "*", giving "*@*"; with symbol ABC it is "ABC@*".
        condition.setConidEx(((cd != null) ? cd.getSymbol() : "*") + "@" + "*");

        condition.setValue(condSign);
        condition.setLogicBind("o");
        ArrayList<AlertParcelable> orders = new ArrayList<>();
        orders.add(new AlertParcelable(condition));

        AlertData ac1 = new AlertData.Builder()
                .setOrders(orders)
                .setDuration(conid != null ? conid.toString() : null)
                .setEmailNote(true)
                .setName(name)
                .setMessage(AlertsTelemetryManager.ActionType.Create.getApiKey())
                .build();

        // A null account passes a null account id. The returned intent is marked transparent but
        // is not started here.
        Intent intent = AppFacade.getMainIntents().createAlertEditIntent(activity, ac1, account != null ? account.getAccountId() : null);
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    public void createClosePosition() {
        createClosePositionOrder2(portfolio.getPositionString());
    }

    public void createClosePositionOrder2(String priceString) {
        boolean isEventTrader = contractDetails.getDetails().isEventTrader();
        boolean isEventCprAllowed = FeaturesHelper.instance().isEventContractCloseAllowed();

        // Event-trader contracts go to the event-trader order screen unless the feature flag
        // allows closing event contracts.
        if (isEventTrader && !isEventCprAllowed) {
            ContractDetailsActUtils.openEventTraderOrder(activity, contractDetails.getConid().getConId(), true);
        } else {
            log.debug("createClosePositionOrder()");
            // The position string is parsed as a signed quantity, and an unparsable string gives
            // 0. For example, "-100" gives price -100 and side 'B', while "250" or "abc" gives
            // side 'S'. The signed value is passed on unchanged as the order size.
            double price = BaseUIUtil.parseDoubleOrZero(priceString);
            ContractSelectedParcelable contract = contractDetails;
            // a short position is closed by buying, a long one by selling
            char side = price < 0.0 ? 'B' : 'S';
            Record sourceRecord = contractDetails.getRecord();

            Pair<ContractSelectedParcelable, Character> info = OrderUtils.closePositionForecast(sourceRecord, contract, side);

            // The forecast may propose a different contract. In that case both the contract and
            // the side are replaced with the forecast's values and the switch is logged.
            if (!StringUtils.equalObjects(info.first, contract)) {
                contract = info.first;
                side = info.second;
                log.log(String.format("createOrder::Forecast contract Close Position, switching %s to opposite %s (%s)", contractDetails.getSymbolName(),
                        contract.getSymbolName(), side), true);
            }

            Intent intent = new Intent(activity, AppFacade.getAlertIntents().getOrderEditActivity());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.act.contractdetails.orderSize", price);
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            intent.putExtra("atws.act.contractdetails.orderClose", true);
            intent.putExtra("atws.activity.orders.sameRecord", true);

            // In tablet mode the order editor opens inside the navigation host; otherwise it
            // starts as a separate activity.
            if (Control.getInstance().isTabletMode()) {
                activity.getNavigationHost().openIntent(intent);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    public ContractSelectedParcelable getContractDetails() {
        return contractDetails;
    }

    public void openChart() {
        AppFacade.getHistoryStore().openOptionExercise(activity, contractDetails.getSymbolName());
    }

    public String getLabel() {
        return resolveLabel(portfolio);
    }

    public String resolveLabel(Position p) {
        String label;
        // For options and futures options, the label is the position's conid, or for a child
        // position the conid of its parent, looked up among the positions of portfolioType. An
        // empty conid falls back to getFallbackConid. Every other security type uses the contract
        // spec.
        if (SecurityType.isOptionOrFop(contractDetails.getSecType())) {
            if (p.isChild()) {
                Position parent = Control.getInstance().getPositions(portfolioType).findPositionById(p.getParentPosition().getConidString());
                label = parent.getConidOrFallback();
                if (StringUtils.isEmpty(label)) {
                    label = parent.getFallbackConid();
                }
            } else {
                label = p.getConidOrFallback();
                if (StringUtils.isEmpty(label)) {
                    label = p.getFallbackConid();
                }
            }
        } else {
            label = contractDetails.getConid().getSpec();
        }
        return label;
    }

    public void openComboOrderDefault() {
        openComboOrder(portfolio.getPositionString());
    }

    public void openComboOrder(final String priceString) {
        final String currencyId = contractDetails.getQuoteItem().getCurrency();
        final ComboContract origConid = contractDetails.getConid();
        final String secType = contractDetails.getSecTypeCode();

        // The combo web app receives a new contract built from the label, plus the original conid
        // paired with the parsed position size. The result returns under COMBO_ORDER.
        final ComboContract conid = new ComboContract(getLabel());
        final Double price = BaseUIUtil.parseDoubleOrZero(priceString);

        OptionsUtils.WebAppStartParams options = OptionsUtils.WebAppStartParams.forPositions(conid, currencyId, SecurityType.fromCode(secType), Pair.create(origConid, price), true);
        Intent intent = WebAppComboActivity.createIntent(activity, options, false);
        activity.startActivityForResult(intent, ActivityRequestCodes.COMBO_ORDER);
    }
}
