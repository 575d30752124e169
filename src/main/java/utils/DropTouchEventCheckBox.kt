/*
 * A check box whose onTouchEvent always returns false, so taps never toggle it.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.CheckBox

class DropTouchEventCheckBox(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs) {
	override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
