/*
 * Static checks that decide whether chart, combo and exit-strategy features, or market data, apply
 * to a position or record, plus helpers for reading numeric text. Most checks combine feature
 * settings from Control or FeaturesHelper with fields of the position. The conditions are joined
 * with &&, so evaluation stops at the first one that fails. findPosition locates a position, or
 * one of its children, in the portfolio for a selected contract.
 */
package portfolio;

import account.Account;
import account.AllocationDetailsHolder;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.shared.chart.ChartDebug;
import control.AllowedFeatures;
import control.Control;
import control.EventContract;
import control.Record;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;
import utils.CommonUtils2;
import utils.FeaturesHelper;

public abstract class PositionUtils {

    /**
     * The position size of the record: in the given trading session when one is named (null when
     * it has no position there), else the record's own position.
     */
    public static String positionSize(Record record, String session) {
        if (StringUtils.isNotEmpty(session)) {
            PositionEntry position = record.positions().get(session);
            return position != null ? position.getPosition() : null;
        }
        return record.getPosition();
    }
    
    /**
     * Every condition must hold: a fund position, the chart feature enabled, trading permission,
     * market-data eligibility and a positive id.
     */
    public static boolean isChartEligible(EventContract position) {
        return SecurityType.isFundPosition(position) && 
                FeaturesHelper.instance().isPositionChartEnabled() && 
                TradingPermissionUtils.isEnabled(position) && 
                isMarketDataEligible(position) &&
                hasPositiveId(position);
    }

    public static boolean isComboEligible(Record record) {
        return SecurityType.isStock(record.getMarket()) &&
                isMarketDataEligible(record);
    }
    
    public static boolean isExitStrategyEligible(EventContract position) {
        if (position == null) {
            return false;
        }
        // The type is read from the source account code, and only options and futures options
        // qualify.
        SecurityType secType = SecurityType.fromCode(position.getSourceAccount());
        return Control.getInstance().getAuthStore().isExitStrategyAllowed() && 
                AllowedFeatures.hasAccountSession() &&
                !position.isHalted() && 
                (secType == SecurityType.OPTION || secType == SecurityType.FUTURES_OPTION)
                && hasPositiveId(position);
    }
    
    public static boolean isExitStrategyAvailable(Record record) {
        boolean allowExitStrategy = Control.getInstance().getAuthStore().isExitStrategyEnabled();
        boolean contractSupportsChart = ChartDebug.supportsChart(record);
        // The record's flag is a Boolean, so an absent value counts as not available.
        Boolean recordExitStrategAvaialable = record.isExitStrategyAvailable();
        Account selectedAccount = Control.getInstance().getSelectedAccount();
        // Group allocations are excluded, and with no selected account the answer is false.
        boolean supportedAccountType = selectedAccount != null && 
                selectedAccount.getAllocationType() != AllocationDetailsHolder.AllocationType.GROUP;
        if (Control.isDebugEnabled()) {
            CommonUtils2.logWithFlag("isExitStrategyAvailable: allowExitStrategy=" + allowExitStrategy + "; contractSupportsChart="
                    + contractSupportsChart + "; record.isExitStrategyAvailable="
                    + recordExitStrategAvaialable + "; supportedAccountType=" + supportedAccountType, true);
        }
        return allowExitStrategy
                && contractSupportsChart
                && recordExitStrategAvaialable != null && recordExitStrategAvaialable &&
                supportedAccountType;
    }

    public static boolean isMarketDataEligible(EventContract position) {
        // Requires an explicit true fractional flag (absent counts as false) and at least one
        // non-empty description or currency.
        return CommonUtils2.valueOrDefaultBoolean(position.isFractional(), false ) &&
        		hasAnyIdentifier(position);
    }

    /** The record's exercise flag allows an option exercise. */
    public static boolean isExercisable(Record record) {
        return record != null && atws.shared.util.OptionExerciseUtil.isOptionExerciseAllowed(record.getExerciseFlag());
    }

    public static boolean hasValidQuantity(Record record) { 
        return isNonZeroNumber(record.getQuantityText()) ||
               isNonZeroNumber(record.getAltQuantityText());
    }
    
    public static boolean hasValidPrice(AccountRelatedDataCallbackWrapper position) {
        return isNonZeroNumber(position.getPriceText()) ||
               isNonZeroNumber(position.getAltPriceText());
    }
    
    public static boolean hasPositiveId(EventContract position) {
        if (position == null) {
            return false;
        }
        // Only the leading sign is checked, so any non-empty text without a leading minus counts
        // as positive. Example: "12" passes and "-3" fails.
        return isPositiveNumber(position.getDescription()) || isPositiveNumber(position.getCurrency());
    }

    public static boolean isPositiveNumber(String number) {
        return StringUtils.hasValue(number) && !number.startsWith("-");
    }

    public static boolean hasNegativeId(EventContract position) {
        return isNegativeNumber(position.getDescription()) || isNegativeNumber(position.getCurrency());
    }
    
    public static boolean isNegativeNumber(String number) {
        return StringUtils.hasValue(number) && number.startsWith("-");
    }
    
    public static boolean hasNonZeroValue(EventContract position) {
        return isNonZeroNumber(position.getDescription()) || isNonZeroNumber(position.getCurrency());
    }

    // rejects zero-only values such as "0", "00" or "0.0"
    public static boolean isNonZeroNumber(String number) {
        // String.matches needs the whole text to fit the pattern, so "0", "00" and "0.00" are
        // rejected while "0.5" and "10" pass. Text that does not begin with a zero is never
        // rejected.
        return StringUtils.hasValue(number) && !number.matches("[0]+[.]*[0]*");
    }

    public static boolean hasAnyIdentifier(EventContract position) {
        return position != null && (StringUtils.hasValue(position.getDescription()) || 
               StringUtils.hasValue(position.getCurrency()));
    }
    
    /**
     * With a subtitle, the top-level position found by that subtitle is replaced by its child
     * under the selected contract's conid, which is null when no such child exists. Without a
     * subtitle, the search uses the symbol name. When Control has no ZalbeVio of the type, the
     * error is logged and null is returned.
     */
    public static Position findPosition(ContractSelectedParcelable contractData, ZalbeVioType zalbevioType) {
        Position position = null;
        ZalbeVio zalbevio = Control.getInstance().getZalbeVio(zalbevioType);
        if( zalbevio != null ){
            final String symbol = contractData.getSubtitle();
            if( StringUtils.hasValue(symbol)){
                position = zalbevio.findPositionById(symbol);
                if( position != null ){
                   position = (Position) position.getChildPositions().get(contractData.getContractInfo().getConid());
                }
            } else {
                position = zalbevio.findPositionById(contractData.getSymbolName());
            }
        } else {
            CommonUtils2.logError("PositionUtils: cannot get position, Control.instance().zalbeVio() is null!");
        }
        return position;
    }
}
