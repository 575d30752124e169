/*
 * Pager adapter for transaction history pages whose item ids combine a page type's code name hash
 * with a per-type modifier. Bumping a modifier changes the id, so the pager treats the page as new
 * and replaces its fragment; notifyTradesChanged does this for the trades page. Modifiers are kept
 * across recreation through saveModifiers and the restoring bundle.
 */
package orders.view;

import android.os.Bundle;
import android.util.SparseIntArray;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.shared.transactionhistory.TransactionHistoryPageType;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionHistoryPagerAdapter extends FragmentStateAdapter {

    public final String modifiersKeysKey = "PAGEMODIFIERS_KEYS";
    public final String modifiersValuesKey = "PAGEMODIFIERS_VALUES";

    public final SparseIntArray pageModifiers;

    public List pageTypes;

    public TransactionHistoryPagerAdapter(Fragment parent, Bundle restoring, List pageTypes) {
        super(parent);
        this.pageTypes = new ArrayList<>(pageTypes);
        // Fresh state seeds TRADES with modifier 0 and lets subclasses add their own keys; a
        // restored bundle replaces all of that.
        if (restoring == null) {
            pageModifiers = new SparseIntArray(1);
            pageModifiers.put(TransactionHistoryPageType.TRADES.ordinal(), 0);
            initDefaultModifiers(pageModifiers);
        } else {
            pageModifiers = restoreModifiers(restoring);
        }
    }

    public abstract void initDefaultModifiers(SparseIntArray defaultModifiers);

    public final SparseIntArray restoreModifiers(Bundle restoring) {
        int[] keys = restoring.getIntArray(modifiersKeysKey);
        int[] values = restoring.getIntArray(modifiersValuesKey);
        // Missing arrays give an empty map, so no modifier can be incremented afterwards; keys
        // beyond the values array are dropped.
        if (keys != null && values != null) {
            SparseIntArray savedModifiers = new SparseIntArray(keys.length);

            for (int i = 0; i < keys.length; i++) {
                if (values.length > i) {
                    savedModifiers.append(keys[i], values[i]);
                }
            }
            return savedModifiers;
        }
        return new SparseIntArray(0);
    }

    public final Bundle saveModifiers() {
        int size = pageModifiers.size();

        Bundle result = new Bundle(size);

        // Keys and values are written as parallel arrays in the map's ascending key order.
        int[] keys = new int[size];
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            keys[i] = pageModifiers.keyAt(i);
            values[i] = pageModifiers.valueAt(i);
        }
        result.putIntArray(modifiersKeysKey, keys);
        result.putIntArray(modifiersValuesKey, values);
        return result;
    }

    public void setPageTypes(final List pageTypes) {
        this.pageTypes = new ArrayList<>(pageTypes);
    }

    public TransactionHistoryPageType getPageType(final int position) {
        return (TransactionHistoryPageType) pageTypes.get(position);
    }

    @Override
    public boolean containsItem(final long itemId) {
        // Must agree with getItemId: an id whose modifier was bumped no longer matches, so its old
        // fragment is dropped.
        for (TransactionHistoryPageType pageType : (List<TransactionHistoryPageType>) pageTypes) {
            if (getPageId(pageType) == itemId)
                return true;
        }
        return false;
    }

    public long getItemId(final int position) {
        return getPageId((TransactionHistoryPageType) pageTypes.get(position));
    }

    public int getPageId(final TransactionHistoryPageType pt) {
        int index = pt.ordinal();

        String title = pt.codeName();

        int modifier = pageModifiers.get(index, 0);

        // Example: with modifier 0 the id is the code name's hash; after one increment it is that
        // hash plus 1. The int sum may wrap on overflow.
        return title.hashCode() + modifier;
    }

    public String getPageTitle(final int position) {
        return ((TransactionHistoryPageType) pageTypes.get(position)).title();
    }

    public int getItemCount() {
        return pageTypes.size();
    }

    public void incrementModifier(final int index) {
        incrementCounter(pageModifiers, index);
    }

    public final void incrementCounter(final SparseIntArray array, final int index) {
        int keyIndex = array.indexOfKey(index);
        // Only keys already present are incremented; an absent key stays absent, so its page id
        // does not change.
        if (keyIndex >= 0) {
            array.put(index, array.valueAt(keyIndex) + 1);
        }
    }

    public void notifyTradesChanged() {
        List pageTypes1 = pageTypes;

        TransactionHistoryPageType transactionHistoryPageType = TransactionHistoryPageType.TRADES;

        int position = pageTypes1.indexOf(transactionHistoryPageType);
        // The modifier is bumped even when TRADES is not currently a page, so its id is fresh if
        // it is added later.
        incrementModifier(transactionHistoryPageType.ordinal());
        if (position > -1) {
            notifyItemChanged(position);
        }
    }

    public int getPosition(TransactionHistoryPageType pageType) {
        return pageTypes.indexOf(pageType);
    }

}
