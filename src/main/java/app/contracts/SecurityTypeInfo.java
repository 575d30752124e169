/*
 * Holds label sets for three security types (options, futures and futures options), each
 * registered in BY_CODE under its SecurityType code as it is built. fromCode maps a code back to
 * its entry, falling back to OPTIONS. getLabel picks displayLabel or fallbackLabel according to
 * the alternate-labels feature setting.
 */
package app.contracts;

import java.util.HashMap;
import java.util.Map;

import app.logging.StringUtils;
import app.strings.LocalizedStrings;

import utils.FeaturesHelper;

public class SecurityTypeInfo {
    /**
     * Initialized before the static block because of textual order, so the constructors there can
     * register into it.
     */
    public static final Map BY_CODE = new HashMap();
    public static final SecurityTypeInfo FUTURES;
    public static final SecurityTypeInfo FUTURES_OPTIONS;
    public static final SecurityTypeInfo OPTIONS;
    public final String code;
    public final String displayLabel;
    public final String fallbackLabel;
    public final String label;

    static {
        // Reading SecurityType.OPTION first runs SecurityType's static initialization. OPTIONS
        // shows the options string with alternate labels and the strategy string otherwise.
        SecurityTypeInfo securityTypeInfo = new SecurityTypeInfo(SecurityType.OPTION.getCode(), LocalizedStrings.getString(LocalizedStrings.optionChainComboBuilder), LocalizedStrings.getString(LocalizedStrings.optionChainStrategy), LocalizedStrings.getString(LocalizedStrings.options));
        OPTIONS = securityTypeInfo;
        FUTURES = new SecurityTypeInfo(SecurityType.FUTURE.getCode(), LocalizedStrings.getString(LocalizedStrings.futuresSpread));
        FUTURES_OPTIONS = new SecurityTypeInfo(SecurityType.FUTURES_OPTION.getCode(), LocalizedStrings.getString(LocalizedStrings.futuresOptionChain), LocalizedStrings.getString(LocalizedStrings.futuresOptionChainSpreads), LocalizedStrings.getString(LocalizedStrings.futuresOptions));
    }

    /**
     * FUTURES uses this form, so all three of its labels are the futures-spread string.
     */
    public SecurityTypeInfo(String code, String label) {
        this(code, label, label, label);
    }

    public SecurityTypeInfo(String code, String label, String fallbackLabel, String displayLabel) {
        this.code = code;
        this.label = label;
        this.fallbackLabel = fallbackLabel;
        this.displayLabel = displayLabel;
        BY_CODE.put(code, this);
    }

    public static SecurityTypeInfo fromCode(String str) {
        SecurityTypeInfo securityTypeInfo;
        // Empty or unregistered codes give OPTIONS, never null; for example, "STK" gives OPTIONS.
        return (StringUtils.isEmpty(str) || (securityTypeInfo = (SecurityTypeInfo) BY_CODE.get(str)) == null) ? OPTIONS : securityTypeInfo;
    }

    public boolean isFuturesOptions() {
        // equals is not overridden, so this is an identity check against the shared instance.
        return FUTURES_OPTIONS.equals(this);
    }

    public boolean isFutures() {
        return FUTURES.equals(this);
    }

    public String getCode() {
        return this.code;
    }

    public String getLabel() {
        if (FeaturesHelper.getInstance().useAlternateLabels()) {
            return this.displayLabel;
        }
        return this.fallbackLabel;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
