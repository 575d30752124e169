/*
 * Abstract vertical wheel picker on ScrollView that keeps a fixed pool of visibleItems + 2 item
 * views and shows an adapter's entries by rewriting their texts, rather than scrolling through
 * every entry. The scroll position stays within about one item of centerOffset; a larger move goes
 * through scrollAndRefresh(), which steps the adapter's selection by whole items, shifts or
 * refills the texts and re-centers. Touch moves touchState from down to scroll to fling,
 * FlingRunnable feeds Scroller offsets through scrollByOffset() each frame, and going idle snaps
 * to the nearest item and notifies the listeners. The adapter must be set before the view is first
 * sized.
 */
package atws.shared.ui.component;

import app.resources.ColorIds2;
import app.resources.DimenRes;
import app.resources.LayoutIds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.NumberUtils;

/**
 * Base wheel view. It holds a list items and scroll bounds.
 * <p>
 * Need to override createItemView() create items.
 *
 */
public abstract class WheelScrollView extends ScrollView {

   private static final int SCROLL_STATE_IDLE = 0;
   private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
   private static final int SCROLL_STATE_FLING = 2;

   /**
    * Scrolled item view.
    */

   public LinearLayout itemsLayout;
   /**
    * Height of a single item.
    */

   public int itemHeight;

   /**
    * TextViews of the pool in row order, top first. scrollAndRefresh() indexes this list from 0 to
    * itemCount - 1.
    */
   public ArrayList itemViews = new ArrayList();

   /**
    * scrollState holds the SCROLL_STATE constants and touchState the TOUCH_STATE ones.
    * setScrollState() acts only when scrollState actually changes.
    */
   public int scrollState = SCROLL_STATE_IDLE;
   public int touchState = TOUCH_STATE_REST;

   private static final int TOUCH_STATE_REST = -1;
   private static final int TOUCH_STATE_DOWN = 0;
   private static final int TOUCH_STATE_CLICK = 1;
   private static final int TOUCH_STATE_LONG_CLICK = 2;
   private static final int TOUCH_STATE_SCROLL = 3;
   private static final int TOUCH_STATE_FLING = 4;

   /**
    * Extra pooled rows beyond visibleItems. When the height is itemHeight * visibleItems,
    * centering leaves one spare row above and one below the visible rows.
    */
   private static final int FADING_LIMIT = 2;

   // Adapters
   public ItemSource adapter = null;

   public int itemWidth = 0;

   public int edgePadding;
   public int leftPadding;
   public int rightPadding;

   public int extraSpace = 0;
   public int itemPadding;

   // scroll position that centers the item views
   public int centerOffset;


   /**
    * Number of item views
    */
   public int itemCount;

   public int visibleItems = 5;
   public int textSize;

   public Drawable selectorDrawable;

   // Shadows drawables
   public GradientDrawable topShadow;
   public GradientDrawable bottomShadow;

   public final List scrollListeners = new LinkedList();

   public TextPaint itemPaint;
   public TextPaint measurePaint;

   public int[] shadowColors;

   /**
    * Zero means no selector: ensurePaintsAndDrawables() loads the drawable only for a non-zero id,
    * and only once.
    */
   public int selectorResId = 0;

   public int downY;
   /**
    * Finger movement at the moment the drag passed the touch slop. It is subtracted from later
    * moves so the content does not jump by the slop distance.
    */
   public int dragOffset;
   /**
    * Y of the previous handled move, or Integer.MIN_VALUE right after a down to mark that no move
    * has been seen yet.
    */
   public int lastMoveY;
   public VelocityTracker velocityTracker;

   public int touchSlop;
   public int maxFlingVelocity;
   public int minFlingVelocity;

   public FlingRunnable flingRunnable;
   public Runnable pressRunnable;

   public WheelScrollView( Context context ) {
      super( context );
      init( context );
   }

   public int getItemCount() {
      return itemCount;
   }

   public void setTextSize2( int textSize ) {
      this.textSize = textSize;
   }

   public List<TextView> getItemViews() {
      return itemViews;
   }

   public void setAdapter( ItemSource adapter ) {
      this.adapter = adapter;
      invalidate();
   }

   /**
    * Rebuilds the whole pool, so the new views have no text until the next scrollAndRefresh().
    */
   public void setVisibleItems( int count ) {
      visibleItems = count;
      rebuildItems();
      invalidate();
   }

   /**
    * Creates each paint and drawable only if it is still missing, so repeated calls from
    * measureWidth() keep the existing objects.
    */
   public final void ensurePaintsAndDrawables() {
      if( measurePaint == null ) {
         measurePaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG );
         measurePaint.setTextSize( textSize );
      }

      if( itemPaint == null ) {
         itemPaint = createTextPaint( textSize );
      }

      if( selectorDrawable == null && selectorResId != 0 ) {
         selectorDrawable = AppCompatResources.getDrawable( getContext(), selectorResId );
      }

      if( topShadow == null ) {
         topShadow = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, shadowColors );
      }

      if( bottomShadow == null ) {
         bottomShadow = new GradientDrawable( GradientDrawable.Orientation.BOTTOM_TOP, shadowColors );
      }
   }

   public final void readDimensions( Resources res ) {
      itemPadding = (int) res.getDimension( DimenRes.wheel_item_padding );
      rightPadding = leftPadding = (int) res.getDimension( DimenRes.wheel_side_padding );
      edgePadding = (int) res.getDimension( DimenRes.wheel_edge_padding );
      // The edge color comes first and the inner color twice, so each shadow gradient changes over
      // its first half and stays at the inner color for the rest.
      final int shadowEndColor = res.getColor( ColorIds2.wheel_shadow_edge );
      final int shadowStartColor = res.getColor( ColorIds2.wheel_shadow_inner );
      shadowColors = new int[]{shadowEndColor, shadowStartColor, shadowStartColor};

      // Runs from the constructor through init(), so a subclass override runs before that
      // subclass's own field initializers.
      loadResources( res );
   }

   public abstract void loadResources( Resources res );

   /**
    * Scrolls to selected item if it is not centered.
    */
   public final void scrollToCenter() {
      scrollAndRefresh( 0, 0 );
   }

   public void addScrollListener( CellUpdateListener listener ) {
      scrollListeners.add( listener );
   }

   public void notifyScrollListeners( int offset, int velocity ) {
      // Each listener receives this view with the offset and velocity. setScrollState() calls this
      // with zeros when scrolling stops.
      for( Iterator it = scrollListeners.iterator(); it.hasNext(); ) {
         ( (CellUpdateListener) it.next() ).onCellUpdate( this, offset, velocity );
      }
   }

   public ItemSource getAdapter() {
      return adapter;
   }

   public abstract int getItemIndexOffset();

   /**
    * Also stores itemHeight from the first pooled view, or 0 when there is none. For example,
    * 40-pixel items with visibleItems 5 ask for 200 pixels.
    */
   private int getDesiredHeight() {
      View view = itemsLayout.getChildAt( 0 );
      itemHeight = view != null ? view.getMeasuredHeight() : 0;
      final int desiredHeight = itemHeight * visibleItems;
      return Math.max( desiredHeight, getSuggestedMinimumHeight() );
   }

   /**
    * A positive getSize() is returned as-is as the character count. Otherwise the longest text is
    * searched in a window around getMaxIndex(): with visibleItems 5, getMaxIndex() 10 and
    * getMinIndex() 12, it checks indexes 8 to 11.
    */
   private int getMaxTextLength() {
      final ItemSource adapter = getAdapter();
      if( adapter == null ) {
         return 0;
      }

      final int adapterItemCount = adapter.getSize();
      if( adapterItemCount > 0 ) {
         return adapterItemCount;
      }

      final int addItems = visibleItems / 2;
      final int currentItem = adapter.getMaxIndex();

      String maxText = null;
      for( int i = Math.max( currentItem - addItems, 0 );
           i < Math.min( currentItem + visibleItems, adapter.getMinIndex() );
           i++ ) {
         final String text = adapter.getItem( i );
         if( text != null && ( maxText == null || maxText.length() < text.length() ) ) {
            maxText = text;
         }
      }
      return maxText != null ? maxText.length() : 0;
   }

   @Override
   public void onDraw( Canvas canvas ) {
      super.onDraw( canvas );

      if( selectorDrawable != null ) {
         drawSelector( canvas );
      }

      drawShadows( canvas );
   }

   public abstract void drawShadows( Canvas canvas );

   public abstract void drawSelector( Canvas canvas );

   /**
    * Takes the gesture from child views once a move passes the touch slop. A down during a fling
    * keeps the fling state, so onTouchEvent() can catch it.
    */
   @Override
   public boolean onInterceptTouchEvent( MotionEvent event ) {
      final int action = event.getAction();
      int y = (int) event.getY();
      boolean intercepted = false;
      switch( action ) {
         case MotionEvent.ACTION_DOWN:
            if( touchState == TOUCH_STATE_FLING ) {
               // let the fling complete
            }
            else {
               touchState = TOUCH_STATE_DOWN;
               downY = y;
            }
            lastMoveY = Integer.MIN_VALUE;
            break;

         case MotionEvent.ACTION_MOVE:
            if( touchState == TOUCH_STATE_DOWN ) {
               intercepted = startDragging( y - downY );
            }
            break;

         case MotionEvent.ACTION_UP:
            // A release seen here ends the touch and snaps to the nearest item.
            touchState = TOUCH_STATE_REST;
            setScrollState( SCROLL_STATE_IDLE );
            break;
      }
      return intercepted;
   }

   @Override
   public void onMeasure( int nWidthMeasureSpec, int nHeightMeasureSpec ) {
      int nWidthMode = MeasureSpec.getMode( nWidthMeasureSpec );
      int nTextWidth = measureWidth( MeasureSpec.getSize( nWidthMeasureSpec ), nWidthMode );
      itemsLayout.setMinimumWidth( nTextWidth );
      // The items layout is given exactly the computed text width, whatever width its own layout
      // params ask for.
      measureChild( itemsLayout, MeasureSpec.makeMeasureSpec( nTextWidth, MeasureSpec.EXACTLY ), nHeightMeasureSpec );

      //Compute proper height
      final int nHeightMode = MeasureSpec.getMode( nHeightMeasureSpec );
      int nHeightSize = MeasureSpec.getSize( nHeightMeasureSpec );
      int nOldHeight = itemHeight;
      int nMeasuredHeight;
      if( nHeightMode == MeasureSpec.EXACTLY ) {
         // Refreshes itemHeight from the first child's measured height.
         getDesiredHeight();
         nMeasuredHeight = nHeightSize;
      }
      else {
         final int nDesiredHeight = getDesiredHeight();
         if( nHeightMode == MeasureSpec.AT_MOST ) {
            nMeasuredHeight = Math.min( nDesiredHeight, nHeightSize );
         }
         else {
            nMeasuredHeight = nDesiredHeight;
         }
      }
      setMeasuredDimension( nTextWidth, nMeasuredHeight );

      // The item height changed, so centerOffset is stale. Re-centering is posted so it runs after
      // this layout pass rather than during measure.
      if( nOldHeight != itemHeight ) {
         post( () -> scrollToCenter() );
      }
   }

   @Override
   public void onSizeChanged( int w, int h, int oldW, int oldH ) {
      super.onSizeChanged( w, h, oldW, oldH );
      // A new height changes centerOffset, so any fling is stopped and the items are re-centered.
      resetScroll();
   }

   public abstract TextPaint createTextPaint( int textSize );

   /**
    * Creates item views.
    */
   public final void rebuildItems() {
      itemsLayout.removeAllViews();
      itemViews.clear();

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

      // With the default visibleItems of 5, this builds 7 item views.
      itemCount = visibleItems + FADING_LIMIT;
      for( int i = 0; i < itemCount; i++ ) {
         addItemView( createItemView( inflater ) );
      }
   }

   public abstract ItemHolder createItemView( LayoutInflater inflater );

   public void setSelectorResId( int selectorResId ) {
      this.selectorResId = selectorResId;
   }

   public void addItemView( ItemHolder itemHolder ) {
      TextView textView = itemHolder.getTextView();
      itemViews.add( textView );
      // The item's own typeface is copied into itemPaint, and then the whole paint is copied into
      // the view's paint. Each item therefore shares the configured size and flags while keeping
      // its typeface. itemPaint must already exist, which init() ensures.
      itemPaint.setTypeface( textView.getTypeface() );

      textView.getPaint().set( itemPaint );

      itemsLayout.addView( itemHolder.getRootView() );
   }

   /**
    * Resets scrolling
    */
   public void resetScroll() {
      // Removes any queued fling frame, then finishes the fling, which also snaps through
      // setScrollState(). scrollAndRefresh(0, 0) then recomputes centerOffset and refreshes every
      // text without changing the selection.
      if( flingRunnable != null ) {
         Handler handler = getHandler();
         if( handler != null ) {
            handler.removeCallbacks( flingRunnable );
         }
         FlingRunnable.cancelFling( flingRunnable );
      }
      scrollAndRefresh( 0, 0 );
   }

   public Drawable getSelectorDrawable() {
      return selectorDrawable;
   }

   public LinearLayout getItemsLayout() {
      return itemsLayout;
   }

   public final boolean startDragging( int eventOffset ) {
      // Switches to scrolling only when the movement exceeds touchSlop, and remembers that
      // movement in dragOffset.
      if( Math.abs( eventOffset ) > touchSlop ) {
         touchState = TOUCH_STATE_SCROLL;
         dragOffset = eventOffset;
         setScrollState( SCROLL_STATE_TOUCH_SCROLL );
         // Once the gesture is a drag, ancestors are kept from taking it.
         requestDisallowInterceptTouchEvent( true );
         return true;
      }
      return false;
   }

   public final void init( Context context ) {
      ViewConfiguration vc = ViewConfiguration.get( context );
      touchSlop = vc.getScaledTouchSlop();
      minFlingVelocity = vc.getScaledMinimumFlingVelocity();
      // Flings are capped at one sixth of the system's maximum fling velocity.
      maxFlingVelocity = vc.getScaledMaximumFlingVelocity() / 6;

      readDimensions( context.getResources() );

      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

      // Inflated without a parent and then added as the scroll view's only child.
      itemsLayout = (LinearLayout) layoutInflater.inflate( LayoutIds.wheel_items_layout, null, false );

      setFocusable( false );
      setFadingEdgeLength( 0 );
      addView( itemsLayout );

      setVerticalScrollBarEnabled( false );

      // Must follow readDimensions(), because the shadows need shadowColors, and precede any
      // rebuildItems(), which uses itemPaint.
      ensurePaintsAndDrawables();

      // Fill viewport stretches the items layout to the view's height when it is shorter.
      setFillViewport( true );

   }

   @Override
   public boolean onTouchEvent( MotionEvent event ) {
      final int action = event.getAction();
      final float x = event.getX();
      final int y = (int) event.getY();
      // The tracker is obtained lazily here and recycled on up or cancel.
      if( velocityTracker == null ) {
         velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement( event );
      switch( action ) {
         case MotionEvent.ACTION_DOWN:
            // A down during a fling grabs the wheel: fling frames stop because touchState leaves
            // FLING, and later moves scroll from this point with dragOffset 0. A down flagged at a
            // screen edge is not handled.
            if( touchState == TOUCH_STATE_FLING ) {
               // Catch the edge
               if( event.getEdgeFlags() != 0 ) {
                  return false;
               }
               touchState = TOUCH_STATE_SCROLL;
               dragOffset = 0;
               setScrollState( SCROLL_STATE_TOUCH_SCROLL );
            }
            else {
               touchState = TOUCH_STATE_DOWN;
               if( pressRunnable == null ) {
                  pressRunnable = new PressRunnable();
               }
               // After the tap timeout, PressRunnable moves a still-pending down to the long-click
               // state, which moves treat the same as a down.
               postDelayed( pressRunnable, ViewConfiguration.getTapTimeout() );
            }
            downY = y;
            lastMoveY = Integer.MIN_VALUE;
            break;

         case MotionEvent.ACTION_MOVE:
            int deltaMoveY = y - downY;
            switch( touchState ) {
               case TOUCH_STATE_DOWN:
               case TOUCH_STATE_CLICK:
               case TOUCH_STATE_LONG_CLICK:
                  startDragging( deltaMoveY );
                  break;
               case TOUCH_STATE_SCROLL:
                  if( y != lastMoveY ) {
                     // Removes the slop distance: with dragOffset 12 and the finger 50 pixels
                     // below downY, the drag counts as 38.
                     deltaMoveY -= dragOffset;

                     // scrollByOffset() acts on the second argument: the step since the last move,
                     // or the whole slop-adjusted distance on the first move after the drag
                     // starts.
                     scrollByOffset( deltaMoveY,
                           lastMoveY != Integer.MIN_VALUE
                                 ? y - lastMoveY
                                 : deltaMoveY );
                     lastMoveY = y;
                  }
                  break;
            }

            break;

         case MotionEvent.ACTION_UP:
            switch( touchState ) {
               case TOUCH_STATE_DOWN:
               case TOUCH_STATE_CLICK:
               case TOUCH_STATE_LONG_CLICK:
                  touchState = TOUCH_STATE_REST;
                  break;
               case TOUCH_STATE_SCROLL:
                  // Velocity is in pixels per second, capped at maxFlingVelocity. It is negated
                  // for the fling so that a downward flick scrolls the content the same way a
                  // downward drag does.
                  velocityTracker.computeCurrentVelocity( 1000, maxFlingVelocity );
                  int initialVelocity = (int) velocityTracker.getYVelocity();
                  if( Math.abs( initialVelocity ) > minFlingVelocity ) {
                     if( flingRunnable == null ) {
                        flingRunnable = new FlingRunnable();
                     }
                     flingRunnable.fling( -initialVelocity );
                     setScrollState( SCROLL_STATE_FLING );
                  }
                  else {
                     // Too slow to fling, so going idle snaps to the nearest item.
                     touchState = TOUCH_STATE_REST;
                     setScrollState( SCROLL_STATE_IDLE );
                  }
                  break;
            }

            if( velocityTracker != null ) {
               velocityTracker.recycle();
               velocityTracker = null;
            }
            break;

         case MotionEvent.ACTION_CANCEL:
            touchState = TOUCH_STATE_REST;
            setScrollState( SCROLL_STATE_IDLE );
            if( velocityTracker != null ) {
               velocityTracker.recycle();
               velocityTracker = null;
            }
            break;
      }

      // Returns true for every event except an edge-flagged down during a fling, so the gesture
      // stays with this view.
      return true;
   }

   public final void scrollByOffset( int deltaMoveY, int offset ) {
      // futureY is where the scroll would land. At either end of the adapter range, a move past
      // center is pinned back to centerOffset.
      final int futureY = getScrollY() - offset;

      if( ( adapter.getMaxIndex() == 0 && futureY > centerOffset ) ||
            ( ( adapter.getMaxIndex() + visibleItems == adapter.getMinIndex() ) && futureY < centerOffset ) ) {
         scrollTo( 0, centerOffset );
      }
      else {
         final int offs2 = centerOffset - futureY;

         if( futureY < centerOffset + itemHeight && futureY >= centerOffset - itemHeight ) {
            scrollTo( 0, futureY );
         }
         else if( itemHeight > 0 ) {
            scrollAndRefresh( -( offs2 % itemHeight ), offs2 / itemHeight );
         }
      }
   }

   public final void setScrollState( int newState ) {
      // A request for the current state does nothing, so the idle snap runs once per stop.
      if( newState == scrollState ) {
         return;
      }
      switch( newState ) {
         // Idle
         case SCROLL_STATE_IDLE:
            // If the scroll is more than half an item off center, the selection steps one item
            // toward it and the scroll is re-placed so the content stays put. For example, center
            // 40, item 40 and scroll 65 give offs 25, delta -1 and a scroll of 25;
            // smoothScrollTo() then animates back to 40.
            final int offs = Math.abs( getScrollY() - centerOffset );
            if( offs > ( itemHeight >> 1 ) ) {
               final int delta = getScrollY() > centerOffset ? -1 : 1;
               scrollAndRefresh( delta * ( itemHeight - offs ), delta );
            }
            notifyScrollListeners( 0, 0 );

            smoothScrollTo( 0, centerOffset );
            break;
         // Touch scrolling
         case SCROLL_STATE_TOUCH_SCROLL:
            break;
         // Scrolling
         case SCROLL_STATE_FLING:
            break;
      }
      scrollState = newState;
   }

   /**
    * Recalculates the center offset of scroll and offsets the scroll with new value.
    *
    * @param offset        offset to scroll
    * @param itemsToRemove number of items to move the selection by
    */
   public final void scrollAndRefresh( int offset, int itemsToRemove ) {

      // Centers the pool in the viewport: 7 items of 40 pixels in a 200-pixel view give (280 -
      // 200) / 2 = 40, which hides one item above.
      centerOffset = ( itemHeight * itemCount - getHeight() ) / 2;

      // Views from removedOnTop up to removedOnBack are refilled from the adapter below; the
      // others get their text by shifting. Without a step, that range is the whole pool.
      int removedOnTop = 0;
      int removedOnBack = itemCount;

      if( itemsToRemove != 0 ) {
         performHapticFeedback( HapticFeedbackConstants.CLOCK_TICK );

         // The new index is clamped between 0 and getMinIndex(), so at an end shiftItems can be
         // smaller than itemsToRemove, or zero.
         int newSelIndex = NumberUtils
               .clamp( adapter.getMaxIndex() + itemsToRemove, 0, adapter.getMinIndex() );
         int shiftItems = newSelIndex - adapter.getMaxIndex();
         adapter.setSelectedIndex( newSelIndex );

         // number of items to refresh in order to fill scroll view with valid numbers
         if( shiftItems > 0 ) {
            removedOnTop = 0;
            removedOnBack = Math.min( shiftItems, itemCount );
            for( int i = itemCount - 1; i >= removedOnBack; i-- ) {
               final TextView current = (TextView) itemViews.get( i );

               current.getText();
               current.setText( ( (TextView) itemViews.get( i - shiftItems ) ).getText() );
               current.requestLayout();
            }
         }
         else if( shiftItems < 0 ) {
            removedOnTop = Math.max( 0, itemCount + shiftItems );
            for( int i = 0; i < removedOnTop; i++ ) {
               final TextView current = (TextView) itemViews.get( i );

               current.getText();
               current.setText( ( (TextView) itemViews.get( i - shiftItems ) ).getText() );
               current.requestLayout();
            }
         }
      }

      // update view items
      int curIdx = adapter.getMaxIndex();
      int indexOffset = getItemIndexOffset();
      for( int i = removedOnTop; i < removedOnBack; i++ ) {
         // View i shows adapter index getMaxIndex() - i + getItemIndexOffset(), so the index
         // decreases down the pool; with 10 and offset 3, view 0 shows 13 and view 3 shows 10.
         // Indexes outside 0 to getMinIndex() - 1 show an empty string.
         int curItemIdx = curIdx - i + indexOffset;

         final String item;
         if( curItemIdx >= 0 && curItemIdx < adapter.getMinIndex() ) {
            item = adapter.getItem( curItemIdx );
         }
         else {
            item = "";
         }

         final TextView current = (TextView) itemViews.get( i );

         current.getText();
         current.setText( item );
         current.requestLayout();
      }

      scrollTo( 0, centerOffset + offset );
   }

   /**
    * Measures the width a bit differently than default scroll view
    *
    * @param widthSize    suggested size
    * @param widthMeasure desireable measure mode
    * @return width size of the view
    */
   public final int measureWidth( int widthSize, int widthMeasure ) {
      ensurePaintsAndDrawables();

      final int maxTextWidth = getMaxTextLength();
      // Width of "0" rounded up, times the character count. For example, 4 characters with a
      // 9.3-pixel digit give 40, plus itemPadding.
      if( maxTextWidth > 0 ) {
         itemWidth = (int) ( maxTextWidth * (float) Math.ceil( Layout.getDesiredWidth( "0", measurePaint ) ) );
      }
      else {
         itemWidth = 0;
      }
      itemWidth += itemPadding;

      extraSpace = 0;

      int width = widthSize;

      boolean bMaxWidth = true;
      // For AT_MOST or UNSPECIFIED, the width is the item width plus the side paddings, at least
      // the suggested minimum. Only an AT_MOST limit below that keeps the limit and goes on to fit
      // the item into it.
      if( widthMeasure != MeasureSpec.EXACTLY ) {
         // Calculate width only from inner views
         int calculatedWidth = itemWidth;

         calculatedWidth += ( leftPadding + rightPadding );
         calculatedWidth = Math.max( calculatedWidth, getSuggestedMinimumWidth() );
         if( widthMeasure == MeasureSpec.AT_MOST && widthSize < calculatedWidth ) {
            // Small size
            width = widthSize;
            bMaxWidth = true;
         }
         else {
            width = calculatedWidth;
            bMaxWidth = false;
         }
      }

      // For an exact or limiting width, itemWidth becomes the width left after the side paddings.
      // For example, 200 pixels wide with 16-pixel sides and an edge padding of 8 gives extraWidth
      // 160 and itemWidth 168.
      if( bMaxWidth ) {
         int extraWidth = width - edgePadding - leftPadding - rightPadding;
         if( extraWidth <= 0 ) {
            extraSpace = itemWidth = 0;
         }
         if( extraSpace > 0 ) {
            itemWidth = (int) ( (double) itemWidth * extraWidth / ( itemWidth + extraSpace ) );
            extraSpace = extraWidth - itemWidth;
         }
         else {
            itemWidth = extraWidth + edgePadding;
         }
      }

      return width;
   }

   public void setRightPadding( int rightPadding ) {
      this.rightPadding = rightPadding;
   }

   /**
    * Pairs the text view that scrollAndRefresh() writes with the view added to the layout. The
    * one-argument form uses the text view for both.
    */
   public static class ItemHolder {
      public final TextView textView;
      public final View rootView;

      public ItemHolder( TextView textView ) {
         this( textView, textView );
      }

      public ItemHolder( TextView textView, View rootView ) {
         this.textView = textView;
         this.rootView = rootView;
      }

      public View getRootView() {
         return rootView;
      }

      public TextView getTextView() {
         return textView;
      }
   }

   /**
    * Pressing process
    */
   public final class PressRunnable implements Runnable {
      @Override
      public void run() {
         // A down still pending after the tap timeout ends in TOUCH_STATE_LONG_CLICK.
         if( touchState == TOUCH_STATE_DOWN ) {
            touchState = TOUCH_STATE_CLICK;
            touchState = TOUCH_STATE_LONG_CLICK;
         }
      }
   }

   /**
    * Drives a fling one frame at a time. Each run reads the scroller's position, converts the
    * change into a scrollByOffset() call and reposts itself until the scroller finishes or
    * touchState leaves FLING.
    */
   public class FlingRunnable implements Runnable {
      public Scroller scroller;

      public int lastFlingY;

      FlingRunnable() {
         scroller = new Scroller( getContext() );
      }

      public static void cancelFling( FlingRunnable runnable ) {
         runnable.finishFling();
      }

      public final void finishFling() {
         touchState = TOUCH_STATE_REST;
         setScrollState( SCROLL_STATE_IDLE );
      }

      public void fling( int velocityY ) {
         // Starting at Integer.MAX_VALUE for an upward velocity and at 0 for a downward one gives
         // the scroller the whole range from 0 to Integer.MAX_VALUE in the direction it will
         // travel.
         lastFlingY = velocityY < 0 ? Integer.MAX_VALUE : 0;
         scroller.fling( 0, lastFlingY, 0, velocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE );
         touchState = TOUCH_STATE_FLING;
         post( this );
      }

      @Override
      public void run() {

         // Stops without snapping when a touch or cancel has already taken over.
         if( touchState != TOUCH_STATE_FLING ) {
            return;
         }

         final Scroller scroller = this.scroller;
         boolean more = scroller.computeScrollOffset();
         final int y = scroller.getCurrY();

         // Each frame's move is the scroller's change since the last frame, limited to one view
         // height either way so a single frame never moves more than a screenful.
         int offset = lastFlingY - y;

         if( offset > 0 ) {
            offset = Math.min( getHeight(), offset );
         }
         else {
            offset = Math.max( -getHeight(), offset );
         }

         scrollByOffset( offset, offset );

         if( more ) {
            invalidate();
            lastFlingY = y;
            post( this );
         }
         else {
            // finishFling() goes idle, which snaps to the nearest item.
            finishFling();
         }
      }
   }
}
