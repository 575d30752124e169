/*
 * Turns an ordered list of pager items into ViewPager2 fragments, one per item, with position used
 * directly as the list index. Screener-list items become predefined tab fragments keyed by their
 * name. The saved item becomes an EldeRo fragment that receives the names of every screener-list
 * item in the list.
 */
package atws.activity.screenersv2

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import atws.activity.screenersv2.IScreenerPagerItem.ItemType
import atws.activity.screenersv2.predefinedtab.ScreenerPredefinedTabFragment
import atws.activity.screenersv2.eldero.EldeRoFragment

class ScreenerPagerAdapter(fragment: Fragment, val items: List<IScreenerPagerItem>) :
    FragmentStateAdapter(fragment) {

    override fun onBindViewHolder(
        holder: FragmentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun createFragment(position: Int): Fragment {
        // ViewPager2 asks only for positions below getItemCount, so indexing the list directly
        // stays in range.
        val item = items[position]
        return when (item.itemType) {
            ItemType.SAVED_SELVETRO -> {
                // The names keep list order, and the saved item's own name is left out. For
                // example, items [saved "Mine", list "Top", list "Gainers"] give ["Top",
                // "Gainers"].
                val screenerNames = items
                    .filter { it.itemType == ItemType.SCREENER_LIST }
                    .map { it.name }
                EldeRoFragment.newInstance(ArrayList(screenerNames))
            }

            ItemType.SCREENER_LIST -> {
                ScreenerPredefinedTabFragment.newInstance(item.name)
            }
        }
    }

    override fun getItemCount(): Int = items.size

}
