/*
 * Defines named portfolio sort options kept in one shared registry. Each constructed instance is
 * added unless one with the same name is already there, and lookups scan the registry by name. A
 * legacy set of codes and a newer set coexist; the auth store's useNewSorting setting picks which
 * default applies and whether legacy sorts are translated to their newer counterparts.
 */
package zalbevio;

import app.logging.StringUtils;
import app.strings.LocalizedStrings;

import atws.contract.info.NamedValue;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;

public class PortfolioSorting extends NamedValue {
    /**
     * Declared before the constants so it already exists when their constructors register them;
     * static fields initialize in textual order.
     */
    public static final List registry = new CopyOnWriteArrayList<>();

    public static final PortfolioSorting DEFAULT_SORT = new PortfolioSorting("S", LocalizedStrings.getString(LocalizedStrings.instrument));
    public static final PortfolioSorting ACCOUNT_SORT = new PortfolioSorting("A", LocalizedStrings.getString(LocalizedStrings.assetClass));
    public static final PortfolioSorting POSITION_SORT = new PortfolioSorting("P", LocalizedStrings.getString(LocalizedStrings.unrealizedPL));

    public static final PortfolioSorting INSTRUMENT_SORT = new PortfolioSorting("INSTRUMENT", LocalizedStrings.getString(LocalizedStrings.instrument));
    public static final PortfolioSorting ASSET_CLASS_SORT = new PortfolioSorting("ASSET_CLASS", LocalizedStrings.getString(LocalizedStrings.assetClass));
    public static final PortfolioSorting UNREALIZED_PL_SORT = new PortfolioSorting("UNREALIZED_PL", LocalizedStrings.getString(LocalizedStrings.unrealizedPL));
    public static final PortfolioSorting DAYS_TO_LTD_SORT = new PortfolioSorting( "DAYS_TO_LTD", LocalizedStrings.getString(LocalizedStrings.daysTillExpiration));

    public PortfolioSorting(String name, String value) {
        super(name, value);
        // Because equals compares names only, an instance reusing an existing name is returned to
        // its caller but not registered.
        if (!registry.contains(this)) {
            registry.add(this);
        }
    }

    /**
     * An existing name wins regardless of value: getOrCreate("S", "x") returns DEFAULT_SORT with
     * its original display text.
     */
    public static PortfolioSorting getOrCreate(String name, String value) {
        PortfolioSorting result = findByCode(name);
        if (result == null) {
            result = new PortfolioSorting(name, value);
            CommonUtils2.logWithFlag(String.format("WebAppColumns-ZalbeVioSorting " +
                    "created new server sorting =\"%s\", displayName=\"%s\"", result.getName(), result.getValue()), true);
        }
        return result;
    }

    public static PortfolioSorting fromCodeOrDefault(String code) {
        if (code == null) return getDefault();
        PortfolioSorting sorting = findByCode(code);
        return sorting == null ? getDefault() : sorting;
    }

    public static PortfolioSorting getDefault() {
        boolean useNewSort = CommonUtils2.valueOrDefaultBoolean(Control.getInstance().getAuthStore().useNewSorting(), false);
        return useNewSort ? INSTRUMENT_SORT : DEFAULT_SORT;
    }

    /**
     * Outside new mode the input is returned unchanged; in new mode S becomes INSTRUMENT, A
     * becomes ASSET_CLASS and P becomes UNREALIZED_PL, and any other sort, such as DAYS_TO_LTD,
     * passes through.
     */
    public static PortfolioSorting translateForMode(PortfolioSorting sorting) {
        boolean useNewSort = CommonUtils2.valueOrDefaultBoolean(Control.getInstance().getAuthStore().useNewSorting(), false);
        if (!useNewSort) {
            return sorting;
        }
        
        PortfolioSorting result = sorting;

        if (DEFAULT_SORT.equals(result)) {
            result = INSTRUMENT_SORT;
        } else if (ACCOUNT_SORT.equals(result)) {
            result = ASSET_CLASS_SORT;
        } else if (POSITION_SORT.equals(result)) {
            result = UNREALIZED_PL_SORT;
        }

        return result;
    }

    public static PortfolioSorting findByCode(String value) {
        PortfolioSorting result = null;
        for (PortfolioSorting current : (List<PortfolioSorting>) registry) {
            // A null code matches nothing, since String.equals(null) is false, so findByCode(null)
            // returns null.
            if (current.getName().equals(value)) {
                result = current;
                break;
            }
        }
        return result;
    }

    /** The sort's code, its name (findByCode matches on it). */
    public String getCode() {
        return getName();
    }

    /**
     * Null resolves to the current default, so the name sent depends on the useNewSorting setting.
     */
    public static String nameOf(PortfolioSorting sorting) {
        if (sorting == null) {
            sorting = getDefault();
        }
        return sorting.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PortfolioSorting that = (PortfolioSorting) o;
        // Two instances with the same name are equal even if their display values differ.
        return StringUtils.areEqual(getName(), that.getName());
    }
}
