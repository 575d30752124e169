/*
 * Shrinks the hint's text size so that the hint fits the field's width while the field is empty,
 * but never below a minimum size. Focus and text changes request a new layout, so onMeasure fits
 * the hint again each time.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import atws.shared.util.BaseUIUtil;

public abstract class AutoSizeHintEditText extends AppCompatEditText
{
    public float m_minHintTextSize = 7;
    public float m_maxHintTextSize;

    public AutoSizeHintEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override public void onFocusChanged( boolean isNowHaveFocus, int direction, Rect previouslyFocusedRect )
    {
        super.onFocusChanged( isNowHaveFocus, direction, previouslyFocusedRect );
        requestLayout();
    }

    @Override public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // The first measure records the current size as the maximum. Later measures restore that
        // size first, so each fit starts from full size and typed text is not left shrunk.
        if( m_maxHintTextSize == 0 )
            m_maxHintTextSize = getPaint().getTextSize();
        else
            getPaint().setTextSize( m_maxHintTextSize );
        if( getText().length() == 0 )  // no text, so the hint is shown
        {
            int oldWidth = View.MeasureSpec.getSize( widthMeasureSpec );
            // Fitting is skipped in the layout editor's preview.
            if( !isInEditMode() )
            {
                int widthPx =  oldWidth - getPaddingLeft() - getPaddingRight();
                BaseUIUtil.fitText( this, getHint(),  widthPx, m_minHintTextSize );
            }
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override public void onTextChanged( CharSequence text, int start, int lengthBefore, int lengthAfter )
    {
        super.onTextChanged( text, start, lengthBefore, lengthAfter );
        requestLayout();
    }
}
