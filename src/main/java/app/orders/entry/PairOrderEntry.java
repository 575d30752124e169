/*
 * Spinner of pairs with two text lookups. parseValue matches on the second element (the shown
 * text), while parseValue2 and getDisplayValue use the first. Both lookups return null for null or
 * empty input and for no match, and return the first matching item when several match. createItem
 * builds a pair whose two elements are equal, so both lookups find it.
 */
package app.orders.entry;

import app.logging.StringUtils;
import app.resources.ViewIds;

import android.view.View;

import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderScreenHost;
import atws.shared.activity.orders.OrderParamItemSpinner;

import java.util.List;

import utils.ValidPair;

public class PairOrderEntry extends OrderParamItemSpinner implements OrderEntryValueSource {
    public PairOrderEntry(OrderScreenHost screenHost, List items, View parentView, OrderParamItem.OrderParamListener orderParamListener) {
        super(screenHost, items, parentView, ViewIds.param_spinner, ViewIds.param_title, ViewIds.param_spinner_layout, orderParamListener);
    }

    @Override
    public int getMaxRange() { return ViewIds.max_range;}
    @Override public int getTitleResId() {
        return 0;
    }

    @Override
    public ValidPair parseValue(String newCurrencyStr) {
        ValidPair result = null;
        if (StringUtils.isNotEmpty(newCurrencyStr)) {
            // A linear scan in list order; the break keeps the earliest match.
            for( ValidPair pair : (List<ValidPair>) getItems())  {
                if (StringUtils.areEqual(newCurrencyStr,pair.second())) {
                    result = pair;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String formatValue(Object value) { return getDisplayText((ValidPair) value); }

    /**
     * The value must be non-null, or the call to second() throws.
     */
    public String getDisplayText(ValidPair value) { return value.second(); }

    @Override public void applyRecord(Object data) {
    }

    @Override public ValidPair createItem(String value) { return new ValidPair(value, value); }
    /**
     * The raw value must be a non-null pair; the first element returned here is the key that
     * parseValue2 matches.
     */
    @Override public String getDisplayValue() { return ((ValidPair) getRawValue()).first(); }
    @Override
    public ValidPair parseValue2(String currencyCode) {
        ValidPair result = null;
        if (StringUtils.isNotEmpty(currencyCode)) {
            for( ValidPair pair : (List<ValidPair>) getItems())  {
                if (StringUtils.areEqual(currencyCode,pair.first())) {
                    result = pair;
                    break;
                }
            }
        }
        return result;
    }
}
