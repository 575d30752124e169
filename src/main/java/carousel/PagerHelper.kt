package carousel

import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import atws.app.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Keeps the page of a carousel across recreation and shows its position as dots under it (in
 * the screen's carousel_dots tabs, when it has them).
 */
class PagerHelper(root: View, private val pager: ViewPager2, savedInstanceState: Bundle?) {

    init {
        root.findViewById<TabLayout?>(R.id.carousel_dots)?.let { dots ->
            TabLayoutMediator(dots, pager) { _, _ -> }.attach()
        }
        restoreState(savedInstanceState)
    }

    fun saveState(outState: Bundle) {
        outState.putInt(CURRENT_PAGE_KEY, pager.currentItem)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        val page = savedInstanceState?.getInt(CURRENT_PAGE_KEY, -1) ?: -1
        val count = pager.adapter?.itemCount ?: 0
        if (page in 0 until count) {
            pager.setCurrentItem(page, false)
        }
    }

    private companion object {
        const val CURRENT_PAGE_KEY = "carousel.current_page"
    }
}
