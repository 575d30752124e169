/*
 * Enumerates access-right codes, each keyed by its constant name except W_9, and groups the
 * account-management rights into a fixed set; static helpers append every key to a URL as a
 * rightCode parameter and map a key back to its constant.
 */
package uar;

import app.logging.StringUtils;

import app.contractsearch.SetUtils;

import java.util.Set;

import utils.UrlBuilder;

public enum UserAccessRight {
    TRADE_CONFIRMATIONS,
    FINANCIAL_HISTORY,
    FINANCIAL_OUTBOUND,
    FINANCIAL_INBOUND,
    POSITION_TRANSFERS,
    INTERNAL_FUNDS,
    ACTIVITY_STATEMENTS,
    TAX_FORMS,
    PORTFOLIOANALYST,
    DATA_PERM,
    TRADE_PERM,

    //right codes for Account Management
    CLOSURE,
    TRADING_RESTRICTIONS,
    ADVISOR_QUALIFICATIONS,
    PRINT_ACCOUNT_DETAILS,
    ACCOUNT_ALIASES,
    BASE_CURRENCY,
    PRICING_STRUCTURE,
    AUDIT_TRAIL,
    SOFT_DOLLARS,
    COMPLIANCE_OFFICER,
    ACCOUNT_DETAILS,
    /**
     * The only constant with a custom key, so getByKey("W-9") finds it while getByKey("W_9")
     * returns null.
     */
    W_9("W-9"),
    FINANCIAL_INFO,
    TAX_BASIS_DECLARATION,
    MESSAGE_CENTER,

    //right codes for TWS
    TWS;

    public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS = SetUtils.unmodifiableSetOf(new UserAccessRight[]{CLOSURE, TRADING_RESTRICTIONS,
            ADVISOR_QUALIFICATIONS, PRINT_ACCOUNT_DETAILS, ACCOUNT_ALIASES, BASE_CURRENCY, PRICING_STRUCTURE,
            AUDIT_TRAIL, SOFT_DOLLARS, COMPLIANCE_OFFICER, ACCOUNT_DETAILS, W_9, FINANCIAL_INFO,
            TAX_BASIS_DECLARATION, MESSAGE_CENTER});

    private final String m_key;

    UserAccessRight() {
        m_key = name();
    }

    UserAccessRight(String key) {
        m_key = key;
    }

    public String key() {
        return m_key;
    }

    /**
     * Appends one rightCode parameter per constant, in declaration order, so the URL carries every
     * key including TWS.
     */
    public static String addUARCodesAsParamsToURL(String url) {
        StringBuilder sb = new StringBuilder(url);
        UserAccessRight[] userAccessRights = UserAccessRight.values();
        for (UserAccessRight userAccessRight : userAccessRights) {
            UrlBuilder.appendParam(sb, "rightCode", userAccessRight.key());
        }
        return sb.toString();
    }

    public static UserAccessRight getByKey(String key) {
        for (UserAccessRight uar : UserAccessRight.values()) {
            if (StringUtils.areEqual(key, uar.key())) {
                return uar;
            }
        }
        // Reached when no key matches after a linear scan of all constants.
        return null;
    }
}
