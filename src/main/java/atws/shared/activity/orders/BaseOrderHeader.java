/*
 * Base for order-entry header rows that hold no value of their own: it passes the view, activity,
 * listener and two indices to OrderParamItem through an OrderEditorParams builder, and answers
 * every value call with null or no action. Its only state is the view, whose visibility stands for
 * the read-only flag.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class BaseOrderHeader extends OrderParamItem {

  private final View view;

  public BaseOrderHeader(View view, Activity activity) {
    this(view, activity, OrderParamItem.OrderParamListener.NO_OP);
  }

  public BaseOrderHeader(View view, Activity activity, OrderParamItem.OrderParamListener listener, int titleStr, int subtitleStr) {
    super(new OrderEditorParams()
        .setActivity(activity)
        .setView(view)
        .setFirstIndex(titleStr)
        .setSecondIndex(subtitleStr)
        .setListener(listener)
    );
    this.view = view;
  }

  public BaseOrderHeader(View view, Activity activity, OrderParamItem.OrderParamListener listener) {
    // Without explicit title and subtitle indices, both indices are passed as Integer.MAX_VALUE.
    this(view, activity, listener, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public void applyRecord(Object data) {
  }

  @Override
  public Object parseValue(String rawValue) {
    return null;
  }

  @Override
  public String formatValue(Object _value) {
    return null;
  }

  @Override
  public Object getRawValue() {
    return null;
  }

  @Override
  public boolean isReadOnly() {
    return view.getVisibility() == View.VISIBLE;
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Read-only true shows the view and false removes it from layout (GONE), so isReadOnly reports
    // true exactly while the view is VISIBLE.
    view.setVisibility(readOnly ? View.VISIBLE : View.GONE);
  }

  @Override
  public void applyValue(Object value) {
  }

  /** The header is not active (see isActive). */
  public boolean isInactive() {
    return !isActive();
  }

  /** Brings the row's validity up to date with its current value (onUpdate calls back here through the rules). */
  public void refreshRow() {
    updateValidity();
  }
}
