/*
 * Supplies one criteria list page per group name to a ViewPager2, so the page count equals the
 * list size and each page is built from the name at its position.
 */
package app.screener.criteria

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import atws.activity.screenersv2.criteria.list.ScreenerCriteriaListFragment

class ScreenerCriteriaPagerAdapter(
    fragment: Fragment,
    private val groupNameList: List<String>
) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = groupNameList.size

    override fun createFragment(position: Int): ScreenerCriteriaListFragment {
        return ScreenerCriteriaListFragment.newInstance(groupNameList[position])
    }
}
