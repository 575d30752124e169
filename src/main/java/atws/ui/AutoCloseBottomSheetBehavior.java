/*
 * Bottom sheet behavior that hides an expanded sheet when a touch begins outside the sheet's
 * visible area on screen.
 */
package atws.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AutoCloseBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

  @SuppressWarnings("UnusedDeclaration")
  public AutoCloseBottomSheetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && getState() == STATE_EXPANDED) {
      Rect rect = new Rect();
      child.getGlobalVisibleRect(rect);
      // Raw event coordinates and the global visible rect are both in screen coordinates, so they
      // can be compared directly.
      if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
        setState(BottomSheetBehavior.STATE_HIDDEN);
        // Returning true intercepts the gesture, so the outside tap only closes the sheet.
        return true;
      }
    }
    return super.onInterceptTouchEvent(parent, child, event);
  }
}
