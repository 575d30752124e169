/*
 * Maps a SeekBar's integer progress to a float value defined by a minimum and a step, and shows
 * that value in a label with optional prefix, suffix, sign and decimals. setRange sets the mapping
 * and setValue converts a value to progress. Each progress change refreshes the label and tells
 * the callback when the user caused it. Touches on the label and the handle are forwarded to the
 * slider. The inverted subclass negates values in both directions while the underlying mapping
 * stays the same.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import app.mta.MtaDefaults;

import resources.DrawableIds;
import app.resources.ViewIds;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import java.text.NumberFormat;

import utils.CommonUtils2;
import utils.NumberUtils;

public class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener
{
    public final SeekBarChangeCallback m_changeListener;
    public final TextView m_minMax;
    public final SeekBar m_seekBar;
    /**
     * The default range is 0 to 10 in steps of 1 until setRange replaces it.
     */
    public float m_minValue = 0F;
    public float m_maxValue = 10F;
    public float m_step = 1F;

    public final boolean m_isShowPlusSign;
    /**
     * Null until setFractionDigits is called; until then values are shown rounded to whole
     * numbers.
     */
    public NumberFormat m_numberFormat;

    public String m_prefix;
    public String m_suffix;

    /**
     * Provide callback to care when values are changed.
     */
    public interface SeekBarChangeCallback {
        public void onUserChanged();
    }

    /**
     * Callback notified when user is changing position of seek bar slider -
     * use it instead of {@link android.widget.SeekBar.OnSeekBarChangeListener}.
     */
    public SeekBarAdapter( View parent, SeekBarChangeCallback changeListener)
    {
        this( parent, false, changeListener );
    }


    /**
     * Callback notified when user is changing position of seek bar slider -
     *  use it instead of {@link android.widget.SeekBar.OnSeekBarChangeListener}.
     */
    public SeekBarAdapter( View parent, boolean isShowPlusSign, SeekBarChangeCallback changeListener)
    {
        this( parent, ViewIds.seekbar, ViewIds.seekbar_value, isShowPlusSign, changeListener, ViewIds.seekbar_handle);
    }

    public SeekBarAdapter( View parent, int seekbarId, int minMaxTextId, boolean isShowPlusSign, SeekBarChangeCallback changeListener, int handleId)
    {
        m_seekBar = (SeekBar)parent.findViewById( seekbarId  );
        m_minMax = (TextView)parent.findViewById( minMaxTextId );
        m_seekBar.setOnSeekBarChangeListener( this );
        m_isShowPlusSign = isShowPlusSign;
        m_changeListener = changeListener;
        expandRange();

        Drawable thumb = m_seekBar.getContext().getResources().getDrawable(DrawableIds.seekbar_thumb);
        thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
        m_seekBar.setThumbOffset(thumb.getIntrinsicWidth()/4);
        m_seekBar.setSecondaryProgress(0);
        // Forward touches on the label and the handle to the slider.
        View.OnTouchListener passTouchToSlider = new View.OnTouchListener() {
            @Override public boolean onTouch( View v, MotionEvent event) {
                // A copy of the event is dispatched to the slider.
                MotionEvent me = MotionEvent.obtain(event);
                return m_seekBar.dispatchTouchEvent( me );
            }
        };
        m_minMax.setOnTouchListener( passTouchToSlider );
        // A handle id of -1 means there is no handle view to wire.
        if( handleId != -1 )
            parent.findViewById( handleId ).setOnTouchListener( passTouchToSlider );
    }

    @Override public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        updateLabel();
        // Changes made in code, such as setValue or setRange, update the label but do not call the
        // callback.
        if( fromUser && m_changeListener != null )
            m_changeListener.onUserChanged();
    }


    @Override public void onStartTrackingTouch( SeekBar seekBar ) { }

    @Override public void onStopTrackingTouch( SeekBar seekBar ) { }

    /**
     * Formats the absolute value, adds the prefix and suffix, then puts the sign in front of the
     * prefix. For example, value -2.5 with one decimal and prefix $ gives -$2.5, and value 3 with
     * the plus sign enabled gives +$3. Zero gets no sign.
     */
    public void updateLabel()
    {
        float value = getCurrentValue();
        float v = Math.abs( value );
        String val = m_numberFormat == null ?
                Integer.toString( Math.round( v ) ) :
                m_numberFormat.format( v );
        if( StringUtils.isNotEmpty( m_prefix ) )
            val = m_prefix + val;
        if( StringUtils.isNotEmpty( m_suffix ) )
            val += m_suffix;

        if( value < 0F)
            val = "-" + val;
        else if( value > 0F )
        {
            if( m_isShowPlusSign )
                val = "+" + val;
        }
        m_minMax.setText(BaseUIUtil.wrapWithBidi(val));
    }

    public void expandRange() {
        // Uses computeValue rather than getCurrentValue, so the inverted subclass widens its range
        // from the value before negation.
        float currentValue = computeValue();
        boolean needUpdate = false;
        if ( currentValue < m_minValue ) {
            m_minValue = currentValue;
            needUpdate = true;
        }
        if ( currentValue > m_maxValue ) {
            m_maxValue = currentValue;
            needUpdate = true;
        }
        // setRange runs only when a bound moved, and it resets progress to 0, so afterwards the
        // slider sits at the new minimum. The label is refreshed in either case.
        if (needUpdate) {
            setRange(m_minValue, m_maxValue, m_step);
        }
        updateLabel();
    }

    public float getCurrentValue()
    {
        return computeValue();
    }

    public float computeValue()
    {
        int progress  = m_seekBar.getProgress();
        // Example: min 1, step 0.5 and progress 4 give 3.
        return progress * m_step + m_minValue;
    }

    public void setValue( float value )
    {
        if ( value < m_minValue || value > m_maxValue )
            CommonUtils2.logError( "SeekBarAdapter progress=" + value + ", is out of min-max range [" + m_minValue + "-" + m_maxValue + "]" );
        // The offset is rounded to the nearest whole step. For example, min 0, step 0.5 and value 1.7 give
        // progress 3, which reads back as 1.5. An out-of-range value is logged but still applied,
        // and the SeekBar clamps progress to 0..max.
        int progressValue = Math.round((value - m_minValue) / m_step);
        m_seekBar.setProgress( progressValue );
    }

    public void setFractionDigits(int digitCount) {
        // Creates a new locale-aware format on each call; it shows up to digitCount decimals and
        // adds no trailing zeros.
        m_numberFormat = NumberFormat.getInstance(NumberUtils.LOCALE);
        m_numberFormat.setMaximumFractionDigits(digitCount);
        m_numberFormat.setMinimumFractionDigits(0);
    }

    /**
     * @param minValue          may include - sign
     */
    public void setRange( float minValue, float maxValue, float step)
    {
        if( minValue > maxValue && minValue + step > maxValue && minValue > maxValue - step )
            CommonUtils2.logError( "SeekBarAdapter setMinMaxStep inconsistent: min=" + minValue + ", max=" + maxValue + ", step=" + step );
        m_minValue = minValue;
        m_maxValue = maxValue;
        m_step = step;
        // Progress is reset to 0, so callers set the value after setting the range.
        m_seekBar.setProgress( 0 );
        // The step count is truncated. For example, min 0, max 1 and step 0.3 give a max progress
        // of 3, so 0.9 is the highest value the slider can reach.
        m_seekBar.setMax( (int)((maxValue - minValue) / step) );
    }

    public void configureFromSpec(MtaDefaults.ConditionRange range)
    {
        setRange( range.getMin(), range.getMax(), range.getStep() );
    }

    public void setPrefix(String prefix)
    {
        m_prefix = prefix;
    }

    public void setSuffix( String suffix )
    {
        m_suffix = suffix;
    }

    public static class InvertedSeekBarAdapter extends SeekBarAdapter
    {
        public InvertedSeekBarAdapter( View parent, int seekbarId, int minMax, boolean isShowPlusSign, SeekBarChangeCallback changeListener, int handleId )
        {
            super( parent, seekbarId, minMax, isShowPlusSign, changeListener, handleId );
        }

        @Override public float getCurrentValue()
        {
            // Everything that reads through getCurrentValue, including the label, sees the negated
            // value.
            return -super.getCurrentValue();
        }

        @Override public void setValue( float value )
        {
            // For example, setValue(-3) stores 3 in the underlying mapping.
            super.setValue( -value );
        }
    }
}
