/*
 * A NestedScrollView that reports each fling's vertical velocity to one optional listener and then
 * scrolls as usual.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FlingInterceptNestedScrollView(context: Context, attrs: AttributeSet?) :
    NestedScrollView(context, attrs) {

    private var onFlingListener: OnFlingListener? = null

    interface OnFlingListener {
        fun onFling(velocityY: Int)
    }

    override fun fling(velocityY: Int) {
        // The listener is told before the default fling starts.
        onFlingListener?.onFling(velocityY)
        super.fling(velocityY)
    }

    fun setOnFlingListener(listener: OnFlingListener?) {
        this.onFlingListener = listener
    }
}
