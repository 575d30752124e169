/*
 * Scroll view that, on the first layout after creation or after resetPosition(), moves its first
 * child to the top, middle or bottom according to scrollPosition. positionApplied stops later
 * layouts from overriding the user's scrolling until resetPosition() clears it and requests a new
 * layout.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CenterScrollView extends ScrollView {

   public boolean positionApplied;
   public ScrollPosition scrollPosition = ScrollPosition.CENTER;

   public static enum ScrollPosition {
      TOP,
      CENTER,
      BOTTOM;
   }

   public CenterScrollView( Context context, AttributeSet attrs ) {
      super( context, attrs );
   }
   
   public void resetPosition() {
      positionApplied = false;
      requestLayout();
   }

   public void setScrollPosition( ScrollPosition scrPos ) {
      scrollPosition = scrPos;
   }

   @Override
   public void onLayout( boolean changed, int l, int t, int r, int b ) {
      super.onLayout( changed, l, t, r, b );
      if( !positionApplied && getChildAt( 0 ) != null ) {
         positionApplied = true;
         switch( scrollPosition ) {
            case TOP:
               scrollTo( 0, 0 );
               break;
            case CENTER:
               scrollTo( 0, 2000 );
               // scrollTo clamps to the scroll range, so the first call lands at the smaller of
               // 2000 and the maximum scroll. Halving that, for example 600 to 300, centers
               // content that overflows by less than 2000 pixels.
               scrollTo( 0, getScrollY() / 2 );
               break;
            case BOTTOM:
               scrollTo( 0, 2000 );
               break;
         }
      }
   }
}
