package app.fenvenia;

import app.logging.StringUtils;
import app.nav.AppFacade;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;

import java.util.LinkedList;
import java.util.List;

/**
 * A helper class to display list of prices and return user selection.
 */
public class OrderTypePicker {

  /** Tells how many items show: **/
  public static final int visibleCount = !BaseUIUtil.isWideTablet(AppFacade.getPlatformAccess().getContext()) ? BaseUIUtil
      .isTabletLayout() ? 7 : 5 : 9;

  public final PriceRule ladder;
  public final View.OnClickListener itemClickListener = new View.OnClickListener() {

    /**
     * Ensures only one item selected at a time and notifies the
     * {@linkplain SelectionListener}.
     */
    @Override
    public void onClick(View v) {
      // The tag is the ItemHolder set in its constructor, so only views built by this picker may
      // use this listener.
      ItemHolder h = (ItemHolder) v.getTag();
      // Clicking the line already selected does nothing, so the listener fires only when the
      // selection changes.
      if (!h.isSelected()) {
        for (ItemHolder it : items) {
          if (it.isSelected()) {
            it.setSelected(false);
          }
        }
        h.setSelected(true);
        if (listener != null) {
          listener.onSelected(h.getTextView().getText());
        }
      }
    }
  };
  public final List<ItemHolder> items = new LinkedList<>();
  public final CenterScrollView scrollView;
  public SelectionListener listener;

  /** Used to hold a single item view. */
  public static class ItemHolder {

    public final TextView textView;
    public boolean selected;
    public int selectedColor;
    public int selectedTextColor;
    public int unselectedTextColor;

    public ItemHolder(View v, CharSequence txt, boolean selected, int selColor) {
      this.textView = BaseUIUtil.findTextViewById(v, ViewIds.priceText);
      this.textView.setText(txt);
      this.selectedColor = selColor;
      this.selectedTextColor = BaseUIUtil.getThemeColor(v.getContext(), ColorIds.selectedItemTextColor);
      this.unselectedTextColor = BaseUIUtil.getThemeColor(v.getContext(), ColorIds.itemTextColor);
      // Called last because it reads the colors loaded just above.
      setSelected(selected);
      // Lets the click listener get from the view back to its holder.
      textView.setTag(this);
    }

    public boolean isSelected() {
      return selected;
    }

    public void setSelected(boolean flag) {
      selected = flag;
      if (selected) {
        textView.setBackgroundColor(selectedColor);
      } else {
        textView.setBackgroundResource(ResourceIds.priceItemBackground);
      }
      textView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
    }

    public TextView getTextView() {
      return textView;
    }
  }

  /** The registered listener will be notified on item select. */
  public interface SelectionListener {
    void onSelected(CharSequence text);
  }

  /**
   * Creates new instance.
   *
   * @param priceLadder - price ladder of this instrument.
   * @param expected - base price the displayed range is built around.
   * @param price - price of the line to select initially.
   * @param step - displayed price increment.
   * @param selectedColor - background color of the selected line.
   */
  public OrderTypePicker(Activity activity, LayoutInflater inflater, PriceRule priceLadder, String expected, String price,
      double step, int selectedColor) {
    this(activity.getWindow().getDecorView(), inflater, priceLadder, expected, price, step, selectedColor);
  }

  public OrderTypePicker(View root, LayoutInflater li, PriceRule priceLadder, String expected, String price, double step,
      int selectedColor) {
    ViewGroup itemList = root.findViewById(ViewIds.priceList);
    scrollView = root.findViewById(ViewIds.priceScroll);
    ladder = priceLadder;
    double expectedPrice = priceLadder.parse(expected).getValue();
    // Integer division already truncates, so floor changes nothing: 5 gives 2, 7 gives 3, 9 gives
    // 4.
    int halfRange = (int) Math.floor(visibleCount / 2);
    // Highest listed price: lowest price plus (visibleCount - 1) steps. Expected 100, step 0.5, 5
    // lines: lowest 99, top 101. Non-fractional ladders clamp the lowest at 0: expected 0.5, step
    // 1 gives 0, top 4.
    double decrement = (priceLadder.isFractional() ? expectedPrice - halfRange * step : Math.max(0, expectedPrice - halfRange * step))
        + (visibleCount - 1) * step;
    int selectedPosition = -1; // current selected line position, -1 if not in
                               // visible line range. Used to select center /
                               // top / bottom alignment in CenterScrollView
    View v = null;
    int x = 0;
    // Prices are listed top-down; on non-fractional ladders the loop stops at a negative price, so
    // fewer than visibleCount lines may appear.
    for (int i = 0; i < visibleCount && (!(decrement < 0) || priceLadder.isFractional()); i++) {
      v = li.inflate(LayoutIds.priceItem, null);
      String txt = priceLadder.toPrice(decrement).toString();
      // Selection matches formatted text, so price must be formatted as toPrice formats it; no
      // match selects nothing.
      boolean selected = StringUtils.equals(price, txt);
      ItemHolder holder = new ItemHolder(v, txt, selected, selectedColor);
      holder.getTextView().setOnClickListener(itemClickListener);
      items.add(holder);
      itemList.addView(v);
      decrement -= step;
      if (selected) {
        selectedPosition = x;
      }
      x++;
    }

    // The selected line's place against the middle line picks the alignment: middle gives CENTER,
    // below gives BOTTOM, above gives TOP.
    if (selectedPosition != -1) {
      scrollView
          .setScrollPosition(selectedPosition == halfRange ? CenterScrollView.ScrollPosition.CENTER
              : selectedPosition > halfRange ? CenterScrollView.ScrollPosition.BOTTOM
              : CenterScrollView.ScrollPosition.TOP);
    }

    // Set minimum height of the popup to three item heights.
    View bar = root.findViewById(ViewIds.pricePopup);
    // v is the last inflated line; with no lines it is null and no minimum height is set.
    if (bar != null && v != null) {
      v.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
      bar.setMinimumHeight(v.getMeasuredHeight() * 3);
    }
  }

  /**
   * Returns selected item price or 0.
   * 
   * @return selected item price or 0.
   */
  public double getSelectedPrice() {
    for (ItemHolder it : items) {
      if (it.isSelected()) {
        // The shown text is parsed back through the ladder to get the number.
        return ladder.parse(it.getTextView().getText().toString()).getValue();
      }
    }
    return 0;
  }

  public void setListener(SelectionListener l) {
    listener = l;
  }
}
