/*
 * Text column for non-selectable TableColumn2 rows. It sets the text state, default sort and text
 * alignment. Its cells show the item's title as a label and, for non-editable items, the item's
 * text as the value.
 */
package atws.shared.ui.table;

import app.logging.StringUtils;
import resources.StringResources;
import app.model.ColumnItem;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import align.Alignment;

import android.view.View;

public abstract class TextColumn extends TableColumn {
 
 public TextColumn(String key, int i) {
  super(key, i, 3, ViewIds.text_column, (StringResources.getString(StringIds.text_title)));
  setState(LayoutIds.text_state);
  setSortMode(LayoutIds.default_sort);
  setColorRule(Alignment.TEXT);
 }
 
 @Override
 public String getTitle() {
  return StringResources.getString(StringIds.text_title);
 }
 
 @Override
 public ColumnRenderer createCell(View view) {
  return new TextColumnHolder(view);
 }
 
 @Override
 public Object getValueFor(ColumnItem mdeItem) {
  // Only non-selectable TableColumn2 items have a value: their title passed through
  // StringUtils.notNull. Other items give null.
  if (mdeItem instanceof TableColumn2 && !mdeItem.isSelectable()) {
   TableColumn2 auxItem = (TableColumn2) mdeItem;
   return new StringBuilder(StringUtils.notNull(auxItem.getTitle())).toString();
  }
  return null;
 }
 
 public static class TextColumnHolder extends LabelValueCell {
  
  public TextColumnHolder(View container) {
   super(container);
  }
  
  @Override
  public void bindData(ColumnItem item) {
   // Other items get nothing set, so the cell keeps whatever it last showed.
   if (item instanceof TableColumn2 && !item.isSelectable()) {
    TableColumn2 auxItem = (TableColumn2) item;
    setLabelText(auxItem.getTitle());
    applyLabelState(labelState());
    // Editable items show only the label; other items show the text that getText builds from the
    // cell's context.
    if (item.isEditable()) {
     setValueVisibility(8);
    } else {
     setValueVisibility(0);
     setValueText(auxItem.getText(getContext3()));
    }
   }
  }
 }
 
}
