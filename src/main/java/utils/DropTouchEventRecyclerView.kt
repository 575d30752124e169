/*
 * A recycler view whose onTouchEvent always returns false, which skips its own touch handling,
 * including scrolling.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class DropTouchEventRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
  override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
