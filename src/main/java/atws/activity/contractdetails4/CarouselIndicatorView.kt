/*
 * A tab strip used only as a page indicator: tabs are centred, the view is disabled and every
 * touch or click is consumed.
 */
package atws.activity.contractdetails4

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.tabs.TabLayout

class CarouselIndicatorView(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {

    init {
        tabMode = MODE_AUTO
        tabGravity = GRAVITY_CENTER
        // Disable interactions with the tab layout
        isEnabled = false
    }

    /**
     * Returning true consumes every touch, so a tap never selects a tab.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean = true

    override fun performClick(): Boolean = true
}
