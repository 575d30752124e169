/*
 * Tracks at most one expanded table row and keeps its subscription in step. expandedKey holds the
 * row's position and title key. When it is null, it is rebuilt lazily from the first item flagged
 * as expanded, and resolveRow finds the row again by key when the stored position no longer
 * matches. Expanding marks the item, subscribes through the SubscriptionOwner with the row's data
 * and calls onDataChanged. Collapsing clears the flag, releases the item's filter and
 * unsubscribes. NO_EXPANDER is an inert instance that isPresent treats as absent.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionOwner;

import common.AccountKey;
import app.logging.StringUtils;
import control.Control;
import sorting.SortOrder;
import app.model.ColumnItem;
import utils.CommonUtils2;

import java.util.List;

public abstract class RowExpander {
 
 public static final RowExpander NO_EXPANDER = new RowExpander() {
  @Override
  public SubscriptionOwner getOwner() {
   return null;
  }
  
  @Override
  public ColumnRenderer createLabelView(View row, int columnWidth) {
   return null;
  }
  
  @Override
  public ColumnRenderer createFooterView(View row, ColumnItem item) {
   return null;
  }
  
  @Override
  public boolean canExpand(int position, List items) {
   return false;
  }
  
  @Override
  public void onDataChanged() {
  }
  
  @Override
  public void applyExpanderData(SortOrder newState, List items, ViewHost contextProvider) {
  }
 };
 /**
  * Position and title key of the expanded row, null when none; the position can go stale as the
  * list changes.
  */
 public AccountKey expandedKey;
 
 public abstract SubscriptionOwner getOwner();
 
 public AccountKey getExpandedLocation() {
  return expandedKey;
 }
 
 /**
  * Without an owner, or with an empty key, this only logs. Otherwise expanding subscribes with
  * externalData and collapsing unsubscribes with isReset.
  */
 public final void setExpandedState(String expandedRowKey, Object externalData, boolean expanded, boolean isReset) {
  SubscriptionOwner owner = getOwner();
  if (owner == null || StringUtils.isEmpty(expandedRowKey)) {
   CommonUtils2.logError("Row expand while subscription or key not defined!");
   return;
  }
  Object key = owner.createKey(expandedRowKey);
  if (expanded) {
   owner.subscribe(key, externalData);
  } else {
   owner.unsubscribeInternal(key, isReset);
  }
 }
 
 /**
  * Also restores expandedKey from the item flags before it reads the row's title key.
  */
 public boolean hasKey(int position, List items) {
  initExpansionFromSelected(items);
  final ColumnItem columnItem = (ColumnItem) items.get(position);
  return StringUtils.isNotEmpty(columnItem.getTitleKey());
 }
 
 public abstract ColumnRenderer createLabelView(View row, int width);
 
 /**
  * Not a pure query: it calls expandRow without reset, so a true result means the row was just
  * expanded.
  */
 public boolean canExpand(int position, List items) {
  return expandRow(position, items, false);
 }
 
 /**
  * Selectable rows are refused and logged. A location equal to the stored one returns false unless
  * isReset is set; otherwise the old row is collapsed first, so only one row stays expanded.
  */
 public final boolean expandRow(int position, List items, boolean isReset) {
  initExpansionFromSelected(items);
  ColumnItem record = (ColumnItem) items.get(position);
  final String title = record.getTitleKey();
  if (record.isSelectable()) {
   CommonUtils2.logErrorWithCause("Attempt to expand aux row!", new Exception());
   return false;
  }
  AccountKey newLocation = new AccountKey(position, title);
  AccountKey oldLocation = expandedKey;
  if (isReset || !StringUtils.objectsEqual(oldLocation, newLocation)) {
   collapseRow(items, oldLocation);
   record.setExpanded(true);
   expandedKey = newLocation;
   SubscriptionOwner owner = getOwner();
   // After setExpanded(true) the flag passed is true, so this subscribes with the owner's data for
   // the row.
   if (owner != null) updateExpandedState(title, owner.extractRowData(record), record.isExpanded());
   onDataChanged();
   return true;
  } else {
   return false;
  }
 }
 
 public final void collapseRow(List items, AccountKey collapseKey) {
  if (collapseKey == null) return;
  final ColumnItem oldRecord = resolveRow(collapseKey, items);
  if (oldRecord != null) {
   oldRecord.setExpanded(false);
   final SortOrder oldFilter = oldRecord.getFilter();
   if (oldFilter != null) oldFilter.release();
   oldRecord.setFilter(null);
   // Read-only rows are only unflagged and lose their filter; no unsubscribe is made for them.
   if (!oldRecord.isReadOnly()) {
    updateExpandedState(collapseKey.getKey(), null, false);
   }
  }
  // Cleared even when the row cannot be found in items.
  expandedKey = null;
 }
 
 public String getExpandedRowKey() {
  AccountKey loc = expandedKey;
  return loc == null ? null : loc.getKey();
 }
 
 public abstract ColumnRenderer createFooterView(View row, ColumnItem rec);

 /**
  * The holder of the expanded part of a row: its footer view.
  */
 public ColumnRenderer createExpanderHolder(View row, ColumnItem rec) {
  return createFooterView(row, rec);
 }

 /**
  * The cell of a row of the given view type that the expander draws itself (its label view).
  */
 public ColumnRenderer createExpanderCell(View row, int viewType) {
  return createLabelView(row, viewType);
 }

 public boolean isExpanded(int position, List items) {
  // Out-of-range positions, including negative ones, give false instead of throwing.
  return position >= 0 && position < items.size() && ((ColumnItem) items.get(position)).isExpanded();
 }
 
 public ColumnItem getExpandedRow(List items) {
  return resolveRow(expandedKey, items);
 }
 
 public void collapseExpanded(List items) {
  initExpansionFromSelected(items);
  collapseRow(items, expandedKey);
  onDataChanged();
 }
 
 public abstract void onDataChanged();
 
 /**
  * Acts only while expandedKey is null: the first expanded item with a non-null title key is
  * recorded and returned. Otherwise it returns null, including when a key is already set.
  */
 public final ColumnItem initExpansionFromSelected(List items) {
  if (expandedKey == null) {
   int index = 0;
   for (int size = items.size(); index < size; index++) {
    ColumnItem oldRecord = (ColumnItem) items.get(index);
    if (oldRecord.isExpanded()) {
     String oldKey = oldRecord.getTitleKey();
     if (oldKey == null) continue;
     expandedKey = new AccountKey(index, oldKey);
     return oldRecord;
    }
   }
  }
  return null;
 }
 
 /**
  * For example, a stored (3, "X") with "X" now at index 1 fails the index check, and the key
  * search stores (1, "X") as expandedKey.
  */
 public final ColumnItem resolveRow(AccountKey loc, List items) {
  if (loc == null) return null;
  if (loc.getIndex() < items.size()) {
   ColumnItem record = (ColumnItem) items.get(loc.getIndex());
   if (StringUtils.safeEquals(record.getTitleKey(), loc.getKey())) return record;
  }
  return findRowIndex(loc.getKey(), items, true);
 }
 
 /**
  * Collapses the current row first, then re-expands with reset at expandedIdx when that index is
  * in range, or else at the position found by searching for key.
  */
 public void expandByKey(List unfilteredItems, String key, int expandedIdx) {
  ColumnItem record = null;
  initExpansionFromSelected(unfilteredItems);
  collapseRow(unfilteredItems, expandedKey);
  if (expandedIdx >= 0 && expandedIdx < unfilteredItems.size())
  record = (ColumnItem) unfilteredItems.get(expandedIdx);
  if (record != null) {
   expandedKey = new AccountKey(expandedIdx, key);
   expandRow(expandedKey.getIndex(), unfilteredItems, true);
  } else {
   findRowIndex(key, unfilteredItems, true);
   if (expandedKey != null) {
    expandRow(expandedKey.getIndex(), unfilteredItems, true);
   }
  }
 }
 
 /**
  * The first row with the key wins. With save set, its position is stored even when the row is
  * selectable, though null is returned for it; no match clears expandedKey.
  */
 public final ColumnItem findRowIndex(String key, List items, final boolean save) {
  final ColumnItem columnItem;
  for (int index = 0; index < items.size(); index++) {
   if (StringUtils.safeEquals(((ColumnItem) items.get(index)).getTitleKey(), key)) {
    if (save) expandedKey = new AccountKey(index, key);
    columnItem = (ColumnItem) items.get(index);
    return columnItem.isSelectable() ? null : columnItem;
   }
  }
  if (save) expandedKey = null;
  return null;
 }
 
 /**
  * Unsubscribes the owner's current key as a reset and unflags every item before notifying.
  */
 public void resetExpansion(List items) {
  SubscriptionOwner owner = getOwner();
  if (owner != null) owner.unsubscribeInternal(owner.key(), true);
  for (ColumnItem item : ((List<ColumnItem>) items)) {
   if (item.isExpanded()) {
    item.setExpanded(false);
   }
  }
  expandedKey = null;
  onDataChanged();
 }
 
 /**
  * Leaves expandedKey unchanged when no item is flagged as expanded.
  */
 public void restoreExpansion(List items) {
  for (int index = 0; index < items.size(); index++) {
   ColumnItem item = (ColumnItem) items.get(index);
   if (item.isExpanded()) {
    expandedKey = new AccountKey(index, item.getTitleKey());
    break;
   }
  }
 }
 
 public void forceUpdate(final String expandedRowKey, List filteredItems) {
  SubscriptionOwner owner = getOwner();
  if (owner == null) {
   CommonUtils2.logError("Row force update while subscription not defined!");
   return;
  }
  if (expandedRowKey == null) {
   CommonUtils2.logError("Row force update while key not defined!");
   return;
  }
  Object key = owner.createKey(expandedRowKey);
  // Repoints expandedKey at the row's place in the filtered list, or clears it, before the row is
  // refreshed.
  findRowIndex(expandedRowKey, filteredItems, true);
  owner.refreshRow(key);
 }
 
 public void onRowBound(ColumnItem subject) {
 }
 
 public void applyExpanderData(final SortOrder newState, final List items, ViewHost contextProvider) {
  // Runs on the UI thread. newState is applied only while the located row is still expanded and
  // newState.isSame matches its extra data; a disabled row is collapsed instead.
  contextProvider.getActivity5().runOnUiThread(new Runnable() {
   @Override
   public void run() {
    AccountKey loc = getExpandedKey(RowExpander.this);
    if (loc != null) {
     final ColumnItem record = findRow(RowExpander.this, loc, items);
     if (record != null && record.isExpanded() && newState.isSame(record.getExtraData())) {
      if (record.isEnabled()) {
       record.setFilter(newState);
      } else {
       CommonUtils2.logWarning("couldBeExpanded comes with delay - delayed collapse of expanded row");
       collapseKey(RowExpander.this, items, loc);
      }
      // Called for a matching row whether its filter was set or it was collapsed.
      RowExpander.this.onRowBound(record);
      if (Control.isDebugEnabled()) {
       CommonUtils2.logWithFlag("Expander updated" + newState.toDebugString(), true);
      }
     } else if (Control.isDebugEnabled()) {
      CommonUtils2.logWarning("Failed to apply expander data ROW not found! loc" + loc + newState.toDebugString());
     }
    } else if (Control.isDebugEnabled()) {
     CommonUtils2.logWarning("Expand logic ignore update loc == null!" + newState.toDebugString());
    }
   }
  });
 }
 
 public final void updateExpandedState(String expandedRowKey, Object externalData, boolean expanded) {
  setExpandedState(expandedRowKey, externalData, expanded, false);
 }
 
 /**
  * Static accessors used by the Runnable in applyExpanderData.
  */
 public static AccountKey getExpandedKey(RowExpander owner) {
  return owner.expandedKey;
 }
 
 public static ColumnItem findRow(RowExpander owner, AccountKey loc, List items) {
  return owner.resolveRow(loc, items);
 }
 
 public static void collapseKey(RowExpander owner, List items, AccountKey loc) {
  owner.collapseRow(items, loc);
 }
 
 public static boolean isPresent(RowExpander expander) {
  return expander != null && expander != RowExpander.NO_EXPANDER;
 }
}
