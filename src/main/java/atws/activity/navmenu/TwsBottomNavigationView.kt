/*
 * Bottom navigation view that overrides getMaxItemCount so its menu accepts up to 6 items.
 */
package atws.activity.navmenu

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class TwsBottomNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {
    override fun getMaxItemCount(): Int = MAX_BOTTOM_NAV_ITEMS

    companion object {
        private const val MAX_BOTTOM_NAV_ITEMS = 6
    }
}
