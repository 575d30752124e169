/*
 * A radio button whose onTouchEvent always returns false, so touches never check it or stop there.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatRadioButton

class DropTouchEventRadioButton(context: Context, attrs: AttributeSet?) : AppCompatRadioButton(context, attrs) {
  override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
