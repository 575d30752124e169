/*
 * Hides the target view by setting it to GONE once any animation it listens to ends.
 */
package atws.activity.trades.unlimited

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AnimatorHideListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
