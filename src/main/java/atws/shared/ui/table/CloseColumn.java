/*
 * Table column for a row's close price. It asks for the close price market data field and reads
 * the close text by casting the entry to Record. Its cells also set the view's content description
 * and pad decimals when bound.
 */
package atws.shared.ui.table;

import resources.StringResources;
import app.impact.icons.MarketDataField;
import app.model.ColumnItem;
import app.resources.StringIds;
import app.resources.ViewIds;
import align.Alignment;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

public class CloseColumn extends BaseColumn2 {
 
 public final Integer[] defaultIds = {
  MarketDataField.CLOSE_PRICE
 };
 
 public CloseColumn(int i) {
  super("q.close", i, 5, ViewIds.close_column, (StringResources.getString(StringIds.close_title)));
 }
 
 public static TableColumn create() {
  TableColumn column = new CloseColumn(BaseColumn2.DEFAULT_WEIGHT);
  return TableColumn.withDefaults(column, Alignment.PRICE);
 }
 
 @Override
 public Integer[] getDefaultIds() {
  return defaultIds;
 }
 
 @Override
 public String getCloseValue(MarketDataEntry marketDataEntry) {
  // Any entry that is not a Record throws ClassCastException here.
  return (((Record) marketDataEntry).close());
 }
 
 @Override
 public ColumnRenderer createCell(final View view) {
  int flags = getExtraFlags();
  return new TableCellBase(view, flags, getWidth()) {
   @Override
   public String getValueText(MarketDataEntry record) {
    String closeValue = CloseColumn.this.getCloseValue(record);
    // Each text fetch also updates the cell view's content description with the same value.
    BaseUIUtil.setContentDescriptionByMode(view, closeValue, "CLOSE_COLUMN");
    return closeValue;
   }
   
   @Override
   public void bindCell(ColumnItem item, int i) {
    super.bindCell(item, i);
    // Runs after the base bind and pads the value layout by the item's decimal digit count.
    ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(item), valueLayoutParams(), decimalDigits(item));
   }
  };
 }
}
