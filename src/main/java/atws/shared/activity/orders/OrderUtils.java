/*
 * Static helpers for the order-entry screens: they check order input against OrderRulesResponse
 * rules, choose accounts, default prices and market sessions, and format prices, quantities and
 * currency amounts for display. Cost reports follow an asynchronous path: requestCostReport asks
 * LinksCache for the link group, its listener picks the GET or SUBMIT link, and
 * encodeAndPublishCostReport Base64-encodes the JSON and passes it to the ICostReportCallback;
 * each failure on that path goes through notifyCostReportFailure. The forecast helpers act only on
 * a halted event contract while event trading is enabled, and can swap to the contract of the
 * other yes/no side. The price and quantity helpers treat PriceRule's max value, or
 * Double.MAX_VALUE from computeQuantity, as "no value" and filter it out before formatting.
 */
package atws.shared.activity.orders;

import account.Account;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import jaltavio.LiveOrderRow;

import localization.ResourceStrings;

import app.resources.StringIds;

import app.base3.BaseOrderRow;

import app.contract.selection.ContractSelectedParcelable;

import streams.StreamCopier;

import app.logging.StringUtils;

import tif.TimeInForceUi;

import portfolio.PositionUtils;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.app.DefaultAccountManager;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Control;
import control.EventContract;
import control.EventContractData;
import control.FractionalPrice;
import control.LinksCache;
import control.PriceRule;
import control.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import orderinfo.ActiveExchangeOpenCloseTimeData;

import orders.AlgoConfigResponse;
import orders.OrderDestination;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;
import orders.TimeInForce;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppSettings;
import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.NumberUtils;
import utils.OptionalValue;
import utils.PrefixedLogger2;
import utils.SettingsSnapshot;
import utils.StringFormatUtils;

/**
 * Common helpers for order screens.
 */
public abstract class OrderUtils {

    public static List fieldsToObfuscate = new ArrayList<>(Collections.singletonList("cashBalance"));
    public static final PrefixedLogger2 logger = new PrefixedLogger2("OrderUtils.");
    /**
     * Shared format that formatQuantityValue uses only for quantities that are not whole numbers.
     */
    public static final DecimalFormat decimalFormat = NumberUtils.newDecimalFormat();

    /**
     * True when the cash amount's sign contradicts the chosen side: a value above zero with side
     * 'S', or below zero with side 'B'. Many other state and feature checks must also pass. A null
     * value or null form state gives false.
     */
    public static boolean isSideMismatchedWithPosition(String orderValue, OrderFormState orderFormState) {
        if (orderValue == null) {
            return false;
        }
        // The conditions are evaluated left to right and stop at the first false one. The
        // Double.parseDouble calls at the end therefore run only after isValidCashAmount has
        // confirmed that the kept-numeric text is numeric, so they cannot throw on text such as
        // "abc".
        return orderFormState != null
                && orderFormState.isValid()
                && orderFormState.isReadOnly()
                && !orderFormState.isVisible()
                && isValidCashAmount(orderValue)
                && FeaturesHelper.instance().isPositionSideCheckEnabled()
                && FeaturesHelper.instance().isPositionSideCheckSupported()
                && !orderFormState.getModel().isBagKind()
                && !SecurityType.isCrypto(orderFormState.getModel())
                && !orderFormState.isEnabled()
                && (orderFormState.getAccount() != null && orderFormState.getAccount().checksSideAgainstPosition())
                && ((Double.parseDouble(StringFormatUtils.keepNumeric(orderValue)) > 0 && orderFormState.getSide() == 'S')
                || (Double.parseDouble(StringFormatUtils.keepNumeric(orderValue)) < 0 && orderFormState.getSide() == 'B'));
    }

    /**
     * A usable cash amount is non-empty, parses as a non-zero number for PositionUtils, and stays
     * numeric after StringFormatUtils.keepNumeric strips formatting. isSideMismatchedWithPosition
     * depends on this check before it parses the text itself.
     */
    public static boolean isValidCashAmount(String s) {
        return StringUtils.isNotEmpty(s)
                && PositionUtils.isNonZeroNumber(s)
                && CommonUtils2.isNumeric(StringFormatUtils.keepNumeric(s));
    }

    /**
     * Entry point the link listeners use to report a cost report failure; it behaves exactly like
     * notifyCostReportFailure.
     */
    public static void reportCostFailure(ICostReportCallback callback, String error, String reason) {
        notifyCostReportFailure(callback, error, reason);
    }

    /**
     * Switches a close-position request to the event's primary contract, bought with side 'B',
     * when forecast trading applies and the event reports itself cancelable. In every other case
     * the given contract and side come back unchanged, packed as a Pair.
     */
    public static Pair<ContractSelectedParcelable, Character> closePositionForecast(@Nullable EventContract eventContract,
                                                                                    @Nullable ContractSelectedParcelable selectedContract,
                                                                                    @Nullable Character side) {
        // isForecastEnabled already rejects a null event, so the calls that follow cannot see
        // null. A null isCancelable() counts as false.
        if (isForecastEnabled(eventContract) && CommonUtils2.valueOrDefaultBoolean(eventContract.isCancelable(), false)) {
            ComboContract primaryContract = eventContract.getPrimaryContract();
            ComboContract eventNoConidEx = eventContract.getNoContract();
            ComboContract eventYesConidEx = eventContract.getYesContract();

            // If the primary contract is missing, nothing is replaced: a warning lists the side
            // and the yes/no contracts, and the caller's inputs are returned as they came.
            if (!StringUtils.isNull(primaryContract)) {
                selectedContract = ContractSelectedParcelable.fromRecord(Control.getInstance().getRecord(primaryContract));
                side = 'B';
            } else {
                logger.warn(String.format("closePositionForecastContract:: failed since opposite conidex:[eventSide=%s, eventNoConidEx=%s, eventYesConidEx=%s] are missing.", eventContract.getSide(), eventNoConidEx, eventYesConidEx));
            }
        }
        return new Pair<>(selectedContract, side);
    }

    /**
     * Shows a non-cancelable error dialog whose OK button finishes the activity. An empty or null
     * message falls back to the generic order-status-failure string.
     */
    public static void showOrderErrorDialog(@NotNull FragmentActivity activity, @Nullable String errorMessage) {
        if (StringUtils.isEmpty(errorMessage)) {
            errorMessage = ResourceStrings.getString(StringIds.ORDER_STATUS_REQUEST_FAILED);
        }
        int requestCode = 219;
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(new AlertDialogFragment.AlertDialogArgs()
                .setRequestCode(requestCode)
                .setMessage(errorMessage)
                .setPositiveButtonText(ResourceStrings.getString(StringIds.OK_BUTTON)));
        dialogFragment.setListener(createFinishingDialogListener(activity));
        // Because the dialog cannot be cancelled, back or an outside tap cannot dismiss it. The
        // only way out is the button, which finishes the activity through
        // createFinishingDialogListener.
        dialogFragment.setCancelable(false);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "ORDER_STATUS_REQUEST_FAIL";
        // If a dialog with this tag is already shown, a second one is not stacked on top.
        // attachFailureListener looks the dialog up by the same tag, so the two strings must stay
        // equal.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            dialogFragment.show(fragmentManager, tag);
        }
    }

    /**
     * Same as resolveAccountWithFallback, using the shared (non-advisor) allocation list.
     */
    public static Account resolveAccount(@Nullable Account requestedAccount, @Nullable OrderRulesResponse rules, boolean isOneAccount, boolean applyNoneBehavior, String applicableAccount) {
        return resolveAccountWithFallback(requestedAccount, rules, false, isOneAccount, applyNoneBehavior, applicableAccount);
    }

    /**
     * Decides whether fractional quantities may be entered. The rules must carry non-zero price
     * decimals and the order type must allow fractional quantity. For stocks, the account must
     * also support fractional shares. If the rules, account or order type is missing, the result
     * is false.
     */
    public static boolean canPlaceOrder(OrderRulesResponse orderRulesResponse, @Nullable Account account, @Nullable OrderTypeSpec orderType, SecurityType secType) {
        if (account == null || orderType == null || orderRulesResponse == null) {
            return false;
        }
        if (SecurityType.isStock(secType)) {
            return !CommonUtils2.isNullOrZero(orderRulesResponse.getPriceDecimals())
                    && orderType.hasFractionalQuantity()
                    && account.supportsFractionalStocks();
        }
        return !CommonUtils2.isNullOrZero(orderRulesResponse.getPriceDecimals())
                && orderType.hasFractionalQuantity();
    }

    /**
     * Keeps the requested account when it is non-null and appears in the applicable allocation
     * list, or when that list is empty. Otherwise the DefaultAccountManager's choice for these
     * rules, or null when there is no manager, is passed with the other inputs to
     * OrderSubscriptionLogic.selectDefaultAccount, which makes the final pick.
     */
    @NotNull
    public static Account resolveAccountWithFallback(@Nullable Account requestedAccount, @Nullable OrderRulesResponse rules, boolean forAdvisorAccounts, boolean isOneAccount, boolean applyNoneBehavior, String applicableAccount) {
        // Advisor orders check against the advisor allocations, and all other orders against the
        // shared allocations; both lists come from the same rules.
        List<Account> applicableAccounts = forAdvisorAccounts ? OrderSubscriptionLogic.getAdvisorAllocations(rules) : OrderSubscriptionLogic.getSharedAllocations(rules);

        if (requestedAccount == null || (!CommonUtils2.isCollectionEmpty(applicableAccounts) && !applicableAccounts.contains(requestedAccount))) {
            Account defaultAccount = DefaultAccountManager.getInstance()
                    .map(manager -> getAccountChoice(rules, manager))
                    .map(DefaultAccountManager.DefaultAccount::getAccount)
                    .orElse(null);

            return OrderSubscriptionLogic.selectDefaultAccount(applicableAccounts, requestedAccount, defaultAccount, isOneAccount, applyNoneBehavior, applicableAccount);
        }
        return requestedAccount;
    }

    /**
     * Returns a localized message for the first check that fails, or null when the value passes or
     * when there are no rules to check against. The checks run in a fixed order, and only the
     * first match is reported.
     */
    @Nullable
    public static String getOrderValidationError(Double orderPrice, @NotNull String symbol, @Nullable Account account, @NotNull OrderTypeSpec orderType,
                                                 @Nullable OrderRulesResponse orderRules,
                                                 boolean isCashQuantity,
                                                 @Nullable AlgoConfigResponse.Algo algo,
                                                 SecurityType secType,
                                                 boolean isForAdvisorAccounts) {
        if (orderRules == null) {
            return null;
        }
        String errorMessage = null;
        // A null or zero value is rejected before any rule lookup. Every later branch can
        // therefore unbox orderPrice without a null check.
        if (orderPrice == null || CommonUtils2.isZero(orderPrice)) {
            errorMessage = ResourceStrings.getString(StringIds.INVALID_VALUE);
        } else if (orderPrice > 999999999L) {
            errorMessage = ResourceStrings.getString(StringIds.VALUE_TOO_LARGE);
        } else if (isCashQuantity && isForAdvisorAccounts) {
            errorMessage = ResourceStrings.getString(StringIds.CASH_QUANTITY_NOT_FOR_ALLOCATIONS);
        } else if (orderRules.isOffRequiredMultiple(orderPrice)) {
            Integer requiredMultiple = orderRules.getRequiredMultiple();
            // If the rules report a value off the required multiple but carry no multiple, the
            // message shows the "not available" string in its place.
            errorMessage = ResourceStrings.formatString(StringIds.NOT_REQUIRED_MULTIPLE, orderPrice.toString(), requiredMultiple != null ? requiredMultiple.toString() : ResourceStrings.getString(StringIds.NOT_AVAILABLE));
        } else if (orderRules.isLimitRoundingRequired(account, orderPrice, secType)) {
            errorMessage = ResourceStrings.formatString(StringIds.NOT_ALLOWED_FOR, (account != null) ? account.getDisplayName() : "");
        } else if (orderRules.isAdjustable(orderType, orderPrice)) {
            errorMessage = ResourceStrings.formatString(StringIds.ORDER_TYPE_RESTRICTION, orderType.getOrderType().getLabel());
        } else if (orderRules.isOffScale(orderPrice)) {//Else If the off scale price.
            String offScaleMessage = orderRules.getOffScaleMessage();
            // When the rules supply their own off-scale text, the message names the symbol
            // together with that text. Otherwise it falls back to showing the raw value.
            errorMessage = StringUtils.isNotEmpty(offScaleMessage) ? ResourceStrings.formatString(StringIds.OFF_SCALE_WITH_RENDERING, symbol, offScaleMessage)
                    : ResourceStrings.formatString(StringIds.OFF_SCALE, orderPrice.toString()); //Else if the priceRendering value was not returned, then show what we have.
        } else if (OrderUtils.requiresAccountSupport(account, isCashQuantity)) {
            // requiresAccountSupport is true only for a real account, so account.getDisplayName()
            // here runs on a non-null account.
            errorMessage = ResourceStrings.formatString(StringIds.CASH_QUANTITY_NOT_SUPPORTED, account.getDisplayName());
        } else if (!OrderUtils.isOrderAllowed(orderType, isCashQuantity)) {
            errorMessage = ResourceStrings.formatString(StringIds.CASH_QUANTITY_NOT_SUPPORTED, orderType.getOrderType().getLabel());
        } else if (isCashQuantity && isForAdvisorAccounts) {
            errorMessage = ResourceStrings.getString(StringIds.CASH_QUANTITY_NOT_FOR_ALLOCATIONS);
        } else if (algo != null && orderRules.isValidFor(algo.getName(), orderPrice)) {
            errorMessage = ResourceStrings.formatString(StringIds.NOT_ALLOWED_FOR, algo.getName());
        }
        return errorMessage;
    }

    /**
     * Same as encodeAndPublishCostReport.
     */
    public static void publishCostReport(LinkInfo link, JSONObject costReportJSON, ICostReportCallback callback) {
        encodeAndPublishCostReport(link, costReportJSON, callback);
    }

    /**
     * Fetches the cost-report link group asynchronously and then publishes the report to the
     * matching link. Whether the answer comes from the links or from a failure, it reaches the
     * caller through callback.
     */
    public static void requestCostReport(String secType, JSONObject costReportJSON, ICostReportCallback.CostReportType costReportType, ICostReportCallback callback) {
        SecurityType secTypeEnum = SecurityType.fromCode(secType);
        // The report type and the security type pick one of four links. For example, GET with
        // "BAG" gives COST_REPORT_GET_COMBO, while a submit for a stock gives COST_REPORT_SUBMIT.
        // Any type other than GET counts as a submit.
        LinkType costReportLinkType =
                costReportType == ICostReportCallback.CostReportType.GET ?
                        (secTypeEnum == SecurityType.BAG ? LinkType.COST_REPORT_GET_COMBO : LinkType.COST_REPORT_GET) :
                        (secTypeEnum == SecurityType.BAG ? LinkType.COST_REPORT_SUBMIT_COMBO : LinkType.COST_REPORT_SUBMIT);
        LinksCache.getInstance().requestLinks(LinkType.COST_REPORT_GROUP, new LinkAvailabilityListener() {
            @Override
            public void onLinksAvailable(Map linksAvailable) {
                // The specific link is looked up inside the returned group. If it is missing,
                // encodeAndPublishCostReport reports COST_REPORT_LINK_MISSING instead of encoding.
                LinkInfo link = LinksCache.findLinks(costReportLinkType, linksAvailable);
                publishCostReport(link, costReportJSON, callback);

            }

            @Override
            public void onLinksFailed(String error) {
                reportCostFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_ERROR), error);
            }
        });
    }

    /**
     * Resolves only the cost-report page URL. The callback receives the JSON unchanged, null in
     * place of encoded data, and that URL.
     */
    public static void requestCostReportLink(JSONObject costReportJSON, ICostReportCallback callback) {
        LinksCache.getInstance().requestLinks(LinkType.COST_REPORT_PAGE, new LinkAvailabilityListener() {
            @Override
            public void onLinksFailed(String error) {
                reportCostFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_ERROR), error);
            }

            @Override
            public void onLinksAvailable(Map linksAvailable) {
                // The try also covers the callback. An exception from findFirstLink, from getUrl
                // or from onReportReceived itself becomes a COST_REPORT_ERROR failure carrying the
                // exception message.
                try {
                    LinkInfo link = LinksCache.findFirstLink(LinkType.COST_REPORT_PAGE.getKey(), linksAvailable);
                    callback.onReportReceived(costReportJSON, null, link.getUrl());
                } catch (Exception e) {
                    reportCostFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_ERROR), e.getMessage());
                }
            }
        });
    }

    /**
     * Same as requestCostReportLink.
     */
    public static void requestCostReportLinks(JSONObject costReportJSON, ICostReportCallback callback) {
        requestCostReportLink(costReportJSON, callback);
    }

    /**
     * Same as isCancellationAllowed.
     */
    public static boolean canCancelOrderStatus(String status) {
        return isCancellationAllowed(status);
    }

    /**
     * Same as getCurrencySymbolIfUsd.
     */
    public static String getCurrencyPrefix(@NotNull String currency, boolean hideCurrency) {
        return getCurrencySymbolIfUsd(currency, hideCurrency);
    }

    /**
     * Same as isTradableRecord.
     */
    public static boolean isOrderEntrySupported(@Nullable Record record) {
        return isTradableRecord(record);
    }

    /** A fund is ordered by an amount of money rather than by a number of shares. */
    public static boolean isAmountBased(@Nullable Record record) {
        return record != null && SecurityType.isFund(record.getSecType());
    }

    /**
     * The position size the option performance chart is drawn for: the order's quantity, negative
     * for a sell. The preview flag does not change the size.
     */
    public static int getPerformanceIndex(int quantity, char side, boolean preview) {
        return side == 'S' ? -quantity : quantity;
    }

    /**
     * Orders may be entered only for a non-null record that is not an event contract, and only
     * while the auth store allows trading.
     */
    public static boolean isTradableRecord(@Nullable Record record) {
        return record != null
                && !SecurityType.isEventContract(record.getSecType())
                && Control.getInstance().getAuthStore().isTradingAllowed();
    }

    /**
     * A null status allows cancelling, as does a status that OrderStatus accepts, the AppType
     * check, or app settings that are enabled and allow cancellation. Any one of these is enough.
     */
    public static boolean isCancellationAllowed(String status) {
        SettingsSnapshot settings = AppSettings.current;
        boolean cancelAlwaysAllowed = settings.isEnabled() && settings.allowsCancellation();
        return status == null || OrderStatus.cancellationAllowed(status) || AppType.hsbc() || cancelAlwaysAllowed;
    }

    /**
     * Encodes the cost report JSON as UTF-8 Base64 and passes both the JSON and the encoded text,
     * with the link URL, to the callback. A null link, or any exception while encoding, goes to
     * the callback as a failure instead.
     */
    public static void encodeAndPublishCostReport(LinkInfo link, JSONObject jsonCostReport, ICostReportCallback callback) {
        if (link != null) {
            try {
                // NO_PADDING drops the trailing '=' characters, and NO_WRAP keeps the output on
                // one line. The encoded text is therefore a single unpadded token.
                try (
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Base64OutputStream base64Out = new Base64OutputStream(out, Base64.NO_PADDING | Base64.NO_WRAP)
                ) {
                    try (
                            ByteArrayInputStream in = new ByteArrayInputStream(jsonCostReport.toString().getBytes(StandardCharsets.UTF_8.name()))
                    ) {
                        StreamCopier.getInstance().copy(in, base64Out, OrderUtils::onProgress);
                        // Base64OutputStream writes its last partial group only on close. Closing
                        // it here, before out is read, ensures the final characters are present.
                        // The later automatic close from try-with-resources then has nothing left
                        // to write.
                        base64Out.close();

                        callback.onReportReceived(jsonCostReport, out.toString(StandardCharsets.UTF_8.name()), link.getUrl());
                    }
                }
            } catch (Exception e) {
                // Every failure gets the same user message; the exception text becomes the logged
                // reason.
                notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_ERROR), e.getMessage());
            }
        } else {
            // This reason text is not empty, so a missing link is always logged as well as
            // reported.
            notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_LINK_MISSING), "links data was not received");
        }
    }

    /**
     * Progress callback for StreamCopier.copy. It does nothing because the data is copied from
     * memory in a single call.
     */
    public static void onProgress(int ignored) {
        //Progress is not tracked
    }

    /**
     * The callback always receives the user-facing message. The reason is written to the error log
     * only when it is non-empty, so a null reason means a silent log.
     */
    public static void notifyCostReportFailure(ICostReportCallback callback, String message, String reason) {
        callback.onFailure(message);
        if (StringUtils.isNotEmpty(reason)) {
            CommonUtils2.logError("atws.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + reason);
        }
    }

    /**
     * Cash-quantity orders need an order type with a quantity trigger, unless the order type is
     * the none type. When the order is not a cash-quantity order, it is always allowed.
     */
    public static boolean isOrderAllowed(OrderTypeSpec orderType, boolean isCashQuantity) {
        return !isCashQuantity || OrderTypeSpec.isNoneType(orderType) || orderType.hasQuantityTrigger();
    }

    /**
     * True only for a cash-quantity order on a real account that does not support cash quantity.
     * Quantity orders, and the none account, never need this support.
     */
    public static boolean requiresAccountSupport(Account account, boolean isCashQuantity) {
        return isCashQuantity && !Account.isNone(account) && !account.supportsCashQuantity();
    }

    /**
     * Returns false for null and true whenever forecast rules do not apply (the contract is not
     * halted, or event trading is off). For a halted contract with event trading on, a null
     * cancelable flag gives false, and cancelable without a primary contract gives false. Every
     * other case gives true.
     */
    public static boolean isForecastEligible(@Nullable EventContract eventContract) {
        if (eventContract == null) {
            return false;
        }

        if (!eventContract.isHalted() || !FeaturesHelper.instance().isEventTradingEnabled()) {
            return true;
        }

        Boolean cancelable = eventContract.isCancelable();
        return cancelable != null && !(cancelable && eventContract.getPrimaryContract() == null);
    }

    /**
     * Forecast handling applies only to a non-null event contract that is halted while event
     * trading is enabled. closePositionForecast, getForecastConidEx and getOppositeForecastRecord
     * all depend on this test.
     */
    public static boolean isForecastEnabled(@Nullable EventContract eventContract) {
        return eventContract != null
                && eventContract.isHalted()
                && FeaturesHelper.instance().isEventTradingEnabled();
    }

    /** The record is a forecast contract while forecast trading is on. */
    public static boolean isForecastRecord(@Nullable Record record) {
        return record != null && record.isForecast() && FeaturesHelper.instance().isForecastTraderEnabled();
    }

    /**
     * A cash quantity is offered only for a non-null event contract that is closing and also
     * passes isForecastEligible.
     */
    public static boolean isCashQuantityEligible(@Nullable EventContract eventContract) {
        return eventContract != null
                && eventContract.isClosing()
                && isForecastEligible(eventContract);
    }

    /** The record holds a position that orders may close. */
    public static boolean canClosePosition(@Nullable Record record) {
        return record != null && PositionUtils.hasValidQuantity(record) && record.getAllowsOrders();
    }

    /** A closing order for the record's position is already working. */
    public static boolean isClosedByOrder(@Nullable Record record) {
        return record != null && record.isPositionClosing();
    }

    /**
     * The opposite of isForecastEnabled for a halted contract: halted, but with event trading
     * switched off. A contract that is not halted is never reported as disabled.
     */
    public static boolean isForecastDisabled(@Nullable EventContract eventContract) {
        return eventContract != null
                && eventContract.isHalted()
                && !FeaturesHelper.instance().isEventTradingEnabled();
    }

    /**
     * True only for a fund whose side is 'F' or 'S'. A null side, or any other security type,
     * gives false.
     */
    public static boolean isForecastOrSellType(@Nullable Character side, SecurityType secType) {
        return side != null
                && SecurityType.isFund(secType)
                && (side == 'F' || side == 'S');
    }

    /**
     * Picks the symbol to show for an order row. It uses the row symbol first, then the trade id
     * when the account id passes isFutureCode, then the quote key for live rows when ConfigStorage
     * enables it. The result is null when the account id maps to a crypto security type.
     */
    public static String getOrderSymbol(BaseOrderRow row) {
        String orderSymbol = row.getSymbol();
        OrderRecord order = row.getOrder();
        String accountId = order != null ? order.getAccountId() : null;

        if (StringUtils.isEmpty(orderSymbol) && SecurityType.isFutureCode(accountId)) {
            orderSymbol = order != null ? order.getTradeId() : null;
        }

        // Only a LiveOrderRow has a quote key, so other BaseOrderRow types stop at the earlier
        // fallbacks.
        if (StringUtils.isEmpty(orderSymbol) && ConfigStorage.instance.useQuoteKeyAsSymbol() && row instanceof LiveOrderRow) {
            LiveOrderRow liveOrderRow = (LiveOrderRow) row;
            orderSymbol = liveOrderRow.getQuoteKey();
        }

        // The crypto test runs last and overrides every fallback, including a non-empty row
        // symbol.
        return accountId != null && SecurityType.isCrypto(SecurityType.fromCode(accountId)) ? null : orderSymbol;
    }

    /**
     * Snaps a value to the form the rules' price rule can express. The value is written with
     * rules.toPriceString and read back with PriceRule.parseAuto. Null rules give 0, and a null or
     * max value is treated as 0 before the round trip.
     */
    public static double getRoundedValue(Double value, OrderRulesResponse rules) {
        if (rules == null) {
            return 0;
        }
        value = value == null || PriceRule.isMaxValue(value) ? 0 : value;
        String priceString = rules.toPriceString(value);
        PriceRule pr = rules.getPriceRules();
        FractionalPrice fp = pr.parseAuto(priceString);
        return fp.getValue();
    }

    /**
     * Picks the price for the given side, falling back to the midpoint, the last price and then any side's price.
     */
    public static Double getDefaultOrderPrice(Record record, char side, OrderRulesResponse rules) {
        if (record != null) {
            String buyPriceText = record.getBuyPrice();
            String sellPriceText = record.getSellPrice();
            Double sellPrice = null;
            Double buyPrice;
            try {
                if (StringUtils.isNotEmpty(buyPriceText)) {
                    buyPrice = parsePriceValue(buyPriceText, rules);
                } else {
                    buyPrice = null;
                }
            } catch (NumberFormatException e) {
                buyPrice = null;
            }
            try {
                if (StringUtils.isNotEmpty(sellPriceText)) {
                    sellPrice = parsePriceValue(sellPriceText, rules);
                }
            } catch (NumberFormatException ignored) {
            }
            // Sides are checked first. 'B' returns a usable buy price, and 'S' returns a usable
            // sell price. Any other side character skips straight to the fallbacks. "Usable" means
            // not null, not zero and not the max sentinel, which parsePriceValue returns for empty
            // text.
            if (side != 'B') {
                if (side == 'S' && !CommonUtils2.isNullOrZeroOrMax(sellPrice)) {
                    return sellPrice;
                }
            } else if (!CommonUtils2.isNullOrZeroOrMax(buyPrice)) {
                return buyPrice;
            }
            // Midpoint fallback, which needs both sides. For example, buy 10.00 and sell 10.10
            // give 10.05, reparsed through the rules so it lands on the price rule's format.
            if (!CommonUtils2.isNullOrZeroOrMax(buyPrice) && !CommonUtils2.isNullOrZeroOrMax(sellPrice)) {
                try {
                    return parsePriceValue(Double.valueOf((buyPrice.doubleValue() + sellPrice.doubleValue()) / 2.0).toString(), rules);
                } catch (NumberFormatException ignored) {
                }
            }
            // With side 'S', an empty sell price, buy 5.00 and last 4.90, the midpoint is skipped
            // and 4.90 is returned before the buy price is considered.
            String lastPriceText = record.getLastPrice();
            if (StringUtils.isNotEmpty(lastPriceText)) {
                try {
                    Double lastPrice = parsePriceValue(lastPriceText, rules);
                    if (!CommonUtils2.isNullOrZeroOrMax(lastPrice)) {
                        return lastPrice;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (!CommonUtils2.isNullOrZeroOrMax(buyPrice)) {
                return buyPrice;
            }
            if (!CommonUtils2.isNullOrZeroOrMax(sellPrice)) {
                return sellPrice;
            }
        }
        // A null record, or no usable price at all, gives 0.0 rather than null.
        return 0.0;
    }

    /**
     * Gives "$" only for USD when the currency is not hidden, and null for every other code.
     * Callers then put the currency code after the amount.
     */
    public static String getCurrencySymbolIfUsd(@NotNull String currency, boolean hideCurrency) {
        if (!hideCurrency && StringUtils.textEquals("USD", currency)) {
            return "$";
        }
        return null;
    }

    /**
     * False for null and for exactly Double.MAX_VALUE. PriceRule's own max sentinel is not
     * consulted here.
     */
    public static boolean isNotMaxValue(Double value) {
        return value != null && !StringUtils.areEqual(Double.MAX_VALUE, value);
    }

    /**
     * The position size the performance details are asked for: a sell is a short position, so its
     * size is negative. A web-driven order's contract already carries its direction, so its size
     * is kept as given.
     */
    public static int perfOrderSize(int size, char side, boolean webDriven) {
        return side == 'S' && !webDriven ? -size : size;
    }

    /**
     * Gives the error dialog that showOrderErrorDialog created a finishing listener that holds
     * this activity. This lets a new activity instance take over a dialog already shown under the
     * shared tag, so that pressing OK finishes the current activity.
     */
    public static void attachFailureListener(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        AlertDialogFragment fragment = (AlertDialogFragment) fragmentManager
                .findFragmentByTag("ORDER_STATUS_REQUEST_FAIL");

        if (fragment != null) {
            fragment.setListener(createFinishingDialogListener(activity));
        }
    }

    /**
     * Dismissal and cancellation are ignored. Any button click finishes the given activity,
     * whatever the request code or button index.
     */
    @NotNull
    public static AlertDialogFragment.AlertDialogListener createFinishingDialogListener(FragmentActivity activity) {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDialogDismissed(int requestCode, DialogInterface dialog) {
            }

            @Override
            public void onDialogCancelled(int requestCode, DialogInterface dialog) {
            }

            @Override
            public void onDialogButtonClicked(int requestCode, DialogInterface dialog, int which) {
                activity.finish();
            }
        };
    }

    /**
     * Returns the conidEx to order for the requested forecast side. This is the record's own
     * conidEx unless forecast handling applies and the requested side differs from the record's
     * side. In that case it is the yes or no contract's conidEx. A null record gives null.
     */
    @Nullable
    public static String getForecastConidEx(@Nullable Record record, @Nullable EventContractData.Side side) {
        String oppositeConidEx = null;
        if (record == null) {
            return null;
        }
        String conidEx = record.getConidEx();
        // A null side, or the same side as the record, keeps the record's own conidEx.
        if (isForecastEnabled(record) && side != null && !StringUtils.areEqual(record.getSide(), side)) {
            ComboContract yesContract = record.getYesContract();
            ComboContract noContract = record.getNoContract();
            if (side == EventContractData.Side.YES && yesContract != null) {
                oppositeConidEx = yesContract.getConidEx();
            } else if (side == EventContractData.Side.NO && noContract != null) {
                oppositeConidEx = noContract.getConidEx();
            }
            // The opposite conidEx replaces the original only when it is non-empty and different.
            // An equal value changes nothing. An empty or missing one is logged, and the original
            // conidEx is still returned.
            if (StringUtils.isNotEmpty(oppositeConidEx) && !StringUtils.textEquals(oppositeConidEx, conidEx)) {
                conidEx = oppositeConidEx;
            } else if (StringUtils.isEmpty(oppositeConidEx)) {
                logger.warn(String.format("Forecast event contract createOrderRequest FAILED: something is missing yesConidEx \"%s\" OR  noConidEx \"%s\" ",
                        yesContract, noContract));
            }
        }
        return conidEx;
    }

    /**
     * Looks up the Record for the contract on the requested side, or returns null when forecast
     * handling does not apply, the side is null or matches the record's side, or that contract is
     * the none contract.
     */
    @Nullable
    public static Record getOppositeForecastRecord(@Nullable Record record, @NotNull EventContractData.Side side) {
        // isForecastEnabled returns false for a null record. The negation then returns null before
        // record.getSide() is reached, so a null record is handled here.
        if (!isForecastEnabled(record) || side == null || StringUtils.areEqual(side, record.getSide())) return null;
        ComboContract oppositeSideContract = StringUtils.areEqual(side, EventContractData.Side.YES) ? record.getYesContract() : record.getNoContract();
        return ComboContract.isNone(oppositeSideContract) ? null : Control.getInstance().getRecord(oppositeSideContract);
    }

    /**
     * Returns the JSON text with each listed key in its "data" object replaced by
     * StringFormatUtils.encodeToLetters of its string value, for logging. Empty input comes back
     * as given. Unparseable input is logged and returned unchanged. JSON without a "data" object
     * is returned re-serialized but otherwise untouched.
     */
    public static String obfuscateJsonForLog(String s) {
        if (StringUtils.isEmpty(s)) {
            return s;
        }
        JSONObject json = null;
        JSONObject originalDataJson;
        try {
            json = new JSONObject(s);
            originalDataJson = json.optJSONObject("data");
            // The data object is copied through its string form. The keys are iterated on the
            // original while the replacements go into the copy, which is then put back under
            // "data".
            JSONObject extractedDataJson = originalDataJson != null ? new JSONObject(originalDataJson.toString()) : null;
            Iterator keys = originalDataJson != null ? originalDataJson.keys() : null;
            if (keys != null) {
                while (keys.hasNext()) {
                    String fieldKey = (String) keys.next();
                    if (fieldsToObfuscate.contains(fieldKey)) {
                        extractedDataJson.put(fieldKey, StringFormatUtils.encodeToLetters(originalDataJson.optString(fieldKey)));
                    }
                }
                json.put("data", extractedDataJson);
            }
        } catch (JSONException e) {
            CommonUtils2.logError("OrderUtils.obfuscateJsonFoLogIfNeeded:" + e);
        }
        // If parsing fails, json stays null and the original text is returned. If a later put
        // throws, the partly built json is returned instead.
        return json != null ? json.toString() : s;
    }

    /** The accounts and allocations the order rules allow; none without rules. */
    public static List<Account> getAllowedAccounts(OrderRulesResponse rules) {
        return OrderSubscriptionLogic.getSharedAllocations(rules);
    }

    /**
     * Returns the rules' market rule ids when there are any. Otherwise it builds a list with one
     * name per shared allocation: the account's alias, or its account id when the alias is empty.
     * Null rules give an immutable empty list.
     */
    public static List getAccountDisplayNames(OrderRulesResponse rules) {
        if (rules == null) {
            return Collections.emptyList();
        }
        List marketRuleIds = rules.getMarketRuleIds();
        if (CommonUtils2.isCollectionEmpty(marketRuleIds)) {
            marketRuleIds = new ArrayList<>();
            for (Account right : OrderSubscriptionLogic.getSharedAllocations(rules)) {
                String name = right.getAlias();
                marketRuleIds.add(StringUtils.isEmpty(name) ? right.getAccountId() : name);
            }
        }
        return marketRuleIds;
    }

    /**
     * @param text number text
     * @return parsed value or null if the text is empty or not a number
     */
    @Nullable
    public static Double parseDoubleOrNull(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Parses a price string using the price rules of the given response.
     *
     * @param value         price text.
     * @param priceRenderer rules to parse with, or null for plain parsing.
     * @return parsed price.
     */
    public static Double parsePriceValue(String value, @Nullable OrderRulesResponse priceRenderer) {
        // Parses price text with optional price rules. Empty text gives PriceRule.maxValue,
        // meaning "no price". The none label gives PriceRule.minValue. Bidi marks are removed
        // before any check.
        if (StringUtils.isEmpty(value)) {
            return PriceRule.maxValue;
        }
        value = BaseUIUtil.stripBidiIfNeeded(value);
        if (PriceRule.isNoneLabel(value)) {
            return PriceRule.minValue;
        }
        // Without rules, plain Double.parseDouble is used, so non-numeric text throws
        // NumberFormatException. getDefaultOrderPrice catches that exception.
        if (priceRenderer == null) {
            return Double.parseDouble(value);
        }
        // Text equal to the max value's Double.toString form is not parsed, and the max sentinel
        // is returned as it is.
        if (!StringUtils.isEmpty(value) && !StringUtils.textEquals(Double.toString(PriceRule.maxValue), value)) {
            PriceRule priceRule = priceRenderer.getPriceRules();
            // Characters are filtered with the rule's last-position digits and denominator before
            // parsing, so fractional price text survives. A parse that yields null maps back to
            // the max sentinel.
            value = StringFormatUtils.filterNumeric(priceRule.getDigitsInLastPosition(), priceRule.getDenominator(), value);
            FractionalPrice fp = priceRule.parse(value);
            return fp != null ? fp.boxValue() : PriceRule.maxValue;

        }
        return PriceRule.maxValue;
    }

    /** A filled value with its currency (USD as a leading "$"); empty when there is no value. */
    public static String formatFilledValue(@Nullable String currency, @Nullable Number value) {
        return value == null ? "" : formatCurrencyAmount(currency, true, utils.NumberUtils.format(value.doubleValue()), "");
    }

    /**
     * Builds the shown amount in one of three forms: sign plus amount when there is no currency or
     * it is hidden; sign, "$" and amount for USD; and sign plus amount followed by a space and the
     * code for any other currency. For example, "EUR", "-" and "12.5" give "-12.5 EUR".
     */
    public static String formatCurrencyAmount(@Nullable String currency, boolean displayCurrency, @NotNull CharSequence amount, String sign) {
        String resultAmountStr;
        if (StringUtils.isEmpty(currency) || !displayCurrency) {
            resultAmountStr = BaseUIUtil.wrapWithBidi(sign + amount).toString();
        } else {
            if (StringUtils.textEquals("USD", currency)) {
                resultAmountStr = BaseUIUtil.wrapWithBidi(sign + "$" + amount).toString();
            } else {
                // Only the number is bidi-wrapped here, and the currency code is appended outside
                // the wrap so the code keeps its own direction.
                resultAmountStr = BaseUIUtil.wrapWithBidi(sign + amount) + " " + currency;
            }
        }
        return resultAmountStr;
    }

    /**
     * Works like formatCurrencyAmount, but the currency is the rules' unit name and the number is
     * formatted with the given DecimalFormat. A USD unit gets a leading "$", and any other unit is
     * appended after a space.
     */
    public static String formatQuantityWithCurrency(@NotNull OrderRulesResponse rules, boolean displayCurrency, double value, DecimalFormat decimalFormat, String sign) {
        String currency = rules.getUnitName();
        String resultAmountStr;
        if (StringUtils.isEmpty(currency) || !displayCurrency) {
            resultAmountStr = BaseUIUtil.wrapWithBidi(sign + NumberUtils.format(value, decimalFormat)).toString();
        } else {
            String currencySymbol = getCurrencySymbolIfUsd(currency, false);
            if (currencySymbol != null) {
                resultAmountStr = BaseUIUtil.wrapWithBidi(sign + currencySymbol + NumberUtils.format(value, decimalFormat)).toString();
            } else {
                resultAmountStr = BaseUIUtil.wrapWithBidi(sign + NumberUtils.format(value, decimalFormat)) + " " + currency;
            }
        }
        return resultAmountStr;
    }

    /**
     * Shows a quantity after a one-step shift for values that are not positive. -1.0 gives "-0".
     * Any other value at or below zero gets 1 added: -3 gives "-2" and 0 gives "1". Whole results
     * print as integers, and others use the shared decimalFormat, so 2.5 stays 2.5.
     */
    public static String formatQuantityValue(double quantity) {
        // Without this case, -1.0 would become 0 after the increment and print as "0".
        if (StringUtils.areEqual(quantity, -1.0)) {
            return "-0";
        }
        if (!(quantity > 0.0D)) {
            quantity++;
        }
        return Math.floor(quantity) == Math.ceil(quantity) ? Integer.toString((int) quantity) : decimalFormat.format(quantity);
    }

    /**
     * Milliseconds since boot, including deep sleep, from SystemClock. Changes to the wall clock
     * do not affect it, so it suits measuring intervals.
     */
    public static Long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Empty text gives the default. Text that parses is reformatted with NumberUtils.formatNumber.
     * Text that does not parse is returned as given, so the default applies only to empty text.
     */
    public static String normalizeNumberOrDefault(String text, String defaultValueIfNotNumber) {
        String result = text;
        if (StringUtils.isEmpty(text)) {
            result = defaultValueIfNotNumber;
        } else {
            Double dValue = OrderUtils.parseDoubleOrNull(text);
            if (dValue != null) {
                result = NumberUtils.formatNumber(dValue);
            }
        }
        return result;
    }

    /**
     * Keeps the destinations whose order-type list is empty or contains the token. Every element
     * must be an OrderDestination, or the cast in the filter throws. An empty token keeps them all
     * as a copy.
     */
    public static List filterOrderTypesByToken(List orderTypes, OrderTypeToken orderTokenFilter) {
        if (CommonUtils2.isCollectionEmpty(orderTypes)) {
            // An empty or null input is returned as the same instance, not as a copy or the
            // default routes.
            return orderTypes;
        }
        List result;
        if (OrderTypeToken.isEmptyToken(orderTokenFilter)) {
            result = new ArrayList(orderTypes);
        } else {
            result = new ArrayList(
                    (Collection) orderTypes
                            .stream()
                            .filter(
                                    it ->
                                            supportsOrderType(orderTokenFilter, (OrderDestination) it)
                            )
                            .collect(Collectors.toList()));
        }
        // If no destination supports the token, TimeInForce.DEFAULT_ROUTES is returned instead and
        // the mismatch is logged. The caller therefore never gets an empty list for a non-empty
        // input.
        if (CommonUtils2.isCollectionEmpty(result)) {
            result = getOrDefaultOrderTypes(result);
            CommonUtils2.logError(String.format("%s aren't supported by %s fallback to %s", orderTypes, orderTokenFilter, result));
        }
        return result;
    }

    /**
     * @return the default routes when the given list is empty, otherwise the list itself
     */
    public static List getOrDefaultOrderTypes(List orderTypes) {
        return !CommonUtils2.isNotEmpty(orderTypes) ? new ArrayList<>(TimeInForce.DEFAULT_ROUTES) : orderTypes;
    }

    /**
     * The session whose hours apply to an order with the given time in force: the overnight
     * session for OVT, the overnight and next day session for OND, the extended session when the
     * order may trade outside regular hours, else the regular market hours. Null without hours.
     */
    public static ActiveExchangeOpenCloseTimeData.HoursData selectOrderTypeVariant(ActiveExchangeOpenCloseTimeData.ExchangeSessionHours hours, TimeInForce timeInForce, boolean outsideRth) {
        if (hours == null) {
            return null;
        }
        if (TimeInForce.isOvt(timeInForce)) {
            return hours.getOvernightHours();
        }
        if (TimeInForce.isOvernight(timeInForce)) {
            return hours.getNextDayHours();
        }
        return outsideRth ? hours.getExtendedHours() : hours.getMarketHours();
    }

    /**
     * Returns the OVT destination from the list for a cash contract, unless the requested time in
     * force is already OVT. OVT is matched after trimming and ignoring case, and null counts as
     * empty. Non-cash contracts give null. record and its contract info must be non-null.
     */
    public static OrderDestination findCashRuleForRecord(Record record, String cashOrequestedTif, List orderTypes) {
        if (!record.getContractInfo().isCashContract()
                || CommonUtils2.equalsIgnoreCase(StringUtils.trimToEmpty(cashOrequestedTif), TimeInForce.OVT.getCode())) {
            return null;
        }
        OrderParamValueHolder orderParamValueHolder = findParamValueHolderByName(orderTypes, TimeInForce.OVT.getCode());
        // findParamValueHolderByName always returns a holder, so no null check is needed. When no
        // destination has OVT, this yields OrderDestination.createDefault().
        return (OrderDestination) orderParamValueHolder.getValue();
    }

    /**
     * Wraps each destination in an OrderParamValueHolder so the shared name matching can run on
     * it. A null or empty list gives an empty wrapper list, which resolves to the default holder.
     */
    @Nullable
    public static OrderParamValueHolder findParamValueHolderByName(List<OrderDestination> orderTypes, final String name) {
        List<OrderParamValueHolder> paramValues = new ArrayList<>();
        if (CommonUtils2.isNotEmpty(orderTypes)) {
            for (OrderDestination destination : orderTypes) {
                paramValues.add(new OrderParamValueHolder(destination));
            }
        }
        return findMatchingParamValueHolder(paramValues, name);
    }

    /**
     * Returns the first holder whose time-in-force code or display name equals the name, ignoring
     * case. If nothing matches, or the list is empty, it returns a new holder for
     * OrderDestination.createDefault(), never null.
     */
    public static OrderParamValueHolder findMatchingParamValueHolder(List<OrderParamValueHolder> values, final String name) {
        List<OrderParamValueHolder> itemList = CommonUtils2.isNotEmpty(values) ? BaseUIUtil.filterItems(values, holder -> matchesParamName(name, (OrderParamValueHolder) holder)) : null;

        return CommonUtils2.isNotEmpty(itemList) ? itemList.get(0) : new OrderParamValueHolder(OrderDestination.createDefault());
    }

    /**
     * formatPrice with no prefix.
     */
    public static String formatPrice(@Nullable Double price, @NotNull PriceRule rule) {
        return formatPrice(price, rule, null);
    }

    /**
     * The price as formatPrice gives it, with the currency placed as formatCurrencyAmount does.
     */
    public static String formatPriceWithSymbol(@Nullable Double price, @NotNull PriceRule rule, String currency, boolean displayCurrency) {
        return formatCurrencyAmount(currency, displayCurrency, formatPrice(price, rule), "");
    }

    /**
     * formatPrice with no space after the prefix.
     */
    public static String formatPrice(@Nullable Double price, @NotNull PriceRule rule, String prefix) {
        return formatPrice(price, rule, prefix, false);
    }

    /**
     * Writes a price by the rule's parts. A price the rule cannot express gives an empty string.
     * For a fractional rule, exactly 0 gives "0". Otherwise the whole part, the separator and the
     * formatted fraction are joined and bidi-wrapped.
     */
    public static String formatPrice(@Nullable Double price, @NotNull PriceRule rule, String prefix, boolean addPostfixSpace) {
        FractionalPrice priceParts = rule.toPriceOrNull(price);
        String priceStr;
        if (priceParts == null) {
            priceStr = "";
        } else if (rule.isFractionalRule() && price != null && price == 0.0) {
            priceStr = "0";
        } else {
            StringBuilder builder = new StringBuilder();
            // For a fractional rule with a whole part of 0, the whole text is dropped, so a price
            // below one starts at the separator. The sign is restored by hand for negatives,
            // because the missing whole part no longer carries it.
            if (rule.isFractionalRule() && priceParts.getScaledWhole() == 0) {
                if (price < 0) {
                    builder.append('-');
                }
            } else {
                builder.append(priceParts.getWholeText());
            }
            priceStr = BaseUIUtil.wrapWithBidi(builder
                    .append(priceParts.getSeparator())
                    .append(priceParts.formatFraction())
            ).toString();
        }
        if (StringUtils.isNotEmpty(prefix)) {
            // A non-empty prefix, followed by a space when addPostfixSpace is set, goes in front.
            // The joined text is wrapped again, so the prefix and price keep their order in
            // right-to-left layouts.
            priceStr = BaseUIUtil.wrapWithBidi((addPostfixSpace ? prefix + " " : prefix) + priceStr).toString();
        }
        return priceStr;
    }

    /**
     * Same as formatOptionalPrice.
     */
    public static String getPriceString(Double price, PriceRule priceRule, boolean filterMax) {
        return formatOptionalPrice(price, priceRule, filterMax);
    }

    /**
     * With filterMax, the max sentinel becomes "". Without a rule, or for the max value when
     * filterMax is off, the raw Double text is shown, and null shows "". A price the rule cannot
     * express also gives "".
     */
    public static String formatOptionalPrice(Double price, PriceRule priceRule, boolean filterMax) {
        if (filterMax && PriceRule.isMaxValue(price)) {
            return "";
        }
        String resultPrice = "";
        if (priceRule == null || PriceRule.isMaxValue(price)) {
            if (price != null) {
                resultPrice = BaseUIUtil.wrapWithBidi(price.toString()).toString();
            }
        } else if (priceRule.toPriceOrNull(price) != null) {
            resultPrice = formatPrice(price, priceRule);
        }
        return resultPrice;
    }

    //This is just an alias.
    public static String formatQuantity(OrderRulesResponse rules,
                                        Double price,
                                        String defaultValue,
                                        boolean isCashQuantity,
                                        boolean fractionalOrderSupport,
                                        Double qty,
                                        boolean addSign,
                                        boolean displayCurrency) {
        // Passes a null security type, so the crypto-specific decimal choices in
        // formatQuantityWithRules depend only on how SecurityType.isCrypto treats null.
        return formatQuantityWithRules(rules, price, defaultValue, isCashQuantity,
                fractionalOrderSupport, qty, addSign, displayCurrency, null);
    }

    /**
     * The quantity as the ticket's quantity row shows it; defaultValue without rules or for a
     * quantity that is null, zero or max. Fractions are kept only where fractional orders are
     * allowed and the order has no legs: the price decimals for a cash quantity (at most 2 unless
     * crypto), the size decimals for shares. "~" marks an approximate (preview) quantity.
     */
    public static String formatQuantity(Double qty, String defaultValue, Account account, OrderTypeSpec orderType,
                                        OrderRulesResponse rules, boolean isCashQuantity, boolean approximate,
                                        SecurityType secType, boolean hasOrderLegs) {
        if (rules == null || CommonUtils2.isNullOrZeroOrMax(qty)) {
            return defaultValue;
        }
        int decimals = 0;
        // Orders with legs, and orders canPlaceOrder rejects, show whole numbers only. For
        // example, a cash quantity with 4 price decimals on a stock account that allows fractions
        // shows at most 2 fraction digits.
        if (!hasOrderLegs && canPlaceOrder(rules, account, orderType, secType)) {
            decimals = CommonUtils2.valueOrDefaultInt(isCashQuantity ? rules.getPriceDecimals() : rules.getSizeDecimals(), 0);
            if (isCashQuantity && !SecurityType.isCrypto(secType)) {
                decimals = Math.min(decimals, 2);
            }
        }
        final DecimalFormat df = NumberUtils.newDecimalFormat();
        df.setMaximumFractionDigits(decimals);
        return BaseUIUtil.wrapWithBidi((approximate ? "~" : "") + NumberUtils.format(qty, df)).toString();
    }

    /**
     * Shows the other side of the entered amount. A cash quantity becomes a share count, and a
     * share quantity becomes a money value. defaultValue is returned when there are no rules, or
     * when the price or quantity is null, zero or the max value.
     */
    public static String formatQuantityWithRules(OrderRulesResponse rules, Double price, String defaultValue,
                                                 boolean isCashQuantity, boolean fractionalOrderSupport, Double qty,
                                                 boolean addSign, boolean displayCurrency,
                                                 SecurityType secType) {
        if (rules == null || CommonUtils2.isNullOrZeroOrMax(price) || CommonUtils2.isNullOrZeroOrMax(qty)) {
            return defaultValue;
        }
        final DecimalFormat df = NumberUtils.newDecimalFormat();
        Integer priceDecimals = rules.getPriceDecimals();
        int decimalPlaces = CommonUtils2.valueOrDefaultInt(priceDecimals, 0);
        if (isCashQuantity) {
            // For cash input, fractions need fractional support and non-zero price decimals.
            // Crypto keeps all those decimals, and everything else is capped at 2. With either
            // condition missing, the share count is shown whole.
            decimalPlaces = fractionalOrderSupport && !StringUtils.isZero(decimalPlaces) ? (SecurityType.isCrypto(secType) ? decimalPlaces : Math.min(decimalPlaces, 2)) : 0;
        } else {
            // For share input, the price rule's decimals apply. Crypto raises them to at least the
            // rules' price decimals.
            decimalPlaces = rules.getPriceRules().getDecimals();
            if (SecurityType.isCrypto(secType)) {
                decimalPlaces = Math.max(CommonUtils2.valueOrDefaultInt(priceDecimals, 0), decimalPlaces);
            }
        }
        df.setMaximumFractionDigits(decimalPlaces);

        String finalQuantitySymbol = addSign ? "~" : "";
        // For example, a cash amount of 1000 at price 30 without fractional support gives
        // floor(33.33) = 33, shown as "33". Ten shares at 12.5 with a USD unit give 125, shown as
        // "$125".
        double quantity = computeQuantity(rules, price, isCashQuantity, fractionalOrderSupport, qty);
        // A cash entry becomes shares, so it is printed without currency. A share entry becomes
        // money, so it goes through formatQuantityWithCurrency.
        if (isCashQuantity) {
            return BaseUIUtil.wrapWithBidi(finalQuantitySymbol + NumberUtils.format(quantity, df)).toString();
        } else {
            return formatQuantityWithCurrency(rules, displayCurrency, quantity, df, finalQuantitySymbol);
        }
    }

    /**
     * The same conversion as computeQuantity, with fractions always allowed, then rounded. Cash
     * input is rounded to the rules' price decimals. For example, 1000 / 30 with 2 decimals gives
     * round(3333.33) / 100 = 33.33. Share input is rounded to a whole number. The max sentinel,
     * including the case of no rules, gives 0.
     */
    public static double getRoundedQuantity(final OrderRulesResponse rules, final Double price, boolean isCashQuantity, double qty) {
        double quantity = computeQuantity(rules, price, isCashQuantity, true, qty);
        if (quantity != Double.MAX_VALUE) {
            double multiplier = 1;
            if (isCashQuantity) {
                // Null or zero price decimals give a multiplier of 10^0 = 1, which rounds to whole
                // shares.
                multiplier = Math.pow(10, (CommonUtils2.isNullOrZero(rules.getPriceDecimals())) ? 0 : CommonUtils2.valueOrDefaultInt(rules.getPriceDecimals(), 0));
                return ((double) Math.round(quantity * multiplier)) / multiplier;
            } else {
                return (double) Math.round(quantity);
            }
        }
        return 0;
    }

    /**
     * Puts the value on a multiple of the step before a wheel steps it: down before a step up, up
     * before a step down, so the step lands on the next multiple.
     */
    public static double roundToLotSize(Double value, Double step, boolean isUp) {
        // isUp is passed as roundDown. A step up therefore first floors to a multiple, and a step
        // down first ceils.
        return roundToIncrement(value, step, isUp);
    }

    /**
     * Moves the value to a multiple of the increment, down or up, when the increment check on their quotient asks for it.
     */
    public static double roundToIncrement(double value, Double increment, boolean roundDown) {
        // For example, value 10.1 with increment 0.25 gives a quotient of 40.4. Rounding down
        // gives 40 × 0.25 = 10.0, and rounding up gives 41 × 0.25 = 10.25. A value already on a
        // multiple is returned unchanged.
        boolean needsRounding;
        try {
            // BigDecimal.divide with only a RoundingMode keeps the dividend's scale. The quotient
            // is therefore rounded up to the value's decimal places before hasFraction looks at
            // it.
            needsRounding = PriceIncrementRule.hasFraction(BigDecimal.valueOf(value)
                    .divide(BigDecimal.valueOf(increment.doubleValue()), RoundingMode.CEILING).doubleValue());
        } catch (Exception e) {
            // If the BigDecimal path throws (for example, ArithmeticException on a zero
            // increment), the check is retried with plain double division.
            needsRounding = PriceIncrementRule.hasFraction(value / increment);
        }
        if (needsRounding) {
            double ratio = value / increment;
            value = (roundDown ? Math.floor(ratio) : Math.ceil(ratio)) * increment;
        }
        return value;
    }

    /**
     * @return Double.MAX_VALUE if some value is MAX or 0 or rules are null
     */
    public static double computeQuantity(OrderRulesResponse rules, Double price, boolean isCashQuantity, boolean fractionalOrderSupport, double qty) {
        // A cash quantity is money, so it is divided by the price to get units. A share quantity
        // is multiplied by the price to get money. For example, 1000 / 40 = 25 and 10 × 12.5 =
        // 125. Without fractional support the cash result is floored, so 1000 / 30 gives 33.
        if (rules == null) {
            return Double.MAX_VALUE;
        } else if (CommonUtils2.isNullOrZeroOrMax(price) || CommonUtils2.isZeroOrMaxValue(qty)) {
            return Double.MAX_VALUE;
        }
        double result;
        if (isCashQuantity) {
            result = qty / price;
            result = fractionalOrderSupport ? result : Math.floor(result);
        } else {
            result = qty * price;
        }
        return result;
    }

    /**
     * Returns the magnitude of n, negated only for a sell on an account that is not long-only. For
     * example, (5, 'S', false) gives -5, while (-5, 'B', any) and (5, 'S', true) both give 5.
     */
    public static int applySideSign(int n, char side, boolean isLongOnly) {
        return (side == 'S' && !isLongOnly) ? -Math.abs(n) : Math.abs(n);
    }

    /**
     * Cash-quantity mode is offered only outside OCA groups and tax-optimization selections. The
     * order type must have a quantity trigger. The rules must name a unit and give size decimals.
     * The account must be the none account or support cash quantity. OrderPriceCalculator must
     * accept the security type.
     */
    public static boolean isCashQuantityModeAllowed(final OrderTypeSpec orderType, final OrderRulesResponse orderRules, Account account, final SecurityType secType, boolean selectedInOcaGroup, boolean selectedTaxOptimizationID) {
        boolean result = !selectedInOcaGroup
                && !selectedTaxOptimizationID
                && orderType != null
                && orderType.hasQuantityTrigger()
                && orderRules != null
                && orderRules.getUnitName() != null
                && orderRules.getSizeDecimals() != null
                && (Account.isNone(account) || account.supportsCashQuantity())
                && OrderPriceCalculator.isOtherPriceMode(secType);
        // The debug line records each input next to the result, so a false result can be traced to
        // the condition that caused it.
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{belongs to OCA group=%s, has Tax Optimizer ID=%s, orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }",
                    result,
                    selectedInOcaGroup,
                    selectedTaxOptimizationID,
                    orderType,
                    orderRules != null ? orderRules.getUnitName() : "no rules",
                    orderRules != null ? orderRules.getSizeDecimals() : "no rules",
                    !Account.isNone(account) ? account.supportsCashQuantity() : " no acc",
                    secType != null ? secType.resolveName() : "no value"));
        }
        return result;
    }

    /**
     * A destination with no order-type list accepts every token. Otherwise the token must appear
     * in its list.
     */
    public static boolean supportsOrderType(@NotNull OrderTypeToken orderToken, @NotNull OrderDestination orderTypeVariant) {
        return CommonUtils2.isCollectionEmpty(orderTypeVariant.getOrderTypes()) || orderTypeVariant.getOrderTypes().contains(orderToken);
    }

    /**
     * Compares the spec's order-type token with the given token through StringUtils.areEqual.
     */
    public static boolean matchesOrderType(@NotNull OrderTypeToken status, @NotNull OrderTypeSpec orderType) {
        OrderTypeToken typeToken = orderType.getOrderType();
        return StringUtils.areEqual(typeToken, status);
    }

    /**
     * Matches a holder's time in force by code or display name, ignoring case. A holder without a
     * destination, or a destination without a time in force, never matches.
     */
    public static boolean matchesParamName(String paramName, OrderParamValueHolder paramValueHolder) {
        OrderDestination destination = (OrderDestination) paramValueHolder.getValue();
        TimeInForce timeInForce = destination != null ? destination.getTimeInForce() : null;

        if (timeInForce == null) {
            return false;
        }

        return CommonUtils2.equalsIgnoreCase(timeInForce.getCode(), paramName)
                || CommonUtils2.equalsIgnoreCase(timeInForce.getDisplayName(), paramName);
    }

    /**
     * Non-null text is returned as given, even when empty. A null quantity, or one whose int value
     * is 0 (0.4 included), gives "0". Otherwise US grouping is used, so 1234.5 gives "1,234.5".
     */
    public static String defaultNumberString(String textQuantity, Number quantity) {
        return textQuantity != null ? textQuantity : (quantity == null || quantity.intValue() == 0) ? "0" : NumberFormat.getNumberInstance(Locale.US).format(quantity);
    }

    /**
     * Wraps the rules in OptionalValue and asks the manager for its default account choice.
     */
    public static DefaultAccountManager.DefaultAccount getAccountChoice(final OrderRulesResponse rules, DefaultAccountManager manager) {
        return manager.resolveAccount(OptionalValue.of(rules));
    }

    /**
     * The OVT and EXTENDED time-in-force values take precedence over useAlternate, which chooses
     * between the alternate and default options only for other values.
     */
    public static TimeInForceUi.Option getTimeInForceOption(TimeInForceUi.Options options, TimeInForce timeInForce, boolean useAlternate) {
        if (Objects.equals(TimeInForce.OVT, timeInForce)) {
            return options.overnightOption();
        }
        if (Objects.equals(TimeInForce.EXTENDED, timeInForce)) {
            return options.extendedOption();
        }
        if (useAlternate) {
            return options.alternateOption();
        }
        return options.defaultOption();
    }

    /**
     * Returns the first spec whose order-type token equals the token, or null when none matches.
     */
    @Nullable
    public static OrderTypeSpec findOrderTypeSpec(List orderTypes, OrderTypeToken token) {
        List matching = CollectionUtils.filter(orderTypes, spec -> matchesOrderType(token, (OrderTypeSpec) spec));
        return !CommonUtils2.isCollectionEmpty(matching) ? (OrderTypeSpec) matching.get(0) : null;
    }

    /** A quote price read with the price rule of the order rules (decimal or fractional); null without rules or price. */
    public static Double adjustToRules(String price, OrderRulesResponse rules) {
        return price != null && rules != null ? rules.getPriceRules().parseOrNull(price) : null;
    }
}
