/*
 * Hides the given view with GONE when an animation ends. A cancelled animation also hides it,
 * since Android's Animator calls onAnimationEnd after onAnimationCancel.
 */
package atws.activity.navmenu

import android.animation.Animator
import android.view.View

class HideViewOnAnimationEndListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
