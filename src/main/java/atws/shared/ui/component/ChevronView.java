/*
 * View that draws a Chevron inside its padded area. init() reads the direction, color, stroke
 * width and inset flag from the view's style attributes. Before each draw, onDraw() pushes any
 * non-zero color, non-zero stroke width and non-null direction into the chevron, so values left
 * unset keep the chevron's theme defaults. The drawing rectangle is the view size minus padding;
 * it is created once and updated in place by onSizeChanged().
 */
package atws.shared.ui.component;

import app.resources.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import utils.CommonUtils2;

public class ChevronView extends View {

   public Chevron chevron;
   public boolean hasInset = true;

   public Chevron.Direction direction;
   public int color;
   public int strokeWidth;

   public Rect drawBounds;

   public ChevronView( Context context, AttributeSet attrs ) {
      super( context, attrs );
      init( context, attrs );
   }

   public void setColor( int color ) {
      this.color = color;
      chevron.setColor( color );
      invalidate();
   }

   public final Rect createBounds( int width, int height ) {
      return new Rect( getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom() );
   }

   public void setDirection( Chevron.Direction direction ) {
      this.direction = direction;
      chevron.setDirection( direction );
      invalidate();
   }

   public final void init( Context context, AttributeSet attrs ) {
      chevron = new Chevron( context );

      if( attrs != null ) {
         TypedArray t = context.getTheme().obtainStyledAttributes( attrs, StyleableAttrs.ChevronView, 0, 0 );
         try {
            // The integer attribute is used as an index into Direction.values(), so 0, the
            // default, means LEFT. An exception from any of these reads is logged, and the fields
            // not yet read keep their initial values.
            direction = Chevron.Direction.values()[t.getInt( StyleableAttrs.ChevronView_direction, 0 )];
            color = t.getColor( StyleableAttrs.ChevronView_color, Color.GREEN );
            strokeWidth = t.getDimensionPixelOffset( StyleableAttrs.ChevronView_strokeWidth, 0 );
            hasInset = t.getBoolean( StyleableAttrs.ChevronView_hasInset, true );
         }
         catch( Exception e ) {
            CommonUtils2.logException( e );
         }
         finally {
            t.recycle();
         }
      }
   }

   @Override
   public void onDraw( Canvas canvas ) {
      // Zero means unset here: the chevron then keeps the color and width it took from the theme
      // and dimension resources.
      if( color != 0 ) {
         chevron.setColor( color );
      }
      if( strokeWidth != 0 ) {
         chevron.setStrokeWidth( strokeWidth );
      }
      if( direction != null ) {
         chevron.setDirection( direction );
      }
      chevron.setHasInset( hasInset );

      // Computes the bounds here when drawing happens before onSizeChanged() has created them.
      if( drawBounds == null ) {
         drawBounds = createBounds( getWidth(), getHeight() );
      }
      chevron.setBounds( drawBounds );
      chevron.draw( canvas );
   }

   @Override
   public void onSizeChanged( int w, int h, int oldw, int oldh ) {
      if( drawBounds == null ) {
         drawBounds = createBounds( w, h );
      }
      else {
         drawBounds.set( getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom() );
      }
   }
}
