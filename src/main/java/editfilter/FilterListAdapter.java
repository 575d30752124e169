/*
 * Feeds a list view with one row per item, where each row's text comes from the subclass's
 * formatItem and is shrunk to fit one line. getView inflates a row only when no recycled view is
 * offered, stores a ViewHolder in the row's tag, and reuses that holder for later rows, so each
 * bind starts again from the row's original text size.
 */
package editfilter;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import java.util.List;

/**
 * Adapter showing each item's text fitted to a single line
 */
public abstract class FilterListAdapter extends BaseAdapter {
  public final LayoutInflater inflater;
  public List items;

  /**
   * For a 1080 px wide screen this is 1080 * 90 / 100 = 972 px; multiplying before dividing keeps
   * the integer result from rounding 90 / 100 down to zero.
   */
  public final int itemWidth = ScreenMetrics.getDefaultMetrics().widthPixels * 90 / 100; // 90% of screen width

  public static class ViewHolder {
    public final TextView textView;
    public final int maxWidth;
    public final float textSize;

    public ViewHolder(View rowView, int maxWidth) {
      textView = BaseUIUtil.findTextViewById(rowView, ViewIds.filter_text);
      // Captured once from the freshly inflated layout, this is the size every later bind restores
      // before fitting.
      textSize = textView.getTextSize();
      this.maxWidth = maxWidth;
    }

    public void bind(String text) {
      textView.getPaint().setTextSize(textSize); // reset to the default text size
      BaseUIUtil.fitTextSingleLine(textView, text, maxWidth);
      textView.setText(text);
    }
  }


  public FilterListAdapter(List items, Context context) {
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  public List getItems() {
    return items;
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so no rows are built.
    return getItems() != null ? getItems().size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return getItems().get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    ViewHolder holder;

    if (rowView == null) {
      rowView = inflater.inflate(LayoutIds.filter_list_item, parent, false);
      holder = new ViewHolder(rowView, itemWidth);
      rowView.setTag(holder);
    } else {
      holder = (ViewHolder) rowView.getTag();
    }

    holder.bind(formatItem(getItems(), position));

    return rowView;
  }

  public abstract String formatItem(List items, int position);
}
