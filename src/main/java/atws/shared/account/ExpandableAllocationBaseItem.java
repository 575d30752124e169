/*
 * Base node of an expandable account-allocation tree: each item holds child items, a fixed indent
 * and expandability, a mutable expanded flag and a display mode. filter rebuilds the children as
 * one wrapper per account whose name matches a text filter, while setItem replaces them with a
 * single subscription for one account. Subclasses supply the name and item type, and equality
 * compares only the runtime class and the name, ignoring case.
 */
package atws.shared.account;

import account.Account;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;

public abstract class ExpandableAllocationBaseItem {
    /**
     * Child nodes, rebuilt from scratch by filter and setItem.
     */
    public final List<ExpandableAllocationBaseItem> items = new ArrayList();
    public final boolean expandable;
    public final int indent;
    public boolean expanded = false;
    public final ExpandableAllocationDisplayMode displayMode;

    public enum ExpandableAllocationItemType {
        EXPANDABLE,
        CHILD,
        FETCH_DATA
    }

    public ExpandableAllocationBaseItem(boolean expandable, int indent, ExpandableAllocationDisplayMode displayMode) {
        this.expandable = expandable;
        this.indent = indent;
        this.displayMode = displayMode;
    }

    /**
     * Case-insensitive substring match on account names; a null or empty filter keeps every
     * account. For example, filter "AB" keeps an account named "Cabin", because "cabin" contains
     * "ab". Each wrapper receives the filter as given, not lowercased.
     */
    public void filter(final List<Account> accountList, final String textFilter, final int viewId, List tagList) {
        items.clear();
        // The filter is lowercased once, outside the loop; a null or empty filter is left as is
        // and never used for matching.
        final String filterTxt = !StringUtils.isEmpty(textFilter) ? textFilter.toLowerCase() : textFilter;
        for (Iterator<Account> itr = accountList.iterator(); itr.hasNext(); ) {
            final Account nextAccount = itr.next();
            if (StringUtils.isEmpty(textFilter) || nextAccount.getName().toLowerCase().contains(filterTxt)) {
                items.add(new AccountRelatedDataCallbackWrapper(nextAccount, textFilter, viewId, this.displayMode, tagList));
            }
        }
    }

    /**
     * Discards any previous children and leaves exactly one subscription child for the given
     * account.
     */
    public void setItem(Account account, int viewId) {
        items.clear();
        items.add(new AccountRelatedDataSubscription(account, viewId, this.displayMode));
    }

    public abstract String getName();

    public ExpandableAllocationDisplayMode getDisplayMode() {
        return displayMode;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<ExpandableAllocationBaseItem> getItems() {
        return items;
    }

    public int getIndent() {
        return indent;
    }

    /**
     * Two items are equal when they have the same runtime class and their names are equal ignoring
     * case, so "Acct" and "ACCT" match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExpandableAllocationBaseItem that = (ExpandableAllocationBaseItem) o;
        return CommonUtils2.equalsIgnoreCase(getName(), that.getName());
    }

    public abstract ExpandableAllocationItemType getItemType();
}
