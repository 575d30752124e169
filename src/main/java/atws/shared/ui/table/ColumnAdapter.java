/*
 * List adapter that draws each item as a row of column cells. Each row is inflated from
 * layoutResId and gets one renderer per TableColumn, plus an optional footer renderer from the
 * RowExpander. The renderers are kept in the row's tag and reused while the row's column tag is
 * the same list as the current columns. getView then toggles the selectable and aux parts of the
 * row, sets the footer from the item's expanded flag, and binds the item to every renderer in
 * order.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.ColumnItem;
import app.resources.ViewIds;

import atws.shared.sydalio.WebAppColumn;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ColumnAdapter extends BaseAdapter {
 
 public final ViewHost contextProvider;
 public final RowExpander expander;
 public final int layoutResId;
 public ArrayList items;
 public final LayoutInflater inflater;
 public ArrayList columns;
 
 public ColumnAdapter(ViewHost contextProvider, int layoutResId, int capacity, TableColumn... columns) {
  this.contextProvider = contextProvider;
  // A non-positive capacity falls back to an initial list capacity of 12.
  if (capacity <= 0) capacity = 12;
  items = new ArrayList(capacity);
  this.layoutResId = layoutResId;
  inflater = (LayoutInflater) contextProvider.getActivity5().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // Called from the constructor, so an override runs before the subclass's own field initialisers;
  // the default returns NO_EXPANDER.
  this.expander = createExpander();
  setColumns(columns);
 }
 
 public ColumnAdapter(Activity activity, int layoutResId, int capacity, TableColumn... columns) {
  this(new ViewHost.ActivityViewHost(activity), layoutResId, capacity, columns);
 }
 
 public void bindAll(final ColumnItem item, final ArrayList holders) {
  for (ColumnRenderer holder : ((ArrayList<ColumnRenderer>) holders)) {
   holder.bindData(item);
  }
 }
 
 public ArrayList createViews(View row, ColumnItem item) {
  ArrayList holders = new ArrayList(columns.size());
  // Computed once per row and passed to every column's createView.
  final boolean statSelected = WebAppColumn.isStatSelected(this.columns);
  for (TableColumn column : ((ArrayList<TableColumn>) columns)) {
   holders.add(column.createView(row, statSelected));
  }
  // The footer renderer, when there is one, is appended after all column renderers.
  if (expander != null) {
   ColumnRenderer footerFactory = expander.createFooterView(row, item);
   if (footerFactory != null) {
    holders.add(footerFactory);
   }
  }
  return holders;
 }
 
 @Override
 public ColumnItem getItem(int index) {
  ColumnItem result = (ColumnItem) items.get(index);
  return result;
 }
 
 public RowExpander createExpander() {
  return RowExpander.NO_EXPANDER;
 }
 
 public ArrayList getItems() {
  return items;
 }
 
 @Override
 public int getCount() {
  return items.size();
 }
 
 @Override
 public long getItemId(int position) {
  return position;
 }
 
 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  final ArrayList tableCells;
  View row;
  final ColumnItem item = (ColumnItem) items.get(position);
  // A recycled row reuses the renderers in its tag only while they were built for the current
  // columns; after setColumns a new row is inflated.
  if (convertView == null || convertView.getTag(layoutResId) != columns) {
   row = inflater.inflate(layoutResId, parent, false);
   tableCells = createViews(row, item);
   // The plain tag holds the renderers; the tag keyed by layoutResId holds the columns list, which
   // the check above compares by reference.
   row.setTag(tableCells);
   row.setTag(layoutResId, columns);
  } else {
   row = convertView;
   tableCells = (ArrayList) row.getTag();
  }
  boolean selectable = item.isSelectable();
  // row_content and aux_row_content are given opposite values of isSelectable, so their states
  // always differ.
  View selectableViews = row.findViewById(ViewIds.row_content);
  if (selectableViews != null) {
   BaseUIUtil.setVisibleOrInvisible(selectableViews, !selectable);
  }
  View nsViews = row.findViewById(ViewIds.aux_row_content);
  if (nsViews != null) {
   BaseUIUtil.setVisibleOrInvisible(nsViews, selectable);
  }
  if (RowExpander.isPresent(expander)) {
   final View footerView = row.findViewById(ViewIds.row_footer);
   if (footerView != null) BaseUIUtil.setVisibleOrGone(footerView, item.isExpanded());
  }
  bindAll(item, tableCells);
  return row;
 }
 
 public void setColumns(TableColumn... columns) {
  // Each call builds a new list, so rows tagged with the previous list fail the identity check in
  // getView and are rebuilt.
  this.columns = new ArrayList(columns.length);
  Collections.addAll(this.columns, columns);
 }
 
 public Runnable notifyChangedTask = (new Runnable() {
  @Override
  public void run() {
   notifyDataSetChanged();
  }
 });
 
 public Runnable invalidateTask = (new Runnable() {
  @Override
  public void run() {
   notifyDataSetInvalidated();
  }
 });
 
 
 @Override
 public void notifyDataSetInvalidated() {
  // invalidateTask goes through this check too, so it should run on the UI thread.
  BaseUIUtil.checkUiThread();
  super.notifyDataSetInvalidated();
 }
}
