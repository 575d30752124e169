/*
 * Slides the bottom navigation labels up and moves a two-factor hint layout in, then reverses
 * both. Each label view and the hint get one animator that moves them 500 ms after the call over
 * 300 ms. A second animator moves them back 5800 ms after the call, so the shifted layout holds
 * for about five seconds.
 */
package atws.activity.navmenu

import resources.StringResources
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.util.BaseUIUtil

internal abstract class NavMenuHintAnimator {
    companion object {
        private val bottomHintHeight = StringResources.getDimen(R.dimen.bottom_nav_hint_height)

        internal fun getBottomHintHeight() = bottomHintHeight

        internal fun animateLabels(menuView: ViewGroup, menuItemTwoFactorHintLayout: View?) {
            // Collects both the small and the large label of each menu child; a child without them
            // adds null entries.
            val labelsViews = ArrayList<View?>().apply {
                (0..menuView.childCount).forEach {
                    addAll(listOf(
                                menuView.getChildAt(it)?.findViewById(R.id.navigation_bar_item_small_label_view),
                                menuView.getChildAt(it)?.findViewById(R.id.navigation_bar_item_large_label_view)
                                )
                    )
                }
            }.toList()
            // The hint height is converted to pixels before use as a translation; a negative
            // translation moves a label up.
            val bottomHintHeight = BaseUIUtil.dimenToPx(getBottomHintHeight().toInt()).toFloat()
            labelsViews.forEach { asyncViews ->
                val animatorSet = AnimatorSet()
                val earlyEndCover = ObjectAnimator.ofFloat(asyncViews, "translationY", -bottomHintHeight).apply {
                    startDelay = 500
                    duration = 300
                    start()
                }
                val restoreCover = ObjectAnimator.ofFloat(asyncViews, "translationY", 0.0f).apply {
                    startDelay = 5800
                    duration = 300
                    start()
                }
                animatorSet.playSequentially(earlyEndCover,restoreCover)
            }
            val animatorSet = AnimatorSet()
            // With a single value, each animator runs from the view's current translation, so the
            // hint rises into view only if it was left translated down beforehand.
            val earlyEndCover = ObjectAnimator.ofFloat(menuItemTwoFactorHintLayout, "translationY", 0.0f).apply {
                startDelay = 500
                duration = 300
                start()
            }
            val restoreCover = ObjectAnimator.ofFloat(menuItemTwoFactorHintLayout, "translationY", bottomHintHeight).apply {
                startDelay = 5800
                duration = 300
                start()
            }
            animatorSet.playSequentially(earlyEndCover,restoreCover)
        }
    }
}
