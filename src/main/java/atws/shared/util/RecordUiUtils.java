/*
 * Gathers UI helpers for market data records, positions and orders. These cover permission checks
 * that decide which actions a record offers, launching contract details, margin and icon-span
 * helpers for views, order counts over a table model, market open and close countdowns, and fixed
 * column id lists. The only shared mutable state is contractDetailsCache, a single-entry cache
 * written by setCachedContractDetails and read by getCachedContractDetails.
 */
package atws.shared.util;

import static app.impact.icons.MarketDataField.*;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import resources.StringResources;

import app.resources.ResourceIds;
import app.resources.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.nav.AppFacade;

import app.base3.JaltaVioTableModel;

import app.contract.selection.ContractSelectedParcelable;

import atws.activity.contractdetails.TradingPermissionUtils;

import atws.shared.orders.OrderStatus;

import control.AllowedFeatures;
import control.Control;
import control.ExchangeUtils;
import control.Record;

import jaltavio.OrdersTableRow;

import app.logging.StringUtils;

import orders.OrderRecord;

import portfolio.Position;
import portfolio.PositionUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.KeyValuePair;
import utils.StringHelper;
import utils.TimeFormatUtils;

/**
 * Helpers for record ui
 */
public abstract class RecordUiUtils {
    /**
     * Holds one conid mapped to its contract details array; it is only replaced as a whole, never
     * updated in place.
     */
    public static KeyValuePair contractDetailsCache = new KeyValuePair(null, null);

    /**
     * Each check returns false on its first failure, in this order: account option permission,
     * option or futures option type, not expired, no position held, non-empty description.
     */
    public static boolean canShowRecordAction(Record rec) {
        if (!Control.getInstance().getAuthStore().isOptionActionAllowed()) {
            return false;
        }
        if (!SecurityType.isOptionOrFop(rec.getSecType())) {
            return false;
        }
        if (rec.isExpired()) {
            return false;
        }
        if (rec.hasPosition()) {
            return false;
        }
        if (!StringUtils.isNotEmpty(rec.getDescription())) {
            return false;
        }
        return true;
    }

    public static void openContractDetails(Activity activity, Position pos, String tabName) {
        ContractSelectedParcelable cp = ContractSelectedParcelable.fromPortfolioItem(pos);
        cp.getQuoteItem().setOriginator(tabName);
        // The forecast variant of the details screen is used only when the position is a forecast
        // one and the feature is enabled. The result comes back to the activity under
        // CONTRACT_DETAILS.
        boolean forecast = pos.isForecast() && FeaturesHelper.getInstance().isForecastTraderEnabled();
        Class<?> targetClazz = AppFacade.getAlertIntents().getContractDetailsActivity(forecast);
        Intent contractDetails = new Intent(activity, targetClazz);
        contractDetails.putExtra("atws.contractdetails.data", cp);
        contractDetails.putExtra("atws.contractdetails.availableChartPeriods", pos.getAvailableChartPeriods());
        activity.startActivityForResult(contractDetails, ActivityRequestCodes.CONTRACT_DETAILS);
    }

    public static boolean isAvailableForType(SecurityType type) {
        // True only for stocks, and only when the account allows the stock feature.
        return StringUtils.areEqual(type, SecurityType.STOCK) &&
                Control.getInstance().getAuthStore().isStockFeatureAllowed();
    }

    /**
     * Records are not editable when their type is a bag kind or bond, bill or fund kind, when
     * ExchangeUtils rejects their exchange, or when they are expired.
     */
    public static boolean isEditableRecord(Record rec) {
        SecurityType type = SecurityType.fromCode(rec.getSecTypeCode());
        if (type.isBagKind()) {
            return false;
        }
        if (type.isBondBillFund()) {
            return false;
        }
        if (!ExchangeUtils.isAllowed(rec.getExchange())) {
            return false;
        }
        if (rec.isExpired()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when at least one margin value actually changed. Pairs are (start, end)
     * and (top, bottom), and in RTL layouts start maps to rightMargin. A null or -1 entry leaves
     * that margin as it is, e.g. horizontal (8, -1) in LTR sets only leftMargin to 8. Views
     * without MarginLayoutParams are left alone and return false.
     */
    public static boolean applyMargins(View view, KeyValuePair horizontalMargins, KeyValuePair verticalMargins) {
        boolean result = false;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            Integer start = null;
            boolean rtl = BaseUIUtil.isRtlLayout();
            start = (Integer) (rtl ? horizontalMargins.getValue() : horizontalMargins.getKey());
            if (start != null && start > -1) { // -1 to ignore margin
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (marginLayoutParams.leftMargin != start.intValue()) {
                    marginLayoutParams.leftMargin = start.intValue();
                    result = true;
                }
            }
            Integer end = (Integer) (rtl ? horizontalMargins.getKey() : horizontalMargins.getValue());
            if (end != null && end > -1) { // -1 to ignore margin
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (marginLayoutParams.rightMargin != end.intValue()) {
                    marginLayoutParams.rightMargin = end.intValue();
                    result = true;
                }
            }
            Integer top = (Integer) verticalMargins.getKey();
            if (top != null && top > -1) { // -1 to ignore margin
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (marginLayoutParams.topMargin != top.intValue()) {
                    marginLayoutParams.topMargin = top.intValue();
                    result = true;
                }
            }
            Integer bottom = (Integer) verticalMargins.getValue();
            if (bottom != null && bottom > -1) { // -1 to ignore margin
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (marginLayoutParams.bottomMargin != bottom.intValue()) {
                    marginLayoutParams.bottomMargin = bottom.intValue();
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isInPortfolio(Record rec) {
        return PositionUtils.isComboEligible(rec);
    }

    /**
     * A null record is treated as UNKNOWN type. Trading is refused when permission checks are
     * enabled for the record but it carries no trading permissions, when the type is a fund, when
     * it is not a stock-or-fund type, or when trading is disabled globally.
     */
    public static boolean isTradingAllowed(Record queryRecord) {
        SecurityType type;
        if (queryRecord == null) {
            type = SecurityType.UNKNOWN;
        } else {
            type = SecurityType.fromCode(queryRecord.getSecTypeCode());
        }
        boolean restrictedTradingNodes = queryRecord != null &&
                TradingPermissionUtils.isEnabled(queryRecord) &&
                !StringUtils.isNotBlank(queryRecord.getTradingPermissions());

        return (!restrictedTradingNodes) &&
                !SecurityType.isFund(type) &&
                SecurityType.isStockOrFund(type) &&
                AllowedFeatures.isTradingEnabled();
    }

    public static CharSequence buildRecordTitle(ContractDescription2 desc) {
        String secType = desc.getSecType();
        return ContractDescription2.describeContract(
                desc.getConid(),
                secType,
                desc.getSymbol(),
                desc.getDetailLine(),
                desc.getDetailLine2(),
                desc.getDetailLine3(),
                desc.getCurrency(),
                desc.isEventTrader());
    }

    /**
     * Counts orders whose status still allows cancellation. The row's table model must be a
     * JaltaVioTableModel. A null map or non-OrderRecord values count as zero.
     */
    public static int countCancelledOrders(OrdersTableRow row) {
        JaltaVioTableModel model = (JaltaVioTableModel) row.getSubscription();
        Map map = model.getTableModel().getOrderMap();
        int count = 0;
        if (map != null) {
            for (Object o : map.values()) {
                if (o instanceof OrderRecord && OrderStatus.cancellationAllowed(((OrderRecord) o).getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Same walk as countCancelledOrders, counting records whose status counts as filled.
     */
    public static int countFilledOrders(OrdersTableRow row) {
        JaltaVioTableModel model = (JaltaVioTableModel) row.getSubscription();
        Map map = model.getTableModel().getOrderMap();
        int count = 0;
        if (map != null) {
            for (Object o : map.values()) {
                if (o instanceof OrderRecord && OrderStatus.orderFilled(((OrderRecord) o).getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts every OrderRecord in the map regardless of status; 0 when the map is null.
     */
    public static int countOrders(OrdersTableRow row) {
        JaltaVioTableModel model = (JaltaVioTableModel) row.getSubscription();
        Map map = model.getTableModel().getOrderMap();
        int count = 0;
        if (map != null) {
            for (Object o : map.values()) {
                if (o instanceof OrderRecord) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String getRecordDescription(Record rec) {
        // Futures options use their own description text; every other type uses the plain
        // description.
        return rec.getSecTypeObj() == SecurityType.FUTURES_OPTION ? rec.getFopDescription() :
                rec.getDescription();
    }

    public static String getForecastTraderLabel() {
        return StringResources.getFormattedString(StringIds.forecastTraderLabel,
                FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_TRADER_LABEL.get());
    }

    /**
     * True when the open time is less than an hour away, which also covers open times already
     * past; false without an open time.
     */
    public static boolean isOpeningSoon(Record rec) {
        long currentTime = System.currentTimeMillis();
        Long openTimestamp = rec.getOpenTime();
        return openTimestamp != null && openTimestamp - currentTime < DateUtils.HOUR_IN_MILLIS;
    }

    public static final Integer[] commonColumnIds = {
            tag0,
            tag1,
            tag2,
            tag46,
            tag4,
            tag3,
            tag6,
            tag5,
            tag14,
            tag15,
            tag16,
            tag18,
            tag51,
            tag590,
            tag19};

    /**
     * Same array instance as commonColumnIds, not a copy, so writes through either name show in
     * both.
     */
    public static final Integer[] COMMON_COLUMN_IDS = commonColumnIds;

    /**
     * Arrays.asList gives fixed-size lists backed by their arrays, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List primaryColumnIds = Arrays.asList(
            tag666,
            tag662,
            tag675,
            tag676,
            tag682,
            tag683,
            tag684,
            tag661,
            tag670,
            tag671,
            tag672,
            tag677,
            tag673,
            tag674,
            tag565
    );
    public static final List secondaryColumnIds = Arrays.asList(
            tag661,
            tag660,
            tag662,
            tag663,
            tag664,
            tag665,
            tag666,
            tag667,
            tag668,
            tag669,
            tag675,
            tag676);
    public static final List tertiaryColumnIds = ListUtils.listOf(
            tag572,
            tag573,
            tag586
    );

    /**
     * Below one day, withSeconds gives zero-padded "HH:MM:SS" under Locale.US; otherwise it gives
     * hours and minutes with localized short unit markers. From one day on, only whole days show,
     * truncated: 90,000,000 ms (25 h) is 1 with the singular word, 172,800,000 ms is 2 with the
     * plural.
     */
    public static String formatDuration(final long dur, boolean withSeconds) {
        final long days = Duration.ofMillis(dur).toDays();
        if (days < 1) {
            if (withSeconds) {
                return String.format(Locale.US, "%02d:%02d:%02d",
                        TimeFormatUtils.hoursPart(dur),
                        TimeFormatUtils.minutesPart(dur),
                        TimeFormatUtils.secondsPart(dur));
            }
            String hourMinuteSeparator = StringResources.getString(StringIds.hoursShort);
            return TimeFormatUtils.hoursPart(dur) + hourMinuteSeparator + " " +
                    TimeFormatUtils.minutesPart(dur) + StringResources.getString(StringIds.minutesShort);
        }
        return days + " " +
                ((days > 1) ?
                        StringResources.getString(StringIds.days).toLowerCase() :
                        StringResources.getString(StringIds.day).toLowerCase());
    }

    /**
     * Returns the capitalized display name for a currency code, or null when Currency rejects the
     * code.
     */
    public static String getCurrencyDisplayName(String currency) {
        try {
            return StringHelper.capitalizeWords(Currency.getInstance(currency).getDisplayName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The label text must contain a {...} placeholder; the span from { through } is drawn as the
     * inline icon, tinted white and sized 14 times the UI scale factor. The drawable is copied and
     * mutated so the tint does not change other users of the same resource.
     */
    public static Spannable buildIconText(Context context, int textLabel) {
        String formattedString = StringResources.getString(textLabel);
        SpannableString spannableString = new SpannableString(formattedString);
        Drawable myDrawable = AppCompatResources.getDrawable(context, ResourceIds.inlineIcon).getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(myDrawable, Color.WHITE);
        int scaledSize = (int) (14 * BaseUIUtil.getScaleFactor());
        myDrawable.setBounds(0, 0, scaledSize, scaledSize);
        spannableString.setSpan(new ImageSpan(myDrawable, ImageSpan.ALIGN_BASELINE), formattedString.indexOf("{"), formattedString.indexOf("}") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * @return Pair<Boolean, String>: {market not closed, time remaining}
     * or null if there is no value
     */
    public static Pair getTimeToOpenStatus(Record rec) {

        return getMarketCountdown(rec, false);
    }

    /**
     * Counts down to the open time while the market is not CLOSED and the open time has not passed
     * (true), or to the close time while CLOSED (false). A missing timestamp becomes -1, so its
     * branch is skipped, and the result is null when neither case applies. E.g. not closed with
     * open 5,400,000 ms away gives (true, formatDuration(5400000, withSeconds)).
     */
    public static Pair<Boolean, String> getMarketCountdown(Record rec, boolean withSeconds) {

        long currentTime = System.currentTimeMillis();

        Long openTimestamp = rec.getOpenTime();
        Long closeTimestamp = rec.getCloseTime();

        long timeLeft2Open = openTimestamp != null ? openTimestamp - currentTime : -1;
        long timeLeft2Close = closeTimestamp != null ? closeTimestamp - currentTime : -1;

        String countDown = null;
        Boolean isOpen = null;
        if (rec.getMktOpenStatus() != Record.MktOpenStatus.CLOSED && timeLeft2Open >= 0) {
            isOpen = true;
            countDown = formatDuration(timeLeft2Open, withSeconds);
        } else if (rec.getMktOpenStatus() == Record.MktOpenStatus.CLOSED && timeLeft2Close >= 0) {
            isOpen = false;
            countDown = formatDuration(timeLeft2Close, false); // never show seconds while closed
        }

        return isOpen != null && StringUtils.isNotEmpty(countDown) ?
                new Pair<>(isOpen, countDown) :
                null;
    }

    public static void openDisclosures(View view) {
        BaseUIUtil.openLinkOrDocument(view.getContext(), getDisclosuresUrl());
    }

    public static String getDisclosuresUrl() {
        // Builds the disclosures address from the MobileTool base URL plus a fixed path segment.
        return MobileTool.DISCLOSURES.url() + "/" + 4746;
    }

    public static boolean isFilteredSymbol(String symbol, boolean isExcludedSymbolsFeatureEnabled) {
        // True only when the feature flag is on and the symbol contains the futures security type
        // code as a substring.
        return !StringUtils.isEmpty(symbol) && symbol.contains(SecurityType.FUTURE.getCode()) && isExcludedSymbolsFeatureEnabled;
    }

    public static String getContractDetailsLabel(Intent data) {
        // Null when there is no intent or no contract extra. Event-trader contracts report the
        // EVENT_CONTRACT code instead of their own security type code.
        ContractSelectedParcelable contract = data != null ?
                (ContractSelectedParcelable) data.getParcelableExtra("atws.contractdetails.data") :
                null;
        return contract != null ?
                contract.getDetails().isEventTrader() ?
                        SecurityType.EVENT_CONTRACT.getCode() :
                        contract.getSecTypeCode() :
                null;
    }

    public static ContractSelectedParcelable[] getCachedContractDetails(int conid) {
        // An empty cache has a null key, read as Integer.MIN_VALUE, and a lookup for a different
        // conid returns null rather than another contract's details.
        int cacheConid = CommonUtils2.valueOrDefaultInt((Integer) contractDetailsCache.getKey(), Integer.MIN_VALUE);
        return cacheConid == conid ? (ContractSelectedParcelable[]) contractDetailsCache.getValue() : null;
    }

    public static void setCachedContractDetails(int conid, ContractSelectedParcelable[] contractDetails) {
        // Overwrites the previous entry, so only the most recent conid is cached.
        contractDetailsCache = new KeyValuePair(conid, contractDetails);
    }

    public static void bindDisclosuresLink(TextView disclosuresButton) {
        disclosuresButton.setText(getForecastTraderLabel());
        disclosuresButton.setOnClickListener(v -> openDisclosures(v));
    }
}
