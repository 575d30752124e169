/*
 * Draws an open two-segment chevron as a stroked path inside the drawable's bounds, pointing up,
 * down, left or right. Whenever a direction is set, from a constructor, a setter or the direction
 * attribute read in inflate(), resolveDirection() turns START and END into LEFT or RIGHT using the
 * current RTL setting. Color and stroke width come from the theme and dimension resources at
 * construction, and setters can override them. draw() rebuilds the path from the current bounds on
 * every call, so any change shows on the next draw.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.DimenRes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;
import platform.ResourceProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drawable that strokes a chevron pointing in the given direction.
 */
public class Chevron extends BaseDrawable {

   public static enum Direction {
      LEFT( "LEFT" ),
      RIGHT( "RIGHT" ),
      UP( "UP" ),
      DOWN( "DOWN" ),
      START( "START" ),
      END( "END" );

      private final String m_codeName;

      Direction( String codeName ) {
         m_codeName = codeName;
      }

      /**
       * Compares against each value's upper-case code name; a name that matches none of them falls
       * back to RIGHT.
       */
      public static Direction getByCodeName( String codeName ) {
         return Arrays.stream( Direction.values() )
                 .filter( i -> StringUtils.areEqual( codeName, i.m_codeName ) )
                 .findFirst()
                 .orElse( RIGHT );
      }
   }

   /**
    * When true, draw() moves the tip and both ends a quarter of the width or height in from the
    * bounds, along the axis the chevron points.
    */
   public boolean hasInset;

   public Chevron() {
      this( Direction.RIGHT );
   }

   public Chevron( Direction direction ) {
      this( direction, null );
   }

   public Chevron( Context context ) {
      this( Direction.RIGHT, context );
   }

   public Chevron( Direction direction, Context context ) {
      super();
      this.direction = resolveDirection( direction );
      // Without a context there is no theme to read, so the color is fixed to yellow.
      color = context == null ? Color.YELLOW : BaseUIUtil.getThemeColor( context, ColorIds.chevron_color );
      strokeWidth = ResourceProvider.isAvailable()
            ? ResourceProvider.getDimensionPixelSize( DimenRes.chevron_stroke_width )
            : context.getResources().getDimensionPixelSize( DimenRes.chevron_stroke_width );
      hasInset = true;
   }

   public final Rect bounds = new Rect();
   public final Path path = new Path();
   public final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

   public Direction direction;
   public int color;
   public int strokeWidth;

   public void setColor( int color ) {
      this.color = color;
   }

   public void setDirection( Direction direction ) {
      this.direction = resolveDirection( direction );
   }

   public void setHasInset( boolean hasInset ) {
      this.hasInset = hasInset;
   }

   /**
    * Only START and END depend on layout direction: START becomes LEFT in left-to-right layouts
    * and RIGHT in right-to-left ones, and END does the opposite. Every other value passes through
    * unchanged.
    */
   public final Direction resolveDirection( Direction direction ) {
      boolean isRtlLayout = BaseUIUtil.isRtlLayout();
      if( direction == Direction.START ) {
         return isRtlLayout ? Direction.RIGHT : Direction.LEFT;
      }
      else if( direction == Direction.END ) {
         return isRtlLayout ? Direction.LEFT : Direction.RIGHT;
      }
      return direction;
   }

   @Override
   public void draw( Canvas canvas ) {
      bounds.set( getBounds() );
      float insetHorizontal = 0;
      float insetVertical = 0;
      if( hasInset ) {
         // The integer division happens before conversion to float, so a bound 42 pixels wide
         // gives an inset of 10, not 10.5.
         insetHorizontal = ( bounds.right - bounds.left ) / 4;
         insetVertical = ( bounds.bottom - bounds.top ) / 4;
      }

      float x1;
      float y1;
      float x3;
      float y3;
      float midX = ( bounds.left + bounds.right ) / 2;
      float midY = ( bounds.top + bounds.bottom ) / 2;
      // The path runs end, tip, end. For RIGHT with bounds (0,0,40,20) and the inset on,
      // insetHorizontal is 10, so it goes (10,0) to (30,10) to (10,20). UP and DOWN span the full
      // width and apply the inset along the height instead.
      switch( direction ) {
         case UP:
            x1 = bounds.left;
            y1 = bounds.bottom - insetVertical;
            midY = bounds.top + insetVertical;
            x3 = bounds.right;
            y3 = y1;
            break;

         case DOWN:
            x1 = bounds.left;
            y1 = bounds.top + insetVertical;
            midY = bounds.bottom - insetVertical;
            x3 = bounds.right;
            y3 = y1;
            break;

         case LEFT:
            x1 = bounds.right - insetHorizontal;
            y1 = bounds.top;
            midX = bounds.left + insetHorizontal;
            x3 = x1;
            y3 = bounds.bottom;
            break;

         case RIGHT:
         default:
            x1 = bounds.left + insetHorizontal;
            y1 = bounds.top;
            midX = bounds.right - insetHorizontal;
            x3 = x1;
            y3 = bounds.bottom;
            break;
      }

      path.reset();
      path.moveTo( x1, y1 );
      path.lineTo( midX, midY );
      path.lineTo( x3, y3 );

      paint.setColor( color );
      // STROKE draws only the two open segments; a fill style would fill the triangle the path
      // encloses.
      paint.setStyle( Paint.Style.STROKE );
      paint.setStrokeWidth( strokeWidth );

      canvas.drawPath( path, paint );
   }

   public void setStrokeWidth( int strokeWidth ) {
      this.strokeWidth = strokeWidth;
   }

   /**
    * Only the direction attribute is read from the drawable XML.
    */
   @Override
   public void inflate( Resources r, XmlPullParser parser, AttributeSet attrs ) throws IOException, XmlPullParserException {
      super.inflate( r, parser, attrs );

      for( int i = 0; i < attrs.getAttributeCount(); ++i ) {
         String attrName = attrs.getAttributeName( i );
         if( "direction".equalsIgnoreCase( attrName ) ) {
            // Upper-casing with a fixed English locale makes the match independent of the device
            // locale, so "down" maps to DOWN. The resolved value replaces the direction set by the
            // constructor.
            direction = resolveDirection( Direction.getByCodeName( attrs.getAttributeValue( i ).toUpperCase( Locale.ENGLISH ) ) );
         }
      }
   }
}
