/*
 * Gives repeat and start empty bodies, so subclasses only handle the animation end.
 */
package atws.shared.ui;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
