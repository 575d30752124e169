/*
 * Keeps an order screen's title text, trailing icon and clickability in step with the order's side
 * and with whether the app bar is collapsed. updateFromSide and updateFromPreview set a label and
 * a format resource, then refresh. The offset listener registered in the constructor marks the
 * helper collapsed for any non-zero offset and also refreshes. refresh shows the plain label when
 * expanded and the format resource filled with the title when collapsed. disable and enable switch
 * the icon and clicks, and an expanded refresh leaves them off while disabled.
 */
package app.activity.base;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.activity.base.BaseActivity;
import atws.app.R;

import com.google.android.material.appbar.AppBarLayout;

import control.EventContractData;

import atws.shared.orders.preview.OrderPreviewUtil;

import resources.StringResources;

import utils.CommonUtils2;

/**
 * A helper to update and show the status of the order in the Order Edit / OrderModify title.
 */
public class OrderTitleHelper {
  public TextView titleView = null;
  public final BaseActivity activity;
  public final LinearLayout container;
  public final int iconRes;
  public boolean disabled;
  public boolean collapsed;
  public String label;
  public int labelRes;
  public CharSequence title;
  public final boolean ocaAttached;

  public OrderTitleHelper(final BaseActivity activity, LinearLayout titleLayout, final AppBarLayout layout,
                          String title, int iconRes, boolean ocaAttachedOrder) {
    this.activity = activity;
    this.container = titleLayout;
    try {
      // Takes the first child of the title layout as the title view. A failed cast is logged and
      // leaves titleView null.
      titleView = ((TextView) titleLayout.getChildAt(0));
    } catch (Exception ex) {
      CommonUtils2.logError(ex.getMessage());
    }
    this.iconRes = iconRes;
    this.title = title;
    ocaAttached = ocaAttachedOrder;
    layout.addOnOffsetChangedListener(new OffsetListener());
  }

  public void disable() {
    disabled = true;
    container.setClickable(false);
    applyIcon(false);
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public final void applyIcon(boolean show) {
    if (show) {
      titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
          null, null, AppCompatResources.getDrawable(titleView.getContext(), iconRes), null);
      // The new drawable is tinted to the current text colour.
      applyTextColor(titleView.getCurrentTextColor());
    } else {
      titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }
  }

  public void updateFromPreview(EventContractData.Side eventSide, boolean asAdmin, char typeCharacter) {
    // A null side keeps the previous labels, but the title still refreshes.
    if (eventSide != null) {
      label = StringResources.getString(OrderPreviewUtil.getSideTextRes(eventSide, typeCharacter, asAdmin));
      labelRes = OrderPreviewUtil.getSideTextResEx(eventSide, typeCharacter, asAdmin, true);
    }
    refresh();
  }

  public void updateFromSide(char sideValue) {
    // 'B' and 'S' pick buy or sell labels, using the OCA attach variants when the order is OCA
    // attached. Any other character shows the order status label.
    switch (sideValue) {
      case 'B':
        if (ocaAttached) {
          label = StringResources.getString(R.string.ATTACH_OCA_BUY_ORDER);
          labelRes = R.string.ATTACH_OCA_BUY;
        } else {
          label = StringResources.getString(R.string.BUY_ORDER);
          labelRes = R.string.BUY_SG;
        }
        break;
      case 'S':
        if (ocaAttached) {
          label = StringResources.getString(R.string.ATTACH_OCA_SELL_ORDER);
          labelRes = R.string.ATTACH_OCA_SELL;
        } else {
          label = StringResources.getString(R.string.SELL_ORDER);
          labelRes = R.string.SELL_SG;
        }
        break;
      default:
        label = StringResources.getString(R.string.ORDER_STATUS);
        labelRes = R.string.ORDER_STATUS_OF_SG;
        break;
    }
    refresh();
  }

  public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public int lastOffset = -1;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
      // Repeated offsets are ignored, and any offset other than 0 counts as collapsed.
      if (verticalOffset != lastOffset) {
        lastOffset = verticalOffset;
        setCollapsed(OrderTitleHelper.this, verticalOffset != 0);
        refresh();
      }
    }
  }


  public static void setCollapsed(OrderTitleHelper ins, boolean value) {
    ins.collapsed = value;
  }

  public void applyTextColor(int color) {
    titleView.setTextColor(color);
    // Compound drawables are tinted to match the text, and empty slots are skipped.
    for (Drawable d : titleView.getCompoundDrawables()) {
      if (d != null) {
        d.setTint(color);
      }
    }
  }

  public final void showText(String str, int instanceCount, boolean instanceMode){
    // With the instance counter enabled, the count replaces the title text.
    if (instanceMode) {
      titleView.setText("instance cnt: " + instanceCount);
    } else {
      titleView.setText(str);
    }
  }

  public void enable() {
    disabled = false;
    container.setClickable(true);
    applyIcon(true);
  }

  public void refresh() {
    int instanceCount = 0;
    boolean instanceMode = BaseActivity.instanceCounterEnabled.get();
    // A null instance count is shown as 0.
    if (instanceMode) instanceCount = CommonUtils2.valueOrDefaultInt( activity.getInstanceCount(), 0);
    if (isCollapsed()) {
      // When collapsed, the label resource is formatted with the title plus a space, and the icon
      // and clicks are turned off whatever the disabled flag says.
      showText(StringResources.format(labelRes, title + " "), instanceCount, instanceMode);
      applyIcon(false);
      container.setClickable(false);
    } else {
      showText(label, instanceCount, instanceMode);
      // When expanded and disabled, the icon and clicks stay off as disable left them.
      if (!isDisabled()) {
        applyIcon(true);
        container.setClickable(true);
      }
    }
  }
}
