package atws.shared.ui.component;

import app.resources.DimenRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;

/**
 * A seek bar with two thumbs selecting a range of values.
 * <p> 
 * How it works (user perspective): 
 * <ul>
 *	<li>the sliding thumbs can be dragged horizontally, and their values are between the min and max values passed to the constructor.
 *	<li> a thumb cannot be dragged past the other one
 * </ul>
 * </p>
 * Design considerations:
 * <ul>
 * 	<li> the width of the view will be something imposed from outside, like for example a large parent or a table column size parameter
 * 	<li> the height of the view is calculated (pixels) from {@link RangeSeekBar#touchHeight}
 * 	<li> using RTL might have issues with trying to set the thumb positions externally -> this needs thought/work
 * 	<li> to change control dimensions we only have to adjust the slider dimension parameters
 * 	<li> all colors are local and independent of any UI framework defaults
 * </ul>
 * </p> 
 */
public abstract class RangeSeekBar extends AppCompatImageView {

	/**
	 * Thumb and track colors 
	 */
	public static final int COLOR_THUMB_BORDER = Color.rgb(170, 170, 170);
	public static final int COLOR_THUMB_BG = Color.rgb(247, 247, 247);
	public static final int COLOR_TRACK_BG = Color.rgb(191, 191, 191);
	public static final int COLOR_TRACK_FILL = Color.rgb(51, 181, 230);

	public final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	public final int thumbWidth; // the width of a thumb object
	public final float thumbInset;
	public final float thumbOffset; // horizontal length of the thumb's pointed tip
	public final float touchHeight; // height of a thumb, also used for the height of the view
	public final float trackHeight; // how thick the trackline is 
	public final float trackInset; // how far the start of the track is from the start of the view
	public final float thumbHalfHeight;
	public final float halfThumb;
	
	public Number absoluteMin;
	public Number absoluteMax;
	
	public double normalizedMin = 0d;
	public double normalizedMax = 1d;
	
	public Thumb pressedThumb = null; // the thumb being dragged, or null
	public boolean notifyWhileDragging;
	public RangeSeekBar.OnRangeSeekBarChangeListener listener;

	public Number increment;
	
	public NumberType numberType;
	public double minValue;
	public double maxValue;

	/**
	 * This is a placeholder id until ACTION_DOWN or ACTION_POINTER_DOWN stores a real pointer id.
	 */
	public int activePointerId = 255;
	public int touchSlop;
	public float touchOffset;
	public float touchX;
	public boolean dragging;
	public boolean isRtl;

	public enum Thumb {
		MIN, MAX;
	}

	public interface OnRangeSeekBarChangeListener {
		void onValuesChanged( RangeSeekBar bar, Number minValue, Number maxValue );
	}

	public RangeSeekBar( Number absoluteMinValue, Number absoluteMaxValue, Number increment, Context context, AttributeSet attrs ) {
		super( context, attrs );

		thumbWidth = getResources().getDimensionPixelSize( DimenRes.rangeSeekBarThumbWidth );
		// All dimensions scale from thumbWidth in 95ths. For example, a 95 px thumb gives an inset
		// of 58, a tip of 37, a height of 78, a track of 19 and a track inset of 41.
		thumbInset = thumbWidth * 58 / 95f;
		thumbOffset = thumbWidth - thumbInset;
		touchHeight = thumbWidth * 78 / 95f;
		trackHeight = thumbWidth * 19 / 95f;
		trackInset = thumbWidth * 41 / 95f;

		thumbHalfHeight = touchHeight * .5f;
		halfThumb = thumbWidth * .5f;

		initTouch( absoluteMinValue, absoluteMaxValue, increment );
	}

	/**
	 * This stops a scrolling parent from taking over the gesture while a thumb is dragged.
	 */
	public final void disallowParentIntercept() {
		if ( getParent() != null ) {
			getParent().requestDisallowInterceptTouchEvent( true );
		}
	}

	public final void drawThumb( float center, Thumb which, Canvas canvas, float midY ) {
		boolean pressed = which.equals( pressedThumb );
		boolean isMinThumb = which.equals( Thumb.MIN ); // either max thumb or anything that is not min thumb
		// The MIN thumb's body lies left of its tip and the MAX thumb's body lies right of it, so
		// both point at the selected position on the track.
		float topEdge = isMinThumb ? (center - thumbOffset) : (center + thumbOffset);
		float botEdge = isMinThumb ? (center - thumbWidth) : (center + thumbWidth);
		float yTop = midY - thumbHalfHeight;
		float yBot = midY + thumbHalfHeight;

		// create the thumb outline, pointing at the track position
		Path path = new Path();
		path.moveTo( center, midY );
		path.lineTo( topEdge, yTop );
		path.lineTo( botEdge, yTop );
		path.lineTo( botEdge, yBot );
		path.lineTo( topEdge, yBot );
		path.close();

		// fill the polygon and then paint its boundary
		paint.setStyle( Paint.Style.FILL );

		// if this thumb has been pressed and is therefore changing we will show a gradient fill
		if ( pressed ) {
			LinearGradient gradient = new LinearGradient( 0f, yTop, 0f, yBot, COLOR_THUMB_BORDER, COLOR_THUMB_BG, Shader.TileMode.MIRROR );
			paint.setShader( gradient );
		} else {
			paint.setColor( Color.WHITE );
		}

		// paint and reset the Paint object
 		canvas.drawPath( path, paint );
 		paint.setShader( null );

		// paint the outside line for the slider thumb
		paint.setStyle( Paint.Style.STROKE );
		paint.setColor( Color.rgb(124,124,124) );
		canvas.drawPath( path, paint );
	}

	/**
	 * A direct hit wins, and MIN wins when both thumbs are hit. Otherwise the nearness test below
	 * decides.
	 */
	public final Thumb getPressedThumb( float touchX_ ) {
		boolean minPress = isTouchingThumb( touchX_, Thumb.MIN );
		boolean maxPress = isTouchingThumb( touchX_, Thumb.MAX );

		// if either of the min/max thumbs were touched then return the associated enum
		if ( minPress || maxPress ) return minPress ? Thumb.MIN : Thumb.MAX;

		// touch was nearly on the min or max thumb, but not inside it (if it was inside it then the above case would have caught it)
		// so lets see which was touched and then return the enum associated with the touched one
		minPress = isNearThumb( touchX_, Thumb.MIN );
		maxPress = isNearThumb( touchX_, Thumb.MAX );
		if ( minPress && maxPress ) {
			// When both thumbs are near, they sit close together. At the right end MAX cannot
			// move, because it is clamped to 1 and cannot go below MIN. The right half therefore
			// picks MIN, and the left half picks MAX for the same reason.
			return ((touchX_ / getWidth()) > .5f) ? Thumb.MIN : Thumb.MAX;
		} else if ( minPress ) {
			return Thumb.MIN;
		} else if ( maxPress ) {
			return Thumb.MAX;
		}

		return null;
	}

	/*
	 * getters/setters 
	 */

	public float getThumbPosition( Thumb which ) {
		return normalizedToPixel( which.equals( Thumb.MIN ) ? normalizedMin : normalizedMax );
	}

	public final void initTouch( Number absoluteMinValue, Number absoluteMaxValue, Number increment ) {
		isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

		setFocusable( true );
		setFocusableInTouchMode( true );
		touchSlop = ViewConfiguration.get( getContext() ).getScaledTouchSlop();
		initValues( absoluteMinValue, absoluteMaxValue, increment );
	}

	public boolean isRtl() {
		return isRtl;
	}

	public final boolean isTouchingThumb( float touchX_, Thumb which ) {
		return isInThumbRange( touchX_, which, false );
	}

	public final boolean isInThumbRange( float touchX_, Thumb which, boolean nearThumbLook ) {
		float xCenter = getThumbPosition( which );
		// The test is measured from the middle of the thumb body, half a thumb outward from the
		// tip. A hit needs to be within half a thumb, and nearness within a full thumb.
		float left = xCenter + (which.equals( Thumb.MIN ) ? -halfThumb : halfThumb);

		return Math.abs( touchX_ - left ) <= (nearThumbLook ? thumbWidth : halfThumb);
	}

	public final boolean isNearThumb( float touchX_, Thumb which ) {
		return isInThumbRange( touchX_, which, true );
	}

	public final float normalizedToPixel( double value ) {
		// This maps 0..1 onto [thumbWidth, width - thumbWidth], leaving room for the thumbs. With
		// a width of 500 and a thumbWidth of 50, 0.5 maps to 50 + 0.5 * 400 = 250.
		return (float) (thumbWidth + (value * (getWidth() - (2 * thumbWidth))));
	}

	public final Number normalizedToValue( double normalized ) {
		double v = minValue + normalized * (maxValue - minValue);
		// round to a multiple of the increment
		double increment_ = increment.doubleValue();
		// For example, with min -100, max 100 and increment 2, a value of 0.255 gives -49, which
		// Math.round takes to -24.5 → -24, giving -48.
		v = Math.round( v / increment_ ) * increment_;
		return numberType.toNumber( v );
	}

	public void notifyValuesChanged() {
		if ( listener != null ) {
			listener.onValuesChanged( this, getSelectedMinValue(), getSelectedMaxValue() );
		}
	}

	public void setNotifyWhileDragging( boolean flag ) {
		notifyWhileDragging = flag;
	}

	public final void onPointerUp( MotionEvent ev ) {
		// This is the index of the pointer going up, not its id.
		int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if ( ev.getPointerId( pointerIndex ) == activePointerId ) {
			// pick another pointer to track
			int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
			touchX = ev.getX( newPointerIndex );
			activePointerId = ev.getPointerId( newPointerIndex );
		} 
	}

	public void startDrag() {
		dragging = true;
	}

	@Override
	public synchronized void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		final int height = getHeight();

		// track center y coordinate
		final float midY = height / 2f;

		// sides of the track
		final float sideTop = (height - trackHeight) / 2f;
		final float sideBot = (height + trackHeight) / 2f;

		// half the track thickness, used as corner radius
		float halfHeight = (sideBot - sideTop) / 2f;

		// track background
		RectF track = new RectF( trackInset, sideTop, getWidth() - trackInset, sideBot );
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( COLOR_TRACK_BG );
		canvas.drawRoundRect( track, halfHeight, halfHeight, paint );

		// thumb positions in pixels
		float left = normalizedToPixel( normalizedMin );
		float right = normalizedToPixel( normalizedMax );
		
		// draw the track fill above the track background
		track.left = left - halfHeight;
		track.right = right + halfHeight;
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( COLOR_TRACK_FILL );
		canvas.drawRect( track, paint );

		// draw both thumbs
		drawThumb( left, Thumb.MIN, canvas, midY );
		drawThumb( right, Thumb.MAX, canvas, midY );
	}

	@Override
	public synchronized void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// The width falls back to 100 px when unconstrained. The height is touchHeight plus 8 px,
		// capped by any limit from the parent.
		final int width = View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.getSize( widthMeasureSpec ) : 100;
		final int requestedHeight = (int) (touchHeight + 8);
		final int height = View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED ?
				Math.min(requestedHeight, View.MeasureSpec.getSize( heightMeasureSpec ))
				: requestedHeight;
		setMeasuredDimension( width, height );
	}

	@Override
	public void onRestoreInstanceState( Parcelable parcel ) {
		// This expects the Bundle written by onSaveInstanceState. The keys must match.
		final Bundle bundle = (Bundle) parcel;
		super.onRestoreInstanceState( bundle.getParcelable( "SUPER" ) );
		normalizedMin = bundle.getDouble( "MIN" );
		normalizedMax = bundle.getDouble( "MAX" );
	}

	/**
	 * Bundle the instance state.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable( "SUPER", super.onSaveInstanceState() );
		bundle.putDouble( "MIN", normalizedMin );
		bundle.putDouble( "MAX", normalizedMax );
		return bundle;
	}

	/**
	 * Handles thumb selection and movement.  Notifies listener callback on certain events.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		if ( !isEnabled()) return false;

		Thumb newThumb;
		switch ( ev.getAction() & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN: // Start of touch where the thumb is being touched determines if we drag the slider thumb
				activePointerId = ev.getPointerId( ev.getPointerCount() - 1 );
				touchX = ev.getX( ev.findPointerIndex( activePointerId ) );

				// we check each thumb to see if it has been touched
				newThumb = getPressedThumb( touchX );
				pressedThumb = newThumb;

				// if a thumb wasn't touched then we just do the default handler, otherwise intercept it and show a pressed state for the thumb
				if ( newThumb == null ) {
					touchOffset = 0f;
					return super.onTouchEvent( ev );
				} 

				// offset is the dx from a unmoved finger pointer position to the center of the thumb
				touchOffset = touchX - getThumbPosition( newThumb );

				// a thumb was touched so intercept the event and set the thumb to "being touched"
				setPressed( true );
				invalidate();
				startDrag();
				moveThumb( ev );
				disallowParentIntercept();
				notifyValuesChanged();

				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				int index = ev.getPointerCount() - 1;
				touchX = ev.getX( index );
				activePointerId = ev.getPointerId( index );
				invalidate();

				break;

			case MotionEvent.ACTION_MOVE:
				if ( pressedThumb != null ) {
					if ( dragging ) {
						moveThumb( ev );
					} else {
						// fire in-drag event when finger moved 
						int pointerIndex_1 = ev.findPointerIndex( activePointerId );
						float x = ev.getX( pointerIndex_1 );

						// The drag starts only after the finger moves more than the system touch
						// slop.
						if ( Math.abs(x - touchX) > touchSlop ) {
							setPressed( true );
							invalidate();
							startDrag();
							moveThumb( ev );
							disallowParentIntercept();
						}
					}
					if ( notifyWhileDragging ) {
						notifyValuesChanged();
					}
				}

				break;

			case MotionEvent.ACTION_UP: // May not have explicitly touched the thumb because touch could start anywhere
				if ( dragging ) {
					moveThumb( ev );
					stopDrag();
					setPressed( false );
				} else {
					// a tap without a drag still moves the thumb to the touch point
					startDrag();
					moveThumb( ev );
					stopDrag();
				}
				// Clearing the thumb last lets moveThumb above still apply the final position.
				pressedThumb = null;
				invalidate();
				notifyValuesChanged();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp( ev );
				invalidate();
				break;

			case MotionEvent.ACTION_CANCEL:
				if ( dragging ) {
					stopDrag();
					setPressed( false );
				} 
				invalidate();
				notifyValuesChanged();
				break;
		}
		// Every touch event reaching this point is consumed.
		return true;
	}

	public void stopDrag() {
		dragging = false;
	}

	/**
	 * Ratio of a pixel position to the total width 
	 * @param touchX_ -> the position of the finger, which is the center of a thumb touch point
	 * @return the position as a ratio between 0 and 1
	 */
	public final double pixelToNormalized( float touchX_ ) {
		int width = getWidth();
		// A view no wider than two thumbs always reports 0. With a width of 500 and a thumbWidth of
		// 50, x = 250 gives 200 / 400 = 0.5, and x = 20 is clamped to 0.
		if ( width <= 2 * thumbWidth ) return 0d;
		else return Math.min( 1d, Math.max( 0d, (touchX_ - thumbWidth) / (width - 2 * thumbWidth) ) );
	}

	public void initValues( Number min, Number max, Number inc ) {
		increment = inc;
		absoluteMin = min;
		absoluteMax = max;
		minValue = absoluteMin.doubleValue();
		maxValue = absoluteMax.doubleValue();
		numberType = NumberType.fromNumber( absoluteMin );
	}

	public final void moveThumb( MotionEvent ev ) {
		int pointerIndex = ev.findPointerIndex( activePointerId );
		double actualPosition = pixelToNormalized( ev.getX( pointerIndex ) - touchOffset );
		if ( Thumb.MIN.equals( pressedThumb ) ) {
			setNormalizedMinValue( actualPosition );
		} else if ( Thumb.MAX.equals( pressedThumb ) ) {
			setNormalizedMaxValue( actualPosition );
		}
	}

	/**
	 * Set the MAX position.
	 */
	public void setNormalizedMaxValue( double newValue_Normalized ) {
		// MAX can never go below MIN, and both stay within 0..1. The setter below applies the
		// mirror rule to MIN.
		normalizedMax = Math.max( 0d, Math.min( 1d, Math.max( newValue_Normalized, normalizedMin ) ) );
		invalidate();
	}

	public void setNormalizedMinValue( double newValue_Normalized ) {
		normalizedMin = Math.max( 0d, Math.min( 1d, Math.min( newValue_Normalized, normalizedMax) ) );
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener( OnRangeSeekBarChangeListener aListener ) {
		listener = aListener;
	}

	public void setSelectedMaxValue( Number v_normalized ) {
		// When min equals max, the span is zero. MAX is pinned to 1 and MIN to 0 so there is no
		// division by zero.
		if ( 0d == (maxValue - minValue) ) {
			setNormalizedMaxValue( 1d );
		} else {
			setNormalizedMaxValue( valueToNormalized( v_normalized ) );
		}
	}

	public void setSelectedMinValue( Number v_normalized ) {
		if ( 0d == (maxValue - minValue) ) {
			setNormalizedMinValue( 0d );
		} else {
			setNormalizedMinValue( valueToNormalized( v_normalized ) );
		}
	}

	public final double valueToNormalized( Number value_exchangeValue ) {
		if ( 0d == (maxValue - minValue) ) {
			return 0d;
		}
		double v = value_exchangeValue.doubleValue();
		return (v - minValue) / (maxValue - minValue);
	}

	public Number getSelectedMaxValue() {
	    // In RTL the values are mirrored. The MIN thumb's pixel position then supplies the maximum
	    // value as 1 - normalizedMin.
	    return normalizedToValue( isRtl ?  1.0 - normalizedMin : normalizedMax );
	}

	public Number getSelectedMinValue() {
		return normalizedToValue( isRtl ? 1.0 - normalizedMax : normalizedMin );
	}
	
	/**
	 * TRUE means the MIN thumb, FALSE the MAX thumb, and null means no thumb is pressed.
	 */
	public Boolean getSelectedThumb() {
		if ( Thumb.MIN.equals( pressedThumb ) ) {
			return Boolean.TRUE;
		}
		if ( Thumb.MAX.equals( pressedThumb ) ) {
			return Boolean.FALSE;
		}
		return null;
	}
	
	public float getSelectedThumbOffset() {
		// This returns -1 when no thumb is pressed.
		float pos = -1;
		if ( pressedThumb != null ) {
			pos = getThumbPosition( pressedThumb );
			// The result lies outward from the tip by the tip length plus half the inset, near the
			// middle of the thumb body.
			pos += (Thumb.MIN.equals( pressedThumb ) ? -1 : 1) * (thumbOffset + 0.5f * thumbInset);
		}
		return pos;
	}

	public Number getSelectedThumbValue() {
		if ( Thumb.MIN.equals( pressedThumb ) ) {
			return getSelectedMinValue();
		}
		if ( Thumb.MAX.equals( pressedThumb ) ) {
			return getSelectedMaxValue();
		}
		return null;
	}

	public enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		public static <E extends Number> NumberType fromNumber( E value ) {
			if ( value instanceof Long   ) return LONG; 
			if ( value instanceof Double ) return DOUBLE;
			if ( value instanceof Integer) return INTEGER; 
			if ( value instanceof  Float ) return FLOAT; 
			if ( value instanceof  Short ) return SHORT;
			if ( value instanceof   Byte ) return BYTE; 
			if ( value instanceof BigDecimal ) return BIG_DECIMAL;
			// Any other Number subclass is rejected when the values are set up, so toNumber only
			// sees the listed types.
			throw new IllegalArgumentException( "Number class '" + value.getClass().getName() + "' is not supported" );
		}

		public Number toNumber( double value ) {
			switch ( this ) {
				// Narrowing casts truncate toward zero and wrap on overflow. For example, 300.0
				// becomes 44 as a byte.
				case LONG:   	return new Long( (long) value ); 
				case DOUBLE: 	return value;
				case INTEGER: 	return new Integer( (int) value );
				case FLOAT: 	return new Float( value );
				case SHORT: 	return new Short( (short) value );
				case BYTE: 		return new Byte( (byte) value );
				case BIG_DECIMAL: return new BigDecimal( value );
			}
			// This is unreachable for the listed constants, but the method still needs to end in a
			// return or a throw.
			throw new InstantiationError( "can't convert " + this + " to a Number object" );
		}
	}
}
