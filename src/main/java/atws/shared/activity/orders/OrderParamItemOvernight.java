/*
 * Abstract switch control whose constructor labels the row, reveals an extra view in it, and wires
 * that view to open the overnight-trading FAQ page. isActive returns false here in every case.
 */
package atws.shared.activity.orders;

import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import atws.shared.util.LinksUtils2;

import android.view.View;
import android.widget.TextView;

public abstract class OrderParamItemOvernight extends SwitchOrderControl {
  public OrderParamItemOvernight(OrderDialogView dialogView, View v2, OrderParamItem.OrderParamListener listener) {
    super(dialogView, v2, ViewIds.jb, ViewIds.y4, 0, listener);
    TextView label = v2.findViewById(ViewIds.N0);
    label.setText(StringIds.Zj);

    final View availableView = v2.findViewById(ViewIds.ec);
    availableView.setVisibility(View.VISIBLE);
    availableView.setOnClickListener(OrderParamItemOvernight::onOvernightClick);
  }

  private static void onOvernightClick(View view) {
    LinksUtils2.openFaqPage("overnight_trading", StringResources.getString(StringIds.Zj), true);
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
