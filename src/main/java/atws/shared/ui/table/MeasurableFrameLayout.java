/*
 * FrameLayout that records the width and height measure specs of its latest onMeasure and reports
 * the width spec through count.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MeasurableFrameLayout extends FrameLayout implements CountProvider {
 
 /**
  * These hold packed MeasureSpec values (mode and size), not pixel sizes; both start at
  * Integer.MAX_VALUE.
  */
 public int measuredWidth = Integer.MAX_VALUE, measuredHeight = Integer.MAX_VALUE;
 
 public MeasurableFrameLayout(Context context, AttributeSet attrs) {
  super(context, attrs);
 }
 
 @Override
 public int count() {
  return measuredWidth;
 }
 
 @Override
 public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  measuredWidth = widthMeasureSpec;
  measuredHeight = heightMeasureSpec;
  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 }
}
