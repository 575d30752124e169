/*
 * An image view whose onTouchEvent always returns false, so it never consumes touches itself.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class DropTouchEventImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
  override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
