/*
 * Helpers for showing orders and positions: checks of live or paper mode and of whether a record
 * or order is eligible, formatting of amounts with their currency, and styled text for symbols,
 * amounts and record labels. Eligibility funnels through isOrderEligible, which reads the auth
 * store. Formatting funnels through formatAmount, which normalizes the text and wraps it for
 * bidirectional display.
 */
package atws.shared.util;

import tokens.TokenReplacer;

import app.logging.StringUtils;

import resources.StringResources;

import app.resources.StringIds;

import app.contracts.SecurityType;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import atws.shared.control.AEventSide;

import control.AppType;
import control.Control;
import control.Record;

import orders.OrderRecord;

import portfolio.PositionUtils;

import utils.FeaturesHelper;
import utils.Logger;

public abstract class OrderDisplayUtil {

    @SuppressWarnings("ConstantConditions")
    public static boolean isTradingAllowed() {
        // && binds tighter than ||, so live mode always allows trading, and paper mode does only
        // when the trading restriction feature is on and the registry has no observers.
        return !Control.isPaperMode() || FeaturesHelper.getInstance().isTradingRestrictionEnabled()
                && !Control.getInstance().getObserverRegistry().hasObservers();
    }

    public static boolean isLiveAccount() {
        return !Control.isPaperMode();
    }

    public static boolean isRecordEligible(Record rec) {
        // Null gives false; the security type code is passed in the accountId slot, where the
        // forex and index codes are excluded.
        return rec != null && isOrderEligible(rec.isAutoRouted(), rec.getLocalSymbol(), rec.getSecTypeCode(), rec.getStatusText(), rec.getExchange(), rec.getClearingRouting(), rec.getContractDetails().isBag());
    }

    public static boolean isOrderObjectEligible(OrderRecord order) {
        // Null gives false; otherwise it runs the same check as for records, fed from the order's
        // fields.
        return order != null && isOrderEligible(order.isAutoRouted(), order.getDisplayLabel(), order.getAccountId(), order.getStatusText(), order.getExchangeCode(), order.getDescription(), SecurityType.isBag(SecurityType.fromCode(order.getAccountId())));
    }

    public static boolean isOrderEligible(Boolean autorouted, String localSymbol, String accountId, String statusText, String exchange, String exchangeClearingRouting, boolean bag) {
        // First gate: a symbol that is not SMART, a type that is not forex or index, not a bag and
        // no exchange; anything else is ineligible.
        if (StringUtils.isNotEmpty(localSymbol) &&
                !SecurityType.FOREX.getCode().equals(accountId) &&
                !SecurityType.INDEX.getCode().equals(accountId) &&
                !"SMART".equals(localSymbol) &&
                !bag &&
                StringUtils.isEmpty(exchange)) {
            boolean restricted = Control.getInstance().getAuthStore().isRestricted();
            // Then any one of these suffices: restricted auth, clearing routing set, autorouted
            // false (null counts as true), or a status text other than USD. With none of these the
            // result is false.
            if (restricted || StringUtils.isNotEmpty(exchangeClearingRouting) || !Logger.valueOrDefaultBoolean(autorouted, true) ||
                    statusText != null && !"USD".equals(statusText)) {
                return true;
            }
        }
        return false;
    }

    public static String formatPrice(String price, String currency) {
        return formatAmount(price, currency, true);
    }

    public static String formatAmount(String amount, String currency, boolean showSign) {
        if (StringUtils.isNotEmpty(amount) && StringUtils.isNotEmpty(currency)) {
            if ("USD".equals(currency) || "$".equals(currency)) {
                char sign = amount.charAt(0);
                // Reads as (showSign && '+') || '-': a minus always moves before the dollar sign,
                // a plus only with showSign. So "-5" gives "-$5", "+5" without showSign gives
                // "$+5" and "5" gives "$5".
                if (showSign && sign == '+' || sign == '-') {
                    amount = sign + "$" + amount.substring(1);
                } else {
                    amount = "$" + amount;
                }
            } else {
                // Other currencies follow the amount: "5" with "EUR" gives "5 EUR".
                amount = amount + " " + currency;
            }
        }
        // An empty amount or currency skips the currency step, but the text is still normalized
        // and wrapped.
        return BaseUIUtil.wrapWithBidi(StringUtils.normalize(amount)).toString();
    }

    /** The value with its currency, the dollar sign before it, any other currency code after it. */
    public static String combineValueAndCurrency(String value, String currency) {
        return formatAmount(value, currency, false);
    }

    /** As combineValueAndCurrency; a missing value shows an em dash. */
    public static String combineValueAndCurrencyWithDash(String value, String currency) {
        return StringUtils.isNotEmpty(value) ? combineValueAndCurrency(value, currency) : "\u2014";
    }

    @SuppressWarnings("WeakerAccess")
    public static String formatPriceOrDash(String price, String currency) {
        // Prices that fail PositionUtils.isNonZeroNumber show an em dash instead.
        return PositionUtils.isNonZeroNumber(price) ? formatPrice(price, currency) : "\u2014";
    }

    public static CharSequence appendRecordInfo(CharSequence text, Record record, Context context) {
        // Only event contracts that pass isRecordEligible get the record label, after a middle
        // dot.
        if (SecurityType.isEventContract(record.getSecurityType()) && isRecordEligible(record)) {
            text = TextUtils.concat(text,
                    " \u00b7 ",
                    BaseUIUtil.buildRecordLabel(context, record));
        }
        return text;
    }

    public static boolean isNonDemoAccount() {
        return !Control.isPaperMode();
    }

    /**
     * Appends relatively small string with specified style, so big text appended to the initial
     */
    public static CharSequence formatWithRelativeSize(Context context, CharSequence original, CharSequence toAppend) {
        // Null parts count as empty, and a space separates the two.
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Logger.nullToEmpty(original));
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(Logger.nullToEmpty(toAppend));
        // The appended text is 0.7 of the size under the app type checked here and 0.5 otherwise.
        final float relativeSize = AppType.hsbc() ? 0.7f : 0.5f;
        // The span starts at the original's length, so it covers the space and the appended text:
        // "ABC" plus "XYZ" gives "ABC XYZ" with the span over positions 3 to 7, end exclusive.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(relativeSize), Logger.nullToEmpty(original).length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * The symbol with its exchange after it, in the smaller size of formatWithRelativeSize; without
     * an exchange the symbol alone.
     */
    public static CharSequence symbolExchangeSpannableForImpact(Context context, CharSequence symbol, CharSequence exchange) {
        return TextUtils.isEmpty(exchange) ? symbol : formatWithRelativeSize(context, symbol, exchange);
    }

    public static String formatWithSide(String value, Record record) {
        // Without a record, for a non-event contract or when no side is found, the value comes
        // back as it is; otherwise the side's display name precedes it.
        SecurityType secType = record != null ? SecurityType.fromCode(record.getSecTypeCode()) : null;
        AEventSide side = (record != null && SecurityType.isEventContract(secType)) ? AEventSide.side(record.getSide()) : null;
        return side != null ? StringResources.format(side.getDisplayName()) + " " + value : value;
    }

    /** Whether the order shows a strategy or algo before its type text. */
    public static boolean hasOrderTypePrefix(OrderRecord order) {
        return !TextUtils.isEmpty(BaseUIUtil.getOrderTypePrefix(null, order));
    }

    /** Whether the record is traded by amount, so its description names the amount. */
    public static boolean hasAmountDescription(Record record) {
        return BaseUIUtil.getAmountResId(null, record) == atws.app.R.string.AMOUNT;
    }

    /** The description followed by the label of what the record is traded by. */
    public static CharSequence formatAmountDescription(Context context, CharSequence description, int amountResId) {
        return TextUtils.concat(description, " ", context.getString(amountResId));
    }

    /** The name of the app, without disclaimer. */
    public static String baseDescription() {
        return TokenReplacer.applyTokenReplacements("${mobileTws}");
    }

    public static String getMobileTwsDisclaimer() {
        // Live mode shows the disclaimer with the app and company tokens filled in; paper mode
        // shows the app name alone, as baseDescription does.
        if (!Control.isPaperMode()) {
            return StringResources.formatWithTokens(StringIds.mobile_tws_disclaimer, "${mobileTws}", "${companyName}");
        }
        return TokenReplacer.applyTokenReplacements("${mobileTws}");
    }
}
